/*
 * Shows trading positions in JavaFX tables and keeps them in step with PositionDirectory. The
 * constructor builds one of two layouts. If there are no live accounts and the legacy layout is
 * off, it builds a single open-positions table. Otherwise it builds a DockPane holding open,
 * closed and summary sections, depending on the account setup; tables it does not build stay null
 * and are checked before use. Once built, refreshItems fills the tables and the panel registers as
 * a PositionListener, whose callbacks pass their list changes to UIUtil.runLaterOnFx. destroy
 * unregisters both listeners and nulls the tables, so FX tasks still pending return without
 * effect.
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.ColumnSet;
import app.dom.ClosePositionDialog;
import app.export.InstrumentDialog;
import export.SimulatedPositionDialog;
import app.license.AppSettings;
import app.ui.fonts.UIUtil;
import app.window.LinkedWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.DockPane;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.PositionTotal;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;

import positions.ClosedPositionsBar;
import positions.OpenPositionsBar;
import positions.SummaryPositionsBar;

import app.listeners.PositionListener;

import java.beans.PropertyChangeListener;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;

public class PositionsPanel extends DockablePanel implements PositionListener {
  private TableView openTable;
  private TableView closedTable;
  private TableView summaryTable;
  /**
   * Null in the single-table layout, which is why destroy checks it before destroying it.
   */
  private DockPane dockLayout;
  /**
   * Kept so destroy can unregister the same instance from PositionTotal; it stays null when there
   * are no live accounts.
   */
  private PropertyChangeListener pnlListener;

  /**
   * The summary column set uses net-position columns when a net-orders account exists, and
   * portfolio columns otherwise.
   */
  public PositionsPanel() {
    this(new ColumnSet(ServiceHome.getPositionColumns()),
      new ColumnSet(ServiceHome.getClosedTradeColumns()),
      new ColumnSet(ServiceHome.hasNetOrdersAccount() ? ServiceHome.getNetPositionColumns() : ServiceHome.getPortfolioColumns()));
AppSettings.getIdCopy1(); AppSettings.getCypherCopy1();
  }

 /**
  * A null column set falls back to the same defaults as the no-argument constructor, so callers
  * may pass null for any of the three.
  */
 public PositionsPanel(ColumnSet openColumns, ColumnSet closedColumns, ColumnSet summaryColumns) {
    super("LBL_POSITIONS", new BorderPane());
    setPanelKey("positionsPanelFactory");
    setIcon(Enums.Icon.POSITIONS);

    if (openColumns == null) openColumns = new ColumnSet(ServiceHome.getPositionColumns());
    if (closedColumns == null) closedColumns = new ColumnSet(ServiceHome.getClosedTradeColumns());
    if (summaryColumns == null) summaryColumns = new ColumnSet(ServiceHome.hasNetOrdersAccount() ? ServiceHome.getNetPositionColumns() : ServiceHome.getPortfolioColumns());

    // Adding a manual position needs simulated accounts; without them the user is only shown a
    // message.
    addButton("ADD_POSITION", Enums.Icon.PLUS, e -> {
      if (!Account.isSimulatedEnabled()) {
        getWindow().showInfoMessage("TITLE_ENABLE_SIMULATED_ACCOUNT", "MSG_ENABLE_SIMULATED_ACCOUNT");
      }
      else new SimulatedPositionDialog(null).show();
    });
    
    addButton("RELOAD_POSITIONS", Enums.Icon.REFRESH, e -> {
      // Reloads each active service in turn; a failing loader has its exception printed and does
      // not stop the remaining services.
      for(var service : (List<ServiceConnection>)ServiceHome.getServices()) {
        if (!service.isActive()) continue;
        try { service.getLoader().reload(); }
        catch (Exception ex) { ex.printStackTrace(); }
      }
    });
    
    var pane = (BorderPane)getContentPane();

    openTable = new TableView();
    configureTable(openTable, openColumns);
    // The menu appears only when trading is enabled and the click landed on a row.
    openTable.setOnContextMenuRequested(evt -> {
      if (!FeatureFlags.isTradingEnabled()) return;
      var item = (Position)UIUtil.getRowItemAt(evt);
      if (item == null) return;
      showPositionMenu(item, evt);
    });

    // A double-click on an open position opens ClosePositionDialog with an order type picked from
    // the options of the clicked column.
    openTable.setOnMouseClicked(evt -> {
      if (!FeatureFlags.isTradingEnabled()) return;
      var item = (Position)UIUtil.getRowItemAt(evt);
      if (item == null) return;
      if (!UIUtil.isDoubleClick(evt)) return;
      var column = BarSizeUtil.findColumnAt(evt);
      if (column == null) return;
      // The checks run in order and later matches win. A column with both the stopOrderPL and
      // limitPrice options yields LMT, and a column with none of the four options stays MKT.
      var type = OrderType.MKT;
      if (column.hasOption("stopTrailPrice")) type = OrderType.STP;
      if (column.hasOption("stopOrderPL")) type = OrderType.STP;
      if (column.hasOption("limitPrice")) type = OrderType.LMT;
      if (column.hasOption("limitOrderPL")) type = OrderType.LMT;
      
      new ClosePositionDialog(item, type).show();
    });
    
    // Simple layout: the open table and its bar fill the panel and the panel title carries the row
    // count, e.g. "(3)" after the localized label. The early return leaves closedTable,
    // summaryTable and dockLayout null.
    if (!ServiceHome.hasLiveAccounts() && !ServiceHome.isLegacyLayout()) {
      pane.setCenter(openTable);
      var bar = new OpenPositionsBar(openTable);
      pane.setBottom(bar);
      setTitle(getString("LBL_POSITIONS") + " (0)");
      addItemsListener(openTable, () -> setTitle(getString("LBL_POSITIONS") + " (" + openTable.getItems().size() + ")"));
      refreshItems();
      PositionDirectory.addListener(this);
      return;
    }
    
    // Read once, so the summary double-click handler uses the value from construction time.
    var netOrders = ServiceHome.hasNetOrdersAccount();
    closedTable = new TableView();
    configureTable(closedTable, closedColumns);

    // These settings turn off tab dragging, splitting and maximising, so users cannot rearrange
    // the sections.
    dockLayout = new DockPane();
    dockLayout.setTabsActive(false);
    dockLayout.setHeaderEnabled(false);
    dockLayout.setHeaderActive(false);
    dockLayout.setTabsDragAllowed(false);
    dockLayout.setSplitFlag(false);
    dockLayout.setHeaderVisible(true);
    dockLayout.setAllowSplit(false);
    dockLayout.setAllowMaximize(false);
    dockLayout.setNoBorder(true);
    pane.setCenter(dockLayout);
    
    // Open positions get a section of their own unless there is a net-orders account and a single
    // active service; in that case the summary section becomes the default view.
    if (!ServiceHome.hasNetOrdersAccount() || ServiceHome.hasMultipleActiveServices()) {
      var panel = new BorderPane(openTable);
      panel.setBottom(new OpenPositionsBar(openTable));
      var title = getString("LBL_OPEN_POSITIONS");
      var openDockable = new Dockable(title, panel);
      addItemsListener(openTable, () -> openDockable.setTitle(title + " (" + openTable.getItems().size() + ")"));
      dockLayout.addDockable(openDockable);
      dockLayout.setSelectedDockable(openDockable);
    }
    
    // The closed section is always built, but it is added to the dock only under the legacy
    // layout, at the two calls further down.
    var panel = new BorderPane(closedTable);
    panel.setBottom(new ClosedPositionsBar(closedTable));
    var closedDockable = new Dockable(getString("LBL_CLOSED_POSITIONS"), panel);
    addItemsListener(closedTable, () -> closedDockable.setTitle(getString("LBL_CLOSED_POSITIONS") + " (" + closedTable.getItems().size() + ")"));

    // The summary section and its P&L listener exist only when there are live accounts.
    if (ServiceHome.hasLiveAccounts()) {
      summaryTable = new TableView();
      configureTable(summaryTable, summaryColumns);
      
      // Double-click closing of summary rows is wired only for net-orders setups, and it acts only
      // when the row's account is ready.
      if (netOrders) {
        summaryTable.setOnMouseClicked(evt -> {
          if (!FeatureFlags.isTradingEnabled()) return;
          if (!UIUtil.isDoubleClick(evt)) return;
          var item = (PositionSummary)UIUtil.getRowItemAt(evt);
          if (item == null) return;
          if (!ServiceHome.isAccountReady(item.getAccount())) return;
          var column = BarSizeUtil.findColumnAt(evt);
          if (column == null) return;
          // This handler exists only when netOrders is true, so the type becomes LMT before the
          // column checks. Stop columns then switch it to STP, e.g. netStopOrderPL gives STP, and
          // limit columns keep LMT.
          var type = OrderType.MKT;
          if (netOrders) type =  OrderType.LMT;
          if (column.hasOption("netStopTrailPrice")) type = OrderType.STP;
          if (column.hasOption("netStopOrderPL")) type = OrderType.STP;
          if (column.hasOption("netLimitPrice")) type = OrderType.LMT;
          if (column.hasOption("netLimitOrderPL")) type = OrderType.LMT;

          new ClosePositionDialog(item, type).show();
        });
      }

      panel = new BorderPane(summaryTable);
      panel.setBottom(new SummaryPositionsBar(summaryTable));
      var summaryDockable = new Dockable(getString("LBL_SUMMARY_POSITIONS"), panel);
      dockLayout.addDockable(summaryDockable);

      if (netOrders && !ServiceHome.hasMultipleActiveServices()) { // If net orders is enabled make "Summary Positions" the default view
        dockLayout.setSelectedDockable(summaryDockable);
      }

      if (ServiceHome.isLegacyLayout()) dockLayout.addDockable(closedDockable);
      
      // Retitles the summary section with the formatted total P&L, e.g. "(125.40)" after the
      // label; a blank value leaves the bare label. The dockLayout check ignores events that
      // arrive after destroy.
      pnlListener = e -> {
        if (dockLayout == null) return;
        var pnl = PositionTotal.getInstance().format("pnl");
        var title = getString("LBL_SUMMARY_POSITIONS");
        if (!CollectionUtil.isBlank(pnl)) title += " (" + pnl + ")";
        // Copied into a variable that is never reassigned, because title changes above and a
        // lambda can capture only effectively final locals.
        var text = title;
        // P&L events come on the connectors' threads; the title changes on the FX thread.
        UIUtil.runLaterOnFx(() -> summaryDockable.setTitle(text));
      };
      PositionTotal.getInstance().addPropertyChangeListener("pnl", pnlListener);

      // Unlike the open-table menu, this menu is not gated on trading being enabled.
      summaryTable.setOnContextMenuRequested(evt -> {
        var item = (PositionSummary)UIUtil.getRowItemAt(evt);
        if (item == null) return;
        showSummaryMenu(item, evt);
      });
    }
    else if (ServiceHome.isLegacyLayout()){
      dockLayout.addDockable(closedDockable);
    }

    // The tables are filled from the directory first; from then on, listener callbacks keep them
    // current.
    refreshItems();
    PositionDirectory.addListener(this);
  }

  @Override
  public void destroy() {
    // The listeners are removed first so no new updates get scheduled; tasks already queued find
    // the null tables and return.
    PositionDirectory.removeListener(this);
    PositionTotal.getInstance().removePropertyChangeListener("pnl", pnlListener);
    openTable = null;
    closedTable = null;
    summaryTable = null;
    if (dockLayout != null) dockLayout.destroy();
    dockLayout = null;
    pnlListener = null;
  }
  
  public TableView getOpenTable() { return openTable; }
  public TableView getClosedTable() { return closedTable; }
  public TableView getSummaryTable() { return summaryTable; }
  
  /**
   * Replaces the rows of each built table with the directory's current list and re-sorts.
   * openTable is always built by the constructor, so it is not null-checked.
   */
  private void refreshItems() {
    openTable.getItems().setAll(PositionDirectory.getOpen());
    UIUtil.sortTable(openTable);
    
    if (closedTable != null) {
      closedTable.getItems().setAll(PositionDirectory.getClosed());
      UIUtil.sortTable(closedTable);
    }
    
    if (summaryTable != null) {
      summaryTable.getItems().setAll(PositionDirectory.getAllSummaries());
      UIUtil.sortTable(summaryTable);
    }
  }

  /**
   * Column reordering is turned off and users pick visible columns through the table menu button.
   * The empty Label placeholder makes an empty table show nothing instead of JavaFX's default
   * text. Columns are attached before the saved state is restored onto the table.
   */
  private void configureTable(TableView table, ColumnSet columns) {
    columns.setReorderable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());
    table.setFocusTraversable(false);
    columns.attachTo(table);
    columns.restoreTo(table);
  }
  
  /**
   * The menu depends on the account. Simulated or replay accounts get edit, delete and add
   * entries. Ready, tradable accounts get the full set of close actions, and other accounts get
   * only close-now and close-all. Chart, DOM and instrument entries follow after a separator.
   */
  private void showPositionMenu(Position position, ContextMenuEvent evt) {
    var menu = new ContextMenu();
    // The cast assumes the panel sits in a LinkedWindow; that window anchors the menu and receives
    // LOAD_CHART.
    var linkedWindow = (LinkedWindow)getContentPane().getScene().getWindow();
    var account = position.getAccount();
    var instrument = position.getInstrument();
    
    if (account != null && (account.isSimulatedAccount() || account.isReplay())) {
      addMenuItem(menu, "EDIT_POSITION", Enums.Icon.PENCIL, e -> new SimulatedPositionDialog(position).show());
      addMenuItem(menu, "DELETE_POSITION", Enums.Icon.DELETE, e -> {
        // Deletion goes ahead only after a synchronous confirmation.
        if (getWindow().confirmSynchronously("TITLE_CONFIRM_DELETE_POSITION", "MSG_CONFIRM_DELETE_POSITION")) {
          PositionDirectory.remove(position);
        }
      });
      addMenuItem(menu, "ADD_POSITION", Enums.Icon.PLUS, e -> {
        if (!Account.isSimulatedEnabled()) {
          showMessage("TITLE_ENABLE_SIMULATED_ACCOUNT", "MSG_ENABLE_SIMULATED_ACCOUNT");
        }
        else new SimulatedPositionDialog(null).show();
      });
    }
    
    if (ServiceHome.isAccountReady(account) && ServiceHome.isAccountTradable(account)) {
      addMenuItem(menu, "CLOSE_POSITION_NOW", e -> GlobalActions.confirmClosePosition(position));
      // The close dialog is offered only for accounts that do not use net orders.
      if (!account.isNetOrders()) addMenuItem(menu, "CLOSE_POSITION", e -> new ClosePositionDialog(position, OrderType.MKT).show());
      addMenuItem(menu, "CLOSE_INSTRUMENT", e -> GlobalActions.closeInstrumentPositions(instrument, account));
      addMenuItem(menu, "CLOSE_ALL_POSITIONS", e -> GlobalActions.closeAllPositions());
    }
    else {
      addMenuItem(menu, "CLOSE_POSITION_NOW", e -> GlobalActions.confirmClosePosition(position));
      addMenuItem(menu, "CLOSE_ALL_POSITIONS", e -> GlobalActions.closeAllPositions());
    }
    addSeparator(menu);
    addMenuItem(menu, "LOAD_CHART", e -> linkedWindow.onInstrumentChanged(instrument));
    addMenuItem(menu, "OPEN_CHART", e -> GlobalActions.openPrimaryChart(instrument));
    if (FeatureFlags.isEnabled(Feature.DOM)) {
      addMenuItem(menu, "OPEN_DOM", e -> GlobalActions.showInstrumentDetails(instrument));
    }
    addMenuItem(menu, "EDIT_INSTRUMENT", e -> new InstrumentDialog(instrument).show());
    
    menu.show(linkedWindow, evt.getScreenX(), evt.getScreenY());
  }
  
  /**
   * Summary rows offer the close dialog only for ready net-orders accounts; the close-instrument
   * and close-all entries are always present.
   */
  private void showSummaryMenu(PositionSummary position, ContextMenuEvent evt) {
    var menu = new ContextMenu();
    var linkedWindow = (LinkedWindow)getContentPane().getScene().getWindow();
    var account = position.getAccount();
    var instrument = position.getInstrument();

    if (ServiceHome.isAccountReady(account) && account.isNetOrders()) {
      addMenuItem(menu, "CLOSE_POSITION", e -> new ClosePositionDialog(position, OrderType.MKT).show());
    }
    addMenuItem(menu, "CLOSE_INSTRUMENT", e -> GlobalActions.closeInstrumentPositions(instrument, account));
    addMenuItem(menu, "CLOSE_ALL_POSITIONS", e -> GlobalActions.closeAllPositions());
    addSeparator(menu);
    addMenuItem(menu, "LOAD_CHART", e -> linkedWindow.onInstrumentChanged(instrument));
    addMenuItem(menu, "OPEN_CHART", e -> GlobalActions.openPrimaryChart(instrument));
    if (FeatureFlags.isEnabled(Feature.DOM)) {
      addMenuItem(menu, "OPEN_DOM", e -> GlobalActions.showInstrumentDetails(instrument));
    }
    addMenuItem(menu, "EDIT_INSTRUMENT", e -> new InstrumentDialog(instrument).show());
    
    menu.show(linkedWindow, evt.getScreenX(), evt.getScreenY());
  }
  
  @Override
  public void clearAll() {
    // The tables are cleared on the FX thread; a null openTable means the panel has been
    // destroyed.
    UIUtil.runLaterOnFx(() -> {
      if (openTable == null) return;
      openTable.getItems().clear();
      if (closedTable != null) closedTable.getItems().clear();
      if (summaryTable != null) summaryTable.getItems().clear();
    });
  }
  
  @Override
  public void updatePosition(Position position) {
    UIUtil.runLaterOnFx(() -> {
      if (openTable == null) return;
      var openItems = openTable.getItems();
      if (openTable.getItems().contains(position)) {
        if (position.isClosed()) {
          // Platform.runLater keeps the list change on the FX thread whichever thread runs the
          // delayed callback.
          CommonContext.putCached(() -> Platform.runLater(() -> openItems.remove(position)), 1000); // Remove closed positions after a short delay
        }
        else openItems.set(openItems.indexOf(position), position);
      }
      if (position.isClosed() && closedTable != null) {
        var closedItems = closedTable.getItems();
        // Sorting happens only on insert; a replacement in place keeps the row where it is.
        if (!closedItems.contains(position)) {
          closedItems.add(position);
          UIUtil.sortTable(closedTable);
        }
        else closedItems.set(closedItems.indexOf(position), position);
      }
    });
  }

  @Override
  public void removePosition(Position position) {
    UIUtil.runLaterOnFx(() -> {
      if (openTable == null) return;
      openTable.getItems().remove(position);
      if (closedTable != null) closedTable.getItems().remove(position);
    });
  }

  @Override
  public void addPosition(Position position) {
    UIUtil.runLaterOnFx(() -> {
      if (openTable == null) return;
      if (position.isOpen()) {
        openTable.getItems().remove(position);
        openTable.getItems().add(position);
        UIUtil.sortTable(openTable);
      }
      else if (closedTable != null) {
        closedTable.getItems().remove(position);
        closedTable.getItems().add(position);
        UIUtil.sortTable(closedTable);
      }
    });
  }

  @Override
  public void moveToClosed(Position position) {
    UIUtil.runLaterOnFx(() -> {
      if (openTable != null) openTable.getItems().remove(position);
      if (closedTable != null) {
        closedTable.getItems().remove(position);
        closedTable.getItems().add(position);
        UIUtil.sortTable(closedTable);
      }
    });
  }

  @Override
  public void addSummary(PositionSummary summary) {
    // Checked before scheduling so panels without a summary table skip the FX hop; the field is
    // checked again inside the deferred task.
    if (summaryTable == null) return;
    UIUtil.runLaterOnFx(() -> {
      if (summaryTable == null) return;
      var items = summaryTable.getItems();
      // A summary equal to a row's (same instrument and account) replaces it in place, so the row shows its new values.
      int row = items.indexOf(summary);
      if (row >= 0) items.set(row, summary);
      else items.add(summary);
      UIUtil.sortTable(summaryTable);
    });
  }

  @Override
  public void removeSummary(PositionSummary summary) {
    if (summaryTable == null) return;
    UIUtil.runLaterOnFx(() -> { if (summaryTable != null) summaryTable.getItems().remove(summary); });
  }

  /**
   * Returns the factory that saves and restores the column layouts of this panel.
   */
  public static DockLayoutStore createFactory() { return new PositionsPanelFactory(); }
}
