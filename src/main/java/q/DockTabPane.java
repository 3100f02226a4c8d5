package q;

import java.util.List;

import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.TradeHistory;

/**
 * A chart that shows an account's trades and orders: trade history markers are added, cleared
 * and reset through it, and an order's marker is redrawn when the order changes.
 */
public interface DockTabPane
{
  void addTrade(TradeHistory trade);
  void addTradeHistories(List tradeHistories);
  void clearTrades();
  void removeAccountTrades(Account account);
  void removeUserTrades(String userId);
  void resetTradeMarkers();
  void refreshOrder(MWOrder order);
}
