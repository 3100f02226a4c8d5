package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

import org.json.JSONObject;

/**
 * One execution (fill) of an order: what was bought or sold, when, at what price, and the P&L it
 * realized when it closed a position. The key is the broker's execution id.
 */
public class TradeHistory implements Comparable<TradeHistory>
{
  public TradeHistory(MWInstrument instrument, String key, String userId, String accountId, String positionId,
      String linkedKey, String orderId, long execTime, String exchange, OrderAction action, int quantity, float price,
      double commission, boolean entry, double pnl)
  {
    this.instrument = instrument; this.key = key; this.userId = userId; this.accountId = accountId;
    this.positionId = positionId; this.linkedKey = linkedKey; this.orderId = orderId; this.execTime = execTime;
    this.exchange = exchange; this.action = action; this.quantity = quantity; this.price = price;
    this.commission = commission; this.entry = entry; this.pnl = pnl; this.entryPrice = price;
  }

  public MWInstrument getInstrument() { return instrument; }
  public String getKey() { return key; }
  public String getUserId() { return userId; }
  public String getAccountId() { return accountId; }
  public Account getAccount() { return Account.get(accountId); }
  public String getPositionId() { return positionId; }
  public Position getPosition() { return PositionDirectory.find(positionId); }
  /** The Position column: the account's position in the instrument that this trade leaves. */
  public ObservableValue positionProperty() { return new ReadOnlyObjectWrapper(position); }
  public String getId() { return key; }
  /** An exit's entry is the price of the position it closed; an entry's is its own price. */
  public float getEntryPrice() { return entryPrice; }
  public String getType() { return isEntry() ? "OPEN" : "CLOSE"; }
  /** The price move of the quantity closed, in pips (points of the instrument): 0 for an entry. */
  public double getPips()
  {
    if (entry || instrument == null || instrument.getPointSize() <= 0) return 0;
    return com.melsanex.common.CollectionUtil.round((isBuy() ? entryPrice - price : price - entryPrice) / instrument.getPointSize(), 2);
  }
  public String getOrderId() { return orderId; }
  public long getExecTime() { return execTime; }
  /** The symbol, time and price as the trade columns name them. */
  public String getSymbol() { return instrument == null ? null : instrument.getSymbolDisplay(); }
  public long getTime() { return execTime; }
  public float getAvgPrice() { return price; }
  public String getExchange() { return exchange; }
  public OrderAction getAction() { return action; }
  public boolean isBuy() { return action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER; }
  public int getQuantity() { return quantity; }
  public void setQuantity(long q) { quantity = (int) q; }
  public float getPrice() { return price; }
  public double getCommission() { return commission; }
  public double getPnl() { return pnl; }
  public void setPnl(double d) { double old = pnl; pnl = d; pcs.firePropertyChange("pnl", old, d); }
  public boolean isEntry() { return entry; }
  /**
   * An entry whose position has not been closed by a later trade: by its round trip's exit where the rows
   * share their linked key, else by a later trade of the account that leaves the position (placed by
   * updateInfo) flat or turned.
   */
  public boolean isOpen()
  {
    if (!entry || linkedKey != null) return entry && getLinkedTrade() == null;
    for (TradeHistory t : TradeHistoryDirectory.getByInstrument(instrument))
      if (t.compareTo(this) > 0 && Objects.equals(accountId, t.accountId) && Integer.signum(t.position) != Integer.signum(position)) return false;
    return true;
  }
  public boolean isReplay() { return getAccount() instanceof ReplayAccount; }
  public boolean supportsPL() { return !entry; }
  public boolean supportsPips() { return instrument != null && instrument.isCash(); }

  /** The other side of a round trip: the exit of an entry, the entry of an exit (the rows share their linked key, as FXCM's open and close rows of a position do). */
  public TradeHistory getLinkedTrade()
  {
    if (linkedKey != null)
      for (TradeHistory t : TradeHistoryDirectory.getByInstrument(instrument))
        if (t != this && linkedKey.equals(t.linkedKey) && Objects.equals(accountId, t.accountId)) return t;
    return null;
  }
  public void setLinkedKey(String k) { linkedKey = k; }

  /**
   * Works out the P&L of an exit from its linked entry. A trade with none is placed in the position
   * that the account's earlier trades of the instrument hold (at their average price; a hedging
   * account's trades keep positions of their own): the part of it against that position is an
   * exit from its price, which gives its P&L when the broker gave none.
   */
  public void updateInfo()
  {
    // an entry keyed by the linked key (FXCM's rows of a position, which share theirs, keep the broker's P&L and are placed below)
    TradeHistory in = linkedKey == null ? null : TradeHistoryDirectory.find(instrument, accountId, linkedKey);
    if (instrument == null) return;
    if (in != null) {
      if (entry) return;
      entryPrice = in.price;
      double diff = in.isBuy() ? price - in.price : in.price - price;
      setPnl(instrument.calcPnL(diff, (float) Math.min(quantity, in.quantity)) - commission);
      return;
    }
    if (getAccount() != null && getAccount().isHedging()) return;
    // placed again (an earlier trade came in after it): an entry made an exit here is an entry again
    if (placedAsExit) { entry = true; placedAsExit = false; entryPrice = price; setPnl(0); }
    double held = 0, avg = 0;
    List<TradeHistory> earlier = TradeHistoryDirectory.getByInstrument(instrument);
    Collections.sort(earlier);
    for (TradeHistory t : earlier) {
      if (t.compareTo(this) >= 0) break;
      if (!Objects.equals(accountId, t.accountId)) continue;
      double q = t.isBuy() ? t.quantity : -t.quantity;
      if (held * q >= 0) avg = (avg * Math.abs(held) + t.price * Math.abs(q)) / (Math.abs(held) + Math.abs(q));
      else if (Math.abs(q) > Math.abs(held)) avg = t.price;
      held += q;
    }
    double q = isBuy() ? quantity : -quantity;
    position = (int) Math.round(held + q);
    if (held * q >= 0) return;
    entryPrice = (float) avg;
    if (!entry || pnl != 0) return;
    entry = false;
    placedAsExit = true;
    setPnl(instrument.calcPnL(held > 0 ? price - avg : avg - price, (float) Math.min(Math.abs(held), quantity)) - commission);
  }

  public String format(String prop)
  {
    switch (prop) {
      case "price": case "avgPrice": return instrument == null ? String.valueOf(price) : instrument.formatValue(price);
      case "entryPrice": return instrument == null ? String.valueOf(entryPrice) : instrument.formatValue(entryPrice);
      case "execTime": return com.melsanex.common.CollectionUtil.formatDateTime(execTime);
      case "pips": return String.format("%.1f", getPips());
      case "quantity": return String.valueOf(quantity);
      case "pnl": return String.format("%.2f", pnl);
      case "action": return String.valueOf(action);
      default: return "";
    }
  }

  public JSONObject toJSON()
  {
    JSONObject j = new JSONObject();
    j.put("symbol", instrument == null ? null : instrument.getSymbol());
    j.put("key", key); j.put("user", userId); j.put("account", accountId); j.put("position", positionId);
    j.put("linked", linkedKey); j.put("order", orderId); j.put("time", execTime); j.put("exchange", exchange);
    j.put("action", action == null ? null : action.name()); j.put("quantity", quantity); j.put("price", (double) price);
    j.put("commission", commission); j.put("entry", entry); j.put("pnl", pnl);
    return j;
  }

  public static TradeHistory fromJSON(JSONObject j)
  {
    String a = j.str("action");
    return new TradeHistory(MWInstrument.get(j.str("symbol")), j.str("key"), j.str("user"), j.str("account"), j.str("position"),
        j.str("linked"), j.str("order"), (long) j.getDouble("time", 0), j.str("exchange"), a == null ? null : OrderAction.valueOf(a),
        j.getInt("quantity", 0), j.getFloat("price", 0), j.getDouble("commission", 0), j.is("entry"), j.getDouble("pnl", 0));
  }

  /**
   * Trades sort by their time, then by key: one of the same time and key is the same trade. Of the rows of one
   * round trip (sharing their link, as FXCM's open and close rows of a position do) the open comes first.
   */
  @Override
  public int compareTo(TradeHistory o)
  {
    int c = Long.compare(execTime, o.execTime);
    if (c == 0 && linkedKey != null && linkedKey.equals(o.linkedKey)) c = Boolean.compare(o.entry, entry);
    return c != 0 ? c : String.valueOf(key).compareTo(String.valueOf(o.key));
  }

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private final MWInstrument instrument;
  private final String key, userId, accountId, positionId, orderId, exchange;
  private String linkedKey;
  private final long execTime;
  private final OrderAction action;
  private int quantity;
  private final float price;
  private final double commission;
  private boolean entry;
  private boolean placedAsExit;
  private float entryPrice;
  private int position;
  private double pnl;
}
