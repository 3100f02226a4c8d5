package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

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
    this.commission = commission; this.entry = entry; this.pnl = pnl;
  }

  public MWInstrument getInstrument() { return instrument; }
  public String getKey() { return key; }
  public String getUserId() { return userId; }
  public String getAccountId() { return accountId; }
  public Account getAccount() { return Account.get(accountId); }
  public String getPositionId() { return positionId; }
  public Position getPosition() { return PositionDirectory.find(positionId); }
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
  /** An entry whose position has not been closed by a later trade. */
  public boolean isOpen() { return entry && getLinkedTrade() == null; }
  public boolean isReplay() { return getAccount() instanceof ReplayAccount; }
  public boolean supportsPL() { return !entry; }
  public boolean supportsPips() { return instrument != null && instrument.isCash(); }

  /** The other side of a round trip: the exit of an entry, the entry of an exit. */
  public TradeHistory getLinkedTrade() { return linkedKey == null ? null : TradeHistoryDirectory.find(instrument, accountId, linkedKey); }
  public void setLinkedKey(String k) { linkedKey = k; }

  /** Works out the P&L of an exit from its linked entry. */
  public void updateInfo()
  {
    TradeHistory in = getLinkedTrade();
    if (entry || in == null || instrument == null) return;
    double diff = in.isBuy() ? price - in.price : in.price - price;
    setPnl(instrument.calcPnL(diff, (float) Math.min(quantity, in.quantity)) - commission);
  }

  public String format(String prop)
  {
    switch (prop) {
      case "price": return instrument == null ? String.valueOf(price) : instrument.formatValue(price);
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

  /** Trades sort by their time, then by key: one of the same time and key is the same trade. */
  @Override
  public int compareTo(TradeHistory o)
  {
    int c = Long.compare(execTime, o.execTime);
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
  private final boolean entry;
  private double pnl;
}
