/*
 * Holds one trading order: its ids, values, fill progress and status, plus pending user edits and
 * links to related bracket orders. The status, fill and quantity setters keep filled, remaining
 * and status consistent with each other, and several setters report changes as property events
 * through one PropertyChangeSupport unless events are disabled. Edits go into nullable adjusted
 * fields, which the getAdjusted methods read with the committed value as fallback, and reach the
 * real values only when commitChanges copies them and then clears them through discardChanges.
 * Parent and child orders are linked by id strings resolved through OrderDirectory lookups, while
 * a ticket's unplaced exits are also held directly as objects.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TradeRoute;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order. Its state moves from new (not yet sent) through submitted, partially filled and filled,
 * or ends cancelled or rejected. Changes the user makes to a working order are held as adjusted
 * values until commitChanges takes them (discardChanges drops them). Bracket orders keep their
 * limit (target) and stop/trail children; OCA orders share an OCA id.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MWOrder
{
  // Leaves the id and status null, so isNew is true until a status is set.
  public MWOrder(String accountId, Ticker ticker, OrderAction action, OrderType type)
  {
    this(accountId, null, ticker, action, type, null);
  }

  // Used for orders that already carry an id; the status defaults to SUBMITTED, so isNew is false
  // and isActive is true right away.
  public MWOrder(String accountId, String orderId, Ticker ticker, OrderAction action, OrderType type)
  {
    this(accountId, orderId, ticker, action, type, OrderStatus.SUBMITTED);
  }

  // The instrument is taken from the ticker once here; later setInstrument calls replace both
  // together.
  public MWOrder(String accountId, String orderId, Ticker ticker, OrderAction action, OrderType type, OrderStatus status)
  {
    this.accountID = accountId;
    this.orderId = orderId;
    this.ticker = ticker;
    // A null ticker gives a null instrument, and the price helpers then fall back to 0 or raw
    // String.valueOf output.
    this.instrument = ticker == null ? null : ticker.getInstrument();
    this.action = action;
    this.type = type;
    this.status = status;
    // Records the creation time in epoch milliseconds.
    this.created = System.currentTimeMillis();
  }

  //**************************************************************************
  // State
  //**************************************************************************

  public OrderStatus getStatus() { return status; }

  // Besides storing the status, it normalises related state so callers need not do it themselves.
  public void setStatus(OrderStatus s)
  {
    OrderStatus old = status;
    status = s;
    // A FILLED report forces the counts: with quantity 10 and filled 6, filled becomes 10 and
    // remaining 0, and no separate filled event is fired.
    if (s == OrderStatus.FILLED) { filled = quantity; remaining = 0; }
    // Leaving a pending state clears its in-progress flag; for example, PENDING_CANCEL followed by
    // CANCELED turns cancelInProgress off.
    if (s != OrderStatus.PENDING_CANCEL) cancelInProgress = false;
    if (s != OrderStatus.PENDING_REPLACE) cancelReplaceInProgress = false;
    // PropertyChangeSupport skips the event when old and new are equal and non-null, so setting
    // the same status twice notifies no one.
    fire("status", old, s);
  }

  /** Not yet sent to the broker. */
  public boolean isNew() { return status == null || status == OrderStatus.NEW || status == OrderStatus.PENDING_NEW; }
  public boolean isFilled() { return status == OrderStatus.FILLED; }
  // Checks the counts as well as the status: quantity 10 with filled 3 counts as partially filled
  // even while the status still says SUBMITTED.
  public boolean isPartiallyFilled() { return status == OrderStatus.PARTIALLY_FILLED || (filled > 0 && filled < quantity); }
  // EXPIRED is treated as cancelled, which also keeps expired orders out of isActive.
  public boolean isCancelled() { return status == OrderStatus.CANCELED || status == OrderStatus.EXPIRED; }
  public boolean isRejected() { return rejected; }
  public boolean isPreSubmitted() { return status == OrderStatus.PRE_SUBMITTED; }

  /** Working at the broker: sent and neither filled, cancelled nor rejected. */
  public boolean isActive() { return !isNew() && !isFilled() && !isCancelled() && !rejected && status != OrderStatus.BUSTED; }

  // Rejection is a flag separate from the status, so a rejected order can keep its last status
  // value.
  public void setRejected(boolean b) { boolean old = rejected; rejected = b; fire("rejected", old, b); }
  public String getRejectCode() { return rejectCode; }
  public void setRejectCode(String s) { rejectCode = s; }
  public void setRejectCode(int code) { setRejectCode(String.valueOf(code)); }
  public String getRejectReason() { return rejectReason; }
  public void setRejectReason(String s) { rejectReason = s; }
  // Clears the rejection fields directly, without firing a rejected event.
  public void clearRejectFlags() { rejected = false; rejectCode = null; rejectReason = null; failedMsg = null; }
  public String getFailedMsg() { return failedMsg; }
  public void setFailedMsg(String s) { failedMsg = s; }

  public boolean isCancelInProgress() { return cancelInProgress; }
  public void setCancelInProgress(boolean b) { cancelInProgress = b; }
  public boolean isCancelReplaceInProgress() { return cancelReplaceInProgress; }
  public void setCancelReplaceInProgress(boolean b) { cancelReplaceInProgress = b; }
  // Also true while the status is PENDING_REPLACE even if the flag was never set, so callers can
  // test one method instead of three conditions.
  public boolean isUpdateInProgress() { return cancelInProgress || cancelReplaceInProgress || status == OrderStatus.PENDING_REPLACE; }
  public boolean isWaiting() { return waiting; }
  public void setWaiting(boolean b) { waiting = b; }

  //**************************************************************************
  // Fills
  //**************************************************************************

  public int getFilled() { return filled; }

  /** Sets the filled quantity; the remaining quantity and the status follow. */
  public void setFilled(int f)
  {
    // Keeps the old value only for the filled event.
    int old = filled;
    filled = f;
    // Clamped at zero, so an overfill such as 12 of 10 gives remaining 0 rather than -2.
    remaining = Math.max(0, quantity - f);
    // Quantity 10 with f 4 moves the status to PARTIALLY_FILLED; f 10 or f 0 leaves the status as
    // it was, and a cancelled or expired order keeps its status. This status change fires no
    // status event.
    if (f > 0 && f < quantity && !isCancelled()) status = OrderStatus.PARTIALLY_FILLED;
    fire("filled", old, f);
  }

  // Rounds half up, so 2.5 becomes 3.
  public void setFilled(double f) { setFilled((int) Math.round(f)); }

  public int getRemaining() { return remaining; }
  // Stores the value as given, without the clamping or status update that setFilled applies.
  public void setRemaining(int r) { remaining = r; }
  public void setRemaining(double r) { setRemaining((int) Math.round(r)); }
  public float getAvgFillPrice() { return avgFillPrice; }
  public void setAvgFillPrice(float f) { avgFillPrice = f; }
  // A null price is stored as 0.
  public void setAvgFillPrice(Float f) { avgFillPrice = f == null ? 0 : f; }
  public float getLastFillPrice() { return lastFillPrice; }
  public void setLastFillPrice(float f) { lastFillPrice = f; }
  public void setLastFillPrice(Float f) { lastFillPrice = f == null ? 0 : f; }
  public long getLastFillTime() { return lastFillTime; }
  public void setLastFillTime(long t) { lastFillTime = t; }
  public double getCommission() { return commission; }
  public void setCommission(double d) { commission = d; }

  //**************************************************************************
  // Order values
  //**************************************************************************

  public OrderType getType() { return type; }
  public void setType(OrderType t) { type = t; }
  public OrderAction getAction() { return action; }
  public void setAction(OrderAction a) { action = a; }
  // BUY_TO_COVER counts as a buy, so every buy-side rule below, such as using the ask in
  // getMktPrice, applies to it.
  public boolean isBuy() { return action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER; }
  public boolean isSell() { return action == OrderAction.SELL || action == OrderAction.SHORT; }
  public boolean isMarket() { return type == OrderType.MKT; }
  // STPLMT counts as both limit and stop, so tests elsewhere that mean a plain limit check isLimit
  // together with !isStop.
  public boolean isLimit() { return type == OrderType.LMT || type == OrderType.STPLMT; }
  public boolean isStop() { return type == OrderType.STP || type == OrderType.STPLMT; }
  public boolean isTrail() { return type == OrderType.TRAIL || type == OrderType.TRAILLMT; }
  // MIT counts as a trigger order even though it is neither a stop nor a trail type.
  public boolean isTrigger() { return isStop() || isTrail() || type == OrderType.MIT; }
  public boolean isTriggerLimit() { return type == OrderType.STPLMT || type == OrderType.TRAILLMT; }

  public int getQuantity() { return quantity; }
  // Recomputes remaining from the fills so far: quantity 8 with filled 4 gives remaining 4, and
  // quantity 3 with filled 4 gives 0.
  public void setQuantity(int q) { int old = quantity; quantity = q; remaining = Math.max(0, q - filled); fire("quantity", old, q); }
  public void setQuantity(float q) { setQuantity(Math.round(q)); }
  public void setQuantity(double q) { setQuantity((int) Math.round(q)); }
  public float getLimitPrice() { return limitPrice; }
  public void setLimitPrice(float f) { float old = limitPrice; limitPrice = f; fire("limitPrice", old, f); }
  // A null price becomes 0, which setPrices treats as not set.
  public void setLimitPrice(Float f) { setLimitPrice(f == null ? 0 : f.floatValue()); }
  /** The stop (trigger) price of stop orders; the trail amount of trailing orders. */
  public float getAuxPrice() { return auxPrice; }
  public void setAuxPrice(float f) { float old = auxPrice; auxPrice = f; fire("auxPrice", old, f); }
  public void setAuxPrice(Float f) { setAuxPrice(f == null ? 0 : f.floatValue()); }
  // Trailing orders keep their stop in trailStopPrice because auxPrice holds the trail amount;
  // every other type keeps it in auxPrice.
  public float getStopPrice() { return isTrail() ? trailStopPrice : auxPrice; }
  // Writes to trailStopPrice on trailing orders, which fires no event, while other types go
  // through setAuxPrice and fire auxPrice.
  public void setStopPrice(float f) { if (isTrail()) trailStopPrice = f; else setAuxPrice(f); }

  /** Fills in the prices a new order type needs from the market price, keeping those already set. */
  public void setPrices(OrderType newType)
  {
    // The starting price is the ask for buys and the bid otherwise, rounded by the instrument when
    // one is known.
    float mkt = getMktPrice();
    if (instrument != null) mkt = instrument.round(mkt);
    boolean needsLimit = newType == OrderType.LMT || newType == OrderType.STPLMT || newType == OrderType.TRAILLMT;
    boolean needsStop = newType == OrderType.STP || newType == OrderType.STPLMT || newType == OrderType.MIT;
    // Only zero prices are filled in; for STPLMT with limit 0 and aux 0 both become the market
    // price, while a limit already at 4500 stays.
    if (needsLimit && limitPrice == 0) setLimitPrice(mkt);
    if (needsStop && auxPrice == 0) setAuxPrice(mkt);
    // For trailing types the market price seeds the trail stop, leaving auxPrice, the trail
    // amount, unchanged.
    if ((newType == OrderType.TRAIL || newType == OrderType.TRAILLMT) && trailStopPrice == 0) trailStopPrice = mkt;
  }
  public float getTrailStopPrice() { return trailStopPrice; }
  public void setTrailStopPrice(float f) { trailStopPrice = f; }
  public float getTrailPrice() { return auxPrice; }
  public int getTrailPoints() { return trailPoints; }
  public void setTrailPoints(int i) { trailPoints = i; }
  public boolean isTrailFixed() { return trailFixed; }
  public void setTrailFixed(boolean b) { trailFixed = b; }

  /** The price at which the order triggers: the stop price of stops, the trail stop of trailing orders, else the limit. */
  public float getTriggerPrice()
  {
    // A trailing order whose trail stop is still 0 reports its auxPrice instead.
    if (isTrail()) return trailStopPrice != 0 ? trailStopPrice : auxPrice;
    if (isStop() || type == OrderType.MIT) return auxPrice;
    // Reached by market and limit types, and by any type not handled above.
    return limitPrice;
  }

  /** The price shown for the order: the limit of limit orders, the trigger of the others. */
  public float getOrderPrice() { return type == OrderType.LMT ? limitPrice : getTriggerPrice(); }

  /** The market price the order would fill at now: the ask for a buy, the bid for a sell. */
  public float getMktPrice()
  {
    // With no ticker, 0 is returned, which setPrices then treats as an unset price.
    if (ticker == null) return 0;
    // Any action that isBuy rejects, not only SELL and SHORT, reads the bid.
    return isBuy() ? ticker.getAskPrice() : ticker.getBidPrice();
  }

  /** The reference price a trailing stop is measured from. */
  public float getBasePrice() { return basePrice != 0 ? basePrice : getMktPrice(); }
  // Buys trail above the base and sells below it: base 100 with aux 2 gives 102 for a buy and 98
  // for a sell.
  public float getBaseTrailPrice() { return isBuy() ? getBasePrice() + auxPrice : getBasePrice() - auxPrice; }

  public TIF getTif() { return tif; }
  public void setTif(TIF t) { tif = t; }
  public Date getGTD() { return gtd; }
  public void setGTD(Date d) { gtd = d; }
  public long getExpiryDate() { return expiryDate; }
  public void setExpiryDate(long l) { expiryDate = l; }
  public boolean isOutsideRTH() { return outsideRTH; }
  public void setOutsideRTH(boolean b) { outsideRTH = b; }
  // Out-of-hours trading is offered only for stock instruments, and never when the instrument is
  // unknown.
  public boolean supportsOTH() { return instrument != null && instrument.isStock(); }
  public boolean isUsePips() { return usePips; }
  public void setUsePips(boolean b) { usePips = b; }
  public boolean isUseMarketRange() { return useMarketRange; }
  public void setUseMarketRange(boolean b) { useMarketRange = b; }
  public float getMarketRange() { return marketRange; }
  public void setMarketRange(float f) { marketRange = f; }

  /**
   * Takes quantity and TIF from the instrument's order preset (a service takes the preset's trade
   * route when the order has none), and the trade routes its account's broker offers.
   */
  public void setFromDefaults()
  {
    // Without an instrument there is no preset, so nothing changes and the trade routes stay as
    // they were.
    if (instrument == null) return;
    OrderPreset p = instrument.getOrderPreset();
    // Only a zero quantity or a null TIF is taken from the preset, so values already set survive a
    // second call.
    if (quantity == 0) setQuantity(p.getQuantity());
    if (tif == null) tif = p.getTif();
    // The route list is replaced on each call.
    tradeRoutes = ServiceHome.getTradeRoutes(this);
  }

  //**************************************************************************
  // Adjusted (pending) values
  //**************************************************************************

  public boolean isAdjusted()
  {
    // True when any adjusted field is non-null; null means no pending change for that value.
    return adjQuantity != null || adjLimitPrice != null || adjAuxPrice != null || adjTif != null || adjGTD != null
        || adjTrailPoints != null || adjTrailFixed != null || adjUsePips != null || adjOutsideRTH != null
        || adjExpiryDate != null || adjTrailPrice != null;
  }

  public int getAdjustedQuantity() { return adjQuantity != null ? adjQuantity : quantity; }
  // Setting the committed value back clears the pending change: with quantity 5, 5 gives null and
  // 7 holds 7. Each call fires adjusted.
  public void setAdjustedQuantity(int q) { adjQuantity = q == quantity ? null : q; updateAdjustedState(); }
  // Rounds half up, so 2.5 becomes 3.
  public void setAdjustedQuantity(float q) { setAdjustedQuantity(Math.round(q)); }
  public float getAdjustedLimitPrice() { return adjLimitPrice != null ? adjLimitPrice : limitPrice; }
  // Fires the adjusted price before and after the change, then adjusted; a price equal to the
  // committed limit clears the pending value.
  public void setAdjustedLimitPrice(float f) { float old = getAdjustedLimitPrice(); adjLimitPrice = f == limitPrice ? null : f; fire("adjustedLimitPrice", old, getAdjustedLimitPrice()); updateAdjustedState(); }
  // A null argument clears the pending limit without firing adjustedLimitPrice.
  public void setAdjustedLimitPrice(Float f) { if (f == null) { adjLimitPrice = null; updateAdjustedState(); } else setAdjustedLimitPrice(f.floatValue()); }
  public float getAdjustedAuxPrice() { return adjAuxPrice != null ? adjAuxPrice : auxPrice; }
  public void setAdjustedAuxPrice(float f) { float old = getAdjustedAuxPrice(); adjAuxPrice = f == auxPrice ? null : f; fire("adjustedAuxPrice", old, getAdjustedAuxPrice()); updateAdjustedState(); }
  // A null argument clears the pending aux price without firing adjustedAuxPrice.
  public void setAdjustedAuxPrice(Float f) { if (f == null) { adjAuxPrice = null; updateAdjustedState(); } else setAdjustedAuxPrice(f.floatValue()); }
  public float getAdjustedTriggerPrice()
  {
    // Mirrors getTriggerPrice with pending values: a trailing order uses the pending trail price,
    // else its committed trigger.
    if (isTrail()) return adjTrailPrice != null ? adjTrailPrice : getTriggerPrice();
    return isStop() || type == OrderType.MIT ? getAdjustedAuxPrice() : getAdjustedLimitPrice();
  }
  // Unlike quantity and prices, this and the setters below store the value even when it equals the
  // committed one, so isAdjusted still turns true.
  public void setAdjustedTrailPrice(float f) { adjTrailPrice = f; updateAdjustedState(); }
  public TIF getAdjustedTif() { return adjTif != null ? adjTif : tif; }
  public void setAdjustedTif(TIF t) { adjTif = t == tif ? null : t; updateAdjustedState(); }
  public Date getAdjustedGTD() { return adjGTD != null ? adjGTD : gtd; }
  public void setAdjustedGTD(Date d) { adjGTD = d; updateAdjustedState(); }
  /** The pending expiry, else the order's; null when it has none. */
  public Long getAdjustedExpiryDate() { return adjExpiryDate != null ? adjExpiryDate : expiryDate > 0 ? Long.valueOf(expiryDate) : null; }
  public void setAdjustedExpiryDate(Long l) { adjExpiryDate = l; updateAdjustedState(); }
  public int getAdjustedTrailPoints() { return adjTrailPoints != null ? adjTrailPoints : trailPoints; }
  public void setAdjustedTrailPoints(int i) { adjTrailPoints = i; updateAdjustedState(); }
  public boolean isAdjustedTrailFixed() { return adjTrailFixed != null ? adjTrailFixed : trailFixed; }
  public void setAdjustedTrailFixed(boolean b) { adjTrailFixed = b; updateAdjustedState(); }
  public boolean isAdjustedUsePips() { return adjUsePips != null ? adjUsePips : usePips; }
  public void setAdjustedUsePips(boolean b) { adjUsePips = b; updateAdjustedState(); }
  public boolean isAdjustedOutsideRTH() { return adjOutsideRTH != null ? adjOutsideRTH : outsideRTH; }
  public void setAdjustedOutsideRTH(boolean b) { adjOutsideRTH = b; updateAdjustedState(); }

  /** Takes the adjusted values into the order. */
  public void commitChanges()
  {
    // Goes through the setters so quantity, limit and aux listeners hear the change and remaining
    // is recomputed; the other values are written directly without events.
    if (adjQuantity != null) setQuantity(adjQuantity.intValue());
    if (adjLimitPrice != null) setLimitPrice(adjLimitPrice.floatValue());
    if (adjAuxPrice != null) setAuxPrice(adjAuxPrice.floatValue());
    if (adjTrailPrice != null) trailStopPrice = adjTrailPrice;
    if (adjTif != null) tif = adjTif;
    if (adjGTD != null) gtd = adjGTD;
    if (adjExpiryDate != null) expiryDate = adjExpiryDate;
    if (adjTrailPoints != null) trailPoints = adjTrailPoints;
    if (adjTrailFixed != null) trailFixed = adjTrailFixed;
    if (adjUsePips != null) usePips = adjUsePips;
    if (adjOutsideRTH != null) outsideRTH = adjOutsideRTH;
    // Must run after the copies above, because it nulls the fields they read; it then fires
    // adjusted with false.
    discardChanges();
  }

  /** Drops the adjusted values. */
  public void discardChanges()
  {
    adjQuantity = null; adjLimitPrice = null; adjAuxPrice = null; adjTrailPrice = null; adjTif = null; adjGTD = null;
    adjExpiryDate = null; adjTrailPoints = null; adjTrailFixed = null; adjUsePips = null; adjOutsideRTH = null;
    updateAdjustedState();
  }

  // Sends null as the old value so the event always fires, even when the adjusted state did not
  // change.
  public void updateAdjustedState() { fire("adjusted", null, isAdjusted()); }

  //**************************************************************************
  // Related orders
  //**************************************************************************

  public MWOrder getParentOrder() { return parentId == null ? null : OrderDirectory.findOrder(parentId); }
  // Looked up in the directory on each call, so the result is null once the parent is gone.
  public String getParentId() { return parentId; }
  public void setParentId(String s) { parentId = s; }
  public boolean hasParent() { return parentId != null; }
  /** A child whose parent is no longer in the directory. */
  public boolean isParentEmpty() { return hasParent() && getParentOrder() == null; }

  /** The ids of the child orders (the target and stop of a bracket). */
  public List<String> getChildren() { return childIds; }

  /** The child orders that are in the directory. */
  public List<MWOrder> getChildOrders()
  {
    // Builds a new list on each call; ids the directory lookup returns null for are skipped.
    List<MWOrder> l = new ArrayList<>();
    for (String id : childIds) { MWOrder o = OrderDirectory.findOrder(id); if (o != null) l.add(o); }
    return l;
  }

  /** Whether it has children: placed ones by id, or a ticket's limit and stop exits not yet placed. */
  public boolean hasChildren() { return !childIds.isEmpty() || limitOrder != null || stopTrailOrder != null; }

  public void setChildOrder(MWOrder child)
  {
    if (child == null) return;
    // A child without an order id is not listed, but it is still linked below.
    if (child.getOrderId() != null && !childIds.contains(child.getOrderId())) childIds.add(child.getOrderId());
    // The parent id may still be null for an entry that has not been sent; setOrderId fills it in
    // later.
    child.parentId = orderId;
    // Sorts the child into a slot: LMT becomes the limit exit, while STP, STPLMT, TRAIL and
    // TRAILLMT go to the stop/trail slot, and other types take neither.
    if (child.isLimit() && !child.isStop()) limitOrder = child;
    else if (child.isStop() || child.isTrail()) stopTrailOrder = child;
  }

  /** Adds a child by its id. */
  public void addChild(String childId) { if (childId != null && !childIds.contains(childId)) childIds.add(childId); }

  public MWOrder getLimitOrder() { return limitOrder; }
  // Stores the order here, then setChildOrder files it again by its own type, which may overwrite
  // the other slot.
  public void setLimitOrder(MWOrder o) { limitOrder = o; if (o != null) setChildOrder(o); }
  public MWOrder getStopTrailOrder() { return stopTrailOrder; }
  public void setStopTrailOrder(MWOrder o) { stopTrailOrder = o; if (o != null) setChildOrder(o); }
  // Returns the stop/trail child only when it is a stop type, and null for a trailing one.
  public MWOrder getStopOrder() { return stopTrailOrder != null && stopTrailOrder.isStop() ? stopTrailOrder : null; }
  public MWOrder getTrailOrder() { return stopTrailOrder != null && stopTrailOrder.isTrail() ? stopTrailOrder : null; }

  /** Links the bracket children of this order that are in the directory. */
  public void resolveClosingOrders()
  {
    // Uses the same sorting as setChildOrder but leaves each child's parentId as it is, since the
    // directory found them by this id.
    for (MWOrder o : OrderDirectory.findChildOrders(orderId)) {
      addChild(o.getOrderId());
      if (o.isLimit() && !o.isStop()) limitOrder = o;
      else if (o.isStop() || o.isTrail()) stopTrailOrder = o;
    }
  }

  public boolean isEntryOrder() { return entryOrder; }
  public void setEntryOrder(boolean b) { entryOrder = b; }
  public boolean isNetClose() { return netClose; }
  public void setNetClose(boolean b) { netClose = b; }
  public boolean isForceClientAttached() { return forceClientAttached; }
  public void setForceClientAttached(boolean b) { forceClientAttached = b; }
  // False when the account lookup returns null.
  public boolean isSimulatedOrder() { return getAccount() != null && getAccount().isSimulatedAccount(); }
  public boolean isReplay() { return getAccount() instanceof ReplayAccount; }

  //**************************************************************************
  // Ids and links
  //**************************************************************************

  public String getOrderId() { return orderId; }
  public void setOrderId(String id)
  {
    // Children are found through childIds, not through the old id, so they can be re-pointed
    // before the id changes; origOrderId is left as it was.
    for (MWOrder c : getChildOrders()) c.parentId = id;
    // the exits of a ticket's new entry, not registered before they are placed
    for (MWOrder c : new MWOrder[] { limitOrder, stopTrailOrder }) if (c != null) c.parentId = id;
    // Stored last, after every child already points to the new id.
    orderId = id;
  }
  public String getOrigOrderId() { return origOrderId; }
  public void setOrigOrderId(String s) { origOrderId = s; }
  public String getAccountID() { return accountID; }
  public void setAccountID(String s) { accountID = s; }
  // Resolved by id on each call rather than held.
  public Account getAccount() { return Account.get(accountID); }
  /** The account as the order rows show it: its display name, or its id while it is not loaded. */
  public String getAccountName() { return Account.getDisplayName(accountID); }
  public String getSymbolDisplay() { return instrument == null ? null : instrument.getSymbolDisplay(); }
  public String getOCAId() { return ocaId; }
  public void setOCAId(String s) { ocaId = s; }
  public String getChainId() { return chainId; }
  public void setChainId(String s) { chainId = s; }
  public String getTag() { return tag; }
  public void setTag(String s) { tag = s; }
  public String getTradeId() { return tradeId; }
  public void setTradeId(String s) { tradeId = s; }
  // Falls back from ticket to trade id to order id, so it can be null only when all three are
  // null.
  public String getTicket() { return ticket != null ? ticket : tradeId != null ? tradeId : orderId; }
  public void setTicket(String s) { ticket = s; }
  // Falls back to the order id when no permanent id is set.
  public String getPermanentId() { return permanentId != null ? permanentId : orderId; }
  public void setPermanentId(String s) { permanentId = s; }
  public int getIBOrderId() { return ibOrderId; }
  public void setIBOrderId(int i) { ibOrderId = i; }
  public int getClientId() { return clientId; }
  public void setClientId(int i) { clientId = i; }
  // Parses the text with CollectionUtil.parseInt before storing it.
  public void setClientId(String s) { setClientId(CollectionUtil.parseInt(s)); }
  public String getRateId() { return rateId; }
  public void setRateId(String s) { rateId = s; }
  public float getRate() { return rate; }
  public void setRate(float f) { rate = f; }
  public TradeRoute getTradeRoute() { return tradeRoute; }
  public void setTradeRoute(TradeRoute r) { tradeRoute = r; }
  public List getTradeRoutes() { return tradeRoutes; }
  public void setTradeRoutes(List l) { tradeRoutes = l; }
  public Position getPosition() { return position; }
  public void setPosition(Position p) { position = p; }
  public javafx.scene.paint.Color getGroupColor() { return groupColor; }
  public void setGroupColor(javafx.scene.paint.Color c) { groupColor = c; }
  public long getCreated() { return created; }
  public void setCreated(long l) { created = l; }
  public Date getOrderDate() { return orderDate; }
  public void setOrderDate(Date d) { orderDate = d; }

  public MWInstrument getInstrument() { return instrument; }
  // Keeps the ticker in step with the instrument; a null instrument clears both.
  public void setInstrument(MWInstrument i) { instrument = i; ticker = i == null ? null : LiveTicker.get(i); }
  // Returns the held ticker cast to LiveTicker.
  public LiveTicker getTicker() { return (LiveTicker) ticker; }

  /** A label such as "BUY 2 ES LMT 4500.25". */
  public String getLabel()
  {
    // Builds action, quantity, symbol and type, separated by spaces.
    StringBuilder sb = new StringBuilder();
    sb.append(action).append(' ').append(quantity).append(' ');
    sb.append(instrument == null ? "" : instrument.getSymbolDisplay()).append(' ').append(type);
    // Market orders show no price; for all others the price comes from getOrderPrice through
    // format.
    if (type != OrderType.MKT) sb.append(' ').append(format("price"));
    return sb.toString();
  }

  /** A property formatted for display. */
  public String format(String prop)
  {
    // Counts are returned as plain numbers without instrument formatting.
    if ("quantity".equals(prop)) return String.valueOf(quantity);
    if ("adjustedQuantity".equals(prop)) return String.valueOf(getAdjustedQuantity());
    if ("filled".equals(prop)) return String.valueOf(filled);
    if ("remaining".equals(prop)) return String.valueOf(remaining);
    // Each price property chooses a value here; an unknown property returns an empty string before
    // any formatting.
    float v;
    if ("limitPrice".equals(prop)) v = limitPrice;
    else if ("auxPrice".equals(prop)) v = auxPrice;
    else if ("stopPrice".equals(prop)) v = getStopPrice();
    else if ("adjustedLimitPrice".equals(prop)) v = getAdjustedLimitPrice();
    else if ("adjustedAuxPrice".equals(prop)) v = getAdjustedAuxPrice();
    else if ("avgFillPrice".equals(prop)) v = avgFillPrice;
    else if ("lastFillPrice".equals(prop)) v = lastFillPrice != 0 ? lastFillPrice : avgFillPrice; // some services give the average alone
    else if ("price".equals(prop) || "orderPrice".equals(prop)) v = getOrderPrice();
    else return "";
    // Without an instrument the raw float text is returned, such as 4500.25 or 0.0.
    return instrument == null ? String.valueOf(v) : instrument.formatValue(v);
  }

  /** True when this is the order with the id (or had it before the broker gave a new one). */
  public boolean is(String id) { return id != null && (id.equals(orderId) || id.equals(origOrderId)); }

  /** True when this is one of the two orders. */
  public boolean is(String id1, String id2) { return is(id1) || is(id2); }

  /** True when this is one of the orders of the list of ids. */
  public boolean is(List ids)
  {
    // A null list matches nothing.
    if (ids == null) return false;
    // Each element is cast to String, so the list must hold only strings or nulls.
    for (Object id : ids) if (is((String) id)) return true;
    return false;
  }

  // Compares by identity, so another object holding the same id in the directory gives false.
  public boolean exists() { return orderId != null && OrderDirectory.findOrder(orderId) == this; }

  //**************************************************************************
  // Events
  //**************************************************************************

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  // Listeners are kept until removed here or by destroy.
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
  // While disabled, events are dropped, not queued; enabling again does not replay them.
  public void disableEvents() { eventsDisabled = true; }
  public void enableEvents() { eventsDisabled = false; }

  private void fire(String prop, Object old, Object val)
  {
    // Every event raised in this class passes through this one check.
    if (!eventsDisabled) pcs.firePropertyChange(prop, old, val);
  }

  public void destroy()
  {
    // Works on a copy of the listener array, so removing during the loop is allowed.
    for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) pcs.removePropertyChangeListener(l);
  }

  @Override
  public String toString() { return "Order[" + orderId + " " + getLabel() + " " + status + "]"; }

  // Transient, so Java serialization skips it.
  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private boolean eventsDisabled;

  // Ids are plain strings; parentId and the child ids link orders through the directory.
  private String accountID, orderId, origOrderId, parentId, ocaId, chainId, tag, tradeId, permanentId, rateId;
  private TradeRoute tradeRoute;
  private String rejectCode, rejectReason, failedMsg, ticket;
  private Ticker ticker;
  private MWInstrument instrument;
  private OrderAction action;
  private OrderType type;
  private OrderStatus status;
  private TIF tif;
  private Date gtd, orderDate;
  // Epoch-millisecond times; an expiryDate of 0 or less counts as no expiry in
  // getAdjustedExpiryDate.
  private long expiryDate, created, lastFillTime;
  private int quantity, filled, remaining, trailPoints, ibOrderId, clientId;
  private float limitPrice, auxPrice, trailStopPrice, basePrice, avgFillPrice, lastFillPrice, rate, marketRange;
  private double commission;
  private boolean rejected, cancelInProgress, cancelReplaceInProgress, waiting, trailFixed, outsideRTH, usePips;
  private boolean useMarketRange, netClose, forceClientAttached;
  /** An order is an entry until it is made an exit of another. */
  private boolean entryOrder = true;
  private List tradeRoutes = new ArrayList();
  private Position position;
  private javafx.scene.paint.Color groupColor;
  // Final, so every holder of getChildren sees later additions.
  private final List<String> childIds = new ArrayList<>();
  // Direct links to the exits, held even before they have ids.
  private MWOrder limitOrder, stopTrailOrder;

  // The adjusted fields below are boxed so null can mean no pending change.
  private Integer adjQuantity, adjTrailPoints;
  private Float adjLimitPrice, adjAuxPrice, adjTrailPrice;
  private TIF adjTif;
  private Date adjGTD;
  private Long adjExpiryDate;
  private Boolean adjTrailFixed, adjUsePips, adjOutsideRTH;
}
