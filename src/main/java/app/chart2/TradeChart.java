package app.chart2;

import java.util.List;

import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.TradeHistoryListener;

/**
 * A chart that shows an account's trades and orders: it hears of trade history changes, adds
 * trade markers in bulk, clears and resets them, and redraws an order's marker when the order
 * changes.
 */
public interface TradeChart extends TradeHistoryListener
{
  void addTradeHistories(List tradeHistories);
  void clearTrades();
  void resetTradeMarkers();
  void refreshOrder(MWOrder order);

  @Override
  default void onHistoryUpdated(List hist) { addTradeHistories(hist); }

  @Override
  default void onHistoryCleared() { clearTrades(); }
}
