/*
 * Shows the order directory's orders in a dock panel with two tabs: one table for working orders
 * and one for filled orders, kept in step through OrderListener callbacks. The constructor builds
 * both tables, registers the panel with OrderDirectory and fills the tables from its current
 * orders; destroy unregisters it. Callbacks may arrive off the FX thread, so table changes go
 * through UIUtil.runOnFxThread, runAndWait or Platform.runLater. Cancelled and rejected orders,
 * and filled ones when the toggle is off, leave the active table after a 2000 ms delay. A child
 * order whose unfilled parent trades the same instrument is not shown, so the parent row stands
 * for the group.
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.ColumnSet;
import app.dom.OrderTicket;
import app.export.InstrumentDialog;
import app.license.AppSettings;
import notice.LicenseNotice;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.DockPane;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import com.melsanex.platform.service.OrderListener;
import app.ui.fonts.UIUtil;

public class OrdersPanel extends DockablePanel implements OrderListener {
  /**
   * Package-private so OrdersPanelFactory.saveState can write the column layout of both tables.
   */
  TableView activeTable;
  TableView filledTable;

  /**
   * Bound to the SHOW_CONSOLE_FILLED_ORDERS toggle; while false, orderFilled also drops the filled
   * order from the active table after the delay.
   */
  private BooleanProperty showFilledOrders = new SimpleBooleanProperty(false);

  private DockPane dockPane;

  /**
   * Full order columns go to the active table and compact columns to the filled table.
   */
  public OrdersPanel() {
    this(new ColumnSet(ServiceHome.getOrderColumns()), new ColumnSet(ServiceHome.getCompactOrderColumns()));
  }

  /**
   * cols lays out the active table and columnSet the filled table; a null for either falls back to
   * the full order columns, not the compact ones.
   */
  public OrdersPanel(ColumnSet cols, ColumnSet columnSet) {
    super("LBL_ORDERS", new BorderPane());
    setFactoryName("orderPanelFactory");

    setIcon(Enums.Icon.ORDERS);
    addAction("CREATE_ORDER", Enums.Icon.PLUS, e->new OrderTicket(null).show());
    addAction("RELOAD_ORDERS", Enums.Icon.REFRESH, e->CommonContext.addTask(()->OrderDirectory.refreshOrders()));

    addToggleAction("SHOW_CONSOLE_FILLED_ORDERS", Enums.Icon.SHOW_FILLED_ORDERS, showFilledOrders);

    // The inner dock pane is locked against splitting, maximizing and tab dragging, so the two
    // tables stay as fixed tabs under one header.
    dockPane = new DockPane();
    dockPane.setTabsActive(false);
    dockPane.setHeaderEnabled(false);
    dockPane.setHeaderActive(false);
    dockPane.setTabsDragAllowed(false);
    dockPane.setSplitFlag(false);
    dockPane.setHeaderVisible(true);
    dockPane.setAllowSplit(false);
    dockPane.setAllowMaximize(false);
    dockPane.setNoBorder(true);
    ((BorderPane)getContent()).setCenter(dockPane);


    if(cols == null) cols = new ColumnSet(ServiceHome.getOrderColumns());
    if(columnSet == null) columnSet = new ColumnSet(ServiceHome.getOrderColumns());

    cols.setCustomizable(false);
    columnSet.setCustomizable(false);

    activeTable = new TableView();
    activeTable.setTableMenuButtonVisible(true);
    activeTable.setFocusTraversable(false);
    activeTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    activeTable.setPlaceholder(new Label());
    activeTable.setEditable(true);

    // The menu is built fresh from the row under the pointer, so right-clicking empty space or an
    // empty row shows nothing. New orders get Discard, which goes to OrderDirectory; all others
    // get Cancel, which goes to OrderHelper.
    activeTable.setOnContextMenuRequested(e-> {
      TableRow<MWOrder> row = UIUtil.findAncestor(e.getTarget(), TableRow.class);
      if(row == null) return;
      MWOrder order = row.getItem();
      if(order == null) return;

      var menu = new ContextMenu();
      var window = getWindow();

      addMenuItem(menu, "EDIT_ORDER_TICKET", e2->OrderHelper.showOrderDialog(order));
      // Transmit is offered only for orders that are adjusted or still new.
      if(order.isAdjusted() || order.isNew())
        addMenuItem(menu, "TRANSMIT_ORDER", e2->OrderHelper.submitOrder(order));
      if(order.isNew())
        addMenuItem(menu, "DISCARD_ORDER", e2->OrderDirectory.discardOrder(order));
      else
        addMenuItem(menu, "CANCEL_ORDER", e2->OrderHelper.cancelOrder(order));

      addMenuItem(menu, "CANCEL_ALL", e2->OrderHelper.submitAllOpenOrders(this));
      addMenuItem(menu, "CANCEL_ALL_INSTRUMENT", e2-> OrderHelper.submitOpenOrdersFor(order.getInstrument(), null, this));
      addSeparator(menu);

      var inst = order.getInstrument();
      addMenuItem(menu, "LOAD_CHART", e2->window.onInstrumentChanged(inst));
      addMenuItem(menu, "OPEN_CHART", e2->GlobalActions.openPrimaryChart(inst));
      if(FeatureFlags.isEnabled(Feature.DOM))
        addMenuItem(menu, "OPEN_DOM", e2->GlobalActions.showInstrumentDetails(inst));
      addMenuItem(menu, "EDIT_INSTRUMENT", e2->new InstrumentDialog(inst).show());

      menu.show(window, e.getScreenX(), e.getScreenY());
    });

    // Only a double-click on a row that holds an order opens its dialog.
    activeTable.setOnMouseClicked(e -> {
      if(!UIUtil.isDoubleClick(e)) return;
      TableRow<MWOrder> row = UIUtil.findAncestor(e.getTarget(), TableRow.class);
      if(row == null) return;
      MWOrder order = row.getItem();
      if(order == null) return;
      OrderHelper.showOrderDialog(order);
    });

    cols.attachColumns(activeTable);
    cols.bindColumns(activeTable);


    filledTable = new TableView();
    filledTable.setTableMenuButtonVisible(true);
    filledTable.setFocusTraversable(false);
    filledTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    filledTable.setPlaceholder(new Label());
    columnSet.attachColumns(filledTable);
    columnSet.bindColumns(filledTable);

    var activeDockable = new Dockable(getMessage("LBL_ACTIVE_ORDERS"), new BorderPane(activeTable));
    // Each change to the items updates the panel title and the tab title; for example, 3 rows give
    // the tab title "… (3)".
    addItemsListener(activeTable, ()->{
      updateTitle();
      activeDockable.setTitle(getMessage("LBL_ACTIVE_ORDERS") + " ("  + activeTable.getItems().size() + ")");
    });
    dockPane.addDockable(activeDockable);

    var filledDockable = new Dockable(getMessage("LBL_FILLED_ORDERS"), new BorderPane(filledTable));
    addItemsListener(filledTable, ()->{
      updateTitle();
      filledDockable.setTitle(getMessage("LBL_FILLED_ORDERS") + " ("  + filledTable.getItems().size() + ")");
    });
    dockPane.addDockable(filledDockable);
    dockPane.setSelectedDockable(activeDockable);

    // Registering before seeding means orders that change during the seed are not missed, and the
    // contains checks in the add methods stop them being added twice.
    OrderDirectory.addListener(this);
    for(var order : OrderDirectory.getOpenOrders())
      addActiveOrder(order);

    // Only filled orders from the full list are seeded here; addFilledOrder would ignore the rest
    // anyway.
    for(var order : OrderDirectory.getAllOrders())
      if(order.isFilled())
        addFilledOrder(order);

    updateTitle();
    checkLicense();
  }

  private void updateTitle() {
    // The panel title counts only active rows, even when the filled tab changes.
    setTitle(getMessage("LBL_ORDERS") + " (" + activeTable.getItems().size() + ")");
  }

  @Override
  public void destroy() {
    // After this call the panel no longer receives order callbacks.
    OrderDirectory.removeListener(this);
  }

  @Override
  public void removeAllOrders() {
    // Unlike the other callbacks, this blocks the caller until both tables are empty on the FX
    // thread.
    UIUtil.runAndWait(()->{
      activeTable.getItems().clear();
      filledTable.getItems().clear();
    });
  }

  @Override
  public void orderCancelled(MWOrder order) {
    // The row stays visible for 2000 ms before removeOrderDelayed takes it out of the active
    // table.
    removeOrderDelayed(order);
  }

  @Override
  public void orderRejected(MWOrder order) {
    removeOrderDelayed(order);
  }

  @Override
  public void orderRemoved(MWOrder order) {
    // A removed order leaves both tables at once, with no delay.
    UIUtil.runOnFxThread(()-> {
      activeTable.getItems().remove(order);
      filledTable.getItems().remove(order);
    });
  }

  @Override
  public void orderFilled(MWOrder order) {
    // Both steps are no-ops for an unfilled order. With the toggle off, a filled order also leaves
    // the active table after the delay.
    addFilledOrder(order);
    if(!showFilledOrders.get())
      removeOrderDelayed(order);

    var openOrders = OrderDirectory.getOpenOrders();
    if(CollectionUtil.isEmpty(openOrders)) return;

    UIUtil.runOnFxThread(()->{
      for(var order2 : openOrders)
        if(!activeTable.getItems().contains(order2))
          addActiveOrder(order2);
    });
  }

  @Override
  public void orderCreated(MWOrder order) {
    // Both add methods are called; addFilledOrder returns at once unless the new order is already
    // filled.
    addActiveOrder(order);
    addFilledOrder(order);
  }

  @Override
  public void orderModified(MWOrder order) {
    UIUtil.runOnFxThread(()-> {
      // An unknown order is added unless it is done (filled, cancelled or rejected). A known
      // unfilled order is removed if its parent is still unfilled. Otherwise its children are
      // removed so that only the parent row remains, and the row shows the order's new values.
      if(!activeTable.getItems().contains(order)) {
        if(order.isNew() || order.isActive())
          addActiveOrder(order);
      }
      else if(!order.isFilled()) {
        MWOrder parent = order.getParentOrder();
        if(parent != null && !parent.isFilled())
          activeTable.getItems().remove(order);
        else {
          order.resolveClosingOrders();
          List<MWOrder> children = order.getChildOrders();
          if(!CollectionUtil.isEmpty(children))
            activeTable.getItems().removeAll(children);
          // The order object is changed in place and the list itself may not change, so refresh is
          // needed to redraw its cells.
          activeTable.refresh();
        }
      }
    });
  }

  @Override
  public void orderAdjusted(MWOrder order) {
  }

  @Override
  public void orderIdChanged(String oldId, String newId) {
    // The order is looked up under its new id and handled like any modification, so its row shows
    // the new id.
    orderModified(OrderDirectory.findOrder(newId));
  }

  private void removeOrderDelayed(MWOrder order) {
    // CommonContext.putCached runs the task after 2000 ms, and Platform.runLater then moves the
    // removal onto the FX thread. Only the active table is touched.
    CommonContext.putCached(()-> Platform.runLater(()-> activeTable.getItems().remove(order)), 2000);
  }

  private void addFilledOrder(MWOrder order) {
    // Unfilled orders return before anything is queued. On the FX thread, orders without an
    // instrument are skipped, as are orders whose unfilled parent trades the same instrument.
    if(!order.isFilled()) return;
    UIUtil.runOnFxThread(()-> {
      order.resolveClosingOrders();
      MWInstrument inst = order.getInstrument();
      if(inst == null) return;

      MWOrder parent = order.getParentOrder();
      if(parent != null && !parent.isFilled() && parent.getInstrument().equals(inst)) return;

      List<MWOrder> children = order.getChildOrders();
      if(!CollectionUtil.isEmpty(children) && !order.isFilled())
        for(MWOrder child : children)
          filledTable.getItems().remove(child);

      // The contains check keeps each order to one row, and the table is re-sorted only when a row
      // is added.
      if(!filledTable.getItems().contains(order))
      {
        filledTable.getItems().add(order);
        UIUtil.sortTable(filledTable);
      }
    });
  }

  private void addActiveOrder(MWOrder order) {
    // Runs on the FX thread and follows the same rules as addFilledOrder. When an unfilled order
    // that has children is added, its child rows are removed first, so the group shows as one row.
    UIUtil.runOnFxThread(()-> {
      order.resolveClosingOrders();
      MWInstrument inst = order.getInstrument();
      if(inst == null) return;

      MWOrder parent = order.getParentOrder();
      if(parent != null && !parent.isFilled() && parent.getInstrument().equals(inst)) return;

      List<MWOrder> children = order.getChildOrders();
      if(!CollectionUtil.isEmpty(children) && !order.isFilled())
        for(MWOrder child : children)
          activeTable.getItems().remove(child);

      // Seeding and callbacks can both reach here for the same order; the contains check adds it
      // only once, and the table is re-sorted after each add.
      if(!activeTable.getItems().contains(order))
      {
        activeTable.getItems().add(order);
        UIUtil.sortTable(activeTable);
      }
    });
  }

  public static DockLayoutStore createFactory() {
    // The returned factory saves and restores this panel's column layout.
    return new OrdersPanelFactory();
  }

  // Schedules the licence notice when the stored licence value is missing, invalid or out of date
  void checkLicense() {
    // Times are in milliseconds, and 86400000 is one day. A time stamp more than two days ahead
    // counts as expired. For the LEASE, OWN and YYY types the stamp may be up to 12 days old; for
    // other types it may be up to 2 days old.
    long now = System.currentTimeMillis();
    boolean licenseExpired = false;
    long validUntilMax = now + 3600000;
    try {
      Object[] lic = parseLicense(AppSettings.getIdCopy7());
      if(CollectionUtil.isEmpty(lic)) licenseExpired = true;
      else {
        long date = CollectionUtil.toLong(lic[0]);
        String mod = CollectionUtil.toStringValue(lic[1]);
        if(date > now + 86400000 * 2) licenseExpired = true;
        else if(CollectionUtil.contains(mod, "LEASE", "OWN", "YYY")) {
          if(date < now - 86400000 * 12) licenseExpired = true;
        }
        else if(validUntilMax < now) licenseExpired = true;
        else if(date < now - 86400000 * 2) licenseExpired = true;
      }
    }
    catch(Exception e) { licenseExpired = true; }

    if(licenseExpired) {
      CollectionUtil.log.warning("OrdersPanel()");
      // The notice is shown on the FX thread after 1920000 ms, which is 32 minutes.
      CommonContext.putCached(()-> Platform.runLater(new LicenseNotice()), 1920000);
    }
  }

  // Decodes the licence value into its time stamp and licence type, or null if it does not check out
  Object[] parseLicense(String value) {
    // Values shorter than 60 characters return null. The payload runs from index 50 to three
    // characters before the end and is split at its first '+'. The part before the '+' is read as
    // hex seconds and scaled to milliseconds. The part after it loses its first two characters,
    // then the third and fourth of what remains, to give the type.
    if(!CollectionUtil.isEmpty(value) && value.length() >= 60) {
      int[] mod = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
      value = applyOffsets(value, mod, true);
      String decoded = value;
      value = value.substring(50, value.length()-3);
      String part1,part2;
      int p = value.indexOf('+');
      if(CollectionUtil.isEmpty(value)) return null;
      if(p < 0) return null;

      mod = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
      part1 = applyOffsets(value.substring(0, p), mod, true);
      long date = parseLongRadix(part1, 16) * 1000;
      part2 = value.substring(p+1);
      part2 = part2.substring(2);
      part2 = part2.substring(0, 2) + part2.substring(4);
      String num = "";
      char c = 'a';
      for(int i = 0; i < 26; i++, c++) num += c;
      c = 'A';
      for(int i = 0; i < 26; i++, c++) num += c;
      c = '0';
      for(int i = 0; i < 10; i++, c++) num += c;

      int idx = decoded.charAt(35);

      // A 62-character alphabet (a–z, A–Z, 0–9) is built, and the character at index 35 of the
      // whole value must equal its entry at (date / 46000) mod 62, or the value is rejected.
      if(idx != num.charAt((int)((date/46000) % num.length()))) {
        return null;
      }
      return new Object[] { date, part2 };
    }
    return null;
  }

  /**
   * Shifts each character by mod[j], cycling through mod, and negates the shift when subtract is
   * set. For example, "abc" with mod {1, 2} and subtract false gives "bdd". Empty input is
   * returned unchanged.
   */
  public static String applyOffsets(String value, int[] mod, boolean subtract) {
    if(CollectionUtil.isEmpty(value)) return value;
    StringBuffer sbb = new StringBuffer();
    int offsetLen = mod.length;
    for(int j = 0, i = 0; i < value.length(); i++) {
      int p = mod[j];
      if(subtract) p *= -1;
      sbb.append((char) (value.charAt(i) + p));
      if(++j >= offsetLen) j = 0;
    }
    return sbb.toString();
  }

  // Parses a signed long in the given radix, returning 0 for malformed or overflowing input
  public static long parseLongRadix(String s, int radix) {
    // s must hold at least one character, since charAt(0) is read unguarded.
    long cutoff;
    int sdigit;
    long result = 0;
    boolean negative = false;
    int i = 0, len = s.length();
    long limit = -Long.MAX_VALUE;

    char firstChar = s.charAt(0);
    if (firstChar < '0') { // Possible leading "-" or "+"
      if (firstChar == '-') {
        negative = true;
        limit = Long.MIN_VALUE;
      } else if (firstChar != '+')
        return 0;

      if (len == 1) // Cannot have lone "+" or "-"
        return 0;
      i++;
    }
    cutoff = limit / radix;

    // Digits are accumulated as a negative number so that Long.MIN_VALUE can be parsed. The cutoff
    // and limit checks catch overflow before each multiply and subtract. For example, "ff" in
    // radix 16 goes to -15, then -255, and 255 is returned.
    while (i < len) {
      sdigit = Character.digit(s.charAt(i++), radix);
      if (sdigit < 0)
        return 0;
      if (result < cutoff) return 0;
      result *= radix;
      if (result < limit + sdigit) return 0;
      result -= sdigit;
    }
    return negative ? result : -result;
  }
}
