/*
 * Static helpers that create, link, submit, cancel and display orders for the trading UI.
 * Protective children (stop, trailing stop, limit) are priced from the instrument's order preset
 * offsets times the tick size: against the parent's working price while it is unfilled, or against
 * the matching position's bid or ask once filled. Builders register orders in OrderDirectory, and
 * the add* variants also attach them to the parent with setChildOrder. The OCO helpers read those
 * children back, so both must be attached first. Submits, cancels and modifies run later through
 * CommonContext tasks or a DialogHelper's runLater, and errors are reported to the active stage or
 * owning graph.
 */
package com.melsanex.platform.common;

import static com.melsanex.platform.common.Enums.OrderAction.BUY;
import static com.melsanex.platform.common.Enums.OrderAction.SELL;
import static com.melsanex.platform.common.Enums.OrderType.LMT;
import static com.melsanex.platform.common.Enums.OrderType.STP;
import static com.melsanex.platform.common.Enums.TIF.GTC;

import app.chart.Chart;
import app.chart2.PriceGraph;
import app.dom.ClosePositionDialog;
import app.dom.OrderTicket;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields; every method is static and works only through the directories, services and
 * objects passed to it.
 */
public class OrderHelper {
  /**
   * Creates a new order using the instrument's preset type, falling back to LMT when there is no
   * preset, and opens it in an OrderTicket. A chart without an account also falls back to the
   * instrument's default account.
   */
  public static void openNewOrderDialog(Ticker ticker, OrderAction action, Chart chart) {
    MWInstrument instr = ticker.getInstrument();
    OrderPreset preset = instr.getOrderPreset();
    OrderType defType = LMT;
    if (preset != null) defType = preset.getOrderType();
    Account account = chart==null?ServiceHome.getDefaultAccountForInstrument(instr):chart.getAccount();
    if (account == null) account = ServiceHome.getDefaultAccountForInstrument(instr);
    MWOrder order = new MWOrder(account.getAccountID(), ticker, action, defType);
    // TIF and quantity are set after setFromDefaults, so the instrument's values replace anything
    // it set for those two fields.
    order.setFromDefaults();
    order.setTif(instr.getDefaultTIF());
    order.setQuantity(instr.getDefaultQuantity());
    // The order is registered in the directory before the ticket opens, so the ticket edits an
    // order the directory already holds.
    OrderDirectory.createOrder(order);
    new OrderTicket(order, chart).show();
  }
  
  /**
   * Returns a list of open orders for the instrument.
   * @param strict If true, then it will only return open orders for the account. Replay accounts
   * are always filtered this way.
   */
  public static List getOpenOrdersFor(MWInstrument instr, Account account, boolean strict) {
    // A null instrument yields this empty, modifiable list rather than null.
    List orders = new ArrayList();
    if (instr == null) return orders;
    // Maps the instrument to its variant for the account's service type before the directory
    // lookup.
    if (account != null) instr = instr.getInstrument(account.getServiceType()); 
    orders = OrderDirectory.getOpenOrders(instr);
    // In non-strict mode on a non-replay account, or with no account, orders of every account for
    // the instrument are returned.
    if (account != null && (account.isReplay() || strict)) {
      // Iterates over a copy because orders are removed from the list being filtered; removing
      // while iterating the list itself would break the loop.
      for(MWOrder order : new ArrayList<MWOrder>(orders)) {
        if (!CollectionUtil.equal(order.getAccountID(), account.getAccountID()))
          orders.remove(order);
      }
    }
    return orders;
  }
  
  public static void submitOpenOrdersFor(MWInstrument instr, Account account, DialogHelper helper) {
    // Collects open orders in non-strict mode, so other accounts' orders are included unless the
    // account is a replay account, and cancels them all.
    final List orders = getOpenOrdersFor(instr, account, false);
    // Nothing is scheduled when there are no orders.
    if (CollectionUtil.isEmpty(orders)) return;
    helper.runLater(() -> ServiceHome.cancelOrdersReporting(orders, helper));
  }  
  
  /**
   * Delegates unchanged; both names lead to the same cancel path.
   */
  public static void cancelOpenOrdersFor(MWInstrument instr, Account account, DialogHelper helper) { submitOpenOrdersFor(instr, account, helper); }

  /**
   * Cancels the open orders of the instrument and account, from a DOM, chart or graph: deferred
   * through the owner when it is a dialog helper, else on a worker.
   */
  public static void cancelAllOrders(MWInstrument instr, Account account, Object owner) {
    // Returns right after delegating, so the orders are not cancelled a second time on the worker
    // path below.
    if (owner instanceof DialogHelper) { submitOpenOrdersFor(instr, account, (DialogHelper)owner); return; }
    final List orders = getOpenOrdersFor(instr, account, false);
    if (CollectionUtil.isEmpty(orders)) return;
    // The cancel runs as a background task, with the owner passed to the service for reporting.
    CommonContext.addTask(() -> ServiceHome.cancelOrdersReporting(orders, owner));
  }

  /**
   * Cancels every open order the directory knows, across all instruments and accounts, deferred
   * through the helper.
   */
  public static void submitAllOpenOrders(DialogHelper helper) {
    final List orders = OrderDirectory.getOpenOrders();
    if (CollectionUtil.isEmpty(orders)) return;
    helper.runLater(() -> ServiceHome.cancelOrdersReporting(orders, helper));
  }  
  
  public static void submitOrder(MWOrder order) {
    if (order == null) return;
    // Only new or adjusted orders are sent; any other order is ignored.
    if (!order.isNew() && !order.isAdjusted()) return;
    // The active stage is captured on the calling thread, before the task runs, so errors go to
    // the window that was active when the submit was requested.
    DecoratedStage dlg = (DecoratedStage)UIUtil.getActiveStage();
    CommonContext.addTask(() -> {
      try {
        // A new order with children is sent together with its stop/trail and limit children in one
        // modifyOrder3 call; otherwise only the order itself is submitted.
        if (order.isNew() && order.hasChildren()) {
            ServiceHome.modifyOrder3(order, order.getStopTrailOrder(), order.getLimitOrder(), dlg);
        }
        else {
          ServiceHome.submitOrder(order, dlg);
        }
      }
      catch(MWException e) {
        // With no active stage the failure is only printed to standard error.
        if (dlg != null) {
          dlg.showSubmitError("TITLE_E_SUBMIT_ORDER", e.getMessage());
        }
        else {
          e.printStackTrace();
        }
      }
    });
  }
  
  public static void cancelOrder(MWOrder order) {
    if (order == null) return;
    // A new order has never been sent, so it is only discarded from the directory and no cancel
    // request is made.
    if (order.isNew()) {
      OrderDirectory.discardOrder(order);
      return;
    }
    DecoratedStage dlg = (DecoratedStage)UIUtil.getActiveStage();
    CommonContext.addTask(() -> ServiceHome.cancelOrderReporting(order, dlg));
  }
  
  public static void showOrderDialog(MWOrder order) {
    if (order == null) return;
    BaseDialog dlg = null;
    // On live, non-Oanda accounts the dialog depends on the order's role. All other accounts
    // always get an OrderTicket.
    if (ServiceHome.isLiveAccount(order.getAccount()) && !ServiceHome.isOandaAccount(order.getAccount())) {
      // A net-close order on a ready account opens a close dialog for the position summary of its
      // instrument and account.
      if (order.isNetClose() && ServiceHome.isAccountReady(order.getAccount())) {
        PositionSummary position = PositionDirectory.getSummary(order.getInstrument(), order.getAccountID());
        dlg = new ClosePositionDialog(position, order.getType());
      }
      else if (order.isEntryOrder())
        dlg = new OrderTicket(order);
      else {
        // A non-entry order whose position belongs to a netting account is shown as a close of
        // that position.
        Position position = order.getPosition();
        if (position != null && (ServiceHome.isNettingAccount(position.getAccount()))) {
          dlg = new ClosePositionDialog(position, order.getType());
        }
        else {
          // If this is a child of an open order, then show the parent order
          if (order.getParentOrder() != null && !order.getParentOrder().isFilled())
            dlg = new OrderTicket(order.getParentOrder());
          else
            dlg = new OrderTicket(order);
        }
      }
    }
    else
      dlg = new OrderTicket(order);
    // Every branch above assigns dlg, and the call blocks until the dialog closes.
    dlg.showAndWait();
  }
  
  /**
   * Makes the child a non-entry order on the parent's account. If the parent is filled and its
   * trade has a position, the child is tied to that position and takes the position's account id
   * when it is not blank. The child is then recorded on the parent both as an object and by its
   * order id.
   */
  public static void linkChildOrder(MWOrder parent, MWOrder child) {
    child.setEntryOrder(false);
    child.setAccountID(parent.getAccountID());
    if (parent.isFilled()) {
      Position position = PositionDirectory.find(parent.getTradeId());
      if (position != null) {
        if (!CollectionUtil.isBlank(position.getAccountId()))
          child.setAccountID(position.getAccountId());
        child.setPosition(position);
      }
    }
    parent.setChildOrder(child);
    parent.addChild(child.getOrderId());
  }

  /**
   * Builds and attaches a limit child; returns null without attaching when a filled parent has no
   * position.
   */
  public static MWOrder addLimitChild(MWOrder pcOrder) {
    MWOrder limit = buildLimitChild(pcOrder);
    if (limit != null)
      pcOrder.setChildOrder(limit);
    return limit;
  }
  
  /**
   * Unfilled parents get an opposite-side limit offset from their working price. The offset is
   * limitOffset times tickSize and is negated for sell parents, so the exit sits above a buy and
   * below a sell. Example: tick 0.25, offset 8, buy limit at 100 gives a sell limit at 102.
   */
  public static MWOrder buildLimitChild(MWOrder pcOrder) {
    if (pcOrder.isFilled()) {
      Position position = PositionDirectory.find(pcOrder.getTradeId());
      return buildLimitOrderForPosition(position);
    }
    OrderAction action = pcOrder.isBuy()?OrderAction.SELL:OrderAction.BUY;
    OrderPreset preset = pcOrder.getInstrument().getOrderPreset();
    float offset = (float)(preset.getLimitOffset()*pcOrder.getTicker().getTickSize());
    if (pcOrder.isSell())
      offset *= -1;
    float pos = 0;
    // The base price depends on the parent type: limit price, trail price or market price, else
    // the aux price used by stops.
    if (pcOrder.isLimit())
      pos = pcOrder.getLimitPrice();
    else if (pcOrder.isTrail())
      pos = pcOrder.getTrailPrice();
    else if (pcOrder.isMarket())
      pos = pcOrder.getMktPrice();
    else
      pos = pcOrder.getAuxPrice();
    pos = pos+offset;
    boolean hedging = false;
    // On a hedging account with hedging enabled, the computed price is replaced by the preset
    // offset divided by ten, made non-negative (offset 8 gives 0.8), and the order is flagged as
    // hedging.
    if (pcOrder.getAccount().isHedging() && AppSettings.isHedgingEnabled()) {
      pos = preset.getLimitOffset()/10.0f;
      if (pos < 0) pos *= -1;
      hedging = true;
    }
    // The child uses the parent's order id as its parent link, copies quantity, TIF and GTD, and
    // puts the price in the limit slot with 0 as the aux price.
    MWOrder limit = OrderDirectory.createOrder(pcOrder.getAccountID(), pcOrder.getTicker(), pcOrder.getOrderId(), action, pcOrder.getQuantity(), 
        pos, 0, OrderType.LMT, pcOrder.getTif(), pcOrder.getGTD(), hedging); 
    return limit;
  }
 
  public static void addTrailLimitOco(MWOrder pcOrder) {
    // Both children must be attached before the OCO below reads them back from the parent.
    addTrailChild(pcOrder);  // add the trail stop
    addLimitChild(pcOrder);  // add the limit order
    // The client-side group is created only when the account lacks native OCO support; otherwise
    // the two children are left ungrouped here.
    if (!ServiceHome.supportsNativeOco(pcOrder.getAccount())) {
      // create a client-side oco
      OrderDirectory.createClientOCO(CollectionUtil.asList(pcOrder.getLimitOrder(), pcOrder.getStopTrailOrder()));
    }
  }
  
  public static void addStopLimitOco(MWOrder pcOrder) {
    addStopChild(pcOrder);  // add the stop
    addLimitChild(pcOrder);  // add the limit order
    if (!ServiceHome.supportsNativeOco(pcOrder.getAccount())) {
      // create a client-side oco
      OrderDirectory.createClientOCO(CollectionUtil.asList(pcOrder.getLimitOrder(), pcOrder.getStopTrailOrder()));
    }
  }
  
  /**
   * Builds position-linked stop and limit exits without keeping the returned orders. The OCO then
   * reads them from the position, and native OCO support is checked per account and instrument.
   */
  public static void addStopLimitOcoToPosition(Position position) {
    buildStopOrderForPosition(position);
    buildLimitOrderForPosition(position);
    if (!ServiceHome.supportsNativeOcoFor(position.getAccount(), position.getInstrument())) {
      // create a client-side oco
      OrderDirectory.createClientOCO(CollectionUtil.asList(position.getLimitOrder(), position.getStopTrailOrder()));
    }
  }
  
  /**
   * Same as the stop variant, but the protective leg is a trailing stop.
   */
  public static void addTrailLimitOcoToPosition(Position position) {
    buildTrailOrderForPosition(position);
    buildLimitOrderForPosition(position);
    if (!ServiceHome.supportsNativeOcoFor(position.getAccount(), position.getInstrument())) {
      // create a client-side oco
      OrderDirectory.createClientOCO(CollectionUtil.asList(position.getLimitOrder(), position.getStopTrailOrder()));
    }
  }

  /**
   * Builds and attaches a stop child; null when a filled parent has no position.
   */
  public static MWOrder addStopChild(MWOrder pcOrder) {
    MWOrder trail = buildStopChild(pcOrder);
    if (trail != null) pcOrder.setChildOrder(trail);
    return trail;
  }
  
  /**
   * Relations are tested by object identity and only one level deep: parent, child, or siblings
   * sharing a parent. A grandparent is not related.
   */
  public static boolean isRelatedOrder(MWOrder o1, MWOrder o2) {
    if (o1 == null || o2 == null) return false;
    if (o1.getParentOrder() == o2) return true; // he's my parent
    if (o2.getParentOrder() == o1) return true; // he's my child
    // The non-null check keeps two top-level orders from counting as siblings through a shared
    // null parent.
    if (o1.getParentOrder() != null && o1.getParentOrder() == o2.getParentOrder()) return true; // we're siblings

    return false;
  }
  
  /** Returns a stop child, does not add it to the parent */
  public static MWOrder buildStopChild(MWOrder pcOrder) {
    if (pcOrder.isFilled()) {
      Position position = PositionDirectory.find(pcOrder.getTradeId());
      return buildStopOrderForPosition(position);
    }
    OrderAction action = pcOrder.isBuy()?OrderAction.SELL:OrderAction.BUY;
    OrderPreset preset = pcOrder.getInstrument().getOrderPreset();
    // The offset is negated for buy parents, so the stop sits below a buy entry and above a sell
    // entry. Example: tick 0.25, stopOffset 12, buy at 100 gives a sell stop at 97.
    float offset = (float)(preset.getStopOffset()*pcOrder.getTicker().getTickSize());
    if (pcOrder.isBuy())
      offset *= -1;
    float pos = 0;
    if (pcOrder.isLimit())
      pos = pcOrder.getLimitPrice();
    else if (pcOrder.isTrail())
      pos = pcOrder.getTrailPrice();
    else if (pcOrder.isMarket())
      pos = pcOrder.getMktPrice();
    else
      pos = pcOrder.getAuxPrice();
    pos = pos+offset;
    boolean hedging = false;
    // In hedging mode the price becomes stopOffset divided by ten, forced non-positive (12 gives
    // -1.2), instead of an absolute price.
    if (pcOrder.getAccount().isHedging() && AppSettings.isHedgingEnabled()) {
      pos = preset.getStopOffset()/10.0f;
      if (pos > 0) pos *= -1;
      hedging = true;
    }
    // The stop price goes in the aux slot with 0 as the limit price.
    MWOrder trail = OrderDirectory.createOrder(pcOrder.getAccountID(), pcOrder.getTicker(), pcOrder.getOrderId(), action, 
        pcOrder.getQuantity(), 0, pos, STP, pcOrder.getTif(), pcOrder.getGTD(), hedging);
    return trail;
  }
  
  public static MWOrder buildStopOrderForPosition(Position position) {
    if (position == null) return null;
    // A long position is closed with a sell and a short one with a buy. A zero quantity gives BUY
    // here but is priced as a sell, because isBuy is true only for negative quantities.
    OrderAction action = position.getQuantity()>0?OrderAction.SELL:OrderAction.BUY;
    float pos = computeStopPrice(position.getTicker(), position.getQuantity()<0?true:false, false);
    String accountId = position.getAccountId();
    // A blank position account id falls back to the instrument's default account.
    if (CollectionUtil.isBlank(accountId)) accountId = ServiceHome.getDefaultAccountIdForInstrument(position.getInstrument());
    // Quantity is the absolute position size, the position ticket serves as the parent id, and TIF
    // is GTC with no GTD and no hedging flag.
    MWOrder trail = OrderDirectory.createOrder(accountId, position.getTicker(), position.getTicket(), action, 
        Math.abs(position.getQuantity()), 0, pos, STP, GTC, null, false);
    // The order is marked as an exit, not an entry, and tied to the position it protects.
    trail.setEntryOrder(false);
    trail.setPosition(position);
    return trail;
  }
  
  /**
   * Same construction as the stop exit, but priced by computeTrailPrice and typed TRAIL, with the
   * price in the aux slot.
   */
  public static MWOrder buildTrailOrderForPosition(Position position) {
    if (position == null) return null;
    OrderAction action = position.getQuantity()>0?OrderAction.SELL:OrderAction.BUY;
    float pos = computeTrailPrice(position.getTicker(), position.getQuantity()<0?true:false, false);
    String accountId = position.getAccountId();
    if (CollectionUtil.isBlank(accountId)) accountId = ServiceHome.getDefaultAccountIdForInstrument(position.getInstrument());
    MWOrder trail = OrderDirectory.createOrder(accountId, position.getTicker(), position.getTicket(), action, 
        Math.abs(position.getQuantity()), 0, pos, OrderType.TRAIL, Enums.TIF.GTC, null, false);
    trail.setEntryOrder(false);
    trail.setPosition(position);
    return trail;
  }
  
  /**
   * Same construction, priced by computeLimitPrice with the price in the limit slot.
   */
  public static MWOrder buildLimitOrderForPosition(Position position) {
    if (position == null) return null;
    OrderAction action = position.getQuantity()>0?OrderAction.SELL:OrderAction.BUY;
    float pos = computeLimitPrice(position.getTicker(), position.getQuantity()<0?true:false, false);
    String accountId = position.getAccountId();
    if (CollectionUtil.isBlank(accountId)) accountId = ServiceHome.getDefaultAccountIdForInstrument(position.getInstrument());
    MWOrder trail = OrderDirectory.createOrder(accountId, position.getTicker(), position.getTicket(), action, 
        Math.abs(position.getQuantity()), pos, 0, LMT, Enums.TIF.GTC, null, false);
    trail.setEntryOrder(false);
    trail.setPosition(position);
    return trail;
  }
  
  /**
   * Builds and attaches a trailing-stop child; null when a filled parent has no position.
   */
  public static MWOrder addTrailChild(MWOrder pcOrder) {
    MWOrder trail = buildTrailChild(pcOrder);
    if (trail != null) pcOrder.setChildOrder(trail);
    return trail;
  }
  
  public static MWOrder buildTrailChild(MWOrder pcOrder) {
    if (pcOrder.isFilled()) {
      Position position = PositionDirectory.find(pcOrder.getTradeId());
      return buildTrailOrderForPosition(position);
    }
    OrderAction action = pcOrder.isBuy()?OrderAction.SELL:OrderAction.BUY;
    int multi = 0;
    boolean hedging = false;
    // For a ready account the hedging flag follows the app setting; otherwise it follows whether
    // the account itself is a hedging account.
    if (ServiceHome.isAccountReady(pcOrder.getAccount()))
      hedging = AppSettings.isHedgingEnabled();
    else
      hedging = ServiceHome.isHedgingAccount(pcOrder.getAccount());
    // The value goes in the aux slot and is either a distance or an absolute price, depending on
    // the account kind (see computeTrailStopPrice).
    float offset = computeTrailStopPrice(pcOrder, hedging); 
    
    MWOrder trail = OrderDirectory.createOrder(pcOrder.getAccountID(), pcOrder.getTicker(), pcOrder.getOrderId(), action, 
        pcOrder.getQuantity(), 0, offset, OrderType.TRAIL, pcOrder.getTif(), pcOrder.getGTD(), hedging);
    return trail;
  }
  
  /**
   * Futures accounts get the bare distance trailOffset times tickSize. Hedged orders get negative
   * trailOffset divided by ten. Otherwise the result is an absolute price: the base is the order
   * price, or the trail price for trail orders, moved toward the protective side. Example: offset
   * 20, tick 0.01, buy at 50 gives 49.8.
   */
  public static float computeTrailStopPrice(MWOrder order, boolean hedged) {
    Account account = order.getAccount();
    
    OrderPreset preset = order.getInstrument().getOrderPreset();
    float offset = (float)preset.getTrailOffset()*(float)order.getTicker().getTickSize();
    if (ServiceHome.isFuturesAccount(account))
      return Math.abs(offset);
    else if (hedged)
      return (-1 * preset.getTrailOffset())/10.0f;
    
    float pos = order.getOrderPrice();
    if (order.isTrail())
      pos = order.getTrailPrice();
    float o = order.isSell()?pos+offset:pos-offset;
    // A result below zero is clamped to 0.
    if (o < 0) o = 0;
    return o;
  }

  public static void submitOrderCombo(final PriceGraph graph, final OrderCombo combo, final float psp) {
    // The graph is locked on the caller's thread right away, so it stops taking input before the
    // task starts. The finally block unlocks it even if placement throws.
    graph.setLocked(true);
    CommonContext.addTask(() -> {
      graph.setLocked(true);
      try {
        placeOrderCombo(graph, combo, psp);
      }
      finally {
        graph.setLocked(false);
      }
    });
  }
  
  @SuppressWarnings("incomplete-switch")
  private static void placeOrderCombo(PriceGraph graph, OrderCombo combo, float psp) {
    MWInstrument instr = graph.getInstrument3();
    Ticker ticker = graph.getTicker();
    OrderPreset preset = instr.getOrderPreset();
    float qty = instr.getDefaultQuantity();
    Enums.TIF tif = instr.getDefaultTIF();
    CompositeGraph cg = graph.getCompositeGraph();
    // bp and sp are the second-leg prices for OCO_LIMIT and OCO_STOP. They default to 10 ticks
    // from the mid when the instrument has no preset.
    float bp = 0, sp = 0;
    int priceOffset = 10;
    if (preset != null) priceOffset = preset.getLimitOffset(); // use the limit offset value
    int stopOffset = 10;
    if (preset != null) stopOffset = preset.getStopOffset(); // use the stop offset value
    // Despite its name, bid holds the mid or last price, and every side decision below compares
    // psp with it.
    float bid = cg.getTicker().getMidOrLast();
    float offset = Math.abs(bid-psp);
    Account account = cg.getContext().getAccount();
    if (account == null)
      account = ServiceHome.getDefaultAccountForInstrument(instr);
    String accountID = account.getAccountID();
    MWOrder parent = null;
    float tickSize = (float)ticker.getTickSize();

    // When psp is at or below the mid, the second legs go above it, otherwise below. Example: mid
    // 100, tick 0.25, offset 10 and psp 98 give bp 102.5.
    if (psp <= bid) {
      bp = bid + (priceOffset*tickSize);
      sp = bid + (stopOffset*tickSize);
    }
    else {
      bp = bid - (priceOffset*tickSize);
      sp = bid - (stopOffset*tickSize);
    }

    // These mirror psp around the mid. Example: mid 100, psp 103 gives offset 3, sShort 103 and
    // lLong 97.
    float sLong = bid-offset;
    float sShort = bid+offset;
    float lLong = bid-offset;
    float lShort = bid+offset;

    List orders = new ArrayList();
    cg.getContext().setBusy(true);
    // With the AUTO_TRAIL feature off, any auto-trail combo is reduced to a plain STOP.
    if (!FeatureFlags.isEnabled(Feature.AUTO_TRAIL) && combo.isAutoTrail())
      combo = OrderCombo.STOP;
    switch(combo) {
      case LIMIT:
        // For single-order combos the order is only created in the directory; nothing is submitted
        // in this method.
        OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp);
        break;
      case STOP:
        OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        break;
      case STOP_LIMIT:
        OrderDirectory.createStopLimitOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        break;
      case MARKET:
        OrderDirectory.createMarketOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty);
        break;
      case TRAIL:
        OrderDirectory.createTrailOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        break;
      case LIMIT_S:
        // Bracket combos create the parent, attach the children, then send the parent and its
        // children together.
        parent = OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp);
        addStopChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case LIMIT_T:
        parent = OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp);
        addTrailChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case LIMIT_SL:
        parent = OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp);
        addStopLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case LIMIT_TL:
        parent = OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp);
        addTrailLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case STOP_SL:
        parent = OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        addStopLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case STOP_S:
        parent = OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        addStopChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case STOP_T:
        parent = OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        addTrailChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case STOP_TL:
        parent = OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp);
        addTrailLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case MKT_S:
        parent = OrderDirectory.createMarketOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty);
        addStopChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case MKT_T:
        parent = OrderDirectory.createMarketOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty);
        addTrailChild(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case MKT_SL:
        parent = OrderDirectory.createMarketOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty);
        addStopLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case MKT_TL:
        parent = OrderDirectory.createMarketOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty);
        addTrailLimitOco(parent);
        submitOrderWithChildren(parent, cg);
        break;
      case OCO_LIMIT:
        // Places a limit at psp and an opposite-side limit at bp. When psp equals the mid, both
        // comparisons are false and both legs are BUY.
        orders.add(OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp));
        orders.add(OrderDirectory.createLimitOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, bp)); // build oco limit
        submitOcoOrders(orders, cg);
        break;
      case OCO_STOP:
        // Places a stop at psp and an opposite-side stop at sp, with the same equal-price case as
        // above.
        orders.add(OrderDirectory.createStopOrder(accountID, ticker, psp<bid?SELL:BUY, tif, qty, psp));
        orders.add(OrderDirectory.createStopOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, sp)); // build oco stop
        submitOcoOrders(orders, cg);
        break;
      case OCO_LIMIT_STOP:
        // With psp above the mid, this places a SELL limit at psp and a SELL stop mirrored below
        // the mid; with psp below, a BUY limit at psp and a BUY stop mirrored above.
        orders.add(OrderDirectory.createLimitOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp>bid?sShort:sLong));
        orders.add(OrderDirectory.createStopOrder(accountID, ticker, psp>bid?SELL:BUY, tif, qty, psp>bid?lLong:lShort));
        submitOcoOrders(orders, cg);
        break;
    }
  }
  
  /**
   * Sends the orders as one OCO group. The cast in the handler requires the composite graph to
   * also be a DialogHelper.
   */
  private static void submitOcoOrders(List orders, CompositeGraph cg) {
    try {
      ServiceHome.placeOCOOrders2(orders, cg);
    }
    catch(MWException e) {
      ((DialogHelper)cg).getStage().showWarningMessage("TITLE_E_SUBMIT_ORDER", e.getMessage());
    }
  }
  
  /**
   * Sends the parent with its stop/trail and limit children in one call, reporting failures as a
   * warning on the graph's stage.
   */
  private static void submitOrderWithChildren(MWOrder parent, CompositeGraph cg) {
    try {
      ServiceHome.modifyOrder3(parent, parent.getStopTrailOrder(), parent.getLimitOrder(), cg);
    }
    catch(MWException e) {
      ((DialogHelper)cg).getStage().showWarningMessage("TITLE_E_SUBMIT_ORDER", e.getMessage());
    }    
  }
  
  /** Offsets only (no pricing) if offsetOnly=true; else sell price is offset from the ask, buy price from the bid */
  public static float computeLimitPrice(Ticker ticker, boolean isBuy, boolean offsetOnly) {
    float tickSize = (float)ticker.getTickSize();
    OrderPreset preset = ticker.getInstrument().getOrderPreset();
    // offsetOnly returns the positive distance only.
    if (offsetOnly)
      return (preset.getLimitOffset())*tickSize;
    
    // Example: tick 0.01 and offset 15 give 0.15, so a sell with ask 1.20 gives 1.35, and a buy
    // with bid 1.19 gives 1.04.
    float offset = (preset.getLimitOffset())*tickSize;
    if (!isBuy) { // sell
      return ticker.getAskPrice()+offset; // set limit to offset from the ask price
    }
    else return ticker.getBidPrice()-offset; // set limit to offset from the bid price
  }
  
  /** Offsets only (no pricing) if offsetOnly=true; else pricing buy price = ask, sell price=bid */
  public static float computeStopPrice(Ticker ticker, boolean isBuy, boolean offsetOnly) {
    float tickSize = (float)ticker.getTickSize();
    OrderPreset preset = ticker.getInstrument().getOrderPreset();
    // offsetOnly returns a negative distance, unlike the limit helper.
    if (offsetOnly)
      return (-1 * preset.getStopOffset())*tickSize;
    
    // A sell stop goes below the bid and a buy stop above the ask. Example: tick 0.5, offset 4,
    // bid 100 gives a sell stop at 98.
    float offset = (preset.getStopOffset())*tickSize;
    if (!isBuy) { // sell
      return ticker.getBidPrice()-offset;
    }
    else return ticker.getAskPrice()+offset;
  }
  
  /** Offsets only (no pricing) if offsetOnly=true; else pricing buy price = ask, sell price=bid */
  public static float computeTrailPrice(Ticker ticker, boolean isBuy, boolean offsetOnly) {
    float tickSize = (float)ticker.getTickSize();
    OrderPreset preset = ticker.getInstrument().getOrderPreset();
    // Same signs and pricing as computeStopPrice, but using the preset's trail offset.
    if (offsetOnly)
      return (-1 * preset.getTrailOffset())*tickSize;
    
    float offset = (preset.getTrailOffset())*tickSize;
    if (!isBuy) { // sell
      return ticker.getBidPrice()-offset;
    }
    else return ticker.getAskPrice()+offset;
  }
}
