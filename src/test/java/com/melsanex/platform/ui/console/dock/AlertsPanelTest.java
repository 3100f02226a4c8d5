package com.melsanex.platform.ui.console.dock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;
import app.columns.Column;

import com.melsanex.platform.databean.Alert;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.Test;

/** The Alerts page's row of an alert follows the alert as quotes reach it. */
class AlertsPanelTest
{
  @Test
  void anAlertsRowShowsItsLastValue() throws Exception
  {
    ChartFx.start();
    Alert alert = new Alert(true);
    alert.check(52.39, 100);
    Column lastValue = (Column)AlertsPanel.COLUMNS.stream().filter(c -> Alert.F_LAST_VALUE.equals(((Column)c).getId())).findFirst().get();
    ObservableValue cell = ChartFx.fx(() -> {
      TableColumn tc = lastValue.getColumnFactory().createTableColumn(null);
      return (ObservableValue)tc.getCellValueFactory().call(new TableColumn.CellDataFeatures(null, tc, alert));
    });
    alert.check(60.5, 100);
    ChartFx.waitFor(() -> Double.valueOf(60.5).equals(cell.getValue()));
    assertEquals(60.5, alert.getLastValue());
  }
}
