/*
 * Lists the saved desktops from DesktopWindow.getAll() and opens the one selected. The OK button
 * and a double click both call open, which does nothing when no row is selected.
 */
package dialogs;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.console.DesktopState;
import com.melsanex.platform.ui.console.DesktopWindow;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListView;

/** The saved desktops; the one chosen opens (or comes to the front when it is open). */
public class DesktopListDialog extends BaseDialog
{
  final ListView<DesktopState> list;

  public DesktopListDialog()
  {
    super(false);
    setTitle(getString("TITLE_OPEN_DESKTOP"));
    setIcon(Icon.MANAGE);
    list = createListView(300, 250, false);
    list.getItems().setAll(DesktopWindow.getAll());
    Button open = createOkButton(e -> open());
    // A double click is not disabled like the OK button; the null check in open covers a double
    // click with nothing selected.
    list.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) open(); });
    setContent(list);
    setButtons(new ButtonBase[] { open, createCancelButton() });
    setUpdater(() -> open.setDisable(list.getSelectionModel().isEmpty()));
  }

  void open()
  {
    DesktopState state = list.getSelectionModel().getSelectedItem();
    if (state == null) return;
    // The dialog is closed first, and state.open() runs only after that.
    closeDialog(false);
    state.open();
  }
}
