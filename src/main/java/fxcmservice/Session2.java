package fxcmservice;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.InstrumentDef;
import com.melsanex.platform.service.ServiceDefinition;

import fxcm.ConnectionInfo2;
import fxcm.FXCMPoller;
import fxcm.FXCMUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * The FXCM connector (service type FXCM). A login asks the master server for its hosts (Hosts.jsp),
 * logs in at the trading host and opens the order session (FXCMUtil); then the poller (FXCMPoller)
 * polls the hosts for prices, positions, orders and account changes, and FXCMUtil sends the orders
 * and the history and tick requests. The master server is the connection's server setting, FXCM's
 * own when the setting is empty.
 */
public class Session2 extends AbstractService
{
  /** FXCM's master server, reached when the server setting is empty. */
  static final String MASTER_URL = "http://www.fxcorporate.com";
  /** The product whose hosts a login asks for when the connection names no environment. */
  static final String DEFAULT_PRODUCT = "Demo";
  /** The most bars one history request asks for. */
  static final int MAX_BARS = 10000;
  /** How long a history request waits: a reply with no bars (an empty table) wakes no one. */
  static final long HISTORY_WAIT_MS = 30000L;

  /** The client of FXCMUtil's requests, and the context (cookies) of the poller's. */
  public static HttpClient httpClient = HttpClients.createSystem();
  public static HttpContext httpContext = HttpClientContext.create();

  public Session2()
  {
    super(new Definition());
  }

  public FXCMPoller getPoller()
  {
    return poller;
  }

  public ConnectionInfo2 getCurrentConnection()
  {
    return connection;
  }

  /** Busy while the session logs in again: the poller sends nothing meanwhile. */
  public boolean isBusy()
  {
    return busy;
  }

  /** The folder name of this service's data. */
  public String getDataDirectory()
  {
    return getServiceType().name();
  }

  /**
   * Logs in at the trading host the master server names for the user, opens the order session and
   * starts polling. A wrong user or password is refused with E_FXCM_INCORRECT_LOGIN.
   */
  @Override
  public boolean connectWith(Credentials login, boolean switchAccount) throws MWException
  {
    closeSession();
    String master = CollectionUtil.isEmpty(login.getServer()) ? MASTER_URL : login.getServer();
    String product = CollectionUtil.isEmpty(login.getEnvironment()) ? DEFAULT_PRODUCT : login.getEnvironment();
    connection = new ConnectionInfo2(product, login.getUsername());
    poller = new FXCMPoller(this);
    FXCMUtil.currentAccountCallback = this;
    try
    {
      FXCMUtil.loginWithHost(this, connection, master, product, login.getUsername(), login.getPassword());
      FXCMUtil.attachOrderSession(connection, master);
    }
    catch (MWException | RuntimeException e)
    {
      closeSession();
      connection = null;
      if (e instanceof MWException) throw (MWException)e;
      throw new MWException(ErrorCodes.E_FXCM_CONNECT_ERROR, e.getMessage());
    }
    password = login.getPassword();
    setUsername(login.getUsername());
    connected = true;
    startThreads();
    Thread thread = new Thread(poller::execute, "FXCM poller");
    thread.setDaemon(true);
    thread.start();
    FXCMUtil.startConsumer();
    fireUpdates();
    return true;
  }

  /** Logs in again on the session's hosts, for a new session id. */
  public void refreshSession() throws MWException
  {
    ConnectionInfo2 info = connection;
    if (info == null) throw new MWException(ErrorCodes.E_FXCM_CONNECT_ERROR);
    busy = true;
    try
    {
      FXCMUtil.login(this, info, getUsername(), password);
    }
    catch (RuntimeException e)
    {
      throw new MWException(ErrorCodes.E_FXCM_CONNECT_ERROR, e.getMessage());
    }
    finally
    {
      busy = false;
    }
  }

  private void closeSession()
  {
    connected = false;
    if (poller != null) poller.stop();
    poller = null;
    FXCMPoller.stopQueue();
    stopThreads();
  }

  @Override
  public void onDisconnect()
  {
    closeSession();
  }

  @Override
  public void disconnect(String message)
  {
    closeSession();
    super.disconnect(message);
  }

  @Override
  protected void unregisterService()
  {
    closeSession();
    super.unregisterService();
  }

  private FXCMPoller poller(com.melsanex.common.MessageKey notConnected) throws MWException
  {
    FXCMPoller p = poller;
    if (p == null || !isConnected2()) throw new MWException(notConnected);
    return p;
  }

  /**
   * An instrument the server offers joins the service's definitions once and, when the program does not
   * know it yet, its instruments, as one of this connection.
   */
  @Override
  public void addInstrument(InstrumentDef def)
  {
    for (Object o : getSettings().getCustomInstruments())
      if (((InstrumentDef)o).getSymbol().equals(def.getSymbol())) return;
    super.addInstrument(def);
    MWInstrument instrument = def.createInstrument();
    instrument.setSource(getConnectionId());
    MWInstrument.create(instrument);
  }

  /** The server's account, order and position tables. */
  @Override
  public void loadOrdersAndPositions() throws MWException
  {
    FXCMPoller p = poller;
    if (p == null) return;
    FXCMUtil.sendBatchOrders(p);
    p.requestPositions();
  }

  @Override
  protected void onLevel1Changes(List<LiveTicker> added, List<LiveTicker> removed)
  {
    FXCMPoller p = poller;
    if (p == null) return;
    for (LiveTicker ticker : added) p.requestLiveData2(ticker);
    for (LiveTicker ticker : removed) p.cancelLiveData2(ticker);
  }

  /**
   * Bars of the request's size from the server's sizes (1, 5 and 30 minutes and days): those of a
   * size the server does not give are joined from the largest of its sizes that divides it.
   */
  @Override
  public List getHistory(com.melsanex.platform.service.DataRequest request, long startTime, long endTime) throws MWException
  {
    if (request.isTicks()) return fetchHistory(request, startTime, endTime);
    FXCMPoller p = poller(ErrorCodes.E_FXCM_NO_HISTORICAL_DATA);
    int size = request.getBarSize();
    int served = size >= 1440 ? 1440 : size % 30 == 0 ? 30 : size % 5 == 0 ? 5 : 1;
    int count = (int)Math.min(MAX_BARS, (endTime - startTime) / (served * 60000L) + 1);
    DataRequest reply = new DataRequest();
    synchronized (reply)
    {
      FXCMUtil.requestHistory(p, reply, request.getInstrument(), served, endTime, count);
      try
      {
        reply.wait(HISTORY_WAIT_MS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    List<Bar> bars = new ArrayList<>();
    synchronized (reply.bars)
    {
      for (Object o : reply.bars)
      {
        Bar bar = (Bar)o;
        if (bar.getTime() >= startTime && bar.getTime() <= endTime) bars.add(bar);
      }
    }
    if (served == size) return bars;
    return BarSizeUtil.aggregate(bars, served, size, request.isRth(), request.getInstrument());
  }

  /** The server's ticks up to the end of the request, those from its start on. */
  @Override
  public List fetchHistory(com.melsanex.platform.service.DataRequest request, long startTime, long endTime) throws MWException
  {
    FXCMPoller p = poller(ErrorCodes.E_FXCM_NO_HISTORICAL_DATA);
    DataRequest reply = new DataRequest();
    FXCMUtil.requestTicks(p, reply, request.getInstrument(), endTime);
    List<Tick2> ticks = new ArrayList<>();
    synchronized (reply.ticks)
    {
      for (Object o : reply.ticks)
      {
        Tick2 tick = (Tick2)o;
        if (tick.getTime() >= startTime && tick.getTime() <= endTime) ticks.add(tick);
      }
    }
    return ticks;
  }

  @Override
  public void placeOrder2(MWOrder order) throws MWException
  {
    FXCMUtil.submitOrder(poller(ErrorCodes.E_PLACE_ORDER_NOT_CONNECTED), order);
    checkRejected(order);
  }

  @Override
  public void modifyOrder2(MWOrder order) throws MWException
  {
    FXCMUtil.modifyOrder(poller(ErrorCodes.E_MODIFY_ORDER_NOT_CONNECTED), order);
    checkRejected(order);
  }

  @Override
  public void cancelOrder2(MWOrder order) throws MWException
  {
    FXCMUtil.cancelOrderRequest(poller(ErrorCodes.E_CANCEL_ORDER_NOT_CONNECTED), order);
    checkRejected(order);
  }

  /** The server refused the order (a U52 reply): the order is marked rejected and the refusal thrown. */
  private void checkRejected(MWOrder order) throws MWException
  {
    if (CollectionUtil.isEmpty(order.getRejectReason())) return;
    if (order.isNew()) OrderDirectory.orderRejected(order.getOrderId());
    throw new MWException(ErrorCodes.E_ORDER_REJECTED, order.getRejectCode(), order.getRejectReason());
  }

  /**
   * FXCM's definition: forex pairs and CFDs with quotes, bar and tick history and trading, after a
   * login.
   */
  static class Definition extends ServiceDefinition
  {
    Definition()
    {
      super(Enums.ServiceType.FXCM, "FXCM", "FXCM", null, null, null, false);
    }

    @Override
    public Enums.InstrumentType[] getInstrumentTypes()
    {
      return new Enums.InstrumentType[] { Enums.InstrumentType.CASH, Enums.InstrumentType.CFD };
    }

    @Override
    public boolean supportsTrading() { return true; }

    @Override
    public boolean supportsStreaming() { return true; }

    @Override
    public Enums.OrderType[] getOrderTypes()
    {
      return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STP, Enums.OrderType.TRAIL };
    }
  }

  private volatile FXCMPoller poller;
  private volatile ConnectionInfo2 connection;
  private volatile boolean busy;
  private String password;
}
