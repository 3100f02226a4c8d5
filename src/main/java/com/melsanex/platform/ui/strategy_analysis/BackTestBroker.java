/*
 * Simulates order handling for a strategy back test. The create methods build SimOrder objects,
 * and submitOrders numbers each one and adds it to the order book. Market orders fill at once;
 * limit and stop orders go to workingOrders, where onBarOpen tests them against each new bar. fill
 * applies slippage and rounding, records the fill on the order and reports it through
 * handleFilled. Cancellations go to strategy.onOrderCancelled and rejections to handleRejected.
 * The submitted, filled, cancelled and rejected states of an order make up isActive, which
 * cancelOrders and onBarOpen test before acting.
 */
package com.melsanex.platform.ui.strategy_analysis;

import app.selsarix.BaseOrderContext;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.common.Enums.OrderType;
import com.melsanex.platform.sdk.common.Enums.TIF;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.order_mgmt.Order;
import com.melsanex.platform.sdk.study.Study;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulated broker of a back test. Market orders fill when submitted, at the close of the
 * current bar; limit and stop orders wait and fill on a later bar whose range reaches their price,
 * at the bar's open when it opens beyond the price. Buys fill at the ask and sells at the bid when
 * filling on bid/ask is chosen, and the slippage (in ticks) is added against the trader to market
 * and stop fills. Positions, P&amp;L and the executions come from the fills through the base order
 * context.
 */
class BackTestBroker extends BaseOrderContext {
  private final Study strategy;
  private final StudyFeed feed;
  /**
   * Holds only submitted limit and stop orders; an order leaves when it fills or is cancelled, and
   * destroy empties the list.
   */
  private final List<SimOrder> workingOrders = new ArrayList<>();
  private boolean includeCommission, fillOnBidAsk;
  private double slippage;
  /**
   * Ids start at 1 and are given out on submission, in order; toString shows them.
   */
  private int nextOrderId = 1;

  BackTestBroker(Study strategy, StudyFeed feed, StrategyAnalysis analysis) {
    this.strategy = strategy;
    this.feed = feed;
  }

  void setIncludeCommission(boolean flag) { includeCommission = flag; }
  void setFillOnBidAsk(boolean flag) { fillOnBidAsk = flag; }
  void setSlippage(double ticks) { slippage = ticks; }

  @Override
  protected Study getStudy() { return strategy; }

  @Override
  public DataContext getDataContext() { return feed; }

  @Override
  public Order createMarketOrder(Instrument instrument, Object referenceId, OrderAction action, float qty) {
    // A null instrument means the context's own instrument; the same rule holds for limit and stop
    // orders.
    return new SimOrder(instrument == null ? getInstrument() : instrument, referenceId, OrderType.MARKET, action, qty, null, null);
  }

  @Override
  public Order createLimitOrder(Instrument instrument, Object referenceId, OrderAction action, TIF tif, float qty, float price) {
    return new SimOrder(instrument == null ? getInstrument() : instrument, referenceId, OrderType.LIMIT, action, qty, price, null);
  }

  @Override
  public Order createStopOrder(Instrument instrument, Object referenceId, OrderAction action, TIF tif, float qty, float stopPrice) {
    return new SimOrder(instrument == null ? getInstrument() : instrument, referenceId, OrderType.STOP, action, qty, null, stopPrice);
  }

  @Override
  public void submitOrders(Order... orders) {
    for (Order o : orders) {
      SimOrder order = (SimOrder)o;
      // Null and already submitted orders are skipped, so submitting an order twice neither
      // numbers nor fills it again.
      if (order == null || order.submitted) continue;
      order.submitted = true;
      order.id = nextOrderId++;
      orderBook.addOrder(order);
      Bar bar = feed.getCurrentBar();
      // A limit or stop order is held even without a current bar; a market order with no bar is
      // rejected; otherwise it fills at the bar's close, or at the ask close for buys and the bid
      // close for sells when bid/ask filling is on, with slippage.
      if (order.getType() != OrderType.MARKET) workingOrders.add(order);
      else if (bar == null) {
        order.rejected = true;
        handleRejected(order);
      }
      else fill(order, quote(bar.getClose(), order.isBuy() ? bar.getAskClose() : bar.getBidClose()), true);
    }
  }

  @Override
  public void cancelOrders(Order... orders) {
    for (Order o : orders) {
      SimOrder order = (SimOrder)o;
      // Filled, cancelled, rejected or unsubmitted orders are ignored, so the strategy hears of a
      // cancellation only once.
      if (order == null || !order.isActive()) continue;
      order.cancelled = true;
      workingOrders.remove(order);
      strategy.onOrderCancelled(this, order);
    }
  }

  /** Fills the waiting orders that the new bar reaches, before the strategy sees the bar */
  void onBarOpen(Bar bar) {
    // Iterates over a copy because fill removes orders from workingOrders.
    for (SimOrder order : new ArrayList<>(workingOrders)) {
      if (!order.isActive()) continue;
      boolean buy = order.isBuy();
      // A buy is tested against the ask prices of the bar and a sell against the bid, when bid/ask
      // filling is on.
      float open = quote(bar.getOpen(), buy ? bar.getAskOpen() : bar.getBidOpen());
      float high = quote(bar.getHigh(), buy ? bar.getAskHigh() : bar.getBidHigh());
      float low = quote(bar.getLow(), buy ? bar.getAskLow() : bar.getBidLow());
      if (order.getType() == OrderType.LIMIT) {
        float limit = order.limitPrice;
        // A buy limit at 100 on a bar opening at 98 fills at 98; on a bar opening at 101 with a
        // low of 99 it fills at 100. Limit fills take no slippage.
        if (buy && low <= limit) fill(order, Math.min(open, limit), false);
        else if (!buy && high >= limit) fill(order, Math.max(open, limit), false);
      }
      else {
        float stop = order.stopPrice;
        // A buy stop at 105 on a bar opening at 107 fills at 107; on a bar opening at 103 with a
        // high of 106 it fills at 105, and slippage is then added.
        if (buy && high >= stop) fill(order, Math.max(open, stop), true);
        else if (!buy && low <= stop) fill(order, Math.min(open, stop), true);
      }
    }
  }

  private float quote(float price, float bidAsk) {
    // The bid/ask quote is used only when bid/ask filling is on and the quote is positive;
    // otherwise the trade price is used.
    return fillOnBidAsk && bidAsk > 0 ? bidAsk : price;
  }

  private void fill(SimOrder order, float price, boolean slipped) {
    if (slipped && slippage != 0) {
      // With a tick size of 0.25 and a slippage of 2, 0.5 is added to a buy's price and taken from
      // a sell's.
      double tick = order.getInstrument().getTickSize() * slippage;
      price = (float)(order.isBuy() ? price + tick : price - tick);
    }
    // Rounding follows the slippage, so the recorded price is one the instrument can trade at.
    price = order.getInstrument().round(price);
    workingOrders.remove(order);
    // The whole quantity fills at one price; there are no partial fills.
    order.filled = order.quantity;
    order.fillPrice = price;
    order.fillTime = feed.getCurrentTime();
    handleFilled(order);
  }

  @Override
  public void destroy() {
    // Working orders are dropped without being cancelled or reported to the strategy.
    workingOrders.clear();
  }

  /** An order of the back test */
  static class SimOrder implements Order {
    private final Instrument instrument;
    private final Object referenceId;
    private final OrderType type;
    private final OrderAction action;
    private float quantity, filled, fillPrice;
    private Float limitPrice, stopPrice;
    private long fillTime;
    private int id;
    private boolean submitted, cancelled, rejected;

    SimOrder(Instrument instrument, Object referenceId, OrderType type, OrderAction action, float quantity, Float limitPrice, Float stopPrice) {
      this.instrument = instrument;
      this.referenceId = referenceId;
      this.type = type;
      this.action = action;
      // Quantity is kept positive; the direction lies only in the action.
      this.quantity = Math.abs(quantity);
      this.limitPrice = limitPrice;
      this.stopPrice = stopPrice;
    }

    @Override public Instrument getInstrument() { return instrument; }
    @Override public OrderType getType() { return type; }
    @Override public OrderAction getAction() { return action; }
    @Override public boolean isBuy() { return action == OrderAction.BUY; }
    @Override public boolean isSell() { return action == OrderAction.SELL; }
    @Override public Object getReferenceID() { return referenceId; }
    @Override public float getQuantityAsFloat() { return quantity; }
    @Override public float getFilledAsFloat() { return filled; }
    @Override public float getAvgFillPrice() { return fillPrice; }
    @Override public float getLastFillPrice() { return fillPrice; }
    @Override public long getLastFillTime() { return fillTime; }
    @Override public Float getLimitPrice() { return limitPrice; }
    @Override public Float getStopPrice() { return stopPrice; }
    /**
     * A changed stop price is read by onBarOpen from the next bar on.
     */
    @Override public void setAdjStopPrice(Float price) { stopPrice = price; }
    @Override public void setAdjQuantity(float qty) { quantity = Math.abs(qty); }
    @Override public boolean exists() { return submitted; }
    @Override public boolean isActive() { return submitted && !isFilled() && !cancelled && !rejected; }
    /**
     * An order with zero quantity never counts as filled.
     */
    @Override public boolean isFilled() { return quantity > 0 && filled >= quantity; }
    @Override public boolean isCancelled() { return cancelled; }

    @Override
    public String toString() { return "#" + id + " " + action + " " + quantity + " " + type; }
  }
}
