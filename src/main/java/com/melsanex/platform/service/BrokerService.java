package com.melsanex.platform.service;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.JsonSupport;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.ServiceMonitor;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.ui.console.Console;
import app.window.Localized;
import history.HistoricalDataLoader;
import tasks.DownloadQueue;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import app.util.Destroyable;
import app.util.Holder;

import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Most protected and public hooks here do nothing or return an empty list or null, so a subclass
 * overrides the ones its service supports (connectWith, placeOrder2, onLevel1Changes,
 * processCommand and so on). The final methods hold the shared bookkeeping that those hooks rely
 * on.
 */
public abstract class BrokerService implements Localized, Wakeable, Destroyable
{
  /**
   * Sets both how many quote queues the constructor builds and how many consumer threads
   * startThreads starts, one per queue.
   */
  static final int QUOTE_QUEUE_COUNT=5;
  public static final int DEFAULT_TIMEOUT=60000;

  @Override
  public final void onWakeup()
  {
    // onInitialize and reloadState are handed to CommonContext.putCached as a task instead of
    // running on the calling thread. An exception from reloadState is printed, so it does not stop
    // the task.
    CommonContext.putCached(() ->
    {
      onInitialize();
      try
      {
        reloadState();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }, 20000L);
  }

  public String getName2()
  {
    // Needs setSession to have been called with a session that has a connection; otherwise the
    // chained calls throw NullPointerException.
    return getSession().getConnection().getName();
  }

  public void logInfo(String title, String text)
  {
    // The message is shown by a task queued on CommonContext, so the caller does not block on the
    // console.
    CommonContext.addTask(() -> Console.getInstance().showInfo(title, text));
  }

  public void logError(String title, String text)
  {
    CommonContext.addTask(() -> Console.getInstance().showError(title, text));
  }

  /**
   * Connects by way of connectFromWorkspace, which may open the connect dialog. On failure it
   * returns false before the monitor, the reload or ServiceHome are touched.
   */
  public final boolean connect2() throws MWException
  {
    // Wakes any thread still waiting in runSynchronized or runWithTimeout, so a wait begun on an
    // earlier connection does not last its full timeout.
    notifyLocks();
    CollectionUtil.logger.info("Connecting to: "+getServiceType());
    boolean ret=connectFromWorkspace();
    if (!ret)
    {
      CollectionUtil.logger.warning("unable to connect!");
      return false;
    }
    recordConnectTime();
    startMonitor();
    // Runs before ServiceHome.onConnected, so the reload has finished, or for deferred settings
    // has been scheduled, by the time ServiceHome hears of the connection.
    reloadState();

    ServiceHome.onConnected(this);

    CollectionUtil.logger.info("connected to "+getServiceType());
    return true;
  }

  /**
   * Unlike connect2, this goes straight to connectWith with the stored connection info and login
   * name, so no dialog opens. getConnectionInfo must not be null here.
   */
  public final boolean reconnect2() throws MWException
  {
    notifyLocks();
    CollectionUtil.logger.info("reconnecting to: "+getServiceType());
    if (isConnected2())
    {
      CollectionUtil.logger.info("Disconnecting from: "+getServiceType());
      // isClosed reports true only while onDisconnect tears down the old link; the finally clears
      // it again even if onDisconnect throws, so the reconnect that follows does not see the
      // service as closed.
      setClosed(true);
      try
      {
        onDisconnect();
      }
      finally
      {
        setClosed(false);
      }
    }
    Credentials args=getConnectionInfo().toCredentials();
    // The login name is the one picked in the connect dialog by connectFromWorkspace, or the one
    // given to setLoginName.
    args.setLoginName(loginName);
    boolean ret=connectWith(args, false);
    if (!ret)
    {
      CollectionUtil.logger.warning("unable to connect!");
      return false;
    }
    recordConnectTime();
    startMonitor();
    reloadState();
    ServiceHome.onConnected(this);
    CollectionUtil.logger.info("reconnected to "+getServiceType());
    return true;
  }

  protected void reloadState() throws MWException
  {
    // A disabled service reloads nothing. beforeReload runs on the calling thread in both
    // branches, ahead of any deferred work.
    ServiceDefinition settings=getSettings();
    if (!settings.isEnabled()) return;
    beforeReload();
    // Both branches take the same steps in the same order: this service's orders are cleared from
    // OrderDirectory before they are loaded again, then the subclass resets, orders and positions
    // load, trade history reloads and the session refreshes. getSession must not be null at the
    // last step.
    if (settings.isDeferred())
    {
      // A task cannot throw: a failed deferred reload is only printed.
      CommonContext.putCached(() ->
      {
        try
        {
          OrderDirectory.clearOrders(this);
          resetOrders();
          loadOrdersAndPositions();
          reloadTradeHistory();
          getSession().refresh();
        }
        catch (MWException e)
        {
          e.printStackTrace();
        }
      }, System.currentTimeMillis()+settings.getDeferDelay());
    }
    else
    {
      OrderDirectory.clearOrders(this);
      resetOrders();
      loadOrdersAndPositions();
      reloadTradeHistory();
      getSession().refresh();
    }
  }

  /**
   * Loads the orders and positions of the service again.
   */
  public void reload() throws MWException
  {
    // Follows every rule of reloadState, so a disabled service reloads nothing.
    reloadState();
  }

  public void scheduleReconnect()
  {
    // The flag keeps a second retry loop from starting while one is pending or running; the
    // finally below clears it once the loop ends, so a later loss of the connection can schedule
    // again.
    if (reconnectScheduled) return;
    reconnectScheduled=true;
    CollectionUtil.logger.warning("Service::reconnect() scheduling reconnect in 2 seconds ("+getServiceType()+")");
    CommonContext.putCached(()->
    {
      try
      {
        // There are at most eight attempts. Any exception from reconnect2 is swallowed so the next
        // attempt still runs, and success is judged by isConnected2 alone.
        for (int i=1; i<=8; i++)
        {
          try
          {
            CollectionUtil.logger.warning("Service::reconnect() attempting reconnect #"+i+" ("+getServiceType()+")");
            reconnect2();
            if (isConnected2())
            {
              CollectionUtil.logger.warning("Service::reconnect() reconnected! ("+getServiceType()+")");
              return;
            }
          }
          catch (Exception ex)
          {
          }
          if (i<8)
          {
            // The pause grows by three seconds per failed attempt and is capped at ten: attempts 1
            // to 7 are followed by 3, 6, 9, 10, 10, 10 and 10 seconds, 58 seconds in all. The
            // eighth failure is not followed by a pause.
            int secs=i*3;
            if (secs>10) secs=10;
            CollectionUtil.logger.warning("attempting to reconnect in "+secs+" seconds ("+getServiceType()+")");
            try { Thread.sleep(secs*1000); }
            catch (Exception ex) { }

            // If the service got connected by another path, or was closed, during the pause, the
            // loop ends without calling disconnect2.
            if (isConnected2() || isClosed()) return;
          }
        }
        CollectionUtil.logger.warning("Service::reconnect() unable to re-establish connection ("+getServiceType()+")");
        // Reached only after eight failed attempts; it stops the monitor and reports the
        // disconnect to ServiceHome.
        disconnect2();
      }
      finally
      {
        reconnectScheduled=false;
      }
    }, System.currentTimeMillis()+2000L);
  }

  /**
   * True from the moment scheduleReconnect queues its task until that task's loop ends.
   */
  public boolean reconnectScheduled=false;

  @Override
  public void destroy()
  {
    // Ticker lists, batch snapshots, accounts, books and option caches are emptied. Each account's
    // own destroy runs before the registry and the map are cleared.
    clearCaches();
    if (batchLevel1!=null) batchLevel1.clear();
    if (batchLevel2!=null) batchLevel2.clear();
    if (batchTrades!=null) batchTrades.clear();
    for (Account acct : (List<Account>)accounts.getAccounts())
    {
      acct.destroy();
    }
    accounts.clear();
    if (accountMap!=null) accountMap.clear();
    if (bookMap!=null) bookMap.clear();
    if (expirationCache!=null) expirationCache.clear();
    if (optionCache!=null) optionCache.clear();
  }

  protected BrokerService(ServiceDefinition settings)
  {
    this.settings=settings;
    // connectionInfo stays null when the settings have no default connection. setPassword then
    // stores nothing, and connectFromWorkspace and reconnect2 need setConnectionInfo to be called
    // first.
    if (settings.getDefaultConnection()!=null)
    {
      connectionInfo=settings.getDefaultConnection().clone();
    }
    level1Tickers=new ArrayList<LiveTicker>();
    tradeTickers=new ArrayList<LiveTicker>();
    // Replaces the list made by the field initializer. Each queue holds at most 5000 quotes;
    // postQuote2 drops quotes, or clears the queue, once it is full.
    quoteQueues=new ArrayList<BlockingQueue<Quote>>();
    for (int i=0;i<QUOTE_QUEUE_COUNT; i++) quoteQueues.add(new LinkedBlockingQueue<Quote>(5000));
  }

  /**
   * Called from onWakeup before reloadState.
   */
  protected void onInitialize()
  {
  }

  /**
   * Called after the instrument is changed in this service
   */
  public void onInstrumentChanged(MWInstrument instrument)
  {
  }

  public ServiceDefinition getSettings()
  {
    return settings;
  }

  public void setSession(ServiceConnection session)
  {
    this.session=session;
  }

  public ServiceConnection getSession()
  {
    return session;
  }

  public ConnectionID getConnectionId()
  {
    // Null when there is no session or the session has no connection. searchLocal and
    // fetchOptionsFiltered put this value on instruments they create, so those instruments carry a
    // null source until a session is set.
    return (session==null || session.getConnection()==null) ? null : session.getConnection().getConnectionID();
  }

  /**
   * Each default returns a new empty list, so a caller may change it freely.
   */
  public List<MWOrder> getOrders(String accountId) { return new ArrayList<>(); }
  public List<Position> getPositions(String accountId) { return new ArrayList<>(); }

  public List<Exchange> getExchanges()
  {
    return Exchange.getAll();
  }

  public void setConnectionInfo(ConnectionInfo connectionInfo)
  {
    this.connectionInfo=connectionInfo;
  }

  public ConnectionInfo getConnectionInfo()
  {
    return connectionInfo;
  }

  /** The path on the host of the connection's server setting (a stand-in on this machine), or the service's own URL when the setting is empty. */
  protected String serverUrl(String ownUrl, String path)
  {
    // A null connection info counts as a blank server setting, which gives back ownUrl unchanged.
    // Otherwise the trimmed server loses its trailing "/" characters before the path is appended,
    // so "srv/" with "/x" becomes "srv/x".
    String server=connectionInfo==null ? null : connectionInfo.getServer();
    return CollectionUtil.isBlank(server) ? ownUrl : CollectionUtil.trimTrailing(server.trim(), "/")+path;
  }

  /**
   * Returns the type of service provided by this instance.
   */
  public Enums.ServiceType getServiceType()
  {
    // Most symbol lookups in this class ask instruments and tickers for their symbol under this
    // type.
    return getSettings().getServiceType();
  }

  public List<Account> getAccounts()
  {
    return accounts.getAccounts();
  }

  public List<String> getAccountIds()
  {
    // The ids come out in the registry's order, one per registered account.
    List<String> ret=new ArrayList<>();
    for (Account a : getAccounts())
    {
      ret.add(a.getAccountID());
    }
    return ret;
  }

  public Account getAccount(String accountId)
  {
    // Null for an id that was never added or has been removed.
    return accountMap.get(accountId);
  }

  public void addAccount(Account account)
  {
    // Accounts are unique by id: a second account with an id already present is ignored, and the
    // first object stays in both the registry and the map.
    if (accountMap.containsKey(account.getAccountID())) return;
    accounts.add(account);
    accountMap.put(account.getAccountID(), account);
  }

  protected void removeAccount(Account account)
  {
    // The registry drops the account by object and the map by id, so both stay in step only when
    // the object passed is the one that was added.
    accounts.remove(account);
    accountMap.remove(account.getAccountID());
  }

  public void clearAccounts()
  {
    accounts.clear();
    accountMap.clear();
  }

  public void clearPositions()
  {
    // Only positions are dropped, through PositionDirectory, for each account registered now; the
    // accounts themselves stay.
    for (Account account : getAccounts()) PositionDirectory.removeByAccount(account.getAccountID());
  }

  public String getLoginName()
  {
    return loginName;
  }

  public void setLoginName(String loginName)
  {
    this.loginName=loginName;
  }

  public String getUsername2()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username=username;
  }

  public String getUsername()
  {
    return getUsername2();
  }

  /**
   * The password the service logged in with is kept on its connection, so a reconnect logs in with
   * it again.
   */
  public void setPassword(String password)
  {
    // With no connection info the password is not stored anywhere.
    if (connectionInfo!=null) connectionInfo.setPassword(password);
  }

  public boolean connectWithLogin() throws MWException
  {
    ServiceDefinition settings=getSettings();
    // An online service connects with empty credentials and switchAccount set; any failure other
    // than MWException is printed and rethrown as E_CONNECTION_FAILED carrying its message.
    if (settings!=null && !settings.isOffline())
    {
      try
      {
        return connectWith(new Credentials(), true);
      }
      catch (Throwable e)
      {
        if (e instanceof MWException) throw (MWException)e;
        e.printStackTrace();
        throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
      }
    }
    // Offline settings, or none, open the connect dialog on the UI thread and wait for it. The
    // Holder carries the dialog out of the lambda, so its result can be read here once runAndWait
    // returns.
    final Holder holder=new Holder();
    UIUtil.runAndWait((Runnable)()->holder.set(new ConnectDialog(UIUtil.getActiveStage(), BrokerService.this, true)));
    return ((ConnectDialog)holder.value).isConnected();
  }

  public boolean connectFromWorkspace() throws MWException
  {
    ServiceDefinition settings=this.settings;

    // Clearing retryEnabled here means the default connectWith can call back into this method only
    // once: connectWith sees true and calls this method, which sets false and calls connectWith,
    // which now returns false.
    retryEnabled=false;
    // Once a connect has succeeded, workspaceConnected keeps later calls on this path even for an
    // offline service, so the dialog does not open again.
    if (workspaceConnected || !settings.isOffline())
    {
      clearAccounts();
      ConnectionInfo info=getConnectionInfo();
      // Cleared so that the first suitable quote after this connect may set the clock offset again
      // through syncClockFromQuote.
      clockSynced=false;
      Credentials args=info.toCredentials();
      args.setLoginName(loginName);
      boolean ret=connectWith(args, false);
      // The username is taken from the connection info only when it is non-empty; otherwise the
      // earlier one is kept.
      if (!CollectionUtil.isEmpty(info.getUsername())) username=info.getUsername();
      workspaceConnected=ret;
      return ret;
    }

    final Holder holder=new Holder();
    UIUtil.runAndWait((Runnable)()->holder.set(new ConnectDialog(UIUtil.getActiveStage(), BrokerService.this, false)));
    // Cancelled and failed dialogs both give false, but quitting throws E_WORKSPACE_QUIT so the
    // caller can tell the two apart.
    if (((ConnectDialog)holder.value).isCancelled()) return false;
    if (((ConnectDialog)holder.value).isQuit()) throw new MWException(ErrorCodes.E_WORKSPACE_QUIT);
    if (((ConnectDialog)holder.value).isFailed()) return false;
    loginName=((ConnectDialog)holder.value).getLoginName();
    workspaceConnected=((ConnectDialog)holder.value).isConnected();
    return workspaceConnected;
  }

  /**
   * Connects with the given credentials. By default this only falls back to
   * {@link #connectFromWorkspace()} while retry is enabled.
   */
  public boolean connectWith(Credentials args, boolean switchAccount) throws MWException
  {
    // The default login falls back to connectFromWorkspace once, while retryEnabled is still true;
    // after that it reports failure.
    if (retryEnabled)
    {
      return connectFromWorkspace();
    }
    return false;
  }

  /**
   * True until the first connectFromWorkspace. Nothing in this class sets it back to true.
   */
  boolean retryEnabled=true;

  public boolean isClosed()
  {
    return closed;
  }

  void setClosed(boolean closed)
  {
    this.closed=closed;
  }

  /**
   * Nothing in this class assigns connected, so until a subclass sets it, the guards on connection
   * in this class treat the service as offline.
   */
  public boolean isConnected2()
  {
    return connected;
  }

  public boolean isConnected()
  {
    return isConnected2();
  }

  public ConnectionID getSourceName() { return getConnectionId(); }

  /**
   * Called once accounts, orders and positions are loaded: the connection's views refresh.
   */
  public void resetAll()
  {
    // Does nothing when no session is set.
    if (getSession()!=null) getSession().refresh();
  }

  /**
   * Called when the service joins the program's connections; a service that is already connected
   * subscribes its tickers again.
   */
  protected void registerService()
  {
  }

  /**
   * Called when the service leaves the program's connections: it closes what it holds open.
   */
  protected void unregisterService()
  {
  }

  public long getAdjustedTime()
  {
    // -1 marks an offset that was never set, so the raw clock is used. With an offset of 1500, a
    // local clock of 10,000 reads as 11,500.
    if (clockOffset!=-1L) return System.currentTimeMillis()+clockOffset;
    return System.currentTimeMillis();
  }

  public void setClockOffset(long os)
  {
    // Setting -1 puts the service back on the raw local clock.
    this.clockOffset=os;
  }

  /**
   * Syncs the clock with the time server of the ntpServer setting; without one it is not synced.
   */
  protected boolean syncTimeNtp()
  {
    String host=app.license.AppSettings.getNtpServer();
    // A blank ntpServer setting skips the sync and reports false.
    if (CollectionUtil.isBlank(host)) return false;
    NtpClient ntp=new NtpClient();
    if (ntp.request(host, 2000))
    {
      // The offset is the NTP client's time minus the local clock read right after the request,
      // and getAdjustedTime adds it to later readings.
      setClockOffset(ntp.getTime()-System.currentTimeMillis());
      return true;
    }
    CollectionUtil.logger.warning("Service::syncTimeNTP() unable to sync time");
    return false;
  }

  protected void syncClockFromQuote(long quoteTime)
  {
    // The clock is set from a quote at most once per connect, since clockSynced is cleared only by
    // connectFromWorkspace. A quote time of zero or less is ignored.
    if (quoteTime>0 && !clockSynced)
    {
      long now=System.currentTimeMillis();
      // A quote ahead of the local clock is trusted by any amount: with the local clock at
      // 1,000,000 and a quote at 1,004,000 the offset becomes 4000.
      if (quoteTime>now)
      {
        setClockOffset(quoteTime-now);
        CollectionUtil.logger.info("Service::syncFromQuote() synchronizing clock from quote time: "+CollectionUtil.formatTime(quoteTime));
        clockSynced=true;
      }
      else if (now-quoteTime<120000L)
      {
        CollectionUtil.logger.info("Service::syncFromQuote() synchronizing clock from quote time2: "+CollectionUtil.formatTime(quoteTime));
        setClockOffset(quoteTime-now);
        clockSynced=true;
      }
    }
  }

  public void recordConnectTime()
  {
    // Uses the adjusted clock, so a synced offset moves the recorded connect time too.
    connectTime=getAdjustedTime();
  }

  void clearCaches()
  {
    // The three subscription lists are cleared without taking their own locks; only the symbol
    // index is cleared under its lock.
    level1Tickers.clear();
    level2Tickers.clear();
    tradeTickers.clear();
    synchronized (tickersBySymbol)
    {
      tickersBySymbol.clear();
    }
  }

  /**
   * Return true if the instrument exists
   */
  public boolean isAvailable(MWInstrument instr) throws MWException
  {
    // Available means findInstrument found a match for the instrument's symbol under this service
    // type.
    return findInstrument(instr.getSymbol(getServiceType()), instr.getType(), instr.getCurrency(), instr.getExchange())!=null;
  }

  public MWInstrument findInstrument(String symbol, Enums.InstrumentType type, String currency, String exchange)
  {
    // The instrument registry is tried first, and its entry is accepted only when it comes from
    // this service type.
    MWInstrument ret=MWInstrument.get(symbol, getServiceType());
    if (ret!=null && ret.getSourceType()==getServiceType()) return ret;
    // Otherwise a search by symbol prefix runs, and the first result whose symbol equals the one
    // asked for is returned: a search for "AB" that yields "ABC" and "AB" returns "AB".
    List<MWInstrument> list=searchInstruments(symbol, null, type, currency, exchange, true);
    if (CollectionUtil.isEmpty(list)) return null;
    for (MWInstrument instr : list)
    {
      if (CollectionUtil.equal(instr.getSymbol(getServiceType()), symbol)) return instr;
    }
    return null;
  }

  public final List<MWInstrument> searchInstruments(String symbol, String title, Enums.InstrumentType type, String currency, String exchange, boolean searchExchange)
  {
    // A disconnected service finds nothing.
    if (!isConnected2()) return new ArrayList<>();
    List<MWInstrument> ret=searchLocal(symbol, title, type, currency, exchange, searchExchange);
    // An empty or null result is passed back as it is.
    if (CollectionUtil.isEmpty(ret)) return ret;
    for (MWInstrument instr : ret)
    {
      if (instr==null) continue;
      // Only this service's own instruments that have no source yet get this connection's id;
      // instruments from other services and those already sourced are left alone. This needs a
      // session with a connection.
      if (instr.getSourceType()!=getServiceType() || instr.getSource()!=null) continue;
      instr.setSource(session.getConnection().getConnectionID());
    }
    return ret;
  }

  protected List<InstrumentDef> getPendingInstruments()
  {
    return getSettings().getDefaultInstruments();
  }

  protected List<MWInstrument> searchLocal(String symbol, String title, Enums.InstrumentType type, String currency,
      String exchange, boolean searchExchange)
  {
    // A null symbol becomes "" and so matches every instrument; the symbol is upper-cased for the
    // prefix test, but instrument symbols are not.
    if (symbol==null) symbol="";
    symbol=symbol.toUpperCase();

    List<MWInstrument> results=new ArrayList<>();
    List<MWInstrument> all=MWInstrument.getAll();
    for (MWInstrument instr : all)
    {
      // The first pass takes registered instruments of this service type. An empty exchange or
      // title and a null type each match anything, and the title is searched case-insensitively in
      // both title and description.
      if (instr.getSourceType()!=getServiceType()) continue;
      try
      {
        if (CollectionUtil.isEmpty(symbol) || instr.getSymbol(getServiceType()).startsWith(symbol))
        {
          if (CollectionUtil.isEmpty(exchange) || CollectionUtil.equal(exchange, instr.getExchange()))
          {
            if (type==null || type==instr.getType())
            {
              if (CollectionUtil.isEmpty(title) || CollectionUtil.containsIgnoreCase(instr.getTitle(), title) || CollectionUtil.containsIgnoreCase(instr.getDescription(), title)) results.add(instr);
            }
          }
        }
      }
      catch (Exception ex)
      {
        // An instrument that throws while being tested is printed and skipped, so one bad entry
        // does not end the search.
        ex.printStackTrace();
      }
    }
    // The second pass adds the settings' default instruments that are not registered yet, built
    // fresh and sourced to this connection; the title test upper-cases both sides.
    for (InstrumentDef instr : getPendingInstruments())
    {
      if ((CollectionUtil.isEmpty(symbol) || instr.getSymbol().startsWith(symbol)) && (CollectionUtil.isEmpty(exchange) || CollectionUtil.equal(exchange, instr.getExchange())) && (type==null || type==instr.getType()) && (CollectionUtil.isEmpty(title) || CollectionUtil.containsIgnoreCase(instr.getTitle().toUpperCase(), title.toUpperCase())))
      {
        MWInstrument e=MWInstrument.getStrict(instr.getSymbol(), getServiceType());
        // A definition is skipped when a strict match for its symbol has the same exchange, both
        // null counting as the same, or when a lookup by symbol and exchange finds one.
        if (e!=null && CollectionUtil.equalOrBothNull(e.getExchange(), instr.getExchange())) continue;
        if (MWInstrument.get(instr.getSymbol(), instr.getExchange(), getServiceType())!=null) continue;
        MWInstrument el=instr.createInstrument();
        el.setSource(getConnectionId());
        results.add(el);
      }
    }
    return results;
  }

  public List<Long> getOptions(MWInstrument instr)
  {
    if (!isConnected2()) return new ArrayList<>();
    // The instrument's type is mapped through getOptionType before its expirations are looked up.
    return getExpirations(instr.getSymbol(getServiceType()), instr.getType().getOptionType(), instr.getExchange());
  }

  public List<Long> getExpirations(String symbol, Enums.InstrumentType type, String exchange)
  {
    // Nothing is looked up while disconnected or for an empty symbol.
    if (!isConnected2() || CollectionUtil.isEmpty(symbol)) return new ArrayList<>();
    // The cache is keyed by symbol alone, so the first fetch for a symbol also answers later calls
    // that name another type or exchange.
    List<Long> ret=expirationCache.get(symbol);
    if (!CollectionUtil.isEmpty(ret))
    {
      // Nulls are removed from the cached list in place, and a copy is returned so a caller cannot
      // change the cache.
      CollectionUtil.removeNulls(ret);
      return new ArrayList<>(ret);
    }

    ret=fetchExpirations(symbol, type, exchange);
    // Empty or null results are not cached, so the fetch is tried again on the next call; a null
    // result is turned into an empty list.
    if (!CollectionUtil.isEmpty(ret))
    {
      CollectionUtil.removeNulls(ret);
      expirationCache.put(symbol, ret);
    }
    if (ret==null) return new ArrayList<>();
    return new ArrayList<>(ret);
  }

  protected List<Long> fetchExpirations(String symbol, Enums.InstrumentType type, String exchange)
  {
    // Only OPTION types have expirations here; the null return reaches callers of getExpirations
    // as an empty list.
    if (type!=Enums.InstrumentType.OPTION) return null;
    return HistoricalDataLoader.getOptionExpirations(symbol, exchange);
  }

  public List<MWInstrument> getOptionsForExpiry(MWInstrument instr, Long time) throws MWException
  {
    // The option type comes from the instrument's type through getOptionType.
    return getOptionsForExpiry(instr.getSymbol(getServiceType()), instr.getType().getOptionType(), instr.getExchange(), time);
  }

  public List<MWInstrument> getOptionsForExpiry(String symbol, Enums.InstrumentType type, String exchange, Long time) throws MWException
  {
    if (!isConnected2() || CollectionUtil.isEmpty(symbol)) return new ArrayList<>();
    String cacheKey=null;
    // Results are cached only when an expiry time is given. The key is the symbol, a space and the
    // expiry's UTC day as yyyyMMdd, so two times on the same UTC day share one entry.
    if (time!=null)
    {
      cacheKey=withTimestamp(symbol, time);
      List<MWInstrument> ret=optionCache.get(cacheKey);
      if (!CollectionUtil.isEmpty(ret))
      {
        CollectionUtil.removeNulls(ret);
        return new ArrayList<>(ret);
      }
    }

    List<MWInstrument> ret=fetchOptions(symbol, type, exchange, time);
    // A null fetch, as for any type other than OPTION, is passed on as null rather than an empty
    // list; getStrikes checks for it.
    if (ret==null) return null;
    if (!CollectionUtil.isEmpty(cacheKey) && !CollectionUtil.isEmpty(ret))
    {
      CollectionUtil.removeNulls(ret);
      optionCache.put(cacheKey, ret);
    }
    return new ArrayList<>(ret);
  }

  /**
   * The strike prices of the options on a symbol that expire at the given time, in order. A service
   * may list the strikes themselves as its options for an expiry (IB does, and the option ticket
   * reads them so).
   */
  public List<Double> getStrikes(String symbol, Enums.InstrumentType type, String exchange, Long expiry) throws MWException
  {
    List<Double> strikes=new ArrayList<>();
    // The list is read raw because a service may return Number strikes in place of instruments.
    List options=getOptionsForExpiry(symbol, type, exchange, expiry);
    if (options==null) return strikes;
    for (Object o : options)
    {
      // Each strike is taken from a Number or from an instrument's strike price. Duplicates are
      // dropped by Double equality, so 100.0 listed twice counts once, and the rest are sorted
      // ascending.
      Double strike=o instanceof Number ? Double.valueOf(((Number)o).doubleValue()) : ((MWInstrument)o).getStrikePrice();
      if (!strikes.contains(strike)) strikes.add(strike);
    }
    Collections.sort(strikes);
    return strikes;
  }

  protected static String withTimestamp(String symbol, long expir)
  {
    String stamp=null;
    // SimpleDateFormat keeps state between calls, so the one shared instance is used only under
    // its own lock.
    synchronized (DATE_FORMAT)
    {
      stamp=DATE_FORMAT.format(new Date(expir));
    }
    return symbol+" "+stamp;
  }

  protected List<MWInstrument> fetchOptions(String symbol, Enums.InstrumentType type, String exchange, Long expiration) throws MWException
  {
    // Only OPTION types are looked up; other types give null.
    if (type!=Enums.InstrumentType.OPTION) return null;
    return HistoricalDataLoader.getOptionsForExpiry(symbol, exchange, expiration);
  }

  public final List<MWInstrument> getOptionsFiltered(String symbol, Enums.InstrumentType type, String exchange, Enums.OptionType reg,
      Long expiration, Double strikePrice, boolean beforeToday)
  {
    if (!isConnected2()) return new ArrayList<>();
    // Every argument goes into the key, with a null written as "null", so each combination of
    // filters has its own cache entry.
    String cacheKey="OPTIONS:"+symbol+":"+type+":"+exchange+":"+reg+":"+expiration+":"+strikePrice+":"+beforeToday;
    List<MWInstrument> ret=(List<MWInstrument>)instrumentCache.get(cacheKey);
    // An entry that is missing or empty counts as a miss and is fetched again.
    if (!CollectionUtil.isEmpty(ret)) return new ArrayList<>(ret);

    try
    {
      ret=fetchOptionsFiltered(symbol, type, exchange, reg, expiration, strikePrice, beforeToday);
      // With no expiry given and no direct result, each known expiry of the symbol is queried in
      // turn and the results are merged, leaving out instruments already present by equals.
      if (CollectionUtil.isEmpty(ret) && expiration==null && !CollectionUtil.isEmpty(symbol))
      {
        ret=new ArrayList<>();
        List<Long> ex=getExpirations(symbol, type, exchange);
        // No known expiries gives an empty list at once; the finally below still runs but does not
        // cache it.
        if (CollectionUtil.isEmpty(ex)) return ret;
        for (Long epr : ex)
        {
          if (epr==null) continue;
          List<MWInstrument> temp=fetchOptionsFiltered(symbol, type, exchange, reg, epr, strikePrice, beforeToday);
          // fetchOptionsFiltered returns null for types other than OPTION, which is skipped.
          if (temp==null) continue;
          for (MWInstrument el : temp)
          {
            if (!ret.contains(el)) ret.add(el);
          }
        }
      }
      // The merged candidates are swapped for registered instruments where those exist, or
      // registered now.
      ret=resolveInstruments(ret);
      return ret;
    }
    finally
    {
      // Only a non-empty result is cached, and as a copy, so a later change to the returned list
      // leaves the cache alone.
      if (!CollectionUtil.isEmpty(ret))
      {
        instrumentCache.put(cacheKey, new ArrayList<>(ret));
      }
    }
  }

  private List<MWInstrument> resolveInstruments(List<MWInstrument> instruments)
  {
    // Null or empty input gives an empty list, and null entries are skipped.
    if (CollectionUtil.isEmpty(instruments)) return new ArrayList<>();
    List<MWInstrument> ret=new ArrayList<>();
    for (MWInstrument instr : instruments)
    {
      if (instr==null) continue;
      // An instrument already registered under this service type wins over the candidate.
      MWInstrument el=MWInstrument.get(instr.getSymbol(), getServiceType());
      if (el!=null)
      {
        ret.add(el);
        continue;
      }
      // A new candidate is sourced to this connection and registered through MWInstrument.create;
      // this needs a session with a connection.
      instr.setSource(session.getConnection().getConnectionID());
      ret.add(MWInstrument.create(instr));
    }
    return ret;
  }

  protected List<MWInstrument> fetchOptionsFiltered(String symbol, Enums.InstrumentType type, String exchange, Enums.OptionType reg, Long expiration, Double strikePrice, boolean beforeToday)
  {
    // Any type other than OPTION gives null; getOptionsFiltered skips such results.
    if (type!=Enums.InstrumentType.OPTION) return null;
    List<OptionInfo> infos=HistoricalDataLoader.getOptionInfos(symbol, exchange, expiration);
    List<MWInstrument> ret=new ArrayList<>();
    for (OptionInfo info : infos)
    {
      // A null put/call type or strike means any; a given strike must equal the option's strike
      // exactly.
      if (reg!=null && info.putCall!=reg) continue;
      if (strikePrice!=null && info.strikePrice!=strikePrice.doubleValue()) continue;
      // Without beforeToday, options whose expiry is already past the current moment are dropped:
      // one that expired a minute ago is left out even though it is still today.
      if (!beforeToday && info.expires<System.currentTimeMillis()) continue;
      String instrSym=getOptionSymbol(info);
      // An option already registered under its symbol is reused; otherwise a new instrument is
      // built in USD with a minimum tick of 0.01 and this connection as its source.
      MWInstrument instr=MWInstrument.get(instrSym, getServiceType());
      if (instr==null)
      {
        instr=new MWInstrument(instrSym, type, info.exchange==null ? null : info.exchange.getSymbol(), "USD");
        instr.setOptionType(info.putCall);
        instr.setStrikePrice(info.strikePrice);
        instr.setExpiryDate(new Date(info.expires));
        instr.setSource(getConnectionId());
        instr.setMinTick(.01);
        instr.setUnderlying(info.underlying);
      }
      ret.add(instr);
    }
    return ret;
  }

  protected String getOptionSymbol(OptionInfo info)
  {
    // A null info gives a null symbol; otherwise the info's own symbol is used.
    if (info==null) return null;
    return info.symbol;
  }

  public final List<MWInstrument> getOptionSeries(String symbol, Enums.InstrumentType type, Enums.OptionType reg,
      Enums.OptionRange cat, Enums.OptionExpire exp, Double strikePrice)
  {
    if (!isConnected2()) return new ArrayList<>();
    // By default the fetch returns null, which resolveInstruments turns into an empty list.
    List<MWInstrument> ret=fetchOptionSeries(symbol, type, reg, cat, exp, strikePrice);
    return resolveInstruments(ret);
  }

  protected List<MWInstrument> fetchOptionSeries(String symbol, Enums.InstrumentType type, Enums.OptionType reg,
      Enums.OptionRange cat, Enums.OptionExpire exp, Double strikePrice)
  {
    return null;
  }

  public boolean isRecentlyTraded(MWInstrument instr)
  {
    long time=getLastTickTime(instr);
    // No known tick time means false.
    if (time==0) return false;
    Long now=getAdjustedTime();
    // False when the last tick lies less than 30 seconds before the instrument's getEndOfDay(now,
    // false) time.
    if (instr.getEndOfDay(now, false)-time<30000L) return false;
    // last tick between one hour and five minutes ago
    return (time>(now-3600000L) && time<(now-300000L));
  }

  public long getLastTickTime(MWInstrument instr)
  {
    if (instr==null) return 0;
    synchronized (lastTickMap)
    {
      // While no tick time has been stored, the LiveTicker's last timestamp is used. Once
      // setLastTickTime has stored any entry, only the map is read, and an instrument with no
      // entry gives 0.
      if (lastTickMap.isEmpty())
      {
        LiveTicker ticker=LiveTicker.get(instr);
        return (ticker==null) ? 0 : ticker.getLastTimestamp();
      }
      Long time=lastTickMap.get(instr.getKey());
      return (time==null) ? 0 : time;
    }
  }

  public void setLastTickTime(MWInstrument instr, long time)
  {
    synchronized (lastTickMap)
    {
      lastTickMap.put(instr.getKey(), time);
    }
  }

  /**
   * @return the maximum number of level 1 tickers, zero or less for no limit
   */
  protected int getMaxTickers()
  {
    // -1 means no limit on level 1 tickers.
    return -1;
  }

  public final void requestLevel12(LiveTicker ticker) throws MWException
  {
    // Expired instruments are logged and ignored, with no error.
    if (ticker.getInstrument().isExpired())
    {
      CollectionUtil.logger.warning("Service::requestLevel1() instrument is expired, ignoring: "+ticker.getInstrument());
      return;
    }

    synchronized (level1Tickers)
    {
      // A ticker already subscribed is ignored, so it is not reported twice.
      if (level1Tickers.contains(ticker)) return;
      int max=getMaxTickers();
      // The limit is checked before the add: with a limit of 100 and 100 tickers subscribed, the
      // next request throws E_MAXIMUM_TICKERS_REACHED and the ticker is not added.
      if (max>0 && level1Tickers.size()>=max) throw new MWException(ErrorCodes.E_MAXIMUM_TICKERS_REACHED, max);
      level1Tickers.add(ticker);
    }
    synchronized (tickersBySymbol)
    {
      String symbol=ticker.getSymbol(getServiceType());
      List<LiveTicker> list=tickersBySymbol.get(symbol);
      if (list==null)
      {
        list=new ArrayList<LiveTicker>();
        tickersBySymbol.put(symbol, list);
      }
      if (!list.contains(ticker))
      {
        // A ticker whose instrument belongs to this service type is put at the front of its
        // symbol's list, and others at the end.
        if (ticker.getInstrument().getSourceType()==getServiceType()) list.add(0, ticker);
        else list.add(ticker);
      }
    }
    // the subscription is fired once the ticker is found by its symbol, which the server's first answers to it are looked up by
    fireChange(ticker, 0);
  }

  public final void cancelLevel1(LiveTicker ticker)
  {
    synchronized (level1Tickers)
    {
      // A ticker not subscribed is ignored and nothing is reported.
      if (!level1Tickers.contains(ticker)) return;
      level1Tickers.remove(ticker);
    }
    // The drop is reported before the symbol index forgets the ticker.
    fireChange(ticker, 1);
    synchronized (tickersBySymbol)
    {
      String symbol=ticker.getSymbol(getServiceType());
      List<LiveTicker> list=tickersBySymbol.get(symbol);
      if (list==null) return;
      list.remove(ticker);
      // A symbol with no tickers left is taken out of the index.
      if (CollectionUtil.isEmpty(list)) tickersBySymbol.remove(symbol);
    }
  }

  public final List<LiveTicker> getLevel1Tickers()
  {
    synchronized (level1Tickers)
    {
      // A copy is taken under the lock, so callers can iterate it without holding the lock.
      return new ArrayList<LiveTicker>(level1Tickers);
    }
  }

  public final boolean hasLevel1Tickers()
  {
    // Reads the list without its lock.
    return !CollectionUtil.isEmpty(level1Tickers);
  }

  public final boolean isSubscribedLevel1(LiveTicker ticker)
  {
    synchronized (level1Tickers)
    {
      return level1Tickers.contains(ticker);
    }
  }

  /**
   * The new String is an object of its own, shared with no interned literal; it serializes the
   * queued deliveries from endBatch and fireChange.
   */
  private String subscribeKey=new String("SUBSCRIBE_SYNC: "+System.currentTimeMillis());

  /**
   * Nesting depth of beginBatch calls, guarded by this object's monitor.
   */
  private int batchDepth=0;

  public final void beginBatch()
  {
    synchronized (this)
    {
      batchDepth++;
      // Only the outermost beginBatch takes snapshots of the three lists; nested calls only count.
      if (batchDepth==1)
      {
        batchLevel1=new ArrayList<LiveTicker>(level1Tickers);
        batchLevel2=getLevel2Tickers();
        batchTrades=new ArrayList<LiveTicker>(tradeTickers);
      }
    }
  }

  /**
   * The level 1 list as it stood when the outermost batch began; endBatch compares against it.
   */
  private List<LiveTicker> batchLevel1;

  private List<LiveTicker> batchLevel2;

  private List<LiveTicker> batchTrades;

  /**
   * Each call must pair with an earlier beginBatch. Without one the depth is reset from -1 to 0,
   * and before any beginBatch the snapshots are null, so copying them throws NullPointerException.
   */
  public final void endBatch()
  {
    synchronized (this)
    {
      batchDepth--;
      // Inner batch ends return here, so only the outermost end reports.
      if (batchDepth>0) return;
      batchDepth=0;
      // While disconnected, closed or while ServiceHome.isSessionReady() is true, nothing is
      // reported and the changes made during the batch are not sent later.
      if (!isConnected2() || isClosed() || ServiceHome.isSessionReady()) return;

      List<LiveTicker> m1=new ArrayList<LiveTicker>(level1Tickers);
      CollectionUtil.removeNulls(m1);
      List<LiveTicker> c1=new ArrayList<LiveTicker>(batchLevel1);
      CollectionUtil.removeNulls(c1);
      List<LiveTicker> m2=getLevel2Tickers();
      CollectionUtil.removeNulls(m2);
      List<LiveTicker> c2=new ArrayList<LiveTicker>(batchLevel2);
      CollectionUtil.removeNulls(c2);
      List<LiveTicker> m3=new ArrayList<LiveTicker>(tradeTickers);
      CollectionUtil.removeNulls(m3);
      List<LiveTicker> c3=new ArrayList<LiveTicker>(batchTrades);
      CollectionUtil.removeNulls(c3);

      // Added means present now but not in the snapshot, and removed the reverse. With a snapshot
      // of {A, B} and {B, C} now, a1 is {C} and r1 is {A}; a ticker added and dropped again inside
      // the batch appears in neither list.
      List<LiveTicker> a1=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : m1)
      {
        if (!c1.contains(ticker)) a1.add(ticker);
      }

      List<LiveTicker> r1=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : c1)
      {
        if (!m1.contains(ticker)) r1.add(ticker);
      }

      List<LiveTicker> a2=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : m2)
      {
        if (!c2.contains(ticker)) a2.add(ticker);
      }

      List<LiveTicker> r2=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : c2)
      {
        if (!m2.contains(ticker)) r2.add(ticker);
      }

      List<LiveTicker> a3=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : m3)
      {
        if (!c3.contains(ticker)) a3.add(ticker);
      }

      List<LiveTicker> r3=new ArrayList<LiveTicker>();
      for (LiveTicker ticker : c3)
      {
        if (!m3.contains(ticker)) r3.add(ticker);
      }

      // When nothing changed, no task is queued.
      if (CollectionUtil.isEmpty(a1) && CollectionUtil.isEmpty(r1) && CollectionUtil.isEmpty(a2) && CollectionUtil.isEmpty(r2) && CollectionUtil.isEmpty(a3) && CollectionUtil.isEmpty(r3)) return;

      CommonContext.addTask(() ->
      {
        synchronized (subscribeKey)
        {
          // The state is checked again inside the task, since the service may have disconnected or
          // closed since the task was queued.
          if (!isConnected2() || isClosed() || ServiceHome.isSessionReady()) return;
          fireAllUpdates(a1, r1, a2, r2, a3, r3);
        }
      });
    }
  }

  protected final boolean isBatching()
  {
    // Read under the same monitor that beginBatch and endBatch change the depth under.
    synchronized (this)
    {
      return batchDepth>0;
    }
  }

  /**
   * Outside a batch, a subscription added or dropped is reported at once, as endBatch reports a
   * batch's: index is fireAllUpdates' list it goes in (level 1 added, dropped, level 2 added,
   * dropped, trades added, dropped).
   */
  private void fireChange(LiveTicker ticker, int index)
  {
    // Inside a batch nothing is sent here, since endBatch's difference covers the change; while
    // disconnected or closed the change is not reported at all.
    if (isBatching() || !isConnected2() || isClosed()) return;
    List<LiveTicker>[] lists=new List[6];
    // Exactly one of the six lists holds the ticker and the other five are empty.
    for (int i=0; i<6; i++) lists[i]=i==index ? Collections.singletonList(ticker) : Collections.<LiveTicker>emptyList();
    CommonContext.addTask(() ->
    {
      synchronized (subscribeKey)
      {
        if (!isConnected2() || isClosed()) return;
        // the queue's workers may run these out of turn: a change undone since (a ticker dropped, then asked for
        // again) is not applied, or a late drop would end the quotes of a ticker that is watched
        List<LiveTicker> now=index<2 ? getLevel1Tickers() : index<4 ? getLevel2Tickers() : getTradeTickers();
        // Even indexes are adds and odd ones are drops, and the report is sent only when the
        // current subscription still agrees: a level 1 drop (index 1) for a ticker requested again
        // since finds it present, and is skipped.
        if (now.contains(ticker)!=(index%2==0)) return;
        fireAllUpdates(lists[0], lists[1], lists[2], lists[3], lists[4], lists[5]);
      }
    });
  }

  protected void fireUpdates()
  {
    // Sends every current subscription as added and nothing as removed. It runs on the caller's
    // thread, outside subscribeKey, and is skipped during a batch.
    if (isBatching()) return;
    fireAllUpdates(getLevel1Tickers(), Collections.EMPTY_LIST, getLevel2Tickers(), Collections.EMPTY_LIST, getTradeTickers(), Collections.EMPTY_LIST);
  }

  protected void fireAllUpdates(List<LiveTicker> a1, List<LiveTicker> r1, List<LiveTicker> a2,
      List<LiveTicker> r2, List<LiveTicker> a3, List<LiveTicker> r3)
  {
    // Each hook is called only when it has something to add or remove; the trade ticker lists go
    // to onOrderChanges.
    if (!CollectionUtil.isEmpty(a1) || !CollectionUtil.isEmpty(r1)) onLevel1Changes(a1, r1);
    if (!CollectionUtil.isEmpty(a2) || !CollectionUtil.isEmpty(r2)) onLevel2Changes(a2, r2);
    if (!CollectionUtil.isEmpty(a3) || !CollectionUtil.isEmpty(r3)) onOrderChanges(a3, r3);
  }

  protected void onLevel1Changes(List<LiveTicker> a, List<LiveTicker> r)
  {
  }

  protected void onLevel2Changes(List<LiveTicker> a, List<LiveTicker> r)
  {
  }

  protected void onOrderChanges(List<LiveTicker> a, List<LiveTicker> r)
  {
  }

  public List getHistory(DataRequest request, long startTime, long endTime) throws MWException
  {
    // By default history comes back as an empty list, while fetchHistory gives null.
    return new ArrayList();
  }

  public List fetchHistory(DataRequest request, long startTime, long endTime) throws MWException
  {
    return null;
  }

  public void closePosition2(Position position) throws MWException
  {
    // The order trades against the position: a long position (quantity above 0) is sold, and a
    // short or zero one is bought. A position of -200 gives BUY 200 as a GTC market order.
    Enums.OrderAction action=position.getQuantity()>0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
    float qty=position.getQuantity()*-1f;
    MWOrder o=OrderDirectory.createMarketOrder(position.getAccountId(), position.getTicker(), action, Enums.TIF.GTC, Math.abs(qty));
    try
    {
      placeOrder2(o);
    }
    catch (MWException ex)
    {
      // When the order carries a reject code, E_ORDER_REJECTED with the code and reason is thrown
      // in place of the original exception, and also after a call that returned normally.
      if (!CollectionUtil.isNullOrEmpty(o.getRejectCode()))
      {
        throw new MWException(ErrorCodes.E_ORDER_REJECTED.format(o.getRejectCode(), o.getRejectReason()));
      }
      throw ex;
    }
    if (!CollectionUtil.isNullOrEmpty(o.getRejectCode()))
    {
      throw new MWException(ErrorCodes.E_ORDER_REJECTED.format(o.getRejectCode(), o.getRejectReason()));
    }
  }

  public void reducePosition(Position position, float qty) throws MWException
  {
    // The side follows the position's sign and the size is the absolute qty. Nothing caps qty at
    // the position size, so reducing a long of 100 by 150 sends SELL 150.
    Enums.OrderAction action=position.getQuantity()>0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
    MWOrder o=OrderDirectory.createMarketOrder(position.getAccountId(), position.getTicker(), action, Enums.TIF.GTC, Math.abs(qty));
    try
    {
      placeOrder2(o);
    }
    catch (MWException ex)
    {
      if (!CollectionUtil.isNullOrEmpty(o.getRejectCode()))
      {
        throw new MWException(ErrorCodes.E_ORDER_REJECTED.format(o.getRejectCode(), o.getRejectReason()));
      }
      throw ex;
    }
    if (!CollectionUtil.isNullOrEmpty(o.getRejectCode()))
    {
      throw new MWException(ErrorCodes.E_ORDER_REJECTED.format(o.getRejectCode(), o.getRejectReason()));
    }
  }

  /**
   * Places orders that cancel each other; a service that keeps no such groups places each.
   */
  public void onOrdersPlaced(List<MWOrder> orders) throws MWException
  {
    // By default the orders are simply placed together through placeOrders.
    placeOrders(orders);
  }

  /**
   * The default does nothing and sets no reject code, so closePosition2 and reducePosition return
   * normally unless a subclass places the order.
   */
  public void placeOrder2(MWOrder order) throws MWException
  {
  }

  public JsonSupport getOrderResult(MWOrder order) throws MWException
  {
    return null;
  }

  /**
   * Places the orders as a batch and waits up to 45 seconds for them to complete.
   */
  public void placeOrders(List<MWOrder> orders) throws MWException
  {
    // Null orders are skipped. Reject flags are cleared before queueing, so a reject left from an
    // earlier attempt cannot be reported for this one.
    DownloadQueue queue=new DownloadQueue("Place Orders");
    for (MWOrder order : orders)
    {
      if (order==null) continue;
      order.clearRejectFlags();
      queue.add(new PlaceOrdersTask(this, order));
    }
    // Waits up to 45 seconds; then the queue's error, if it has one, is rethrown as is when it is
    // an MWException, and otherwise wrapped as E_PLACE_ORDERS with its message.
    queue.await(45000L);
    if (queue.hasErrors())
    {
      Exception ex=queue.getError();
      if (ex instanceof MWException) throw (MWException)ex;
      throw new MWException(ErrorCodes.E_PLACE_ORDERS, ex.getMessage());
    }
  }

  public void modifyOrder2(MWOrder order) throws MWException
  {
  }

  public void cancelOrder2(MWOrder order) throws MWException
  {
  }

  public void closeOrder(MWOrder order) throws MWException
  {
    // Closing an order cancels it.
    cancelOrder2(order);
  }

  protected void checkOrderStatus(MWOrder order) throws MWException
  {
    try
    {
      // A waiting order is reported as timed out before its failed message is looked at, so an
      // order that is both waiting and failed gives E_ORDER_TIMEOUT.
      if (order.isWaiting()) throw new MWException(ErrorCodes.E_ORDER_TIMEOUT, order.getOrderId(), order.getInstrument().getKey(), order.getLabel());
      if (!CollectionUtil.isEmpty(order.getFailedMsg()))
      {
        // A new order that failed is first marked rejected in OrderDirectory, then E_ORDER_FAILED
        // is thrown with its message.
        if (order.isNew()) OrderDirectory.orderRejected(order.getOrderId());
        throw new MWException(ErrorCodes.E_ORDER_FAILED, order.getOrderId(), order.getFailedMsg());
      }
    }
    finally
    {
      // The flags are cleared whether or not an error was thrown, so the next check starts from a
      // clean order.
      order.setCancelInProgress(false);
      order.setWaiting(false);
      order.setFailedMsg(null);
    }
  }

  public void resetOrders() throws MWException { }

  public void onReset() throws MWException { }

  /**
   * Loads the fills since the latest one in the trade history; after a connect the orders and
   * positions are loaded first. By default the service's onReset does it.
   */
  public void reloadTradeHistory() throws MWException
  {
    // The default hands the work to onReset, which does nothing unless overridden.
    onReset();
  }

  public void loadOrdersAndPositions() throws MWException
  {
  }

  public void scheduleLoadOrders()
  {
    // Loads orders and positions from a cached task, with 500L passed as putCached's time; a
    // failure is printed, not thrown.
    CommonContext.putCached(() ->
    {
      try
      {
        loadOrdersAndPositions();
      }
      catch (MWException e)
      {
        e.printStackTrace();
      }
    }, 500L);
  }

  /**
   * reloadState calls this on its own thread before anything is cleared or loaded, deferred or
   * not.
   */
  public void beforeReload() throws MWException
  {
  }

  /** A news story by its id, URL-encoded (NewsDirectory.getStory); null when the service has none. */
  public String resolveSymbol(String symbol, String exchange) throws MWException { return null; }

  /**
   * Asked for the news of the ticker since the time (NewsDirectory.loadNewsHistory): a news service
   * registers what it has with NewsDirectory.
   */
  public void onQuoteTime(LiveTicker ticker, long time) throws MWException
  {
  }

  public void onClockSync(long time) throws MWException
  {
  }

  public final void addTradeTicker(LiveTicker ticker)
  {
    synchronized (tradeTickers)
    {
      // A ticker already present is ignored; a new one is reported as a trade add (index 4).
      if (tradeTickers.contains(ticker)) return;
      tradeTickers.add(ticker);
    }
    fireChange(ticker, 4);
  }

  public final void removeTradeTicker(LiveTicker ticker)
  {
    synchronized (tradeTickers)
    {
      // A ticker not present is ignored; a dropped one is reported as a trade drop (index 5).
      if (!tradeTickers.contains(ticker)) return;
      tradeTickers.remove(ticker);
    }
    fireChange(ticker, 5);
  }

  public List<LiveTicker> getTradeTickers()
  {
    // Unlike getLevel1Tickers this returns the live list, not a copy, which addTradeTicker and
    // removeTradeTicker change under the list's own lock.
    return tradeTickers;
  }

  protected void startMonitor()
  {
    ServiceMonitor.add(this);
  }

  protected void stopMonitor()
  {
    // Waiting callers are woken before the service leaves the monitor, so none is left waiting out
    // its timeout.
    notifyLocks();
    ServiceMonitor.remove(this);
  }

  public void onDisconnect()
  {
  }

  public void disconnect2()
  {
    // Disconnects with an empty message.
    disconnect("");
  }

  public void disconnect(String message)
  {
    // Stops the monitor and tells ServiceHome; onDisconnect is not called from here.
    stopMonitor();
    ServiceHome.onDisconnected(this, message);
  }

  public void restartAll()
  {
    ServiceHome.restartAll();
  }

  public final void requestLevel22(LiveTicker ticker)
  {
    // Null and expired tickers are ignored. Unlike level 1 there is no ticker limit, and the
    // ticker is not added to the symbol index.
    if (ticker==null) return;
    if (ticker.getInstrument().isExpired())
    {
      CollectionUtil.logger.warning("Service::requestLevel2() instrument is expired, ignoring: "+ticker);
      return;
    }
    synchronized (level2Tickers)
    {
      if (level2Tickers.contains(ticker)) return;
      level2Tickers.add(ticker);
    }
    fireChange(ticker, 2);
  }

  public final boolean isSubscribedLevel2(LiveTicker ticker)
  {
    synchronized (level2Tickers)
    {
      return level2Tickers.contains(ticker);
    }
  }

  public final void cancelLevel2(LiveTicker ticker)
  {
    if (ticker==null) return;
    synchronized (level2Tickers)
    {
      // remove returns false for a ticker not subscribed, and then nothing is reported.
      if (!level2Tickers.remove(ticker)) return;
    }
    fireChange(ticker, 3);
  }

  /**
   * Returns a copy of the level2Tickers
   */
  protected final List<LiveTicker> getLevel2Tickers()
  {
    synchronized (level2Tickers)
    {
      return new ArrayList<LiveTicker>(level2Tickers);
    }
  }

  public final DepthBook getBook(LiveTicker ticker)
  {
    if (ticker==null) return null;
    return bookMap.get(getBookKey(ticker));
  }

  public final void setBook(LiveTicker ticker, DepthBook book)
  {
    // A null ticker or book is ignored, so a stored book cannot be replaced by null here;
    // removeBook drops it.
    if (ticker==null || book==null) return;
    bookMap.put(getBookKey(ticker), book);
  }

  protected final String getBookKey(LiveTicker ticker)
  {
    // With a simple key the book is keyed by symbol alone, so one symbol on two exchanges shares a
    // book; otherwise symbol "ABC" on exchange "EX" is keyed "ABC:EX".
    if (getSettings().isSimpleKey()) return (ticker.getSymbol(getServiceType()));
    return ticker.getSymbol(getServiceType())+":"+ticker.getInstrument().getExchange(getServiceType());
  }

  public final void removeBook(LiveTicker ticker)
  {
    if (ticker==null) return;
    bookMap.remove(getBookKey(ticker));
  }

  public final LiveTicker findTickerBySymbol(String symbol)
  {
    synchronized (tickersBySymbol)
    {
      List<LiveTicker> list=tickersBySymbol.get(symbol);
      if (list==null || list.size()==0) return null;
      // A single ticker is returned whatever its source; among several, the first from this
      // service type wins, and the list's first entry otherwise.
      if (list.size()==1) return list.get(0);
      for (LiveTicker ticker : list)
      {
        if (ticker.getInstrument().getSourceType()==getServiceType()) return ticker;
      }
      return list.get(0);
    }
  }

  public final LiveTicker findTickerBySymbolExchange(String symbol, String exchange)
  {
    synchronized (tickersBySymbol)
    {
      List<LiveTicker> list=tickersBySymbol.get(symbol);
      if (list==null || list.size()==0) return null;
      // A single ticker is returned even if its exchange differs; among several, the match needs
      // this service type and the same exchange, both null counting as equal.
      if (list.size()==1) return list.get(0);
      for (LiveTicker ticker : list)
      {
        MWInstrument instr=ticker.getInstrument();
        if (instr.getSourceType()==getServiceType() && CollectionUtil.equalOrBothNull(exchange, instr.getExchange())) return ticker;
      }
      return list.get(0);
    }
  }

  /**
   * The listener that follows an active order through the price changes of its ticker.
   */
  public PropertyChangeListener createOrderListener(MWOrder order)
  {
    // Each call builds a new listener for the order.
    return new OrderStatusListener(order, this);
  }

  public long getCheckInterval()
  {
    return 15000L;
  }

  protected void watchOrder(MWOrder o)
  {
    if (o==null) return;
    // Only active orders that are not yet complete are watched. Each call attaches a fresh
    // listener, so watching the same order twice adds two.
    if (o.isActive() && !OrderStatusListener.isComplete(o))
    {
      o.getTicker().addPropertyChangeListener(createOrderListener(o));
    }
  }

  public void recordTradeHistory(MWOrder o, float fillQty)
  {
    MWInstrument instr=o.getInstrument();
    // The key is the order id, a dash and the last fill time, so each fill time of an order is
    // recorded once and a repeated call for the same fill is ignored.
    String key=o.getOrderId()+"-"+o.getLastFillTime();
    if (!TradeHistoryDirectory.exists(instr, o.getAccountID(), key))
    {
      String uid=o.getTicket();
      // The ticket is used as the record's id, and the order id when the ticket is empty.
      if (CollectionUtil.isEmpty(uid)) uid=o.getOrderId();
      TradeHistoryDirectory.register(instr, key, getUsername2(), o.getAccountID(), null, null, uid, o.getLastFillTime(), instr.getExchange(), o.getAction(), fillQty, o.getLastFillPrice(), o.getCommission(), true, 0.0);
    }
  }

  /**
   * Pings the server at most once per minCheckInterval. Returns true if no ping
   * was needed or the ping succeeded.
   */
  public boolean ensureConnected()
  {
    // A disconnected service, or a check already running, reports true with no ping.
    if (!isConnected2() || checkInProgress) return true;
    // Within minCheckInterval of the last ping true is returned at once: with a ping at 10,000 and
    // an interval of 1500, a call at 11,000 skips it and one at 11,600 pings again.
    if (System.currentTimeMillis()-lastCheckTime<minCheckInterval) return true;
    // While ServiceHome.isSessionReady() is true the result is false and no ping is sent.
    if (ServiceHome.isSessionReady()) return false;
    lastCheckTime=System.currentTimeMillis();
    try
    {
      checkInProgress=true;
      return pingServer();
    }
    catch (Exception ex)
    {
      // A ping that throws is printed and reported as false.
      ex.printStackTrace();
    }
    finally
    {
      checkInProgress=false;
    }
    return false;
  }

  protected boolean pingServer()
  {
    // The default ping always succeeds.
    return true;
  }

  private boolean checkInProgress=false;

  /**
   * Milliseconds that must pass after a ping before ensureConnected pings again.
   */
  protected long minCheckInterval=1500L;

  /**
   * When the last ping was started, in milliseconds since the epoch; 0 lets the first check ping.
   */
  protected long lastCheckTime=0L;

  protected void stopThreads()
  {
    if (!CollectionUtil.isEmpty(quoteConsumers))
    {
      synchronized (quoteConsumers)
      {
        // Consumers are interrupted and forgotten; quotes, book tickers and commands still queued
        // are dropped, not handed to the threads started next.
        for (Thread thread : quoteConsumers)
        {
          thread.interrupt();
        }
        quoteConsumers.clear();
      }
    }
    if (bookThread!=null)
    {
      bookThread.interrupt();
      bookThread=null;
    }
    for (BlockingQueue queue : quoteQueues)
    {
      queue.clear();
    }
    bookQueue.clear();
    if (serverThread!=null)
    {
      serverThread.interrupt();
      serverThread=null;
    }
    commandQueue.clear();
  }

  protected void startThreads()
  {
    // Any earlier threads are stopped first, so repeated calls do not leave two consumers on one
    // queue.
    stopThreads();
    quoteConsumers=new ArrayList<>();
    // One consumer per quote queue, named 1 to 5; the book thread always starts, and the server
    // message thread only when useServerMessages is true, which it is not by default.
    if (useQuoteConsumers())
    {
      for (int i=0; i<QUOTE_QUEUE_COUNT; i++)
      {
        QuoteConsumer consumer=new QuoteConsumer(this, quoteQueues.get(i));
        consumer.setName("Quote consumer "+(i+1));
        consumer.start();
        quoteConsumers.add(consumer);
      }
    }
    Thread thread=new Thread(() -> runBookUpdates());
    thread.setName("Book Update consumer");
    thread.start();
    bookThread=thread;

    if (useServerMessages())
    {
      thread=new Thread(new ServerMessageConsumer(this));
      thread.setName("Server Msg consumer");
      thread.start();
      serverThread=thread;
    }
  }

  void consumeCommands()
  {
    try
    {
      outer: while (true)
      {
        Object data=null;
        try
        {
          try
          {
            // Blocks until a command arrives; an interrupt, as stopThreads sends, ends the loop.
            data=commandQueue.take();
          }
          catch (InterruptedException ex)
          {
            break outer;
          }
          if (data==null) continue;
          processCommand(data);
        }
        catch (Throwable ex)
        {
          // A failure while closed or disconnected ends the thread; otherwise the command is
          // logged, cut to 5000 characters, and the loop goes on.
          if (isClosed() || !isConnected2()) break outer;
          String dbg=CollectionUtil.toDebugString(data);
          if (dbg.length()>5000) dbg=dbg.substring(0,5000);
          CollectionUtil.logger.warning("Service::consumeCommand() Error consuming command! "+dbg);
          ex.printStackTrace();
        }
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      CollectionUtil.logger.warning("Service::consumeCommand() exiting thread");
    }
  }

  public void postCommand(Object data)
  {
    try
    {
      // Never blocks: with the queue full (50,000 commands) the command is dropped, and a warning
      // is logged at most once every two minutes.
      if (commandQueue.remainingCapacity()>0) commandQueue.add(data);
      else if (System.currentTimeMillis()-lastCommandWarn>120000L)
      {
        CollectionUtil.logger.warning("Service::postCmd() unable to post command! queue size: "+commandQueue.size()+" remaining: "+commandQueue.remainingCapacity());
        try
        {
          CollectionUtil.flushLog();
        }
        catch (Exception ex)
        {
        }
        lastCommandWarn=System.currentTimeMillis();
      }
    }
    catch (Throwable ex)
    {
      // Anything thrown while posting is printed, so the caller carries on.
      ex.printStackTrace();
    }
  }

  protected void processCommand(Object data)
  {
  }

  public void postQuote2(Quote quote)
  {
    try
    {
      Integer index=null;
      BlockingQueue<Quote> queue=null;
      LiveTicker ticker=LiveTicker.get(quote.getInstrument());
      // each ticker is bound to one quote queue, assigned round robin
      synchronized (queueIndexMap)
      {
        // Each ticker is bound to a queue the first time one of its quotes arrives: with five
        // queues the first five tickers get queues 0 to 4 and the sixth gets 0 again. All of a
        // ticker's quotes then pass through one queue and one consumer, in the order posted.
        index=queueIndexMap.get(ticker);
        if (index==null)
        {
          index=nextQueueIndex;
          nextQueueIndex++;
          if (nextQueueIndex>=quoteQueues.size()) nextQueueIndex=0;
          queueIndexMap.put(ticker, index);
        }
        queue=quoteQueues.get(index);
      }
      if (queue.remainingCapacity()>0)
      {
        // A quote equal to one still waiting is not added again; the warning about it is logged at
        // most once every two minutes.
        if (queue.contains(quote))
        {
          if (System.currentTimeMillis()-lastQuoteDup>120000L)
          {
            CollectionUtil.logger.warning("Service::postQuote() quote already added: "+quote);
            try
            {
              CollectionUtil.flushLog();
            }
            catch (Exception ex)
            {
            }
            lastQuoteDup=System.currentTimeMillis();
          }
        }
        else queue.add(quote);
      }
      else if (System.currentTimeMillis()-lastQuoteWarn>120000L)
      {
        // A full queue drops the quote. When the last such warning is over two minutes old, it
        // also empties the whole queue, losing the waiting quotes of every ticker bound to it.
        CollectionUtil.logger.warning("Service::postQuote() unable to post quote! queue size: "+queue.size()+" remaining: "+queue.remainingCapacity());
        try
        {
          CollectionUtil.flushLog();
        }
        catch (Exception ex)
        {
        }
        lastQuoteWarn=System.currentTimeMillis();
        queue.clear();
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  public void postBookUpdate(LiveTicker ticker)
  {
    try
    {
      // A ticker already waiting is not queued again, so several book changes before the thread
      // runs end in one notification that reads the latest book.
      if (bookQueue.contains(ticker)) return;
      if (bookQueue.remainingCapacity()>0) bookQueue.add(ticker);
      else if (System.currentTimeMillis()-lastQuoteWarn>120000L)
      {
        bookQueue.clear();
      }
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  protected boolean hasOtherTickers(MWInstrument instr)
  {
    // getOtherTickers lists only tickers from other service types, and instr itself is skipped, so
    // true means another source's ticker shares the symbol.
    List<LiveTicker> tickers=getOtherTickers(instr.getSymbol(getServiceType()));
    if (CollectionUtil.isEmpty(tickers)) return false;
    for (LiveTicker ticker : tickers)
    {
      if (ticker.getInstrument()==instr) continue;
      return true;
    }
    return false;
  }

  private void runBookUpdates()
  {
    while (true)
    {
      try
      {
        while (true)
        {
          LiveTicker ticker=null;
          synchronized (bookQueue)
          {
            // Blocks until a ticker is queued by postBookUpdate.
            ticker=bookQueue.take();
          }
          if (ticker==null) continue;
          DepthBook book=getBook(ticker);
          // a ticker whose book is gone (its depth unsubscribed while it waited here) is skipped; ending the
          // thread left every other ladder of the service without updates
          if (book==null) continue;
          // The ticker's own book is passed on first, then the same book goes to other sources'
          // tickers for that symbol.
          ticker.notifyBookUpdate(book);

          List<LiveTicker> tickers=getOtherTickers(ticker.getSymbol(getServiceType()));
          if (tickers==null) continue;
          for (LiveTicker lt : tickers)
          {
            if (lt==ticker) continue;
            lt.notifyBookUpdate(book);
          }
        }
      }
      catch (InterruptedException ex)
      {
        // An interrupt, as stopThreads sends, ends the thread; any other failure is printed and
        // the loop starts again.
        return;
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
    }
  }

  protected void consumeQuote2(Quote quote, LiveTicker ticker)
  {
    try
    {
      quote.consume(ticker, this);
    }
    catch (Throwable ex)
    {
      // Failures are logged and printed rather than thrown, so the consumer thread keeps running.
      CollectionUtil.logger.warning("Service::doConsumeQuote() Error consuming quote! ");
      ex.printStackTrace();
    }
  }

  /**
   * Merges a depth quote into the stored book. Asks below the best ask and bids above the best bid
   * are skipped, and a zero price ends that side. The quote's top of book is used when valid,
   * otherwise the ticker's. A whole book (isBook) replaces the stored levels, all of them: it is
   * applied as it comes, ahead of the best bid and ask still queued for the ticker. If there is no book
   * yet, an empty one is created and this quote is discarded.
   */
  public void updateBook2(Quote quote, LiveTicker ticker)
  {
    DepthBook book=getBook(ticker);
    if (book==null)
    {
      CollectionUtil.logger.warning("Service::updateBook() book not found: "+ticker.getSymbol(getServiceType()));
      setBook(ticker, new DepthBook(ticker));
      return;
    }
    MWInstrument instrument=ticker.getInstrument();

    // The best bid and ask come from the quote when the instrument finds them valid, and from the
    // ticker otherwise.
    float min=instrument.isValueValid(quote.getBidPrice()) ? quote.getBidPrice() : ticker.getBidPrice();
    float max=instrument.isValueValid(quote.getAskPrice()) ? quote.getAskPrice() : ticker.getAskPrice();
    synchronized (book)
    {
      // a whole book replaces the levels, those the server has removed since the last one with them
      if (quote.isBook) { book.clearAsks(); book.clearBids(); }
      float[] prices=quote.getAskPrices();
      float[] sizes=quote.getAskSizes();
      if (prices!=null) for (int i=0;i<quote.getAskCount(); i++)
      {
        // With a best ask of 10.5, a partial quote with asks 10.4, 10.5, 10.6, 0 skips 10.4, adds
        // 10.5 and 10.6 and stops at 0. The price and size arrays must hold at least the stated
        // counts.
        if (prices[i]<max && !quote.isBook)
        {
          continue;
        }
        if (prices[i]==0) break;
        book.add(new BookLevel(prices[i], sizes[i], true));
      }
      prices=quote.getBidPrices();
      sizes=quote.getBidSizes();
      if (prices!=null) for (int i=0;i<quote.getBidCount(); i++)
      {
        // Likewise with a best bid of 10.0, bids 10.1, 10.0, 9.9 skip 10.1 and add the other two.
        if (prices[i]>min && !quote.isBook)
        {
          continue;
        }
        if (prices[i]==0) break;
        book.add(new BookLevel(prices[i], sizes[i], false));
      }
    }
    // The update is posted after the book's lock is released, for the book thread to deliver.
    postBookUpdate(ticker);
  }

  protected boolean useQuoteConsumers()
  {
    // By default quotes are handled by the quote consumer threads.
    return true;
  }

  protected boolean useServerMessages()
  {
    return false;
  }

  public float storeFloatValue(MWInstrument instr, float value)
  {
    // Returns the value stored before for the symbol, 0 if none, and stores the new one only when
    // the instrument finds it valid; an invalid value leaves the old one in place.
    String key=instr.getSymbol(getServiceType());
    float prev=0;
    synchronized (floatValues)
    {
      prev=CollectionUtil.floatOrZero(floatValues.get(key));
      if (instr.isValueValid(value)) floatValues.put(key, value);
    }
    return prev;
  }

  public float getCachedFloat(String key)
  {
    synchronized (cachedFloatA)
    {
      return CollectionUtil.floatOrZero(cachedFloatA.get(key));
    }
  }

  public void setCachedFloat(String key, float value)
  {
    // Zero is never stored, so 0 from getCachedFloat means unset or never set, and a stored value
    // cannot be set back to 0. The other three caches keep the same rule, each under its own lock.
    if (value==0) return;
    synchronized (cachedFloatA)
    {
      cachedFloatA.put(key, value);
    }
  }

  public float getCachedFloat2(String key)
  {
    synchronized (cachedFloatB)
    {
      return CollectionUtil.floatOrZero(cachedFloatB.get(key));
    }
  }

  public void setCachedFloat2(String key, float value)
  {
    if (value==0) return;
    synchronized (cachedFloatB)
    {
      cachedFloatB.put(key, value);
    }
  }

  public float getCachedFloat3(String key)
  {
    synchronized (cachedFloatC)
    {
      return CollectionUtil.floatOrZero(cachedFloatC.get(key));
    }
  }

  public void setCachedFloat3(String key, float value)
  {
    if (value==0) return;
    synchronized (cachedFloatC)
    {
      cachedFloatC.put(key, value);
    }
  }

  public float getCachedFloat4(String key)
  {
    synchronized (cachedFloatD)
    {
      return CollectionUtil.floatOrZero(cachedFloatD.get(key));
    }
  }

  public void setCachedFloat4(String key, float value)
  {
    if (value==0) return;
    synchronized (cachedFloatD)
    {
      cachedFloatD.put(key, value);
    }
  }

  public float storeVolume(MWInstrument instr, float value)
  {
    String key=instr.getSymbol(getServiceType());
    long timestamp=0;
    synchronized (volumeMap)
    {
      timestamp=CollectionUtil.longOrZero(volumeMap.get(key));
      // Only positive volumes are stored; the result is the previous entry for the symbol as read
      // by CollectionUtil.longOrZero.
      if (value>0) volumeMap.put(key, value);
    }
    return timestamp;
  }

  protected List<LiveTicker> getOtherTickers(String symbol)
  {
    synchronized (tickersBySymbol)
    {
      List<LiveTicker> list=tickersBySymbol.get(symbol);
      // Null when the symbol has no tickers or just one; otherwise a copy holding only tickers
      // from other service types, which may be empty.
      if (list==null || list.size()<=1) return null;
      List<LiveTicker> ret=new ArrayList<>();
      for (LiveTicker el : list)
      {
        if (el.getInstrument().getSourceType()!=getServiceType()) ret.add(el);
      }
      return ret;
    }
  }

  public void notifyLocks()
  {
    List<Object> locks=null;
    synchronized (activeLocks)
    {
      // The keys are copied under the list's lock and notified after it is released, so no thread
      // holds activeLocks while it takes a key's monitor.
      locks=new ArrayList<>(activeLocks);
    }
    if (CollectionUtil.isEmpty(locks)) return;
    for (Object lockKey : locks)
    {
      synchronized (lockKey)
      {
        // Every waiter in runSynchronized or runWithTimeout on a key wakes early.
        lockKey.notifyAll();
      }
    }
  }

  public void runRateLimited(ThrowingTask task) throws MWException
  {
    // Throttles first; an MWException passes through, and any other exception is printed and
    // wrapped as E_CALL_ACTION.
    throttle();
    try
    {
      task.run();
    }
    catch (MWException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new MWException(ErrorCodes.E_CALL_ACTION, ex.getMessage());
    }
  }

  public void runLimited(Runnable task)
  {
    // Throttles first; anything the task throws reaches the caller as it is.
    throttle();
    task.run();
  }

  protected void runSynchronized(String key, ThrowingTask task)
  {
    throttle();
    // Trimming and interning turn equal keys from any caller into the same String object, and so
    // the same monitor.
    key=key.trim().intern();
    try
    {
      addLock(key);
      // The monitor is held from task.run until wait releases it, so a thread that notifies by
      // synchronizing on the key cannot slip its notify in between, and a reply sent while the
      // task runs is not lost. The wait ends at the first notify or after 30 seconds; failures are
      // printed and swallowed.
      synchronized (key)
      {
        task.run();
        key.wait(30000L);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      removeLock(key);
    }
  }

  protected void runWithTimeout(String key, ThrowingTask task)
  {
    // Waits up to 30 seconds.
    runWithTimeout(key, 30000L, task);
  }

  protected void runWithTimeout(String key, long millis, ThrowingTask task)
  {
    try
    {
      throttle();
      key=key.trim().intern();
      try
      {
        // Works as runSynchronized does, but errors reach the caller: an MWException as it is, and
        // anything else wrapped as E_CALL_ACTION.
        addLock(key);
        synchronized (key)
        {
          task.run();
          key.wait(millis);
        }
      }
      catch (MWException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        throw new MWException(ErrorCodes.E_CALL_ACTION, ex.getMessage());
      }
      finally
      {
        removeLock(key);
      }
    }
    catch (Throwable ex)
    {
      // Throws the MWException on without this method declaring it, so callers receive it
      // unchecked.
      throw sneakyThrow(ex);
    }
  }

  /**
   * Fixed-window rate limiter: time is cut into windows of getRateLimitSeconds() and requests are
   * counted per window. With 1 second and a count of 50, the 50th call inside one window sleeps
   * until that window ends. The sleep runs while rateSyncKey is held,
   * so every other throttled caller waits behind it.
   */
  protected void throttle()
  {
    if (!useRateLimit()) return;
    synchronized (rateSyncKey)
    {
      // getRateLimitSeconds must be above zero, or the division below throws ArithmeticException.
      int millis=getRateLimitSeconds()*1000;
      // Rounds the clock down to the start of its window: with 1000 ms windows, 12,345 gives
      // 12,000.
      long b1=System.currentTimeMillis()/millis*millis;
      // The first call in a new window opens it with a count of 1.
      if (b1>rateWindowStart)
      {
        requestCount=1;
        rateWindowStart=b1;
      }
      else
      {
        requestCount++;
        // The caller that reaches the limit sleeps until its window ends: window start 12,000, now
        // 12,700, pause 300 ms. The count is not reset here; the first call in the next window
        // resets it.
        if (requestCount>=getRateLimitCount())
        {
          long pause=rateWindowStart+millis-System.currentTimeMillis();
          CollectionUtil.logger.info("Service::checkRateLimit() too many requests, pausing: "+pause+" ms");
          try
          {
            Thread.sleep(pause);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  protected void addLock(Object key)
  {
    synchronized (activeLocks)
    {
      activeLocks.add(key);
    }
  }

  protected void removeLock(Object key)
  {
    synchronized (activeLocks)
    {
      activeLocks.remove(key);
    }
  }

  protected Date parseDate(String date, DateFormat fmt)
  {
    // Null for an empty string or a date that does not parse.
    if (CollectionUtil.isEmpty(date)) return null;
    long time=parseTime(date, fmt);
    return (time==-1) ? null : new Date(time);
  }

  public long parseTime(String date, DateFormat fmt)
  {
    // -1 for an empty string or a parse failure. The format is used under its own lock, since
    // DateFormat instances keep state between calls.
    if (CollectionUtil.isEmpty(date)) return -1;
    try
    {
      synchronized (fmt)
      {
        return fmt.parse(date).getTime();
      }
    }
    catch (Exception ex)
    {
      CollectionUtil.logger.warning("Service() bad date/time format: "+date+" expected: "+fmt.toString());
    }
    return -1;
  }

  public String formatTime(Long expir, DateFormat fmt)
  {
    // A null time gives null; the format is used under its own lock.
    if (expir==null) return null;
    synchronized (fmt)
    {
      return fmt.format(new Date(expir.longValue()));
    }
  }

  protected boolean useRateLimit()
  {
    // Rate limiting is off unless isRateLimited is overridden.
    return isRateLimited();
  }

  /**
   * A rate-limited service sends at most getRateLimitCount() requests every getRateLimitSeconds().
   */
  protected boolean isRateLimited()
  {
    return false;
  }

  protected int getRateLimitSeconds()
  {
    return 1;
  }

  protected int getRateLimitCount()
  {
    return 50;
  }

  /**
   * Start of the current rate window in milliseconds since the epoch; 0 makes the first call open
   * a window.
   */
  private long rateWindowStart=0;

  /**
   * Calls counted in the current window.
   */
  private int requestCount=0;

  /**
   * Built at run time, so each service gets its own String object to lock the rate limiter on.
   */
  private String rateSyncKey="RATE_SYNC:"+CollectionUtil.randomInt(0, 10000);

  /**
   * Keys that runSynchronized and runWithTimeout are waiting on, for notifyLocks to wake.
   */
  private List<Object> activeLocks=new ArrayList<>();

  /**
   * Set by connectFromWorkspace; once true, later calls skip the dialog and reconnect with the
   * stored connection info.
   */
  protected boolean workspaceConnected=false;

  protected boolean connected=false;

  protected boolean closed=false;

  protected long connectTime=0;

  private String loginName;

  private String username;

  /**
   * Milliseconds added to the local clock by getAdjustedTime; -1 means not set.
   */
  private long clockOffset=-1L;

  private List<LiveTicker> level1Tickers;

  /**
   * Maps a symbol under this service type to its level 1 tickers, those from this service type
   * first; guarded by its own monitor.
   */
  private Map<String, List<LiveTicker>> tickersBySymbol=new HashMap<>();

  private List<LiveTicker> level2Tickers=new ArrayList<LiveTicker>();

  /**
   * Depth books keyed by getBookKey.
   */
  private Map<String, DepthBook> bookMap=Collections.synchronizedMap(new HashMap<String, DepthBook>());

  private Map<String, List<Long>> expirationCache=Collections.synchronizedMap(new HashMap<String, List<Long>>());

  private Map<String, List<MWInstrument>> optionCache=Collections.synchronizedMap(new HashMap<String, List<MWInstrument>>());

  /**
   * Holds getOptionsFiltered results; 2*60*60000L is two hours in milliseconds.
   */
  private TimedCache instrumentCache=new TimedCache(100, 2*60*60000L);

  private ServiceConnection session;

  private ServiceDefinition settings;

  private ConnectionInfo connectionInfo;

  private List<LiveTicker> tradeTickers;

  /**
   * Kept in step with accountMap by addAccount, removeAccount and clearAccounts.
   */
  private BrokerRegistry accounts=new BrokerRegistry();

  private Map<String, Account> accountMap=new HashMap<>();

  /**
   * Shared by every instance; the static block sets it to UTC.
   */
  private static SimpleDateFormat DATE_FORMAT=new SimpleDateFormat("yyyyMMdd");

  protected Map<String, Float> floatValues=new HashMap<String, Float>();

  private Map<String,Float> cachedFloatA=new HashMap<>();
  private Map<String,Float> cachedFloatB=new HashMap<>();
  private Map<String,Float> cachedFloatC=new HashMap<>();
  private Map<String,Float> cachedFloatD=new HashMap<>();

  protected Map<String, Float> volumeMap=new HashMap<String, Float>();

  private List<QuoteConsumer> quoteConsumers;

  private List<BlockingQueue<Quote>> quoteQueues=new ArrayList<>();

  /**
   * Binds each ticker to its quote queue index, once set by postQuote2.
   */
  private Map<LiveTicker, Integer> queueIndexMap=new HashMap<>();

  /**
   * The index the next new ticker gets, cycling from 0 to the number of queues minus one.
   */
  private int nextQueueIndex=0;

  private Thread bookThread;

  /**
   * Tickers waiting for a book notification, at most 5000.
   */
  private BlockingQueue<LiveTicker> bookQueue=new LinkedBlockingQueue<LiveTicker>(5000);

  private long lastQuoteWarn=0;

  private long lastQuoteDup=0;

  private Thread serverThread;

  /**
   * Commands waiting for processCommand, at most 50,000.
   */
  private BlockingQueue<Object> commandQueue=new LinkedBlockingQueue<Object>(50000);

  private long lastCommandWarn=0;

  /**
   * Whether a quote has set the clock since the last connectFromWorkspace.
   */
  private boolean clockSynced=false;

  /**
   * Last tick times keyed by instrument key; once it holds any entry, getLastTickTime stops
   * falling back to the ticker's own timestamp.
   */
  private Map<String, Long> lastTickMap=new HashMap<>();

  private Heartbeat heartbeat;

  static
  {
    // In UTC, an expiry time maps to the same yyyyMMdd day key whatever the machine's time zone.
    DATE_FORMAT.setTimeZone(CollectionUtil.UTC_ZONE);
  }

  protected void startHeartbeat()
  {
    // Any earlier heartbeat is closed before the new one is made, so at most one belongs to the
    // service.
    if (heartbeat!=null) heartbeat.close();
    heartbeat=new Heartbeat(this);
  }

  protected void stopHeartbeat()
  {
    // Safe to call when no heartbeat was started.
    if (heartbeat!=null) heartbeat.close();
    heartbeat=null;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is unchecked and erased, so the throwable leaves unchanged; the RuntimeException
    // return type lets a caller write throw sneakyThrow(ex) as a method's final statement.
    throw (T)thrown;
  }
}
