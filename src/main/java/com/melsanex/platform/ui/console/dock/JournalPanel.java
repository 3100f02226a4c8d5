/*
 * Lists the trading journal's entries from JournalDirectory in a ListView. The add button asks for
 * text in a dialog, stores non-blank text and reloads the list. The factory reads no saved
 * settings and makes the panel only while trading is enabled.
 */
package com.melsanex.platform.ui.console.dock;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.JournalDirectory;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/** The trading journal: its entries, newest last, and a button to write a new one. */
public class JournalPanel extends DockablePanel
{
  private ListView list = new ListView();

  public JournalPanel()
  {
    super("LBL_JOURNAL", new BorderPane());
    setFactoryName("journalPanelFactory");
    setIcon(Icon.NEW_DOCUMENT);
    addAction("ADD_JOURNAL_ENTRY", Icon.PLUS, e ->
    {
      TextInputDialog d = new TextInputDialog();
      d.setTitle(getString("TITLE_ADD_JOURNAL_ENTRY"));
      d.setHeaderText(null);
      // Cancelled or blank input adds nothing. After an add, the list is reloaded here because the
      // panel does not listen to the directory.
      d.showAndWait().ifPresent(text -> { if (!CollectionUtil.isBlank(text)) { JournalDirectory.add(text); refresh(); } });
    });
    list.setPlaceholder(new Label());
    ((BorderPane)getContent()).setCenter(list);
    refresh();
  }

  public void refresh()
  {
    // The null check makes a refresh queued after destroy do nothing.
    UIUtil.runOnFxThread(() -> { if (list != null) list.getItems().setAll(JournalDirectory.getAll()); });
  }

  /**
   * Dropping the list is what makes later refresh calls do nothing.
   */
  @Override
  public void destroy() { list = null; }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj) { return FeatureFlags.isTradingEnabled() ? new JournalPanel() : null; }
    };
  }
}
