package com.melsanex.platform.databean;

import java.util.List;

/**
 * Told of changes to the trade history. Listeners know the events under several names; each name
 * hands on to the next, so a listener overrides the one it uses.
 */
public interface TradeHistoryListener
{
  default void onHistoryUpdated(List hist) { for (Object t : hist) addTrade((TradeHistory) t); }
  default void addTrade(TradeHistory trade) {}
  default void onAccountRemoved(Account acct) { removeAccountTrades(acct); }
  default void removeAccountTrades(Account acct) {}
  default void onUserRemoved(String userId) { removeUserTrades(userId); }
  default void removeUserTrades(String userId) {}
  default void onHistoryCleared() {}
}
