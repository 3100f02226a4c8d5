package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;

import java.util.List;

/**
 * The base of the connectors that ServiceHome reaches instruments, data and orders through. It adds
 * to BrokerService the connect by ConnectionInfo, the names the program looks a service up by, the
 * level 1 and 2 registration of tickers and the helpers the connectors share.
 */
public abstract class AbstractService extends BrokerService
{
  static final long HISTORY_TIMEOUT=120000L;

  protected AbstractService(ServiceDefinition settings)
  {
    super(settings);
  }

  /**
   * Connects with the login data of the connection. By default only the workspace fallback of
   * BrokerService is tried.
   */
  public boolean connectWith(ConnectionInfo info, boolean test) throws MWException
  {
    return super.connectWith(info instanceof Credentials ? (Credentials)info : info.toCredentials(), test);
  }

  @Override
  public boolean connectWith(Credentials credentials, boolean test) throws MWException
  {
    return connectWith((ConnectionInfo)credentials, test);
  }

  public ServiceDefinition getInfo() { return getSettings(); }
  public ServiceDefinition getServiceDef() { return getSettings(); }
  public String getDisplayName() { return getSettings().getDisplayName(); }
  public Enums.ServiceType getType() { return getServiceType(); }

  public ConnectionID getSource() { return getConnectionId(); }
  public Enums.ServiceType getSourceType() { return getServiceType(); }
  public ConnectionInfo getLogin() { return getConnectionInfo(); }
  public ConnectionInfo getConnectionSettings() { return getConnectionInfo(); }
  public long getServerTime() { return getAdjustedTime(); }

  public DepthBook getDepthBook(LiveTicker ticker)
  {
    return getBook(ticker);
  }

  public DepthBook getQuoteBook(LiveTicker ticker)
  {
    return getBook(ticker);
  }

  public void putQuoteBook(LiveTicker ticker, DepthBook book)
  {
    setBook(ticker, book);
  }

  public void registerLevel1(LiveTicker ticker) throws MWException
  {
    requestLevel12(ticker);
  }

  public void unregisterLevel1(LiveTicker ticker)
  {
    cancelLevel1(ticker);
  }

  public void registerLevel2(LiveTicker ticker)
  {
    requestLevel22(ticker);
  }

  public void unregisterLevel2(LiveTicker ticker)
  {
    cancelLevel2(ticker);
  }

  /**
   * Finds instruments on the server. By default the service's own instruments are searched.
   */
  protected List search(String symbol, String market, Enums.InstrumentType type, String module, String context, boolean realtime)
  {
    return searchLocal(symbol, null, type, null, market, realtime);
  }

  public void disconnectWithReason(String reason)
  {
    disconnect(reason);
  }

  public void disconnect()
  {
    disconnect2();
  }

  public boolean isShutdown() { return isClosed(); }

  /** The connection to the server dropped: the service connects again, retrying a few times. */
  public void reconnect()
  {
    scheduleReconnect();
  }

  public void setTimeOffset(long offset) { setClockOffset(offset); }

  public void notifyBookUpdate(LiveTicker ticker) { postBookUpdate(ticker); }

  public boolean isLoggedIn() { return isConnected2(); }
  public void logout() { disconnect2(); }
  public void accountsUpdated() { resetAll(); }

  /** An instrument the server offers joins the service's definitions, so a search finds it. */
  public void addInstrument(InstrumentDef def)
  {
    getSettings().addInstrument(def);
  }

  /**
   * The server dropped the connection: unless the service was closed on purpose it reconnects.
   */
  protected void connectionLost()
  {
    if (isClosed()) disconnect2();
    else scheduleReconnect();
  }

  public void postUpdate(Quote quote)
  {
    postQuote2(quote);
  }

  public void postQuote(Quote quote)
  {
    postQuote2(quote);
  }

  public void posted(Quote quote)
  {
    postQuote2(quote);
  }

  public void publishQuote(Quote quote)
  {
    postQuote2(quote);
  }

  /**
   * Before the positions are loaded from the server those held so far are cleared, so a position
   * closed since the last load does not stay.
   */
  public void beginPositionLoad()
  {
    clearPositions();
  }

  public void refreshOrders()
  {
    scheduleLoadOrders();
  }

  /** The text of a message key with its parameters. */
  public String getLabel(String key, Object[] args)
  {
    return formatMessage(key, args);
  }

  /**
   * Runs a history request under its key and waits for its replies, up to two minutes.
   */
  protected void runHistoryRequest(String key, ThrowingTask task)
  {
    runWithTimeout(key, HISTORY_TIMEOUT, task);
  }

  protected void runAndWait(String key, long millis, Runnable task)
  {
    runWithTimeout(key, millis, () -> task.run());
  }

  protected void runAndWait(String key, Runnable task)
  {
    runWithTimeout(key, task);
  }

  /** Runs the task under its key and waits for the replies that wake the key, as long as the ThrowingTask form waits (30 s). */
  protected void runWithTimeout(String key, Runnable task)
  {
    runWithTimeout(key, (ThrowingTask)task::run);
  }
}
