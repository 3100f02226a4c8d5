/*
 * Tracks net position, average entry price and realized PnL per instrument, and turns simple buy,
 * sell and close-all requests into market orders. Fills reach handleFilled, which updates the
 * order book, fill and execution lists, positions, average prices, realized PnL and the
 * reference-id maps, then tells the study. On hedging accounts each reference id carries the
 * signed quantity of one position, so buy, sell and closeAtMarket can close positions one by one.
 * closeAtMarket fills pendingCloseOrders, submits them and waits on closeSyncLock until
 * handleFilled empties the list or 30 seconds pass. positions, avgEntryPrices and
 * referenceQuantities each serve as their own lock.
 */
package app.selsarix;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.order_mgmt.Execution;
import com.melsanex.platform.sdk.order_mgmt.Order;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;

import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import app.util.Destroyable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseOrderContext implements OrderContext, Destroyable {
  // attributes
  /** Number of bars processed since the last reset */
  protected int tickCount = 0;

  /**
   * Highest and lowest last price since the last fill or reset. Zero means no price has been seen
   * yet, and updateExtremes treats it that way.
   */
  protected float maxPrice, minPrice;

  /** Current position in units */
  protected Map positions = new HashMap();

  /** Average entry price per instrument */
  protected Map avgEntryPrices = new HashMap();

  /** Total realized PnL since the last reset */
  protected double totalRealizedPnL = 0;

  /** Realized PnL of the current position */
  protected double realizedPnL = 0;

  /** Have we enabled trading? */
  protected boolean enabled = true;

  /** Handles broker-related stuff */
  protected BrokerRegistry orderBook = new BrokerRegistry();

  /**
   * Every order passed to handleFilled is added here in fill order. Only reset clears it.
   */
  protected List filledOrders = new ArrayList();

  /**
   * Reference id to signed quantity: positive after a buy fill, negative after a sell fill. A
   * later fill with the same id overwrites the value. Guarded by its own monitor together with
   * referenceIdsByInstrument and closedReferenceIds.
   */
  protected Map referenceQuantities = new HashMap();

  /**
   * Instrument object to the list of reference ids filled on it. The key is the Instrument itself,
   * not the ticker key used by positions.
   */
  protected Map referenceIdsByInstrument = new HashMap();

  /**
   * Ids given up by buy, sell or markClosed. handleFilled checks this list so such ids are not
   * registered again.
   */
  protected List closedReferenceIds = new ArrayList();

  /** All the orders that remain for closing the position. */
  protected List pendingCloseOrders;

  /**
   * One Execution per fill, built with the enabled flag as it stood at that fill.
   */
  protected List executions = new ArrayList();

  /**
   * new String makes a distinct instance rather than the shared interned literal, so each context
   * waits and notifies on its own monitor.
   */
  protected String closeSyncLock = new String("CLOSE_SYNC");
  /**
   * When blank, resolveCurrency asks ServiceHome for the instrument's default account id instead.
   */
  private String currencyOverride;

  //********************************************************
  // Cleanup
  // *******************************************************
  public void clearPositions() {
    // Clears only prices and positions. Realized PnL, orders and reference ids stay. The two maps
    // are locked one after the other, so a reader can briefly see prices cleared while positions
    // remain.
    synchronized (avgEntryPrices)  {
      avgEntryPrices.clear();
    }
    synchronized (positions) {
      positions.clear();
    }
  }

  //********************************************************
  // Positions
  // *******************************************************

  public void resetPnL() {
    // Same as clearPositions, and it also zeroes realizedPnL. totalRealizedPnL is kept.
    synchronized (avgEntryPrices) {
      avgEntryPrices.clear();
    }
    synchronized (positions) {
      positions.clear();
    }
    realizedPnL = 0;
  }

  /**
   * The float position is rounded to the nearest int with Math.round, so 2.5 gives 3 and -2.5
   * gives -2.
   */
  public int getPosition() {
    return getPosition(getInstrument());
  }

  public int getPosition(Instrument instrument) {
    int ret = 0;
    // A null instrument falls back to the context instrument. The cast requires a Ticker, and its
    // key is what the positions map is read by.
    if (instrument == null) instrument = getInstrument();
    synchronized (positions) {
      Float v = (Float) positions.get(((Ticker) instrument).getKey());
      // An instrument with no recorded entry counts as flat.
      if (v == null) return ret;
      return Math.round(v);
    }
  }

  @Override
  public float getPositionAsFloat() {
    return getPositionAsFloat(getInstrument());
  }

  @Override
  public float getPositionAsFloat(Instrument instrument) {
    float ret = 0;
    if (instrument == null) instrument = getInstrument();
    synchronized (positions) {
      Float v = (Float) positions.get(((Ticker) instrument).getKey());
      if (v == null) return ret;
      return v;
    }
  }

  @Override
  public float getAvgEntryPrice() {
    return getAvgEntryPrice(getInstrument());
  }

  public float getAvgEntryPrice(Instrument instrument) {
    float ret = 0;
    if (instrument == null) instrument = getInstrument();
    synchronized (avgEntryPrices) {
      Float v = (Float) avgEntryPrices.get(((Ticker) instrument).getKey());
      // No entry yields 0. handleFilled also writes 0 when a position closes.
      if (v == null) return ret;
      return v;
    }
  }

  public double getTotalRealizedPnL() {
    return totalRealizedPnL;
  }

  public double getRealizedPnL() {
    return realizedPnL;
  }

  /**
   * Adds up open PnL over getInstruments and converts each instrument's share to the base
   * currency. Example: long 2 at average 100 with a bid of 105 calls the instrument's calcPnL with
   * a price difference of 5 and a quantity of 2.
   */
  public double getUnrealizedPnL() {
    double ret = 0;
    List instruments = getInstruments();
    for (Iterator it = instruments.iterator(); it.hasNext(); ) {
      Instrument instrument = (Instrument) it.next();
      float pos = getPositionAsFloat(instrument);
      float avgPrice = getAvgEntryPrice(instrument);
      // Instruments that are flat, or have no average price, are skipped.
      if (pos == 0 || avgPrice == 0) continue;
      ret += convertToBaseCurrency(instrument, calcPnl(instrument, avgPrice, pos));
    }
    return ret;
  }

  public int getAccountPosition() {
    return getPosition();
  }

  public float getAccountAvgEntryPrice() {
    return getAvgEntryPrice();
  }

  public int getAccountPosition(Instrument instrument) {
    return getPosition(instrument);
  }

  public float getAccountPositionAsFloat() {
    return getPositionAsFloat();
  }

  public float getAccountPositionAsFloat(Instrument instrument) {
    return getPositionAsFloat(instrument);
  }

  public float getAccountAvgEntryPrice(Instrument instrument) {
    return getAvgEntryPrice(instrument);
  }

  public float getAccountUnrealizedPnL() {
    return (float) getUnrealizedPnL();
  }

  /**
   * Does nothing here. closeAtMarket is the method that flattens positions.
   */
  public void closeAccountAtMarket() {
    // noop
  }

  /********************************************************
   * Instruments
   *******************************************************/

  @Override
  public Instrument getInstrument() {
    return getDataContext().getInstrument();
  }

  /**
   * The target currency comes from BarSizeUtil.getCurrency applied to the account id from
   * resolveCurrency. With no instrument at all, the amount is returned unconverted.
   */
  public double convertToBaseCurrency(Instrument instrument, double money) {
    if (instrument == null) instrument = getInstrument();
    if (instrument == null) return money;
    MWInstrument mwinstrument = ((Ticker) instrument).getInstrument();
    String baseAccount = BarSizeUtil.getCurrency(resolveCurrency());
    return mwinstrument.convertTo(money, baseAccount);
  }

  public double convertToBaseCurrency(double money) {
    return convertToBaseCurrency(getInstrument(), money);
  }

  public List<Order> getAllOrders() {
    // Unchecked cast of whatever the order book holds.
    return (List<Order>)orderBook.getOrders();
  }

  public long getCurrentTime() {
    return getDataContext().getCurrentTime();
  }

  @Override
  public List getActiveOrders() {
    List ret = new ArrayList();
    // An empty book gives a new empty list without touching getAllOrders.
    if (CollectionUtil.isNullOrEmpty(orderBook)) return ret;
    List orders = getAllOrders();
    for (Iterator it = orders.iterator(); it.hasNext(); ) {
      Order o = (Order) it.next();
      // Only orders that report isActive are kept.
      if (o.isActive()) ret.add(o);
    }
    return ret;
  }

  @Override
  public boolean supportsHedging() {
    // Looks up the account by resolveCurrency and falls back to the default account. Simulated and
    // replay accounts always answer false, as does a missing account. When this is false, buy,
    // sell and closeAtMarket send plain net orders.
    Account acc = ServiceHome.findAccount(resolveCurrency());
    if (acc == null) {
      acc = ServiceHome.getDefaultAccount();
    }
    if (acc != null && (acc.isSimulatedAccount() || acc.isReplay())) return false;
    if (acc == null) return false;
    return acc.isHedging();
  }
  
  /********************************************************
   * OrderHelper methods
   *******************************************************/

  @Override
  public void submitOrders(List orders) {
    // An empty list is dropped. Otherwise it is copied into an array for the array overload.
    if (CollectionUtil.isEmpty((Collection) orders)) return;
    Order[] orderArray = new Order[orders.size()];
    orders.toArray(orderArray);
    submitOrders(orderArray);
  }

  @Override
  public void cancelOrders(List orders) {
    if (CollectionUtil.isEmpty((Collection) orders)) return;
    Order[] orderArray = new Order[orders.size()];
    orders.toArray(orderArray);
    cancelOrders(orderArray);
  }

  @Override
  public void cancelOrders() {
    // Passes every order in the book, not only the active ones.
    cancelOrders(getAllOrders());
  }

  public Order createMarketOrder(Instrument instrument, Object referenceId, OrderAction action, int qty) {
    // The int, instrument-less and id-less overloads below all funnel into the fullest
    // create*Order signatures, which take an instrument and a reference id. The int quantities are
    // widened to float.
    return createMarketOrder(instrument, referenceId, action, (float) qty);
  }

  public Order createLimitOrder(Instrument instrument, Object referenceId, OrderAction action, TIF timeInForce, int qty, float price) {
    return createLimitOrder(instrument, referenceId, action, timeInForce, (float) qty, price);
  }

  public Order createStopOrder(Instrument instrument, Object referenceId, OrderAction action, TIF timeInForce, int qty, float stopPrice) {
    return createStopOrder(instrument, referenceId, action, timeInForce, (float) qty, stopPrice);
  }

  @Override
  public Order createMarketOrder(OrderAction action, float qty) {
    return createMarketOrder(getInstrument(), action, qty);
  }

  public Order createMarketOrder(OrderAction action, int qty) {
    return createMarketOrder(getInstrument(), action, (float) qty);
  }

  public Order createLimitOrder(OrderAction action, TIF timeInForce, int qty, float price) {
    return createLimitOrder(getInstrument(), action, timeInForce, (float) qty, price);
  }

  @Override
  public Order createLimitOrder(OrderAction action, TIF timeInForce, float qty, float price) {
    return createLimitOrder(getInstrument(), action, timeInForce, qty, price);
  }

  public Order createStopOrder(OrderAction action, TIF timeInForce, int qty, float stopPrice) {
    return createStopOrder(getInstrument(), action, timeInForce, (float) qty, stopPrice);
  }

  public Order createStopOrder(OrderAction action, TIF timeInForce, float qty, float stopPrice) {
    return createStopOrder(getInstrument(), action, timeInForce, qty, stopPrice);
  }

  public Order createMarketOrder(Object referenceId, OrderAction action, int qty) {
    return createMarketOrder(getInstrument(), referenceId, action, (float) qty);
  }

  public Order createMarketOrder(Object referenceId, OrderAction action, float qty) {
    return createMarketOrder(getInstrument(), referenceId, action, qty);
  }

  public Order createLimitOrder(Object referenceId, OrderAction action, TIF timeInForce, int qty, float price) {
    return createLimitOrder(getInstrument(), referenceId, action, timeInForce, (float) qty, price);
  }

  public Order createLimitOrder(Object referenceId, OrderAction action, TIF timeInForce, float qty, float price) {
    return createLimitOrder(getInstrument(), referenceId, action, timeInForce, qty, price);
  }

  public Order createStopOrder(Object referenceId, OrderAction action, TIF timeInForce, int qty, float stopPrice) {
    return createStopOrder(getInstrument(), referenceId, action, timeInForce, (float) qty, stopPrice);
  }

  public Order createStopOrder(Object referenceId, OrderAction action, TIF timeInForce, float qty, float stopPrice) {
    return createStopOrder(getInstrument(), referenceId, action, timeInForce, qty, stopPrice);
  }

  public Order createMarketOrder(Instrument instrument, OrderAction action, int qty) {
    // A null reference id means the order targets no particular position.
    return createMarketOrder(instrument, null, action, (float) qty);
  }

  public Order createMarketOrder(Instrument instrument, OrderAction action, float qty) {
    return createMarketOrder(instrument, null, action, qty);
  }

  public Order createLimitOrder(Instrument instrument, OrderAction action, TIF timeInForce, int qty, float price) {
    return createLimitOrder(instrument, null, action, timeInForce, (float) qty, price);
  }

  public Order createLimitOrder(Instrument instrument, OrderAction action, TIF timeInForce, float qty, float price) {
    return createLimitOrder(instrument, null, action, timeInForce, qty, price);
  }

  public Order createStopOrder(Instrument instrument, OrderAction action, TIF timeInForce, int qty, float stopPrice) {
    return createStopOrder(instrument, null, action, timeInForce, (float) qty, stopPrice);
  }

  @Override
  public Order createStopOrder(Instrument instrument, OrderAction action, TIF timeInForce, float qty, float stopPrice) {
    return createStopOrder(instrument, null, action, timeInForce, qty, stopPrice);
  }

  // *Simple* buy and sell.. add support for complex orders
  public void buy(Instrument instrument, int qty) {
    buy(instrument, (float) qty);
  }

  public synchronized void buy(Instrument instrument, float qty) {
    if (instrument == null) instrument = getInstrument();
    // make sure this is not a min sell in all cases
    qty = Math.abs(qty);
    if (supportsHedging()) {
      // Only when short and the buy is larger than the short does it cover positions by id.
      // Example: at -3, a buy of 5 qualifies and a buy of 2 does not.
      if ((getPositionAsFloat(instrument) < 0) && (qty > Math.abs(getPositionAsFloat(instrument)))) {
        List orders = new ArrayList();
        // Iterates over a copy, so markClosed can edit the lists inside the loop.
        for (Iterator<Object> it = getReferenceIds(instrument).iterator(); it.hasNext(); ) {
          Object id = it.next();
          float refQty = getReferenceQuantity(id);
          // Long references are not shorts to cover.
          if (refQty > 0) continue;
          // Check if it was a partial closing and delegate full
          Position pos = PositionDirectory.find(CollectionUtil.asString(id));
          // If the position directory shows the id now long or closed, it is skipped. A closed one
          // is also marked so later calls skip it directly.
          if (pos != null && (pos.getQuantity() > 0 || pos.isClosed())) {
            if (pos.isClosed()) markClosed(id);
            continue;
          }
          // Marked before the order is sent, so handleFilled will not register this id again.
          markClosed(id); // dont reuse this one
          orders.add(createMarketOrder(instrument, id, OrderAction.BUY, Math.abs(refQty)));
          // Example: shorts A at -1 and B at -2 with a buy of 5 give orders of 1 on A and 2 on B,
          // and leave 2.
          qty -= Math.abs(refQty);
        }
        // Whatever remains opens a new long without a reference id.
        if (qty > 0) orders.add(createMarketOrder(instrument, OrderAction.BUY, qty));
        submitOrders(orders);
      } else {
        // Covers or adds to the position in one order with no id.
        Order order = createMarketOrder(instrument, null, OrderAction.BUY, qty);
        submitOrders(order);
      }
    } else {
      // force netting accounts to use implicit matching
      Order order = createMarketOrder(instrument, OrderAction.BUY, qty);
      submitOrders(order);
    }
  }

  public void buy(int qty) {
    buy(getInstrument(), (float) qty);
  }

  @Override
  public void buy(float qty) {
    buy(getInstrument(), qty);
  }

  public void sell(Instrument instrument, int qty) {
    sell(instrument, (float) qty);
  }

  /**
   * Mirror of buy with the signs flipped. Example: long C at +4 and a sell of 6 give a sell of 4
   * on C and a plain sell of 2 that opens a short.
   */
  public synchronized void sell(Instrument instrument, float qty) {
    if (instrument == null) instrument = getInstrument();
    // make sure this is not a min sell in all cases
    qty = Math.abs(qty);
    if (supportsHedging()) {
      if ((getPositionAsFloat(instrument) > 0) && (qty > Math.abs(getPositionAsFloat(instrument)))) {
        List orders = new ArrayList();
        for (Iterator<Object> it = getReferenceIds(instrument).iterator(); it.hasNext(); ) {
          Object id = it.next();
          float refQty = getReferenceQuantity(id);
          // Short references are skipped, since only longs are closed here.
          if (refQty < 0) continue;
          // Check if it was a partial closing and delegate full
          Position pos = PositionDirectory.find(CollectionUtil.asString(id));
          // A position now short or closed is not a long to sell.
          if (pos != null && (pos.getQuantity() < 0 || pos.isClosed())) {
            if (pos.isClosed()) markClosed(id);
            continue;
          }
          markClosed(id); // dont reuse this one
          orders.add(createMarketOrder(instrument, id, OrderAction.SELL, Math.abs(refQty)));
          qty -= Math.abs(refQty);
        }
        if (qty > 0) orders.add(createMarketOrder(instrument, OrderAction.SELL, qty));
        submitOrders(orders);
      } else {
        Order order = createMarketOrder(instrument, null, OrderAction.SELL, qty);
        submitOrders(order);
      }
    } else {
      // force netting accounts to use implicit matching
      Order order = createMarketOrder(instrument, OrderAction.SELL, qty);
      submitOrders(order);
    }
  }

  public void sell(int qty) {
    sell(getInstrument(), (float) qty);
  }

  @Override
  public void sell(float qty) {
    sell(getInstrument(), qty);
  }

  // other stuff

  @Override
  public Defaults getDefaults() {
    return getDataContext().getDefaults();
  }

  public String getBaseCurrency() {
    return ServiceHome.getBaseCurrency();
  }

  public double calcPnl(float avgFillPrice, int qty) {
    return calcPnl(getInstrument(), avgFillPrice, (float) qty);
  }

  public double calcPnl(float avgFillPrice, float exitPrice, int qty) {
    return calcPnl(getInstrument(), avgFillPrice, exitPrice, (float) qty);
  }

  public double calcPnl(Instrument instrument, float avgFillPrice, int qty) {
    return calcPnl(instrument, avgFillPrice, (float) qty);
  }

  public double calcPnl(Instrument instrument, float avgFillPrice, float exitPrice, int qty) {
    return calcPnl(instrument, avgFillPrice, exitPrice, (float) qty);
  }

  public double calcPnl(float avgFillPrice, float qty) {
    return calcPnl(getInstrument(), avgFillPrice, qty);
  }

  /**
   * A short (qty < 0) is priced at the ask and a long at the bid, the price at which it would be
   * closed. With qty 0 or a missing side price, the last price is used. Example: qty -2 with ask
   * 101 gives exitPrice 101.
   */
  public double calcPnl(Instrument instrument, float avgFillPrice, float qty) {
    if (instrument == null) instrument = getInstrument();
    float exitPrice = 0;
    if (qty < 0) exitPrice = instrument.getAskPrice();
    else if (qty > 0) exitPrice = instrument.getBidPrice();
    if (exitPrice == 0) exitPrice = instrument.getLastPrice();
    return calcPnl(instrument, avgFillPrice, exitPrice, qty);
  }

  public double calcPnl(float avgFillPrice, float exitPrice, float qty) {
    return calcPnl(getInstrument(), avgFillPrice, exitPrice, qty);
  }

  public double calcPnl(Instrument instrument, float avgFillPrice, float exitPrice, float qty) {
    if (instrument == null) instrument = getInstrument();
    double ret = 0;
    MWInstrument mwinstrument = ((Ticker) instrument).getInstrument();
    // Passes the price difference exitPrice - avgFillPrice and the signed quantity to the
    // instrument. The result stays in the instrument's currency.
    ret = mwinstrument.calcPnL(exitPrice - avgFillPrice, qty);
    return ret;
  }

  @Override
  public void closeAtMarket() {
    // A new list each call. handleFilled and handleRejected remove entries from this list as close
    // orders fill or are rejected.
    pendingCloseOrders = new ArrayList();
    // get all instruments for which we have open positions
    List mwins = getInstruments();
    for (Iterator it = mwins.iterator(); it.hasNext(); ) {
      Instrument ins = (Instrument) it.next();
      float pos = getPositionAsFloat(ins);
      if (pos == 0) continue;
      // Opposite side of the position: a long is sold and a short is bought.
      OrderAction action = pos > 0 ? OrderAction.SELL : OrderAction.BUY;
      List ids = getReferenceIds(ins);
      // Only hedging accounts close by reference id, one order per id for its absolute quantity.
      // Otherwise one net order of |pos|. Example: long +3 on a netting account gives SELL 3.
      if (supportsHedging() && !CollectionUtil.isEmpty((Collection) ids)) {
        for (Iterator<Object> it2 = ids.iterator(); it2.hasNext(); ) {
          Object id = it2.next();
          pendingCloseOrders.add(createMarketOrder(ins, id, action, Math.abs(getReferenceQuantity(id))));
        }
      } else {
        pendingCloseOrders.add(createMarketOrder(ins, action, Math.abs(pos)));
      }
    }
    //if no pending orders found then just return
    if (CollectionUtil.isEmpty((Collection) pendingCloseOrders)) {
      return;
    }
    //lock close order to synchronize on it
    synchronized (closeSyncLock) {
      // and submit
      submitOrders(pendingCloseOrders);
      //if orders are still pending wait until they are processed
      if (CollectionUtil.isEmpty((Collection) pendingCloseOrders)) return;
      // Fills handled on this thread during submitOrders may already have emptied the list, and
      // the unnumbered check just above returns in that case.
      try {
        // allow maximum of 30 seconds for the close order to get through
        closeSyncLock.wait(30000);
        // Still non-empty after waking means the 30 seconds ran out before every close order was
        // processed.
        if (!CollectionUtil.isEmpty((Collection) pendingCloseOrders))
          CollectionUtil.logger.severe("BaseOrderContext::closeAtMarket() timeout waiting order to be closed: " + getStudy().getLabel());
      } catch (InterruptedException ex) {
        // Restores the interrupt flag so callers can still see the interrupt.
        Thread.currentThread().interrupt();
        CollectionUtil.logger.severe("BaseOrderContext::closeAtMarket() interrupted waiting order to be closed: " + getStudy().getLabel());
      }
    }
  }

  //	********************************************************
//	Other bookkeeping operations
//	******************************************************
  public List getExecutions() {
    // Returns the live list, not a copy.
    return executions;
  }

  protected void handleRejected(Order order) {
    orderBook.updateOrder(order);
    //check if this was a close order
    if (!CollectionUtil.isEmpty((Collection) pendingCloseOrders) && pendingCloseOrders.contains(order)) {
      if (pendingCloseOrders.size() > 1)
        pendingCloseOrders.remove(order);
      else
        pendingCloseOrders.clear();
    }
    // The study is told after the book and the close list have been updated.
    getStudy().onOrderRejected(this, order);
  }

  /**
   * Synchronized on this, the same monitor as buy and sell, so orders cannot be built from a
   * half-updated position.
   */
  protected synchronized void handleFilled(Order order) {
    if (order == null) return;
    // update order book and fill history
    orderBook.updateOrder(order);
    filledOrders.add(order);

    // add execution
    executions.add(new Execution(this, order, isEnabled()));

    // reset price extremes
    maxPrice = 0;
    minPrice = 0;

    // update position & avg fill price
    float posChange = Math.abs(order.getFilledAsFloat());
    Instrument instrument = order.getInstrument();
    float startPos = getPositionAsFloat(instrument);
    // note position should be positive if you are long and negative if you are short
    MWInstrument mwins = ((Ticker) instrument).getInstrument();
    // Used at the end to fire onPositionClosed only when a non-flat position reaches zero.
    boolean wasOpen = (startPos != 0);

    boolean isOpening = (startPos == 0);

    //These are the parts of an order opening a short order from a long position or vice versa
    boolean splitting = ((startPos < 0 && order.isBuy() && order.getFilledAsFloat() > Math.abs(startPos)) ||
            (startPos > 0 && order.isSell() && order.getFilledAsFloat() > Math.abs(startPos)));

    // True when the fill is on the same side as the position, that is, when it adds to it.
    boolean ostensiblyClosing = startPos < 0 && order.isSell() || startPos > 0 && order.isBuy();

    // Add this order to the position if it's an opening or splitting order
    if (splitting || ostensiblyClosing) {
        // isOpening stays false only for a fill that reduces the position without flipping it, and
        // only then is the average price left unchanged.
        isOpening = true;
    }

    // realize the PnL of the part of the position that this fill closes
    if (startPos == 0) {
      // A fill from flat starts a new position, so its realized PnL starts at 0.
      realizedPnL = 0;
    } else if (startPos < 0 && order.isBuy()) {
      double pnl = 0;
      float fillQuantity = posChange;
      // Only the covered part realizes PnL. Example: short -3 with a buy of 5 realizes PnL on 3,
      // and the other 2 open a long.
      if (startPos + posChange > 0) {
        fillQuantity = Math.abs(startPos);
      }
      // The quantity is negative when covering a short, and the result is converted to the account
      // currency.
      pnl = mwins.calcPnLAndConvert(getAvgEntryPrice(instrument), order.getLastFillPrice(), - fillQuantity, BarSizeUtil.getCurrency(resolveCurrency()));
      realizedPnL += pnl;
      totalRealizedPnL += pnl;
    } else if (startPos > 0 && order.isSell()) {
      double pnl = 0;
      float fillQuantity = posChange;
      if (startPos - posChange < 0) {
        fillQuantity = Math.abs(startPos);
      }
      pnl = mwins.calcPnLAndConvert(getAvgEntryPrice(instrument), order.getLastFillPrice(), fillQuantity, BarSizeUtil.getCurrency(resolveCurrency()));
      realizedPnL += pnl;
      totalRealizedPnL += pnl;
    }
    // Example: startPos 2 with a sell of 5 gives endPos -3.
    float endPos = startPos;
    if (order.isSell())
      endPos -= posChange;
    else
      endPos += posChange;

    // We sort the referenced orders apart
    if (!CollectionUtil.isNullOrEmpty(order.getReferenceID())) {
      Object refId = order.getReferenceID();
      Position pos = PositionDirectory.find(refId + "");
      // Signed quantity: negative for a sell and positive for a buy.
      float refQty = order.isSell() ? -posChange : posChange;

      //For partial closing always ask
      if (pos != null && pos.isClosed())
        return;

      synchronized (referenceQuantities) {
        // Ids in closedReferenceIds are never registered again. An existing id's quantity is
        // overwritten.
        if (!closedReferenceIds.contains(refId)) {
          referenceQuantities.put(refId, refQty);
          List ids = (List) referenceIdsByInstrument.get(instrument);
          if (ids == null) {
            ids = new ArrayList();
            referenceIdsByInstrument.put(instrument, ids);
          }
          ids.add(refId);
        }
      }

    }

    synchronized (positions) {
      positions.put(mwins.getKey(), endPos);
    }

    // Weighted average when adding: long 2 at 100 plus a buy of 3 at 110 gives (200 + 330) / 5 =
    // 106.
    if (isOpening) {
      // calc avg fill price: avg = (pos*avg + qty*price) / (pos + qty)
      float avgPrice;
      if (startPos > 0 && order.isBuy()) {
        avgPrice = (startPos * getAvgEntryPrice(instrument) + posChange * order.getLastFillPrice()) / (startPos + posChange);
      } else if (startPos < 0 && order.isSell()) {
        avgPrice = (Math.abs(startPos) * getAvgEntryPrice(instrument) + posChange * order.getLastFillPrice()) / (Math.abs(startPos) + posChange);
      } else avgPrice = order.getLastFillPrice();
      synchronized (avgEntryPrices) {
        avgEntryPrices.put(mwins.getKey(), avgPrice);
      }
    }
    // Set to 1 only when this fill empties the pending close list. The notify comes last, so the
    // waiting closeAtMarket resumes only after the study callbacks.
    int ask = -1;
    //Lets look for which one of these orders we closed
    if (pendingCloseOrders != null && pendingCloseOrders.contains(order)) {
      if (pendingCloseOrders.size() > 1)
        pendingCloseOrders.remove(order);
      else {
        ask = 1;
        pendingCloseOrders.clear();
      }
    }

    getStudy().onOrderFilled(this, order);
    // A non-flat position that reaches zero triggers onPositionClosed, and its average price is
    // then reset to 0.
    if ((endPos == 0) && wasOpen) {
      getStudy().onPositionClosed(this);
      // reset avg entry price
      synchronized (avgEntryPrices) {
        avgEntryPrices.put(mwins.getKey(), (float) 0.0);
      }
    }
    if (ask > 0) {
      synchronized (closeSyncLock) {
        // notify wakes one waiter, the thread blocked in closeAtMarket.
        closeSyncLock.notify();
      }
    }
  }

  protected List<Instrument> getInstruments() {
    // The context instrument comes first, then each instrument from the study settings, skipping
    // any that are equal to one already listed.
    List<Instrument> ret = new ArrayList<>();
    Settings settings = getStudy().getSettings();
    ret.add(getInstrument());
    Set ins = settings.getInstruments();
    for (Iterator it = ins.iterator(); it.hasNext(); ) {
      String sym = (String) it.next();
      Instrument i = settings.getInstrument(sym);
      if (!ret.contains(i)) ret.add(i);
    }
    return ret;
  }

  /**
   * The study receives the fill and rejection callbacks and supplies the settings and the label
   * used in log messages.
   */
  protected abstract Study getStudy();

  /**
   * Returns the context to it's state that it was before any actions were taken. This will clear all positions, orders, executions, and reset all counters and
   * PnL to 0.
   */
  public void reset() {
    // enabled and currencyOverride are left as they are.
    synchronized (avgEntryPrices) {
      avgEntryPrices.clear();
    }
    synchronized (positions) {
      positions.clear();
    }
    realizedPnL = 0;
    totalRealizedPnL = 0;
    tickCount = 0;
    maxPrice = 0;
    minPrice = 0;
    orderBook.clear();
    filledOrders.clear();
    synchronized (referenceQuantities) {
      referenceQuantities.clear();
      referenceIdsByInstrument.clear();
      closedReferenceIds.clear();
    }
    executions.clear();
    // Set to null rather than emptied. handleFilled checks for null before using it.
    pendingCloseOrders = null;
  }

  public void onTick() {
    // Ticks only move the extremes.
    updateExtremes();
  }

  public void updateExtremes() {
    //-- update max price
    float p = getInstrument().getLastPrice();
    // A zero stored value is taken as unset and replaced by the first price.
    if (maxPrice == 0)
      maxPrice = p;
    else if (p > maxPrice)
      maxPrice = p;
    // update min price
    if (minPrice == 0)
      minPrice = p;
    else if (p < minPrice)
      minPrice = p;
  }

  public void onBar() {
    updateExtremes();
    // The counter advances once per bar, not once per tick.
    tickCount++;
  }

  public int getTickCount() {
    return tickCount;
  }

  public float getMaxPrice() {
    return maxPrice;
  }

  public float getMinPrice() {
    return minPrice;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean flag) {
    enabled = flag;
  }

  /**
   * Overrides the value returned by resolveCurrency(); an empty value restores the default.
   */
  public void setCurrencyOverride(String currency) {
    currencyOverride = currency;
  }

  public String resolveCurrency() {
    // A blank override yields the default account id for the instrument. convertToBaseCurrency and
    // handleFilled turn that id into a currency with BarSizeUtil.getCurrency.
    if (CollectionUtil.isBlank(currencyOverride))
      return ServiceHome.getDefaultAccountIdForInstrument(((Ticker) getInstrument()).getInstrument());
    return currencyOverride;
  }

  private List getReferenceIds(Instrument instrument) {
    synchronized (referenceQuantities) {
      List list = (List) referenceIdsByInstrument.get(instrument);
      if (list == null) return new ArrayList();
      // Returns a copy, so callers can iterate over it while markClosed changes the stored lists.
      return new ArrayList(list);
    }
  }

  /**
   * A closed id is remembered permanently until reset. Later fills with this id are then not
   * registered again as references by handleFilled.
   */
  private void markClosed(Object id) {
    synchronized (referenceQuantities) {
      // Besides being remembered, the id loses its quantity and is removed from every instrument's
      // list.
      closedReferenceIds.add(id);
      referenceQuantities.remove(id);
      for (Iterator it = referenceIdsByInstrument.values().iterator(); it.hasNext(); ) {
        List ids = (List)it.next();
        if (ids == null) continue;
        ids.remove(id);
      }
    }
  }

  private float getReferenceQuantity(Object id) {
    synchronized (referenceQuantities) {
      // Read under the same lock that handleFilled and markClosed use for writes.
      return CollectionUtil.toFloat(referenceQuantities.get(id));
    }
  }
}
