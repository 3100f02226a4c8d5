package com.melsanex.platform.service.rithmic.api;

/**
 * Stand-in for the R|API's RCallbacks, through which the engine hands back what the server sends:
 * accounts, reference data, quotes, bars, orders, fills and P&L. REngine calls them from its
 * reader thread. The R|API is a native trading library that no registry serves; this package
 * replaces the members the Rithmic connector calls (see REngine).
 */
public interface RCallbacks {
  void onAccountList(RAccount[] accounts);
  void onExchangeList(String[] exchanges);
  void onTradeRouteList(RTradeRoute[] routes);
  void onTradeRoute(RTradeRoute route);
  void onMarketMode(String exchange, int a1, int a2, int a3, String a4, String a5);
  void onPasswordChange(int code, String text);
  void onProductRmsList(RProductRmsInfo[] rmsInfos);
  void onSodUpdate(RSodReport sod);
  void onStrategy(RStrategyLeg[] legs);
  void onSettlementPrice(RSettlementPrice price);
  void onBinaryContractList(String req, RRefData[] refs);

  void onRefData(RRefData ref);
  void onSearch(String requestId, RRefData[] refs);
  void onOptionList(String req, RRefData[] refs, String[] exchanges, String[] expirations, String[] symbols);
  void onInstrumentByUnderlying(String req, RRefData[] refs, String[] exchanges, String[] expirations, String[] symbols);
  void onPriceIncrUpdate(String exchange, String symbol, RPriceIncr[] incrs);

  /**
   * One change of an instrument's market: type 0 a bid depth level, 1 the best bid, 2 an ask depth
   * level, 3 the best ask, 4 open, 5 high, 6 low, 7 close, 9 the day's volume, 11 a trade, 13
   * settlement, 14 opening indicator, 15 session status (in size). The symbol and exchange are the
   * ids given to mapSymbol and mapExchange.
   */
  void onQuote(int type, int nbid, int nask, int symbolId, int exchangeId, double price, int size, int ssrc, int tsec, int tusec);
  void onLimitOrderBook(RLimitOrderBook book);

  /** A bar (or, for a tick replay, a trade) of a replay; date is yyyyMMdd for daily bars. */
  void onBar(String req, String date, int seconds, int usecs, double open, double high, double low, double close, int volume);
  /** The end of a replay: 0 complete, 7 cut off at the server's limit. */
  void onBarEnd(String req, int code);

  void onLineUpdate(RLineInfo info);
  void onOrderReplay(RLineInfo[] orders);
  void onOpenOrderReplay(RLineInfo[] orders);
  void onExecutionReplay(ROrderFillReport[] fills);
  void onStatusReport(ROrderStatusReport report);
  void onFillReport(ROrderFillReport report);
  void onCancelReport(ROrderCancelReport report);
  void onModifyReport(ROrderModifyReport report);
  void onRejectReport(ROrderRejectReport report);
  void onFailureReport(ROrderFailureReport report);
  void onNotModifiedReport(ROrderNotModifiedReport report);
  void onOrderNotCancelled(ROrderNotCancelledReport report);
  void onBustReport(ROrderBustReport report);
  void onTradeCorrectReport(ROrderTradeCorrectReport report);
  void onTriggerReport(ROrderTriggerReport report);
  void onTriggerPulledReport(ROrderReport report);
  void onOtherReport(ROrderReport report);

  void onPnlReplay(RPnlInfo[] infos);
  void onPnlUpdate(RPnlInfo info);
}
