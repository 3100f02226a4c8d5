package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The open positions of one instrument in one account (or all accounts) taken together. */
public class PositionSummary
{
  public PositionSummary(MWInstrument instrument, String accountId)
  {
    this.instrument = instrument;
    this.accountId = accountId;
  }

  void add(Position p) { positions.add(p); }

  public List<Position> getPositions() { return positions; }
  public MWInstrument getInstrument() { return instrument; }
  public String getAccountId() { return accountId; }
  public Account getAccount() { return Account.get(accountId); }
  public String getAccountName() { return Account.getDisplayName(accountId); }
  public String getSymbolDisplay() { return instrument == null ? null : instrument.getSymbolDisplay(); }
  public LiveTicker getTicker() { return LiveTicker.get(instrument); }
  /** The ticker's quote fields for the quote columns of the summary rows. */
  public Object getProperty(String property) { return instrument == null ? null : getTicker().getProperty(property); }

  /** The average price and the ticker's prices as the instrument writes them; null leaves any other field to its column. */
  public String format(String prop)
  {
    if (instrument == null) return null;
    return prop.equals("avgPrice") ? instrument.formatValue(getAvgPrice()) : Position.isQuotePrice(prop) ? getTicker().format(prop) : null;
  }

  public long getQuantity()
  {
    long q = 0;
    for (Position p : positions) q += p.getQuantity();
    return q;
  }

  /** The average price of the net quantity, weighted over the positions on its side. */
  public float getAvgPrice()
  {
    long q = getQuantity();
    if (q == 0) return 0;
    double sum = 0; long n = 0;
    for (Position p : positions) {
      if (Long.signum(p.getQuantity()) != Long.signum(q)) continue;
      sum += (double) p.getAvgPrice() * Math.abs(p.getQuantity());
      n += Math.abs(p.getQuantity());
    }
    return n == 0 ? 0 : (float) (sum / n);
  }

  public double getPnl()
  {
    double pl = 0;
    for (Position p : positions) pl += p.getPnl() + p.getUnrealizedPnL();
    return pl;
  }

  /** One summary a row: a summary of the same instrument and account is the same row. */
  @Override
  public boolean equals(Object o)
  {
    return o instanceof PositionSummary && Objects.equals(instrument, ((PositionSummary) o).instrument) && Objects.equals(accountId, ((PositionSummary) o).accountId);
  }

  @Override
  public int hashCode() { return Objects.hash(instrument, accountId); }

  public MWOrder getNetLimitOrder() { return netLimitOrder; }
  public void setNetLimitOrder(MWOrder o) { netLimitOrder = o; }
  public MWOrder getNetStopTrailOrder() { return netStopTrailOrder; }
  public void setNetStopTrailOrder(MWOrder o) { netStopTrailOrder = o; }

  private final MWInstrument instrument;
  private final String accountId;
  private final List<Position> positions = new ArrayList<>();
  private MWOrder netLimitOrder, netStopTrailOrder;
}
