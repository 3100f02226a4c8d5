/*
 * Edits an existing page's title, tab visibility and replay mode in a three-row grid, and writes
 * the values back to the page only when OK is pressed; Cancel leaves the page untouched.
 */
package export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.dock.DockContainer;
import com.melsanex.platform.ui.console.DockableWindow;
import com.melsanex.platform.ui.console.dock.ChartDock;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

/** A console page's settings: its title, whether its tabs show, and replay mode. */
public class DockSettingsDialog extends BaseDialog
{
  public DockSettingsDialog(DockableWindow owner, DockContainer container, ChartDock page)
  {
    super(owner);
    setTitle(getString("TITLE_PAGE_SETTINGS"));
    TextField title = createTextField(page.getTitle(), 250, true);
    CheckBox tabs = createCheckBox("LBL_SHOW_TABS", page.isShowTabs());
    CheckBox replay = createCheckBox("LBL_REPLAY_MODE", page.isReplayEnabled());
    getGridPane().addRow(0, createLabel("LBL_TITLE"), title);
    getGridPane().add(tabs, 1, 1);
    getGridPane().add(replay, 1, 2);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e ->
    {
      // A title that CollectionUtil.isBlank rejects leaves the old title in place; any other is
      // stored trimmed, so "  Main " becomes "Main".
      if (!CollectionUtil.isBlank(title.getText())) page.setTitle(title.getText().trim());
      page.setShowTabs(tabs.isSelected());
      page.setReplayMode(replay.isSelected());
      // The container is refreshed only after all three values are set, then the dialog closes.
      container.refresh();
      closeDialog(false);
    }), createCancelButton() });
  }
}
