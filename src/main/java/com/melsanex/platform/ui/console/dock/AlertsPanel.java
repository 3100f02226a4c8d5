/*
 * Shows the workspace's alerts in a single-selection table and keeps it in step with
 * AlertDirectory. The rows are seeded from AlertDirectory.getAll, and the panel then registers
 * itself as an AlertListener, so its add, remove and change callbacks update the rows. Editing, by
 * double click or the context menu, goes through a modal AlertEditor and writes back only when the
 * dialog is confirmed. The title carries the row count. destroy unregisters the panel and drops
 * the table, so later callbacks do nothing. The factory rebuilds the panel from its saved column
 * layout only while alerts are enabled.
 */
package com.melsanex.platform.ui.console.dock;

import alerts.AlertHistoryWindow;
import app.alert.AlertEditor;
import app.columns.AlertFields;
import app.columns.ColumnSet;
import app.ui.fonts.UIUtil;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertListener;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/**
 * The alerts of the workspace, kept in step with the alert directory: add, edit (double click),
 * cancel, and the alert history window.
 */
public class AlertsPanel extends DockablePanel implements AlertListener
{
  /**
   * The default columns: every alert field. They are used for a new panel and are the fallback
   * list passed to readJsonColumns.
   */
  static final List COLUMNS = Arrays.asList(AlertFields.ALL);

  TableView table;

  public AlertsPanel(ColumnSet columns)
  {
    super("LBL_ALERTS", new BorderPane());
    // A null column set means a panel with no saved layout, so it gets all alert fields.
    if (columns == null) columns = new ColumnSet(COLUMNS);
    // This must stay equal to the "alertsPanelFactory" key that the new-tab list in ChartDock
    // looks up.
    setFactoryName("alertsPanelFactory");
    setIcon(Icon.CREATE_ALERT);
    addAction("ADD_ALERT", Icon.PLUS, e -> GlobalActions.addAlert(null));
    addAction("CANCEL_ALL_ALERTS", Icon.DELETE_ALL, e -> GlobalActions.cancelAllAlerts());
    addAction("ALERT_HISTORY_WINDOW", Icon.EDIT_ALERT, e -> AlertHistoryWindow.showWindow());

    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    // An empty label replaces the table's default placeholder text, so an empty table shows
    // nothing.
    table.setPlaceholder(new Label());
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);

    table.setOnMouseClicked(e ->
    {
      if (!UIUtil.isDoubleClick(e)) return;
      // A click outside any row gives a null item and is ignored.
      Alert alert = (Alert)UIUtil.getRowItemAt(e);
      if (alert != null) edit(alert);
    });
    table.setOnContextMenuRequested(e ->
    {
      Alert alert = (Alert)UIUtil.getRowItemAt(e);
      // No menu is shown when the pointer is not over a row.
      if (alert == null) return;
      ContextMenu menu = new ContextMenu();
      addMenuItem(menu, "EDIT_ALERT", Icon.EDIT_ALERT, ev -> edit(alert));
      // Cancelling only removes the alert from the directory; rows leave the table in
      // onAlertRemoved.
      addMenuItem(menu, "CANCEL_ALERT", Icon.DELETE, ev -> AlertDirectory.remove(alert));
      menu.show(getWindow(), e.getScreenX(), e.getScreenY());
    });
    // The listener is added before the initial setAll so that the first load already sets the
    // title, for example "(3)" after three alerts.
    addItemsListener(table, () -> setTitle(getString("LBL_ALERTS") + " (" + table.getItems().size() + ")"));
    table.getItems().setAll(AlertDirectory.getAll());
    AlertDirectory.addListener(this);
  }

  private void edit(Alert alert)
  {
    AlertEditor dialog = new AlertEditor(alert, false, alert.isGlobal());
    // showAndWait blocks until the dialog closes, so isCancelled reads its final state.
    dialog.showAndWait();
    // A confirmed edit is pushed to the directory; a cancelled one leaves the directory untouched.
    if (!dialog.isCancelled()) AlertDirectory.update(alert);
  }

  @Override
  public void onAlertAdded(Alert alert) { UIUtil.runLaterOnFx(() -> { if (table != null && !table.getItems().contains(alert)) table.getItems().add(alert); }); }

  @Override
  public void onAlertRemoved(Alert alert) { UIUtil.runLaterOnFx(() -> { if (table != null) table.getItems().remove(alert); }); }

  @Override
  public void onAlertChanged(Alert alert) { UIUtil.runLaterOnFx(() -> { if (table != null) table.refresh(); }); }

  @Override
  public void destroy()
  {
    // The panel unregisters first, so no new callbacks reach a table that is about to be dropped.
    AlertDirectory.removeListener(this);
    table = null;
  }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        if (!FeatureFlags.isAlertsEnabled()) return null;
        // The column layout saved under "table" is read back, with COLUMNS as the fallback.
        return new AlertsPanel(readJsonColumns(obj.obj("table"), COLUMNS));
      }

      @Override
      public String writeXml(Dockable panel) { return join(new String[] { writeTable("table", ((AlertsPanel)panel).table) }); }
    };
  }
}
