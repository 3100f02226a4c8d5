/*
 * Tests the alert tables of the Alerts page and the Alert History window. They check that a row's
 * cells and buttons follow the alert and the history as quotes arrive. The alerts are driven
 * through AlertDirectory registration and LiveTicker last-price updates, and the test waits for
 * the FX tables to catch up. Two helpers find the history table and a row's button by CSS lookup
 * on shown nodes. Each test that registers an alert removes it in a finally block, because the
 * directory is shared across tests.
 */
package com.melsanex.platform.ui.console.dock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alerts.AlertHistoryWindow;

import app.chart.ChartFrame;
import app.chart.ChartFx;
import app.columns.AlertFields;
import app.columns.AlertHistoryFields;
import app.columns.Column;
import app.window.DecoratedStage;

import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.AlertTest;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The Alerts page's row of an alert follows the alert as quotes reach it. */
class AlertsPanelTest
{
  @Test
  void anAlertsRowShowsItsLastValue() throws Exception
  {
    ChartFx.start();
    Alert alert = new Alert(true);
    // The first check gives the alert a last value of 52.39 before any cell is bound to it.
    alert.check(52.39, 100);
    // Picks the column whose id is F_LAST_VALUE. get() throws if COLUMNS holds no such column.
    Column lastValue = (Column)AlertsPanel.COLUMNS.stream().filter(c -> Alert.F_LAST_VALUE.equals(((Column)c).getId())).findFirst().get();
    ObservableValue cell = ChartFx.fx(() -> {
      // The column is built with no table. Its cell value factory is called directly with the
      // alert as the row item, as a shown row would call it.
      TableColumn tc = lastValue.getColumnFactory().createTableColumn(null);
      return (ObservableValue)tc.getCellValueFactory().call(new TableColumn.CellDataFeatures(null, tc, alert));
    });
    // A later check, after the cell's observable exists, shows the cell follows changes and not
    // only the first value.
    alert.check(60.5, 100);
    // Polls because the observable may update after this call returns.
    ChartFx.waitFor(() -> Double.valueOf(60.5).equals(cell.getValue()));
    assertEquals(60.5, alert.getLastValue());
  }

  /**
   * The row buttons: the Alerts page's CHART opens a chart of its alert's instrument and CANCEL cancels the alert;
   * Alert History's REMOVE takes its row out of the history.
   */
  @Test
  void theAlertTablesRowButtonsDoWhatTheirColumnsSay() throws Exception
  {
    ChartFx.start();
    Alert alert = AlertTest.crossingAbove100("AP_BTN");
    MWInstrument instr = alert.getInstrument();
    // The panel is put in a shown stage so its table lays out rows. The button helper can only
    // find cells that are rendered.
    AlertsPanel panel = ChartFx.fx(() -> {
      AlertsPanel p = new AlertsPanel(null);
      DecoratedStage st = new DecoratedStage(null);
      st.getContentPane().getChildren().setAll(p.getContent());
      st.setSize(900, 300);
      st.show();
      return p;
    });
    // Registering after the panel exists makes the row come from the directory's update rather
    // than the panel's first fill.
    AlertDirectory.register(alert);
    try {
      ChartFx.waitFor(() -> button(panel.table, alert, AlertFields.CHART) != null);
      ChartFx.fx(() -> { button(panel.table, alert, AlertFields.CHART).fire(); return null; });
      // Instruments are compared by identity, so the chart must hold the same MWInstrument object.
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof ChartFrame && ((ChartFrame)w).getChart().getInstrument() == instr));
      // Closes the first ChartFrame in the window list, taken to be the one CHART opened.
      ChartFx.close((ChartFrame)Window.getWindows().stream().filter(w -> w instanceof ChartFrame).findFirst().get());

      ChartFx.fx(() -> { button(panel.table, alert, AlertFields.CANCEL).fire(); return null; });
      // Cancel takes the alert out of the directory at once, inside the FX call.
      assertFalse(AlertDirectory.getAll().contains(alert));

      // Cancel removed the alert, so it is registered again, now set to fire more than once.
      alert.setTriggerMultiple(true);
      AlertDirectory.register(alert);
      // A last price of 100.25 crosses above 100 and fires the alert. The test takes history index
      // 0 as the entry this tick made.
      LiveTicker.get(instr).update(TickType.LAST_PRICE, 100.25f);
      AlertHistory fired = AlertDirectory.getHistory().get(0);
      ChartFx.fx(() -> { AlertHistoryWindow.showWindow(); return null; });
      TableView history = historyTable();
      ChartFx.waitFor(() -> button(history, fired, AlertHistoryFields.REMOVE) != null);
      ChartFx.fx(() -> { button(history, fired, AlertHistoryFields.REMOVE).fire(); return null; });
      // The directory drops the entry at once, but the table updates later, so its check is
      // polled.
      assertFalse(AlertDirectory.getHistory().contains(fired));
      ChartFx.waitFor(() -> !history.getItems().contains(fired));
    }
    finally { AlertDirectory.remove(alert); }
  }

  /** Alert History sorted by its last values keeps that order as alerts go on firing. */
  @Test
  void alertHistoryKeepsItsSortAtEachFire() throws Exception
  {
    ChartFx.start();
    Alert alert = AlertTest.crossingAbove100("AP_SORT");
    // Multiple triggering keeps the alert active after each fire, so a later crossing adds another
    // history entry.
    alert.setTriggerMultiple(true);
    LiveTicker ticker = LiveTicker.get(alert.getInstrument());
    AlertDirectory.register(alert);
    try {
      ticker.update(TickType.LAST_PRICE, 100.25f);
      ChartFx.fx(() -> { AlertHistoryWindow.showWindow(); return null; });
      TableView table = historyTable();
      ChartFx.fx(() -> {
        // The column is found by its header text, which equals the label of LAST_VALUE.
        TableColumn value = (TableColumn)table.getColumns().stream().filter(c -> AlertHistoryFields.LAST_VALUE.getLabel().equals(((TableColumn)c).getText())).findFirst().get();
        value.setSortType(TableColumn.SortType.ASCENDING);
        // Setting the sort order makes the table sort by last value, ascending.
        table.getSortOrder().setAll(value);
        return null;
      });
      // 99 drops back under 100, so the next tick of 100.5 crosses again and adds a second entry.
      // Its value, 100.5, must land after 100.25 for the order to hold.
      ticker.update(TickType.LAST_PRICE, 99f);
      ticker.update(TickType.LAST_PRICE, 100.5f);
      AlertHistory last = AlertDirectory.getHistory().get(0);
      ChartFx.waitFor(() -> table.getItems().contains(last));
      List<Double> values = ChartFx.fx(() -> {
        List<Double> l = new ArrayList<>();
        for (Object h : table.getItems()) l.add(((AlertHistory)h).getLastValue());
        return l;
      });
      List<Double> sorted = new ArrayList<>(values);
      // Sorting with null uses the Doubles' natural order. Equality below means the rows were
      // still ascending after the new entry was inserted.
      sorted.sort(null);
      assertEquals(sorted, values);
    }
    finally { AlertDirectory.remove(alert); }
  }

  /** The table of the open Alert History window. */
  private static TableView historyTable() throws Exception
  {
    // Takes the first open AlertHistoryWindow and the first node with the .table-view style class
    // in its scene.
    return ChartFx.fx(() -> (TableView)Window.getWindows().stream().filter(w -> w instanceof AlertHistoryWindow).findFirst().get().getScene().getRoot().lookup(".table-view"));
  }

  /** The button of the column in the row of the item, null while it is not shown (on the FX thread). */
  private static Button button(TableView table, Object item, Column column)
  {
    for (Node n : table.lookupAll(".button")) {
      // Skips nodes that are not Buttons, whose text differs from the column's label, or whose
      // parent is not a table cell.
      if (!(n instanceof Button) || !column.getLabel().equals(((Button)n).getText()) || !(n.getParent() instanceof TableCell)) continue;
      TableCell cell = (TableCell)n.getParent();
      // The row's item is compared by identity. Rows scrolled out of view hold no cell, so the
      // loop ends with null.
      if (cell.getTableRow() != null && cell.getTableRow().getItem() == item) return (Button)n;
    }
    return null;
  }
}
