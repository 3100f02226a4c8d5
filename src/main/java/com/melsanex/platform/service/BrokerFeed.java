/*
 * Lets a BrokerService be used wherever the program expects an AbstractService, by wrapping it and
 * forwarding calls to it. Each override here passes its arguments unchanged to the wrapped
 * connector and returns its result. Settings, session, connection state and clock are read from
 * the connector on every call, so the feed sees its connects and drops without being notified.
 * AbstractService.search calls searchLocal, so an instrument search through the feed lands in the
 * connector's searchInstruments.
 */
package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import java.util.List;

/**
 * A connector that extends BrokerService alone, as its connection's feed: the program asks an
 * AbstractService for quotes, depth, bars, ticks and instruments, and this one hands each request
 * to the connector.
 */
class BrokerFeed extends AbstractService
{
  /**
   * The wrapped connector's settings go to super as well, and getSettings below is overridden, so
   * both sides read the same definition object.
   */
  BrokerFeed(BrokerService service)
  {
    super(service.getSettings());
    this.service=service;
  }

  BrokerService getBroker() { return service; }

  /**
   * Each getter asks the wrapped connector every time rather than keeping a copy, so a reconnect
   * or close on the connector shows here at once.
   */
  @Override public ServiceDefinition getSettings() { return service.getSettings(); }
  @Override public ServiceConnection getSession() { return service.getSession(); }
  @Override public ConnectionInfo getConnectionInfo() { return service.getConnectionInfo(); }
  @Override public boolean isConnected2() { return service.isConnected2(); }
  @Override public boolean isClosed() { return service.isClosed(); }
  @Override public long getAdjustedTime() { return service.getAdjustedTime(); }

  /**
   * Registration calls go straight to the connector's own request and cancel methods, so its
   * subscriptions and depth books are used, not any inherited by this feed.
   */
  @Override public void registerLevel1(LiveTicker ticker) throws MWException { service.requestLevel12(ticker); }
  @Override public void unregisterLevel1(LiveTicker ticker) { service.cancelLevel1(ticker); }
  @Override public void registerLevel2(LiveTicker ticker) { service.requestLevel22(ticker); }
  @Override public void unregisterLevel2(LiveTicker ticker) { service.cancelLevel2(ticker); }
  @Override public DepthBook getDepthBook(LiveTicker ticker) { return service.getBook(ticker); }

  @Override
  public List getHistory(DataRequest request, long startTime, long endTime) throws MWException
  {
    return service.getHistory(request, startTime, endTime);
  }

  @Override
  public List fetchHistory(DataRequest request, long startTime, long endTime) throws MWException
  {
    return service.fetchHistory(request, startTime, endTime);
  }

  @Override
  public MWInstrument findInstrument(String symbol, Enums.InstrumentType type, String currency, String exchange)
  {
    return service.findInstrument(symbol, type, currency, exchange);
  }

  @Override
  public boolean isAvailable(MWInstrument instr) throws MWException
  {
    return service.isAvailable(instr);
  }

  /**
   * Reached from AbstractService.search, which passes symbol, null title, type, null currency,
   * market as exchange and realtime as searchExchange; those six values reach searchInstruments in
   * the same order.
   */
  @Override
  protected List<MWInstrument> searchLocal(String symbol, String title, Enums.InstrumentType type, String currency,
      String exchange, boolean searchExchange)
  {
    return service.searchInstruments(symbol, title, type, currency, exchange, searchExchange);
  }

  @Override
  protected List<Long> fetchExpirations(String symbol, Enums.InstrumentType type, String exchange)
  {
    return service.fetchExpirations(symbol, type, exchange);
  }

  @Override
  protected List<MWInstrument> fetchOptions(String symbol, Enums.InstrumentType type, String exchange, Long expiration) throws MWException
  {
    return service.fetchOptions(symbol, type, exchange, expiration);
  }

  @Override
  protected List<MWInstrument> fetchOptionsFiltered(String symbol, Enums.InstrumentType type, String exchange, Enums.OptionType reg,
      Long expiration, Double strikePrice, boolean beforeToday)
  {
    return service.fetchOptionsFiltered(symbol, type, exchange, reg, expiration, strikePrice, beforeToday);
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument instr)
  {
    return service.isRecentlyTraded(instr);
  }

  @Override
  public long getLastTickTime(MWInstrument instr)
  {
    return service.getLastTickTime(instr);
  }

  /**
   * The connector every override forwards to; set once in the constructor and never replaced.
   */
  private final BrokerService service;
}
