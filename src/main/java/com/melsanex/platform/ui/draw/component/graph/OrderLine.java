/*
 * Draws one order on a price chart. A dashed horizontal line runs at the order price with a
 * labelled button on it. While the order is new or has pending edits, a second button sits at the
 * adjusted price, and small action buttons plus connector lines join it to parent, OCO and
 * net-close orders. Order and ticker events update m_orderPrice and m_adjPrice and queue one
 * background refreshAll, which rebuilds the buttons and repaints. A drag goes through dragTo,
 * which turns a y position into a tick-rounded price delta for adjustPrice; adjustPrice clamps it
 * by order type and market and writes it back into the order's adjusted fields. layout places the
 * buttons from the two prices, and painting draws the lines and buttons where layout put them.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Text.Outline;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import app.chart2.PriceGraph;
import model.OrderLineModel;
import app.dom.OrderTicket;
import com.melsanex.platform.databean.DataBean;
import app.figure.DataDefinition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;

@SuppressWarnings("serial")
public class OrderLine extends DrawComponent implements PropertyChangeListener, com.melsanex.platform.ui.draw.ChartComponent
{
  /**
   * m_orderPrice is the working price, or the average fill price once filled. m_adjPrice is the
   * edited price shown by the modify button and moved by drags. Zero values read from the order
   * are never copied in, so the last non-zero price is kept.
   */
  private float m_orderPrice, m_adjPrice;
  /**
   * m_mainButton is created on the first updateButtons and then reused. The other buttons are set
   * to null whenever the order state or showActions does not call for them, so most users test
   * them for null first.
   */
  private TextBox m_mainButton, m_modifyButton, m_transmitButton, m_cancelButton, m_discardButton, m_closeButton;
  /**
   * While true, onOrderChange drops every event. setActive sets it around discardChanges so that
   * reverting the adjusted fields does not queue refreshes of its own.
   */
  private boolean m_suppressUpdates = false;
  /**
   * Connector segments rebuilt by updateLines on each paint. Each linked order adds three
   * segments: out to a shared x column, along it vertically, and back in to the other button.
   */
  private List m_dependentLines, m_ocoLines, m_netLines;
  /**
   * Filled triangle at the parent's button end of the dependent line; null when this order has no
   * drawn parent.
   */
  private java.awt.Shape m_arrowHead;
  /**
   * True while a refresh task is queued, so bursts of order or ticker events fold into one
   * refreshAll. It is cleared when the task starts, so events during a refresh queue another one
   * and a failing refresh does not block later ones.
   */
  private volatile boolean pendingUpdate = false;
  /** True when a price field changed since the last refresh task started. */
  private volatile boolean pendingNotify = false;

  public OrderLine(DrawableArea graph, MWOrder order)
  {
    this(new OrderLineModel(order), (Graph)graph);
  }

  /**
   * The order is listened to with no property filter, so every order property arrives in
   * propertyChange. The ticker is listened to for last price, and for bid and ask only when the
   * instrument is not a tick-data instrument.
   */
  public OrderLine(OrderLineModel proxy, Graph graph)
  {
    super(proxy, graph, Feature.TRADE);
    MWOrder order = getOrder();
    order.addPropertyChangeListener(this);
    order.getTicker().addPropertyChangeListener("lastPrice", this);
    if (!ServiceHome.isTickDataInstrument(order.getInstrument()))
    {
      order.getTicker().addPropertyChangeListener("bidPrice", this);
      order.getTicker().addPropertyChangeListener("askPrice", this);
    }

    // One pixel on each side; layout adds this padding to the computed bounds.
    setPadding(1, 1, 1, 1);
    // Sets both prices and builds the buttons before the line is first laid out.
    init();
  }

  /**
   * The line's position follows the order's prices, so the frame cannot resize, move or anchor it;
   * price changes come through dragTo.
   */
  public boolean isResizable()
  {
    return false;
  }

  public boolean isMovable()
  {
    return false;
  }

  public boolean isAnchored()
  {
    return false;
  }

  /**
   * Removes both the unfiltered listener and the three named ticker listeners, because a listener
   * registered for a named property is removed only through the named overload. The model is then
   * released before the superclass teardown. Returns at once when the model no longer has an
   * order.
   */
  synchronized public void destroy()
  {
    MWOrder order = getOrder();
    if (order == null)
      return;
    order.removePropertyChangeListener(this);
    Ticker ticker = order.getTicker();
    if (ticker != null)
    {
      ticker.removePropertyChangeListener(this);
      ticker.removePropertyChangeListener("lastPrice", this);
      ticker.removePropertyChangeListener("bidPrice", this);
      ticker.removePropertyChangeListener("askPrice", this);
    }
    getOrderModel().release();
    super.destroy();
  }

  protected void init()
  {
    // updatePrices ends by rebuilding the buttons, so on return both prices and all buttons
    // reflect the current order.
    updatePrices();
    updateButtons();
  }

  /**
   * The menu depends on the order's state. A filled order gets an item that removes filled orders
   * for the instrument and reloads the price graph's orders. A working order that is not
   * cancelled, cancelling or updating gets edit, transmit (only with pending edits), discard or
   * cancel chosen by isNew, and cancel-all. Other states get only the superclass items.
   */
  public void fillContextMenu(ContextMenu menu, Point cursor)
  {
    MWOrder order = getOrder();
    if (order == null)
      return;

    if (order.isFilled())
    {
      addMenuItem(menu, "REMOVE_FILLED_ORDERS", evt -> {OrderDirectory.removeFilledOrders(order.getInstrument());PriceGraph priceGraph = (PriceGraph)getGraph();if(priceGraph != null)priceGraph.reloadOrders();});
    }
    else if (!order.isCancelled() && !order.isCancelInProgress() && !order.isUpdateInProgress())
    {
      addMenuItem(menu, "EDIT_ORDER_TICKET", evt -> {new OrderTicket(getOrder(), getGraph().getDataBundle()).show();});
      if (order.isAdjusted())
        addMenuItem(menu, "TRANSMIT_ORDER", evt -> {OrderHelper.submitOrder(order);});
      addMenuItem(menu, order.isNew() ? "DISCARD_ORDER" : "CANCEL_ORDER", evt -> {OrderHelper.cancelOrder(order);});
      addMenuItem(menu, "CANCEL_ALL", evt -> OrderHelper.submitOpenOrdersFor(order.getInstrument(), null, getGraph().getChart()));
    }
    super.fillContextMenu(menu, cursor);
  }

  /**
   * A click that lands on an action button returns here without opening the ticket. Otherwise the
   * ticket opens for any order that is neither cancelled nor filled.
   */
  public void handleClick(Point point)
  {
    if (isOverButton(point))
      return;
    if (getOrder() != null && !getOrder().isCancelled() && !getOrder().isFilled())
      new OrderTicket(getOrder(), getGraph().getDataBundle()).show();
  }

  /**
   * Stops listening but, unlike destroy, leaves the model unreleased. If the order has no ticker,
   * nothing is removed, including the order listener.
   */
  public void detach()
  {
    MWOrder order = getOrder();
    if (order == null)
      return;
    Ticker ticker = order.getTicker();
    if (ticker == null)
      return;
    order.removePropertyChangeListener(this);
    ticker.removePropertyChangeListener(this);
    ticker.removePropertyChangeListener("lastPrice", this);
    ticker.removePropertyChangeListener("bidPrice", this);
    ticker.removePropertyChangeListener("askPrice", this);
    super.detach();
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    // Once destroyed, a late event unhooks the listeners instead of being handled.
    if (destroyed)
    {
      detach();
      return;
    }
    // Dispatch is by source identity, so order events and ticker events take separate paths;
    // events from any other source are ignored.
    if (evt.getSource() == (Object)getOrder())
      onOrderChange(evt);
    else if (evt.getSource() == (Object)getOrder().getTicker())
      onTickerChange(evt);
  }

  private void onOrderChange(PropertyChangeEvent evt)
  {
    if (m_suppressUpdates)
      return;
    String prop = evt.getPropertyName();
    boolean relevant = false;
    // Only these properties affect the label, prices or buttons; any other property returns before
    // a refresh is queued.
    if (CollectionUtil.contains(prop, new String[] { "adjustedLimitPrice", "adjustedAuxPrice", "type", "accountID", "trailStopPrice", "status", "adjusted", "action",
        "adjustedTif", "adjustedQuantity", "adjustedGTD", "quantity", "limitPrice", "auxPrice" }))
      relevant = true;
    if (!relevant)
      return;

    PriceGraph priceGraph = (PriceGraph)getGraph();
    MWOrder _order = getOrder();
    if (priceGraph == null || _order == null)
      return;

    // A price event moves m_adjPrice only when it matches the order type: the adjusted limit for
    // limit orders, and the adjusted aux for trigger, trigger-limit or trail orders. A change of
    // type, account or trail stop recomputes both prices.
    if (prop.equals("adjustedLimitPrice") && _order.isLimit())
      setPrice(getOrder().getAdjustedTriggerPrice());
    else if (prop.equals("adjustedAuxPrice") && (_order.isTrigger() || _order.isTriggerLimit()))
      setPrice(getOrder().getAdjustedTriggerPrice());
    else if (CollectionUtil.contains(prop, new String[] { "adjustedAuxPrice" }) && _order.isTrail())
      setPrice(getOrder().getAdjustedTriggerPrice());
    else if (CollectionUtil.contains(prop, new String[] { "type", "accountID", "trailStopPrice" }))
      updatePrices();

    // Example: adjustedLimitPrice then status in one burst. The first sets pendingNotify and
    // queues a task; the second finds pendingUpdate true and adds nothing. The task refreshes once
    // and notifies the graph once. A lone quantity change refreshes without notifying.
    if (CollectionUtil.contains(prop, new String[] { "limitPrice", "adjustedLimitPrice", "auxPrice", "adjustedAuxPrice" }))
      pendingNotify = true;
    queueRefresh(priceGraph);
  }

  /**
   * The refresh runs on a background task, one for a burst of events. The price graph is only told
   * about price fields, so it is not notified for text-only changes such as quantity or status.
   */
  private void queueRefresh(PriceGraph priceGraph)
  {
    // prevent multiple pending refreshes
    if (pendingUpdate)
      return;
    // Set before the task is added, so events arriving before the task runs fold into it.
    pendingUpdate = true;
    CommonContext.addTask(() -> {
      pendingUpdate = false;
      // The notify flag is read and cleared before refreshAll, so a price event during the refresh
      // raises it again for the next task rather than being lost.
      boolean notify = pendingNotify;
      pendingNotify = false;
      refreshAll();
      if (notify && priceGraph != null)
        priceGraph.notifyOrderChanged();
    });
  }

  /**
   * Only market and trail orders react to ticker events; other orders keep the prices set through
   * order events and updatePrices.
   */
  private void onTickerChange(PropertyChangeEvent evt)
  {
    MWOrder order = getOrder();
    if (order == null)
      return;
    if (order.isMarket() || order.isTrail())
    {
      float _orderPrice = order.isFilled() ? order.getAvgFillPrice() : order.getTriggerPrice();
      float _adjPrice = order.isFilled() ? order.getAvgFillPrice() : order.getAdjustedTriggerPrice();

      // force becomes true when either non-zero price differs from the stored one. Example:
      // m_adjPrice 101.50 and a new adjusted trigger of 101.75 sets force and queues a refresh.
      // When neither price has moved, the tick returns without a refresh.
      boolean force = false;
      if (_orderPrice != 0)
      {
        if (m_orderPrice != _orderPrice)
          force = true;
        m_orderPrice = _orderPrice;
      }
      if (_adjPrice != 0)
      {
        if (m_adjPrice != _adjPrice)
          force = true;
        setPrice(_adjPrice);
      }
      if (!force)
        return;

      queueRefresh((PriceGraph)getGraph());
    }
  }

  private void refreshAll()
  {
    // Layout state and buttons are rebuilt before refresh repaints, and fireStateChanged runs last
    // so listeners see the finished state.
    updateLayoutState();
    updateButtons();
    refresh();
    fireStateChanged();
  }

  /**
   * Filled orders use the average fill price for both prices. A zero from the order leaves the
   * previous value, and the buttons are rebuilt so the label matches the new prices.
   */
  public void updatePrices()
  {
    MWOrder _order = getOrder();
    if (_order == null)
      return;
    float _orderPrice = _order.isFilled() ? _order.getAvgFillPrice() : _order.getTriggerPrice();
    float _adjPrice = _order.isFilled() ? _order.getAvgFillPrice() : _order.getAdjustedTriggerPrice();
    if (_orderPrice != 0)
      m_orderPrice = _orderPrice;
    if (_adjPrice != 0)
      setPrice(_adjPrice);
    updateButtons();
  }

  public double getMaxY()
  {
    // The vertical extent is the span of both prices widened by toPixels(23) on each side.
    // Example: prices 100 and 102 give a top of 102 plus toPixels(23) and a bottom of 100 minus
    // it.
    return Math.max(m_orderPrice, m_adjPrice) + toPixels(23);
  }

  public double getMinY()
  {
    return CollectionUtil.minOf(new double[] { m_orderPrice, m_adjPrice }) - toPixels(23);
  }

  public long getMinZ()
  {
    return 0;
  }

  public long getMaxZ()
  {
    return Long.MAX_VALUE;
  }

  synchronized public void refresh()
  {
    // A suspended line skips refresh entirely, keeping its old buttons and price.
    if (isSuspended())
      return;
    // Without actions the four action buttons are dropped. With actions and no transmit button,
    // the buttons are rebuilt, which happens in every state where updateButtons leaves the
    // transmit button null.
    if (!showActions())
    {
      m_closeButton = m_discardButton = m_cancelButton = m_transmitButton = null;
    }
    else if (m_transmitButton == null)
      updateButtons();
    MWOrder order = getOrder();
    if (order == null)
      return;
    // Only the order price is re-read here; m_adjPrice keeps any edit made by a drag.
    float _orderPrice = order.isFilled() ? order.getAvgFillPrice() : order.getTriggerPrice();
    if (_orderPrice != 0)
      m_orderPrice = _orderPrice;
    super.refresh();
  }

  /**
   * Action buttons show when the line is active, or at all times in compact mode.
   */
  private boolean showActions()
  {
    if (isActive())
      return true;
    return AppSettings.isCompactMode();
  }

  public void onRefresh(int state)
  {
    refresh();
  }

  @Override
  public FxCursor getHandleAt(Point pt)
  {
    // Market orders and destroyed lines have no drag handle.
    if (!isDraggable())
      return Cursor.DEFAULT;

    // When a modify button exists, only it is the drag handle, so a pending edit is dragged at its
    // adjusted price rather than from the original-price button.
    if (m_modifyButton != null)
    {
      if (m_modifyButton.contains(pt.x, pt.y))
        return Cursor.SELECT_MOVE;
    }
    else if (m_mainButton.contains(pt.x, pt.y))
      return Cursor.SELECT_MOVE;
    return Cursor.DEFAULT;
  }

  // Order lines are never selectable
  public boolean isSelectable()
  {
    return false;
  }

  // Order lines are not deletable by themselves.
  public boolean isDeletable()
  {
    return false;
  }

  public boolean hasTooltip()
  {
    return true;
  }

  public boolean isFocusable()
  {
    return false;
  }

  public boolean isDraggable()
  {
    // Once destroyed, false is returned before the order is read; market orders cannot be dragged.
    if (destroyed)
      return false;
    return !getOrder().isMarket();
  }

  /**
   * Writes only m_adjPrice; adjustPrice copies the value into the order's fields afterwards.
   */
  private void setPrice(float price)
  {
    m_adjPrice = price;
  }

  /**
   * Moves the adjusted price by delta, clamps it by order type and current quotes, and writes it
   * into the order's adjusted fields. Market and filled orders are left as they are. offset comes
   * from the service per account and instrument and keeps the clamped prices that far from the
   * quote.
   */
  public void adjustPrice(float delta)
  {
    MWOrder order = getOrder();
    if (order.isMarket() || order.isFilled())
      return;

    Account acct = order.getAccount();
    float offset = ServiceHome.getPriceOffset(acct, order.getInstrument());
    MWInstrument inst = order.getInstrument();
    // The moved price is rounded by the instrument first; the branches below may replace it.
    setPrice(inst.round(m_adjPrice + delta));

    boolean isOanda = ServiceHome.isOandaAccount(acct);
    boolean quoting = ServiceHome.isAccountQuoting(acct);
    // For futures trail orders, delta changes the trail distance and its sign is flipped for
    // sells. The distance is floored at five ticks. Example: tick 0.25, so the floor is 1.25; a
    // buy trail of 1.5 dragged by -0.5 gives 1.0, which is raised to 1.25. m_adjPrice is then
    // re-read from the order.
    if (order.isTrail() && ServiceHome.isFuturesAccount(acct))
    {
      if (order.isSell())
        delta = -1 * delta;
      float newTrail = order.getAdjustedAuxPrice() + delta;
      if (newTrail <= 5 * inst.getMinTick())
        newTrail = inst.round((float)(5 * inst.getMinTick()));
      order.setAdjustedAuxPrice(newTrail);
      setPrice(order.getAdjustedTriggerPrice());
      return;
    }
    else if (order.isTrail() && order.getTrailStopPrice() > 0)
    {
      if (order.isAdjustedUsePips())
      {
        float pips = CollectionUtil.roundDigits((float)(delta / inst.getPointSize()), 2);
        float newTrail = order.getAdjustedAuxPrice() + pips;
        if (isOanda)
        {
          if (order.isSell() && newTrail > -5)
            newTrail = -5;
          else if (order.isBuy() && newTrail < 5)
            newTrail = 5;
        }
        order.setAdjustedAuxPrice(newTrail);
      }
      else
      {
        order.setAdjustedTrailPrice(m_adjPrice);
      }
      return;
    }
    else if (order.isTrail() && isOanda)
    {
      float pips = CollectionUtil.roundDigits((float)(delta / inst.getPointSize()), 2);
      float newTrail = order.getAdjustedAuxPrice() + pips;
      if (order.isSell() && newTrail > -5)
        newTrail = -5;
      else if (order.isBuy() && newTrail < 5)
        newTrail = 5;
      order.setAdjustedAuxPrice(newTrail);
      return;
    }
    // The market clamps below run only for an order with no parent, a missing parent, or a filled
    // parent. Children of a working parent skip them.
    if (!order.hasParent() || order.getParentOrder() == null || order.getParentOrder().isFilled())
    {
      // For stop or trail orders that are not presubmitted and have a positive base price, a buy
      // below the base is lifted to base plus offset, and a sell above the base is lowered to base
      // minus offset.
      if ((order.isTrail() || order.isStop()) && !order.isPreSubmitted())
      {
        float basePrice = order.getBasePrice();
        if (basePrice > 0)
        {
          if (order.isBuy() && m_adjPrice < basePrice)
            setPrice(basePrice + offset);
          else if (order.isSell() && m_adjPrice > basePrice)
            setPrice(basePrice - offset);
        }
      }
      if (order.getType() == OrderType.LMT)
      {
        float temp = order.getTicker().getAskPrice();
        float ask = temp, bid = order.getTicker().getBidPrice();
        // A limit order cannot cross the market. A buy is held at ask minus offset, or at the bid
        // when the account is quoting; a sell is held at bid plus offset. This is skipped in replay or
        // when a quote is missing.
        if (ask > 0 && bid > 0 && !order.isReplay())
        {
          float maxBuy = ask - offset;
          float maxSell = bid + offset;
          if (quoting)
            maxBuy = bid;
          float minSell = maxSell;

          if (order.isBuy() && m_adjPrice > maxBuy)
            setPrice(maxBuy);
          else if (order.isSell() && m_adjPrice < minSell)
            setPrice(minSell);
        }
      }
      else if (order.getType() == OrderType.STP || order.isTrail())
      {
        float temp = order.getTicker().getAskPrice();
        float ask = temp, bid = order.getTicker().getBidPrice();
        // A buy stop is held at or above ask plus offset, and a sell at or below bid minus offset.
        // Example: ask 100.50, offset 0.25; a buy stop at 100.60 is raised to 100.75. Missing
        // quotes or replay skip this.
        if (ask > 0 && bid > 0 && !order.isReplay())
        {
          if (order.isBuy() && m_adjPrice < ask + offset)
            setPrice(ask + offset);
          else if (order.isSell() && m_adjPrice > bid - offset)
            setPrice(bid - offset);
        }
      }
    }
    // The price is floored at one minimum tick, so it stays positive.
    if (m_adjPrice < order.getInstrument().getMinTick())
      setPrice((float)order.getInstrument().getMinTick());

    // In pips mode the stored value is a distance, not a price: adjusted minus base for sells,
    // base minus adjusted for buys, over point size, rounded to one digit. Example: a sell with
    // base 1.1000, adjusted 1.1025 and point size 0.0001 stores 25.0. It goes into the adjusted
    // limit for limit orders and into the adjusted aux otherwise.
    if (order.isAdjustedUsePips())
    {
      float basePrice = order.getBaseTrailPrice();
      float pips = 0;
      if (order.isSell())
        pips = m_adjPrice - basePrice;
      else
        pips = basePrice - m_adjPrice;
      pips = CollectionUtil.roundDigits(pips / (float)order.getInstrument().getPointSize(), 1);
      if (order.isLimit())
        order.setAdjustedLimitPrice(pips);
      else
        order.setAdjustedAuxPrice(pips);
    }
    else if (order.getType() == OrderType.STPLMT)
    {
      // Stop-limit orders get the same price as both limit and trigger.
      order.setAdjustedLimitPrice(m_adjPrice);
      order.setAdjustedAuxPrice(m_adjPrice);
    }
    else if (order.isLimit())
      order.setAdjustedLimitPrice(m_adjPrice);
    else if (order.isTriggerLimit())
      order.setAdjustedAuxPrice(m_adjPrice);
    else if (order.isTrail())
    {
      // When the account is ready, the trail is kept at least one tick beyond its reference price:
      // the parent's trigger, or the ticker's mid or last. Example: reference 50.00 and tick 0.01;
      // a buy at 49.98 becomes 50.01. When the account is not ready, the price becomes the
      // adjusted trail price instead.
      if (ServiceHome.isAccountReady(acct))
      {
        float triggerPrice = 0;
        if (order.getParentOrder() != null)
          triggerPrice = order.getParentOrder().getTriggerPrice();
        else
          triggerPrice = order.getTicker().getMidOrLast();

        if (order.isBuy() && m_adjPrice <= triggerPrice)
          setPrice(triggerPrice + (float)order.getInstrument().getMinTick());
        else if (order.isSell() && m_adjPrice >= triggerPrice)
          setPrice(triggerPrice - (float)order.getInstrument().getMinTick());
        order.setAdjustedAuxPrice(m_adjPrice);
      }
      else
      {
        order.setAdjustedTrailPrice(m_adjPrice);
      }
    }
    else
      order.setAdjustedAuxPrice(m_adjPrice);
  }

  public void dragTo(Point2D point)
  {
    MWOrder order = getOrder();
    if (order.isMarket() || order.isFilled())
      return;
    // The pointer's y becomes a price rounded to the instrument tick. Movement within the same
    // tick returns early, so adjustPrice sees only whole-tick deltas; for example, going from
    // 100.25 to 100.75 passes 0.5.
    float price = (float)CollectionUtil.roundToTick(getGraph().getPriceForY((float)point.getY()), order.getInstrument().getMinTick());
    if (m_adjPrice == price)
      return;
    adjustPrice(price - m_adjPrice);
  }

  public void endDrag()
  {
    dragging = false;
    // With drag trading on, an existing order with pending edits is sent as soon as the drag ends.
    // New orders wait for their transmit button.
    if (AppSettings.isDragTradingEnabled())
    {
      MWOrder order = getOrder();
      if (order.isMarket() || order.isFilled() || order.isNew())
        return;
      if (order.isAdjusted())
        submitOrder();
    }
  }

  /**
   * Lines of this order's children, and of other members of its OCO group, re-read their prices
   * and recompute bounds. Orders with no line on this graph are skipped.
   */
  public void refreshRelatedOrders()
  {
    MWOrder order = getOrder();
    if (order == null)
      return;
    for (String childId : (List<String>)order.getChildren())
    {
      OrderLine proxy = findOrderLine(childId);
      if (proxy != null)
      {
        proxy.updatePrices();
        proxy.updateBounds();
      }
    }
    List<MWOrder> orders = OrderDirectory.findOCOOrders(order.getOCAId(), order.getInstrument());
    for (MWOrder ocoOrder : orders)
    {
      OrderLine proxy = findOrderLine(ocoOrder.getOrderId());
      if (proxy != null && proxy != this)
      {
        proxy.updatePrices();
        proxy.updateBounds();
      }
    }
  }

  public boolean hitTest(double x, double y)
  {
    if (destroyed)
      return false;
    // Points outside the bounds are rejected before any button is tested.
    if (!getBounds().contains(x, y))
      return false;

    MWOrder order = getOrder();
    if (order == null)
      return false;

    // New orders are hit through their modify row: the modify, transmit and discard buttons. Other
    // orders are tested on the main button, close, cancel, then the modify row.
    if (order.isNew())
    {
      if (m_modifyButton.contains(x, y))
        return true;
      if (m_transmitButton != null && m_transmitButton.contains(x, y))
        return true;
      if (m_discardButton != null && m_discardButton.contains(x, y))
        return true;
      return super.hitTest(x, y);
    }
    if (m_mainButton.contains(x, y))
      return true;
    if (m_closeButton != null && m_closeButton.contains(x, y))
      return true;
    if (m_cancelButton != null && m_cancelButton.contains(x, y))
      return true;
    if (m_modifyButton != null)
    {
      if (m_modifyButton.contains(x, y))
        return true;
      if (m_transmitButton != null && m_transmitButton.contains(x, y))
        return true;
    }
    return super.hitTest(x, y);
  }

  /** The line, its buttons and its links are the order's own painting. */
  protected void paintContent(Graphics2D g)
  {
    paintOrder(g);
    paintExtras(g);
  }

  /** Laid out on the graph's scale as it is painted (a component's recompute), as a trade's figure is. */
  protected void updateLayout()
  {
    layout();
  }

  /**
   * Paints in two parts. The dashed price line crosses the plot at the main button's centre y,
   * with a gap where the button group sits. A suspended line stops after that; otherwise
   * connectors and buttons are painted.
   */
  protected void paintOrder(Graphics2D g)
  {
    MWOrder order = getOrder();
    Graph p = getGraph();
    TextBox btn = m_mainButton;
    if (order == null || p == null || btn == null)
      return;

    int y = (int)btn.getCenter().getY();

    // The price line's colour depends on fill state, buy or sell side, the green-buy setting and
    // the theme.
    if ((!order.isFilled() && AppSettings.showOpenOrderLines()) || (order.isFilled() && AppSettings.showFilledOrderLines()))
    {
      if (order.isFilled())
      {
        g.setColor(getTheme().isDark() ? new Color(236, 233, 216) : new Color(80, 80, 80));
      }
      else
      {
        if (order.isBuy())
        {
          if (AppSettings.useGreenBuyColors())
            g.setColor(getTheme().isDark() ? Colors.getBuyLineGreenLight() : Colors.getBuyGreen());
          else
            g.setColor(getTheme().isDark() ? Colors.getBuyLineBlueLight() : Colors.getBuyLineBlue());
        }
        else
          g.setColor(getTheme().isDark() ? Colors.getSellLineLight() : Colors.getSellLine());
      }

      Rectangle bounds = p.getPlotBounds();

      g.setStroke(Strokes.DASH_LINE);
      // The gap runs from the main button's left edge to the right edge of the farthest action
      // button present.
      int minX = (int)btn.getX();
      int maxX = (int)btn.getRight();
      if (m_transmitButton != null)
        maxX = CollectionUtil.maxOf(maxX, (int)m_transmitButton.getRight());
      if (m_cancelButton != null)
        maxX = CollectionUtil.maxOf(maxX, (int)m_cancelButton.getRight());
      if (m_discardButton != null)
        maxX = CollectionUtil.maxOf(maxX, (int)m_discardButton.getRight());
      if (m_closeButton != null)
        maxX = CollectionUtil.maxOf(maxX, (int)m_closeButton.getRight());
      g.drawLine(bounds.x, y, minX, y);
      g.drawLine(maxX, y, (int)bounds.getMaxX(), y);
    }

    if (isSuspended())
      return;
    // Connectors are rebuilt here, on every paint, from the current button positions of the
    // related lines.
    updateLines();

    // Connectors and the arrowhead use the order's group colour, or white or black by theme when
    // there is none.
    Color groupColor = awt(order.getGroupColor());
    if (groupColor == null)
      groupColor = getTheme().isDark() ? Color.WHITE : Color.BLACK;
    g.setColor(groupColor);
    g.setStroke(Strokes.SOLID_LINE);
    if (!CollectionUtil.isBlank(order.getOCAId()))
    {
      for (Line2D line : (List<Line2D>)m_ocoLines)
        g.draw(line);
    }
    if (order.isNetClose())
    {
      for (Line2D line : (List<Line2D>)m_netLines)
        g.draw(line);
    }
    for (Line2D line : (List<Line2D>)m_dependentLines)
      g.draw(line);

    if (m_arrowHead != null)
      g.fill(m_arrowHead);

    g.setColor(getTheme().LINE);
    // New orders paint only their modify row; their main button is not drawn.
    if (order.isNew())
    {
      if (m_modifyButton != null)
        m_modifyButton.paint(g);
      if (m_transmitButton != null)
        m_transmitButton.paint(g);
      if (m_discardButton != null)
        m_discardButton.paint(g);
      return;
    }
    if (order.isFilled() && m_closeButton != null)
      m_closeButton.paint(g);
    // A dashed bracket links the price line to the modify button's price. It runs 5 px left of the
    // modify button, with stubs at both y values and a vertical segment joining them.
    if (m_modifyButton != null)
    {
      int mbx = (int)m_modifyButton.getX();
      int lx = mbx - 5;
      int rightY = (int)getGraph().getYForPrice(m_adjPrice);

      g.setStroke(Strokes.DASH_LINE);
      g.drawLine(mbx, y, lx, y);
      g.drawLine(mbx, rightY, lx, rightY);
      g.drawLine(lx, y, lx, rightY);
    }

    // A group colour gives the main button a 2pt border in that colour. An active line's button
    // switches to a 2pt dashed stroke.
    if (order.getGroupColor() != null)
    {
      btn.setBorderColor(awt(order.getGroupColor()));
      btn.setStroke(Strokes.SOLID_LINE_2PT);
    }
    else
    {
      btn.setBorderColor(DataDefinition.DEFAULT_COLOR);
      btn.setStroke(Strokes.SOLID_LINE);
    }
    if (isActive())
      btn.setStroke(Strokes.DASH_LINE_2);
    btn.paint(g);

    if (m_cancelButton != null)
      m_cancelButton.paint(g);
    if (m_modifyButton != null)
    {
      m_modifyButton.paint(g);
      if (m_transmitButton != null)
        m_transmitButton.paint(g);
    }
  }

  /** An AWT colour of a JavaFX one (null stays null). */
  private static Color awt(javafx.scene.paint.Color c)
  {
    // JavaFX channels are doubles from 0 to 1, which matches the float Color constructor's range,
    // so opacity is kept as alpha.
    return c == null ? null : new Color((float)c.getRed(), (float)c.getGreen(), (float)c.getBlue(), (float)c.getOpacity());
  }

  public OrderLineModel getOrderModel()
  {
    return (OrderLineModel)super.getModel();
  }

  public MWOrder getOrder()
  {
    // Null when the line has no model, which is why many callers guard on the order.
    if (getOrderModel() == null)
      return null;
    return getOrderModel().getOrder();
  }

  public String toString()
  {
    return super.toString();
  }

  private void updateButtons()
  {
    MWOrder order = getOrder();
    if (order == null)
      return;

    // The main button is reused, and its text is rebuilt on each call from the current order
    // values.
    if (m_mainButton == null)
      m_mainButton = createButton();
    m_mainButton.setText(getOrderText(false));
    m_mainButton.setZ(300);
    m_mainButton.build();
    // Action buttons are dropped while actions are hidden; a later call recreates them once
    // showActions is true again.
    if (!showActions())
    {
      m_closeButton = null;
      m_discardButton = null;
      m_transmitButton = null;
      m_cancelButton = null;
    }
    // Cancelled or filled orders get a grey main button with no edit or action buttons. Filled
    // orders keep or gain a close button when actions show.
    if (order.getStatus() == OrderStatus.CANCELED || order.isFilled())
    {
      m_mainButton.setFillColor(Colors.getBtnDisabled());
      m_mainButton.setTextColor(Color.gray);
      m_cancelButton = null;
      m_transmitButton = null;
      m_discardButton = null;
      m_modifyButton = null;
      if (order.isFilled() && showActions() && m_closeButton == null)
      {
        m_closeButton = new TextBox("X", AppFonts.hintFont11(), new Insets(1, 6, 1, 5), true);
        m_closeButton.setOutline(Outline.ROUNDED);
        m_closeButton.setFillColor(getTheme().CANCEL_BG);
        m_closeButton.setStroke(Strokes.DASH_LINE);
        m_closeButton.setTextColor(Color.BLACK);
      }
    }
    else
    {
      if (order.isBuy())
      {
        if (AppSettings.useGreenBuyColors())
          m_mainButton.setFillColor(Colors.getBuyBtnGreen());
        else
          m_mainButton.setFillColor(Colors.getBuyBtnBlue());
      }
      else
        m_mainButton.setFillColor(Colors.getSellBtn());

      // The cancel button is created once for a submitted order and reused until a state change
      // clears it.
      if (m_cancelButton == null && !order.isNew() && showActions())
      {
        m_cancelButton = new TextBox("C", AppFonts.hintFont11(), new Insets(1, 5, 1, 4), true);
        m_cancelButton.setOutline(Outline.ROUNDED);
        m_cancelButton.setFillColor(getTheme().CANCEL_BG);
        m_cancelButton.setTextColor(Color.BLACK);
      }

      if (!CollectionUtil.contains(order.getStatus(), new Object[] { OrderStatus.PRE_SUBMITTED, OrderStatus.PENDING_SUBMIT, OrderStatus.PENDING_REVIEW })
          && !order.isNew())
      {
        hideButton(m_mainButton);
        hideButton(m_cancelButton);
      }
      else
      {
        showButton(m_mainButton);
        showButton(m_cancelButton);
      }

      // A new order, or one with pending edits, gets a modify button in the side's colour, and the
      // main button's fill turns grey.
      if (order.isAdjusted() || order.isNew())
      {
        if (m_modifyButton == null)
          m_modifyButton = createButton();

        if (order.isBuy())
        {
          if (AppSettings.useGreenBuyColors())
            m_modifyButton.setFillColor(Colors.getBuyBtnGreen());
          else
            m_modifyButton.setFillColor(Colors.getBuyBtnBlue());
        }
        else
          m_modifyButton.setFillColor(Colors.getSellBtn());
        m_mainButton.setFillColor(Color.gray);

        // The transmit button is recreated on each call. A child whose parent is new gets none;
        // submitOrder on a new parent with children sends the children with it.
        if (showActions() && (order.getParentOrder() == null || !order.getParentOrder().isNew()))
        {
          m_transmitButton = new TextBox("T", AppFonts.hintFont11(), new Insets(1, 6, 1, 5), true);
          m_transmitButton.setOutline(Outline.ROUNDED);
          m_transmitButton.setTextColor(Colors.getActionFG());
          if (order.isBuy())
          {
            if (AppSettings.useGreenBuyColors())
            {
              if (getTheme().isDark())
                m_transmitButton.setFillColor(Colors.getBuyGreenLight());
              else
                m_transmitButton.setFillColor(Colors.getBuyGreen());
            }
            else
            {
              if (getTheme().isDark())
                m_transmitButton.setFillColor(Colors.getBuyBlueLight());
              else
                m_transmitButton.setFillColor(Colors.getBuyBlue());
            }
          }
          else
            m_transmitButton.setFillColor(Colors.getSellAction());
        }

        // New orders show dashed outlines and a discard button in place of cancel.
        if (order.isNew())
        {
          m_modifyButton.setStroke(Strokes.DASH_LINE);
          if (m_transmitButton != null)
            m_transmitButton.setStroke(Strokes.DASH_LINE);
          if (showActions())
          {
            m_discardButton = new TextBox("D", AppFonts.hintFont11(), new Insets(1, 6, 1, 5), true);
            m_discardButton.setOutline(Outline.ROUNDED);
            m_discardButton.setFillColor(getTheme().CANCEL_BG);
            m_discardButton.setStroke(Strokes.DASH_LINE);
            m_discardButton.setTextColor(Color.BLACK);
          }
          m_cancelButton = null;
        }
        else
        {
          m_modifyButton.setStroke((BasicStroke)null);
          if (m_transmitButton != null)
            m_transmitButton.setStroke((BasicStroke)null);
        }
        // The modify label is built from the adjusted quantity and prices.
        m_modifyButton.setText(getOrderText(true));
        m_modifyButton.setZ(300);
        m_modifyButton.build();

        if (!order.isNew() && !CollectionUtil.contains(order.getStatus(), new Object[] { OrderStatus.PRE_SUBMITTED, OrderStatus.PENDING_SUBMIT, OrderStatus.PENDING_REVIEW }))
        {
          hideButton(m_modifyButton);
          hideButton(m_transmitButton);
          hideButton(m_discardButton);
        }
        else
        {
          showButton(m_modifyButton);
          showButton(m_transmitButton);
          showButton(m_discardButton);
        }
      }
      else
      {
        // Without edits, the modify row and the close button are cleared.
        m_modifyButton = null;
        m_transmitButton = null;
        m_discardButton = null;
        m_closeButton = null;
      }
    }
  }

  /**
   * The label joins an optional hedge sign, the type name with -SIM or -RP, a space, the quantity
   * text, "@" and the price text. A trigger-limit shows the trigger price followed by the limit in
   * parentheses.
   */
  private String getOrderText(boolean adj)
  {
    MWOrder order = getOrder();
    String price = "";
    String orderText = "";
    if (order == null)
      return "";

    // With adj true, the adjusted prices and adjusted quantity are used, as on the modify button.
    if (adj)
    {
      if (order.isTrigger() || order.isTrail())
        price = order.format("adjustedAuxPrice");
      else if (order.isTriggerLimit())
        price = order.format("adjustedAuxPrice") + "(" + order.format("adjustedLimitPrice") + ")";
      else if (order.isLimit())
        price = order.format("adjustedLimitPrice");
      orderText = order.format("adjustedQuantity");
    }
    else
    {
      if (order.isTrigger() || order.isTrail())
        price = order.format("auxPrice");
      else if (order.isTriggerLimit())
        price = order.format("auxPrice") + "(" + order.format("limitPrice") + ")";
      else if (order.isLimit())
        price = order.format("limitPrice");
      // The quantity shown is the filled amount for filled orders, then the remaining amount when
      // above zero, else the full quantity.
      if (order.isFilled())
        orderText = order.format("filled");
      else if (order.getRemaining() > 0)
        orderText = order.format("remaining");
      else
        orderText = order.format("quantity");
    }

    String hedgePos = "";
    // On hedging accounts, entry orders that do not net-close get "+" and all others "-".
    if (ServiceHome.isHedgingAccount(order.getAccount()))
    {
      if (order.isEntryOrder() && !order.isNetClose())
        hedgePos = "+";
      else
        hedgePos = "-";
    }

    String type = order.getType().name();
    if (order.isSimulatedOrder())
      type += "-SIM";
    else if (order.isReplay())
      type += "-RP";
    // Unfilled market orders return early, showing the current market price formatted by the
    // instrument.
    if (order.isMarket())
    {
      if (order.isFilled())
        price = order.format("lastFillPrice");
      else
        return hedgePos + type + " " + orderText + "@" + order.getInstrument().formatValue(order.getMktPrice());
    }
    if (order.isFilled())
    {
      String priceStr = order.format("lastFillPrice");
      // Filled orders read BOT or SLD, then the type, the filled quantity and the last fill price.
      String prefix = order.isBuy() ? hedgePos + "BOT " : hedgePos + "SLD ";
      return prefix + type + " " + order.format("filled") + "@" + priceStr;
    }
    else
    {
      return hedgePos + type + " " + orderText + "@" + price;
    }
  }

  private void showButton(TextBox btn)
  {
    if (btn == null)
      return;
  }

  private void hideButton(TextBox btn)
  {
    if (btn == null)
      return;
  }

  public void setActive(boolean active)
  {
    // Setting the same state does nothing, so the rebuilds below run only on a real change.
    if (active == isActive())
      return;
    super.setActive(active);

    if (!AppSettings.isCompactMode())
    {
      updateButtons();
      refresh();
      refreshDependents();
    }
    // On deactivation with a modify button, an existing order's pending edits are discarded unless
    // an update is in flight, then the prices are re-read. Updates are suppressed meanwhile so the
    // reverted fields do not queue refreshes. New orders keep their edits.
    if (!active && m_modifyButton != null)
    {
      updateLayoutState();
      MWOrder order = getOrder();
      if (order == null)
        return;
      if (!order.isNew())
      {
        m_suppressUpdates = true;
        try
        {
          if (!order.isUpdateInProgress())
            order.discardChanges();
          updatePrices();
        }
        finally
        {
          m_suppressUpdates = false;
        }
      }
      refresh();
      fireStateChanged();
    }
  }

  /**
   * With right-aligned buttons this returns at once. Otherwise each dependent order's line
   * refreshes and recomputes its bounds, since their connectors and columns depend on this line.
   */
  private void refreshDependents()
  {
    if (AppSettings.getButtonAlign() == Align.RIGHT)
      return;
    List<MWOrder> children = OrderDirectory.findDependentOrders(getOrder());
    for (MWOrder child : children)
    {
      OrderLine proxy = findOrderLine(child.getOrderId());
      if (proxy != null)
      {
        proxy.refresh();
        proxy.updateBounds();
      }
    }
  }

  public void setSelected(boolean selected)
  {
    // Ignored without a graph, while suspended, or when the state does not change. Selecting
    // registers the line with the graph as a chart component.
    if (getGraph() == null || isSuspended() || (selected == isSelected()))
      return;

    super.setSelected(selected);
    if (selected)
      getGraph().addChartComponent(this);

    if (!AppSettings.isCompactMode())
    {
      updateButtons();
      refresh();
      fireStateChanged();
      refreshDependents();
    }
  }

  /**
   * Buttons are checked in order: transmit, cancel, discard, then close, which responds only for
   * filled orders. Each action runs as a background task with the graph marked busy.
   */
  public void onClick(Point pt)
  {
    if (m_transmitButton != null && m_transmitButton.contains(pt.x, pt.y))
    {
      submitOrder();
      return;
    }
    final MWOrder order = getOrderModel().getOrder();
    final Graph graph = getGraph();
    if (m_cancelButton != null && m_cancelButton.contains(pt.x, pt.y))
    {
      graph.setBusy(true);
      // A cancel that fails is logged and shown in an error dialog; the finally block clears the
      // busy flag on both paths.
      CommonContext.addTask(() -> {try
      {
        ServiceHome.cancelOrder3(order);
        graph.setCrosshairPanel((GraphPane)null);
      }
      catch (Exception e)
      {
        CollectionUtil.logger.warning("OrderProxy::clicked() error cancelling order: " + e.getMessage());
        BarSizeUtil.showErrorDialog(getGraph().getParentWindow(), "TITLE_E_CANCEL_ORDER", e.getMessage());
        return;
      }
      finally
      {
        graph.setBusy(false);
      };
      });
      return;
    }
    if (m_discardButton != null && m_discardButton.contains(pt.x, pt.y))
    {
      graph.setBusy(true);
      // Discard and close clear the busy flag as the last step of their tasks.
      CommonContext.addTask(() ->
      {
        OrderDirectory.discardOrder(order);
        graph.setCrosshairPanel((GraphPane)null);
        graph.setBusy(false);
      });
      return;
    }
    if (m_closeButton != null && m_closeButton.contains(pt.x, pt.y) && order.isFilled())
    {
      graph.setBusy(true);
      CommonContext.addTask(() ->
      {
        graph.setCrosshairPanel((GraphPane)null);
        OrderDirectory.removeOrder(order);
        graph.deleteFigure(OrderLine.this);
        graph.refreshAfterDelete();
        graph.setBusy(false);
      });
      return;
    }
  }

  /** Sends the order (the chart's key shortcut). */
  public void submit() { submitOrder(); }

  /**
   * Runs in the background with the graph busy. A new order with children is sent through
   * modifyOrder3 together with its stop-or-trail and limit children; anything else goes through
   * submitOrder. Errors appear on the composite graph, and busy is cleared in finally.
   */
  public void submitOrder()
  {
    final MWOrder order = getOrderModel().getOrder();
    final Graph g = this.getGraph();
    g.setBusy(true);
    CommonContext.addTask(() -> {
      final CompositeGraph graph = g.getChart();
      try
      {
        if (order.isNew() && order.hasChildren())
          ServiceHome.modifyOrder3(order, order.getStopTrailOrder(), order.getLimitOrder(), graph);
        else
          ServiceHome.submitOrder(order, graph);
        g.setCrosshairPanel((GraphPane)null);
      }
      catch (Exception exc)
      {
        graph.showErrorMessage("TITLE_E_SUBMIT_ORDER", exc.getMessage());
      }
      finally
      {
        g.setBusy(false);
      }});
  }

  /**
   * Only the four action buttons count. A click on the main or modify button is not over a button
   * here, so handleClick opens the ticket.
   */
  private boolean isOverButton(Point pt)
  {
    if (m_transmitButton != null && m_transmitButton.contains(pt.x, pt.y))
      return true;
    if (m_cancelButton != null && m_cancelButton.contains(pt.x, pt.y))
      return true;
    if (m_discardButton != null && m_discardButton.contains(pt.x, pt.y))
      return true;
    if (m_closeButton != null && m_closeButton.contains(pt.x, pt.y))
      return true;
    return false;
  }

  /**
   * Empty here; an override paints after paintOrder inside paintContent.
   */
  protected void paintExtras(Graphics2D g)
  {}

  /**
   * The right edge of the group on the main button's row, where connectors start. Checks run
   * cancel, discard, close, and a later match replaces an earlier one.
   */
  public int getButtonX()
  {
    double maxX = m_mainButton.getRight();
    if (m_cancelButton != null)
      maxX = m_cancelButton.getRight();
    if (m_discardButton != null)
      maxX = m_discardButton.getRight();
    if (m_closeButton != null)
      maxX = m_closeButton.getRight();
    return (int)maxX;
  }

  /**
   * Connector lines attach at this vertical centre of the main button.
   */
  public double getCenterY2()
  {
    return m_mainButton.getBounds().getCenterY();
  }

  private OrderLine findOrderLine(String orderId)
  {
    if (getGraph() == null)
      return null;
    // Lines are found through the price graph by order id; there is no result without a graph.
    return ((PriceGraph)getGraph()).findOrderProxy(orderId);
  }

  public void layout()
  {
    Graph g = getGraph();
    // Skipped while suspended, or while the graph is missing, not ready or busy, so the previous
    // bounds stay.
    if (isSuspended() || g == null || !g.isReady() || g.isBusy())
      return;

    Rectangle rect = g.getPlotBounds();
    if (rect == null)
      return;

    MWOrder order = getOrder();
    double _h = m_mainButton.getHeight();
    int x1 = rect.x;
    int x2 = rect.x + rect.width;
    int yy1 = (int)g.getYForPrice(m_adjPrice);
    int yy = (int)g.getYForPrice(m_orderPrice);
    // The group width is the main button plus cancel. New orders add transmit and discard, and
    // filled orders add close. For other orders the modify row is used instead when it is wider.
    double totalWidth = m_mainButton.getWidth();
    if (m_cancelButton != null)
      totalWidth += m_cancelButton.getWidth();
    if (order.isNew())
    {
      if (m_transmitButton != null)
        totalWidth += m_transmitButton.getWidth();
      if (m_discardButton != null)
        totalWidth += m_discardButton.getWidth();
    }
    else if (order.isFilled())
    {
      if (m_closeButton != null)
        totalWidth += m_closeButton.getWidth();
    }
    else if (m_modifyButton != null)
    {
      double w = m_modifyButton.getWidth();
      if (m_transmitButton != null)
        w += m_transmitButton.getWidth();
      if (m_discardButton != null)
        w += m_discardButton.getWidth();
      if (w > totalWidth)
        totalWidth = w;
    }

    int x = x1 + 10;
    Align align = Align.LEFT;
    if (order.isFilled())
      align = AppSettings.getFilledButtonAlign();
    else
      align = AppSettings.getButtonAlign();
    // Example: plot x 0, width 800, group 120. Right alignment gives 800 - 120 - 25 = 655, middle
    // gives (800 - 120) / 2 = 340, and left gives 10.
    if (align == Align.RIGHT)
    {
      x = x2 - (int)totalWidth - 15;
      x -= 10;
    }
    else if (align == Align.MIDDLE)
      x = (rect.width - (int)totalWidth) / 2 + x1;

    // The main button is centred on the order price and the modify button on the adjusted price.
    // The action buttons follow to the right on their rows, with discard after transmit.
    m_mainButton.setLocation(x, yy - _h / 2.0d);
    if (m_cancelButton != null)
      m_cancelButton.setLocation(m_mainButton.getRight(), m_mainButton.getY());
    if (m_closeButton != null)
      m_closeButton.setLocation(m_mainButton.getRight(), m_mainButton.getY());
    if (m_modifyButton != null)
    {
      m_modifyButton.setLocation(x, yy1 - _h / 2.0d);
      if (m_transmitButton != null)
        m_transmitButton.setLocation(m_modifyButton.getRight(), m_modifyButton.getY());
      if (m_discardButton != null)
      {
        double bx = m_modifyButton.getRight();
        if (m_transmitButton != null)
          bx = m_transmitButton.getRight();
        m_discardButton.setLocation(bx, m_modifyButton.getY());
      }
    }

    // When price lines are shown, the bounds span the full plot width so the dashed line is
    // hit-testable; otherwise they start at the main button.
    Rectangle bounds = new Rectangle();
    if ((!order.isFilled() && AppSettings.showOpenOrderLines()) || (order.isFilled() && AppSettings.showFilledOrderLines()))
    {
      bounds.x = x1;
      bounds.width = rect.width;
    }
    else
    {
      bounds.x = (int)m_mainButton.getX();
    }

    // New orders cover only the modify row at the adjusted price. Other orders cover the vertical
    // span between both prices plus every button present.
    if (order.isNew())
    {
      bounds.y = yy1;
      if (m_modifyButton != null)
        Rectangle2D.union(bounds, m_modifyButton.getBounds(), bounds);
      if (m_transmitButton != null)
        Rectangle2D.union(bounds, m_transmitButton.getBounds(), bounds);
      if (m_discardButton != null)
        Rectangle2D.union(bounds, m_discardButton.getBounds(), bounds);
    }
    else
    {
      bounds.y = CollectionUtil.minOf(yy, yy1);
      bounds.height = CollectionUtil.maxOf(yy, yy1) - bounds.y;
      if (m_mainButton != null)
        Rectangle2D.union(bounds, m_mainButton.getBounds(), bounds);
      if (m_cancelButton != null)
        Rectangle2D.union(bounds, m_cancelButton.getBounds(), bounds);
      if (m_modifyButton != null)
      {
        Rectangle2D.union(bounds, m_modifyButton.getBounds(), bounds);
        if (m_transmitButton != null)
          Rectangle2D.union(bounds, m_transmitButton.getBounds(), bounds);
      }
      if (m_closeButton != null)
        Rectangle2D.union(bounds, m_closeButton.getBounds(), bounds);
    }

    // The bounds are widened to the connector column, 13 px past the rightmost button edge, and
    // joined with each dependent line's bounds.
    for (MWOrder order2 : (List<MWOrder>)OrderDirectory.findDependentOrders(getOrder()))
    {
      OrderLine proxy2 = findOrderLine(order2.getOrderId());
      if (proxy2 == null)
        continue;
      int maxX = Math.max(getButtonX(), proxy2.getButtonX()) + 13;
      if (bounds.getMaxX() < maxX)
        bounds.width = maxX - bounds.x;
      Rectangle2D.union(bounds, proxy2.getBounds(), bounds);
    }

    Insets padding = getPadding();
    if (padding != null)
    {
      bounds.x -= padding.left;
      bounds.y -= padding.top;
      bounds.width += padding.left + padding.right;
      bounds.height += padding.top + padding.bottom;
    }
    // Padding is added first, then 4 more pixels of height.
    bounds.height += 4;

    // When the group is not at the plot edge, 8 px more on the left take in the bracket drawn 5 px
    // left of the modify button.
    if (bounds.x > x1 && m_modifyButton != null)
    {
      bounds.x = bounds.x - 8;
      bounds.width += 8;
    }
    setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    offset(-1 * bounds.getWidth() / 2.0d, -1 * (bounds.getHeight() / 2.0d));
  }

  /**
   * Shared style for the main and modify buttons; the text is set later by updateButtons.
   */
  private TextBox createButton()
  {
    TextBox btn = new TextBox("", AppFonts.smallBoldFont11(), new Insets(1, 3, 1, 2), true);
    btn.setTextColor(Colors.getActionFG());
    btn.setOutline(Outline.ROUNDED);
    return btn;
  }

  /**
   * Rebuilds the connector lists in place on each paint. The column x is 13 px past the rightmost
   * button edge of this line and its dependents; for example, edges at 300 and 340 give a column
   * at 353.
   */
  private void updateLines()
  {
    MWOrder order = getOrder();
    if (m_dependentLines == null)
      m_dependentLines = new ArrayList();
    m_dependentLines.clear();
    m_arrowHead = null;

    int maxX = getButtonX();
    for (MWOrder order2 : (List<MWOrder>)OrderDirectory.findDependentOrders(getOrder()))
    {
      OrderLine proxy2 = findOrderLine(order2.getOrderId());
      if (proxy2 == null)
        continue;
      int x2 = proxy2.getButtonX();
      if (x2 > maxX)
        maxX = x2;
    }
    maxX += 13;
    OrderLine parent = findOrderLine(order.getParentId());
    // The parent link runs from this button out to the column, along it to the parent's row, and
    // back to the parent's button edge. The arrowhead there, at angle PI, points left.
    if (!order.isParentEmpty() && parent != null)
    {
      double x1 = getButtonX();
      double x2 = parent.getButtonX();
      double y1 = getCenterY2();
      double y2 = parent.getCenterY2();

      m_dependentLines.add(new Line2D.Double(x1, y1, maxX, y1));
      m_dependentLines.add(new Line2D.Double(maxX, y1, maxX, y2));
      m_dependentLines.add(new Line2D.Double(maxX, y2, x2, y2));

      m_arrowHead = createArrowHead(Size.TINY, Math.PI, x2, y2);
    }
    if (m_ocoLines == null)
      m_ocoLines = new ArrayList();
    m_ocoLines.clear();

    // OCO and net-close links use the same three-segment shape to every other member's line. This
    // line and members with no line are skipped.
    if (!CollectionUtil.isBlank(order.getOCAId()))
    {
      List<MWOrder> orders2 = OrderDirectory.findOCOOrders(order.getOCAId(), order.getInstrument());
      for (MWOrder order2 : orders2)
      {
        OrderLine proxy2 = findOrderLine(order2.getOrderId());
        if (proxy2 == null || proxy2 == this)
          continue;
        int x1 = getButtonX();
        int x2 = proxy2.getButtonX();
        double y1 = getCenterY2();
        double y2 = proxy2.getCenterY2();
        m_ocoLines.add(new Line2D.Double(x1, y1, maxX, y1));
        m_ocoLines.add(new Line2D.Double(maxX, y1, maxX, y2));
        m_ocoLines.add(new Line2D.Double(maxX, y2, x2, y2));
      }
    }

    if (m_netLines == null)
      m_netLines = new ArrayList();
    m_netLines.clear();
    if (order.isNetClose())
    {
      List<MWOrder> netOrders = OrderDirectory.findNetOrders(order.getInstrument());
      for (MWOrder order2 : netOrders)
      {
        OrderLine proxy2 = findOrderLine(order2.getOrderId());
        if (proxy2 == null || proxy2 == this)
          continue;
        int x1 = getButtonX();
        int x2 = proxy2.getButtonX();
        double y1 = getCenterY2();
        double y2 = proxy2.getCenterY2();
        m_netLines.add(new Line2D.Double(x1, y1, maxX, y1));
        m_netLines.add(new Line2D.Double(maxX, y1, maxX, y2));
        m_netLines.add(new Line2D.Double(maxX, y2, x2, y2));
      }
    }
  }

  /**
   * Returns the order model as the DataBean, the same object getOrderModel gives.
   */
  public DataBean getModel()
  {
    return getOrderModel();
  }
}
