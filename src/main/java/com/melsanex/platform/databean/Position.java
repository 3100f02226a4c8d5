package com.melsanex.platform.databean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A position in one instrument in one account. The quantity is signed (negative is short). Fills
 * move the average price when they add to the position and realize P&L when they reduce it; the
 * unrealized P&L is measured against the ticker's current price.
 */
public class Position
{
  public Position(String id, String accountId, String openingOrderId, Ticker ticker, boolean open)
  {
    this.id = id;
    this.accountId = accountId;
    this.openingOrderId = openingOrderId;
    this.ticker = ticker;
    this.open = open;
    this.openTime = System.currentTimeMillis();
  }

  /**
   * Applies a fill of qty (positive buys, negative sells) at price. Returns the P&L it realized.
   */
  public double fill(int qty, float price)
  {
    if (qty == 0) return 0;
    double realized = 0;
    long q = quantity;
    if (q == 0 || Long.signum(q) == Integer.signum(qty)) {
      // Adding to the position: the average price is weighted by quantity.
      avgPrice = (float) ((avgPrice * Math.abs(q) + (double) price * Math.abs(qty)) / (Math.abs(q) + Math.abs(qty)));
      quantity = q + qty;
    }
    else {
      // Reducing: the closed part realizes its gain; a reversal opens the rest at the fill price.
      long closed = Math.min(Math.abs(q), Math.abs(qty));
      double diff = q > 0 ? price - avgPrice : avgPrice - price;
      realized = getInstrument() == null ? diff * closed : getInstrument().calcPnL(diff, (float) closed);
      pnl += realized;
      avgClosePrice = (float) ((avgClosePrice * (double) closedQuantity + (double) price * closed) / (closedQuantity + closed));
      closedQuantity += closed;
      quantity = q + qty;
      if (quantity == 0) { setOpen(false); closeTime = System.currentTimeMillis(); }
      else if (Long.signum(quantity) != Long.signum(q)) avgPrice = price;
    }
    updateUnrealizedPnL();
    pcs.firePropertyChange("quantity", q, quantity);
    return realized;
  }

  /** P&L of the open quantity at the ticker's price: the bid for a long, the ask for a short. */
  public void updateUnrealizedPnL()
  {
    double old = unrealizedPnL;
    if (quantity == 0 || ticker == null) unrealizedPnL = 0;
    else {
      // a replay account's position is valued at the replayed price, not at a live feed's that moves the same ticker
      Tick2 replayed = getAccount() != null && getAccount().isReplay() ? com.melsanex.platform.service.ServiceHome.getReplayedTick(ticker) : null;
      float price = replayed != null ? replayed.getPrice() : ticker.getLastPrice();
      if (price == 0) price = quantity > 0 ? ticker.getBidPrice() : ticker.getAskPrice();
      if (price == 0) return;
      double diff = price - avgPrice;
      unrealizedPnL = getInstrument() == null ? diff * quantity : getInstrument().calcPnL(diff, (float) quantity);
    }
    pcs.firePropertyChange("unrealizedPnL", old, unrealizedPnL);
  }

  /** Market value of the open quantity at the current price. */
  public void updateMarketValue()
  {
    double old = marketValue;
    float price = ticker == null ? 0 : ticker.getLastPrice();
    if (price == 0 && ticker != null) price = quantity > 0 ? ticker.getBidPrice() : ticker.getAskPrice();
    marketValue = getInstrument() == null ? price * quantity : getInstrument().calcPnL((double) price, (float) quantity);
    pcs.firePropertyChange("marketValue", old, marketValue);
  }

  public String getId() { return id; }
  public String getTicket() { return id; }
  public String getAccountId() { return accountId; }
  public Account getAccount() { return Account.get(accountId); }
  /** The account as the position rows show it: its display name, or its id while it is not loaded. */
  public String getAccountName() { return Account.getDisplayName(accountId); }
  public String getOpeningOrderId() { return openingOrderId; }
  public String getCloseOrderId() { return closeOrderId; }
  public void setCloseOrderId(String s) { closeOrderId = s; }
  public LiveTicker getTicker() { return (LiveTicker) ticker; }
  /** The ticker's quote fields (bid, ask, spread, last, change, high, low, close...) for the quote columns of the position rows; a replay account's last and its time are the replayed tick's, as its P&L. */
  public Object getProperty(String property)
  {
    Tick2 replayed = getAccount() != null && getAccount().isReplay() ? com.melsanex.platform.service.ServiceHome.getReplayedTick(ticker) : null;
    if (replayed != null && LiveTicker.F_LAST_PRICE.equals(property)) return replayed.getPrice();
    if (replayed != null && LiveTicker.F_LAST_TIMESTAMP.equals(property)) return replayed.getTime();
    return ticker == null ? null : getTicker().getProperty(property);
  }
  public MWInstrument getInstrument() { return ticker == null ? null : ticker.getInstrument(); }

  /** The prices of the row, its own and its ticker's, as the instrument writes them (a pair's five decimals); null leaves any other field to its column. */
  public String format(String prop)
  {
    Object v = prop.equals("entryPrice") || prop.equals("avgPrice") ? avgPrice : prop.equals("avgClosePrice") ? avgClosePrice : isQuotePrice(prop) ? getProperty(prop) : null;
    return getInstrument() == null || !(v instanceof Number) ? null : getInstrument().formatValue(((Number) v).floatValue());
  }

  /** The ticker's prices that the position rows show (its previous close under Close). */
  static boolean isQuotePrice(String prop)
  {
    return java.util.List.of(LiveTicker.F_BID_PRICE, LiveTicker.F_ASK_PRICE, LiveTicker.F_LAST_PRICE, LiveTicker.F_HIGH, LiveTicker.F_LOW, LiveTicker.F_CLOSE).contains(prop);
  }

  public String getSymbolDisplay() { return getInstrument() == null ? null : getInstrument().getSymbolDisplay(); }

  public boolean isOpen() { return open; }
  public boolean isClosed() { return !open; }
  public void setOpen(boolean b) { boolean old = open; open = b; pcs.firePropertyChange("open", old, b); }

  public long getQuantity() { return quantity; }
  public void setQuantity(long q) { long old = quantity; quantity = q; pcs.firePropertyChange("quantity", old, q); }
  public void setQuantity(int q) { setQuantity((long) q); }
  public int getClosedQuantity() { return (int) closedQuantity; }
  public void setClosedQuantity(long q) { closedQuantity = q; }
  public float getAvgPrice() { return avgPrice; }
  public float getEntryPrice() { return avgPrice; }
  public void setAvgPrice(float f) { avgPrice = f; }
  public float getAvgClosePrice() { return avgClosePrice; }
  public void setAvgClosePrice(float f) { avgClosePrice = f; }
  /** The realized P&L. */
  public double getPnl() { return pnl; }
  public void setPnl(double d) { pnl = d; }
  public void setPnl(float f) { pnl = f; }
  public double getUnrealizedPnL() { return unrealizedPnL; }
  public double getMarketValue() { return marketValue; }
  public void setMarketValue(double d) { double old = marketValue; marketValue = d; pcs.firePropertyChange("marketValue", old, d); }
  public double getCommission() { return commission; }
  public void setCommission(double d) { commission = d; }
  public double getMaintenanceMargin() { return maintenanceMargin; }
  public void setMaintenanceMargin(double d) { maintenanceMargin = d; }
  public double getInitialMargin() { return initialMargin; }
  public void setInitialMargin(double d) { initialMargin = d; }
  public int getInterest() { return interest; }
  public void setInterest(int i) { interest = i; }
  public float getRoll() { return roll; }
  public void setRoll(float f) { roll = f; }
  public long getOpenTime() { return openTime; }
  public void setOpenTime(long l) { openTime = l; }
  public long getCloseTime() { return closeTime; }
  public void setCloseTime(long l) { closeTime = l; }

  public MWOrder getLimitOrder() { return limitOrder; }
  public void setLimitOrder(MWOrder o) { limitOrder = o; }
  public MWOrder getStopTrailOrder() { return stopTrailOrder; }
  public void setStopTrailOrder(MWOrder o) { stopTrailOrder = o; }

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
  public void destroy() { for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) pcs.removePropertyChangeListener(l); }

  @Override
  public String toString() { return "Position[" + id + " " + accountId + " " + quantity + "@" + avgPrice + "]"; }

  /** Whether the position is picked out on the charts (its figure selected when a chart loads) */
  public boolean isHighlighted() { return highlighted; }
  public void setHighlighted(boolean b) { highlighted = b; }
  private boolean highlighted;

  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private final String id, accountId, openingOrderId;
  private String closeOrderId;
  private final Ticker ticker;
  private boolean open;
  private long quantity, closedQuantity, openTime, closeTime;
  private float avgPrice, avgClosePrice, roll;
  private double pnl, unrealizedPnL, marketValue, commission, maintenanceMargin, initialMargin;
  private int interest;
  private MWOrder limitOrder, stopTrailOrder;
}
