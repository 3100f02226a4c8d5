/*
 * Shows account balances from BalanceDirectory in a table, filled and sorted when built and again
 * on the reload action. The panel has no listener, so its rows change only through refresh. The
 * factory rebuilds it with its saved columns only while trading is enabled, and saves the column
 * layout under "table".
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.BalanceFields;
import app.columns.ColumnSet;
import app.ui.fonts.UIUtil;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.BalanceDirectory;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/** The cash balances of the accounts: held, available and total, one row per account and currency. */
public class BalancesPanel extends DockablePanel
{
  /**
   * The default and fallback columns are the BalanceFields.SIM set.
   */
  static final List COLUMNS = Arrays.asList(BalanceFields.SIM);

  TableView table;

  public BalancesPanel(ColumnSet columns)
  {
    super("LBL_BALANCES", new BorderPane());
    if (columns == null) columns = new ColumnSet(COLUMNS);
    setFactoryName("balancesPanelFactory");
    setIcon(Icon.DATABASE);
    addAction("RELOAD_BALANCES", Icon.REFRESH, e -> refresh());
    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.setPlaceholder(new Label());
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);
    // This is the first fill; after this, only the reload action calls refresh.
    refresh();
  }

  public void refresh()
  {
    UIUtil.runOnFxThread(() ->
    {
      // A refresh that runs after destroy finds the table null and does nothing.
      if (table == null) return;
      table.getItems().setAll(BalanceDirectory.getAll());
      // The table is sorted after setAll, so the freshly loaded rows are put in order.
      UIUtil.sortTable(table);
    });
  }

  @Override
  public void destroy() { table = null; }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        // This panel is gated by the trading flag.
        if (!FeatureFlags.isTradingEnabled()) return null;
        return new BalancesPanel(readJsonColumns(obj.obj("table"), COLUMNS));
      }

      @Override
      public String writeXml(Dockable panel) { return join(new String[] { writeTable("table", ((BalancesPanel)panel).table) }); }
    };
  }
}
