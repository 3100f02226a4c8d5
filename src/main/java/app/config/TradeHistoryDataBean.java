package app.config;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.ui.draw.Anchor;

/** The model of a trade marker on the price graph: the trade, placed at its time and price (CENTER); drawn from the account's trades, not saved with the analysis. */
public class TradeHistoryDataBean extends ComponentSettings
{
  private transient TradeHistory trade;

  public TradeHistoryDataBean() {}

  public TradeHistoryDataBean(TradeHistory trade)
  {
    this.trade = trade;
    if (trade != null) {
      setId(trade.getKey());
      setCoordinate(Coordinate.CENTER, new Anchor(trade.getExecTime(), trade.getPrice()));
    }
    setPersistent(false);
  }

  public TradeHistory getTradeHistory() { return trade; }
}
