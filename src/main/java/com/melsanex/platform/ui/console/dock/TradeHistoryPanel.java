/*
 * Shows the trade history directory's entries in a single-selection table, with toolbar actions to
 * export, purge or reload the history and row actions that open charts. The constructor fills the
 * table and then subscribes to the directory. Later updates, account or user removals and clears
 * arrive through the listener methods, each of which edits the items on the FX thread. destroy
 * unsubscribes and nulls the table so that FX tasks still queued do nothing.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.DockableWindow;
import app.columns.ColumnId;
import app.columns.ColumnSet;
import com.melsanex.platform.databean.TradeHistoryListener;
import app.export.ExportTradeHistoryDialog;
import app.ui.fonts.UIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

public class TradeHistoryPanel extends DockablePanel implements TradeHistoryListener
{
  /**
   * The factory reads this field to save the columns; it is null after destroy.
   */
  TableView table;

  public TradeHistoryPanel()
  {
    this(new ColumnSet(ServiceHome.getExecutionColumns(), ColumnId.EXEC_TIME, false));
  }

  public TradeHistoryPanel(ColumnSet columns)
  {
    super("", new BorderPane());
    // A null column set falls back to the same default that the no-argument constructor builds,
    // sorted on execution time.
    if (columns == null) columns=new ColumnSet(ServiceHome.getExecutionColumns(), ColumnId.EXEC_TIME, false);
    setFactoryName("tradeHistoryPanelFactory");
    setIcon(Icon.TRADES);

    addToolbarAction("EXPORT_TRADES_CSV", Icon.EXPORT_EXCEL, e->new ExportTradeHistoryDialog(table).show());
    addToolbarAction("PURGE_TRADE_HISTORY", Icon.DELETE_ALL, e->
    {
      try
      {
        // If deleteAll throws, restoreSessions is skipped; the failure is only printed.
        TradeHistoryDirectory.deleteAll();
        ServiceHome.restoreSessions();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    });
    addToolbarAction("RELOAD_TRADE_HISTORY", Icon.REFRESH, e->
    {
      ServiceHome.restoreSessions();
    });

    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());

    // The columns must exist before the saved sort order can be applied to them.
    columns.createColumns(table);
    columns.applySort(table);

    ((BorderPane)getContent()).setCenter(table);

    table.setOnContextMenuRequested(e->
    {
      // A null item means the request hit no row, so no menu is shown.
      Object item = UIUtil.getRowItemAt(e);
      if (item == null) return;
      DockableWindow w = (DockableWindow)getContent().getScene().getWindow();
      ContextMenu menu = new ContextMenu();
      TradeHistory hist = (TradeHistory)item;
      MWInstrument instr = hist.getInstrument();

      addMenuItem(menu, "LOAD_CHART", (EventHandler)p->w.loadChart(instr));
      addMenuItem(menu, "OPEN_CHART", (EventHandler)p->GlobalActions.openPrimaryChart(instr));

      if (FeatureFlags.isEnabled(Feature.DOM))
        addMenuItem(menu, "OPEN_DOM", (EventHandler)p->GlobalActions.showInstrumentDetails(instr));

      menu.show(w, e.getScreenX(), e.getScreenY());
    });
    table.setOnMouseClicked(e->
    {
      if (!UIUtil.isDoubleClick(e)) return;
      Object item = UIUtil.getClickedItem(e);
      if (item == null) return;
      DockableWindow w = (DockableWindow)getContent().getScene().getWindow();
      TradeHistory hist = (TradeHistory)item;
      w.loadChart(hist.getInstrument());
    });

    // The count starts at zero. The items listener is added before the items are loaded, so the
    // initial fill already sets the real count.
    setTitle(getString("LBL_TRADES")+" (0)");

    addItemsListener(table, (Runnable)()->
    {
      setTitle(getString("LBL_TRADES")+" ("+table.getItems().size()+")");
    });
    // The valid entries are loaded, capped by trimEntries, before the panel subscribes to later
    // changes.
    table.getItems().setAll(trimEntries(TradeHistoryDirectory.getAllValid()));
    UIUtil.sortTable(table);
    TradeHistoryDirectory.addListener(this);
  }

  @Override
  public void destroy()
  {
    // Unsubscribing comes before the field is nulled; queued FX tasks check the field and return.
    TradeHistoryDirectory.removeListener(this);
    table = null;
  }

  @Override
  public void onHistoryUpdated(List hist)
  {
    UIUtil.runLaterOnFx(()->
    {
      if (CollectionUtil.isEmpty(hist) || table == null) return;
      // Replace the updated entries; entries without an account are dropped
      SortedSet set = new TreeSet(table.getItems());
      for (TradeHistory h : (List<TradeHistory>)hist)
      {
        // Removal and insertion use the set's ordering of TradeHistory. An update therefore
        // replaces the entry that compares equal to it, and the new object takes its place.
        set.remove(h);
        if (h.getAccount() != null) set.add(h);
      }
      // Updates can add entries, so the result is capped again. With a sorted set, the entries
      // kept are the highest-ordered ones.
      table.getItems().setAll(trimEntries(set));
      UIUtil.sortTable(table);
    });
  }

  /**
   * Returns the collection unchanged when it is within the configured maximum. Otherwise it logs a
   * warning and returns only the last maximum-many entries in iteration order.
   */
  private Collection trimEntries(Collection items)
  {
    if (items.size() <= AppSettings.getMaxTradeHistory()) return items;
    CollectionUtil.log.warning("TradesPanel::trim() max history entries reached: "+items.size());
    // A sorted set is copied into a list so it can be sliced by index. For example, with a maximum
    // of 1000 and 1200 items, the slice runs from 200 to 1199.
    return CollectionUtil.slice(new ArrayList(items), items.size()-AppSettings.getMaxTradeHistory(), items.size()-1);
  }

  @Override
  public void onAccountRemoved(Account acct)
  {
    // This is checked here and again inside the task, because destroy may run between scheduling
    // and execution.
    if (table == null) return;
    UIUtil.runLaterOnFx(()->
    {
      if (table == null) return;
      for (TradeHistory hist : new ArrayList<TradeHistory>(table.getItems()))
        if (CollectionUtil.isEqual(hist.getAccountId(), acct.getAccountID()))
          table.getItems().remove(hist);
      UIUtil.sortTable(table);
    });
  }

  @Override
  public void onUserRemoved(String userId)
  {
    if (table == null) return;
    UIUtil.runLaterOnFx(()->
    {
      if (table == null) return;
      // Matches are gathered first and then removed in a single call.
      List remove = new ArrayList();
      for (TradeHistory hist : new ArrayList<TradeHistory>(table.getItems()))
        if (CollectionUtil.isEqual(hist.getUserId(), userId))
          remove.add(hist);
      table.getItems().removeAll(remove);
      UIUtil.sortTable(table);
    });
  }

  @Override
  public void onHistoryCleared()
  {
    if (table == null) return;
    UIUtil.runLaterOnFx(()->
    {
      if (table != null) table.getItems().clear();
    });
  }

  /**
   * Each call returns a new factory instance.
   */
  public static DockLayoutStore createFactory()
  {
    return new TradeHistoryPanelFactory();
  }
}
