package app.fenlabex;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.InstrumentDef;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.SymbolUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The FenlaBex service (ServiceType.FENLABEX): the market data of the FenlaBex feed program, which
 * runs on this machine and is logged in on its own, so the service asks for no login. Its listener
 * reads the level 1 feed (quotes, fundamentals, news and the feed's clock) and the depth feed over
 * two sockets. The feed has no symbol lookup, history or orders: the instruments it quotes are its
 * definition's and those defined in the program under the feed's symbols (a stock's own, a
 * continuous future @ES#, a currency pair EURUSD.FXCM, an index SPX.XO); their trades are recorded
 * as their tickers' ticks.
 */
public class FenlaBexService extends AbstractService
{
  /** The exchange codes of the feed's fundamentals (an instrument's listed market) and the exchanges they name. */
  public static final Map exchangeNames = new HashMap();

  /** The feed's security types, each at its code. */
  private static final String[] SECURITY_TYPES = { "", "EQUITY", "IEOPTION", "MUTUAL", "MONEY", "BONDS", "INDEX", "MKTSTATS",
      "FUTURE", "FOPTION", "SPREAD", "SPOT", "FORWARD", "CALC", "STRIP", "SSFUTURE", "FOREX", "ARGUS", "PRECMTL" };
  private static final Enums.InstrumentType[] INSTRUMENT_TYPES = { Enums.InstrumentType.UNKNOWN, Enums.InstrumentType.STOCK,
      Enums.InstrumentType.OPTION, Enums.InstrumentType.MUTUAL_FUND, Enums.InstrumentType.MM_FUND, Enums.InstrumentType.BOND,
      Enums.InstrumentType.INDEX, Enums.InstrumentType.INDICATOR, Enums.InstrumentType.FUTURE, Enums.InstrumentType.FUTURE_OPTION,
      Enums.InstrumentType.SPREAD, Enums.InstrumentType.SPOT, Enums.InstrumentType.FORWARD, Enums.InstrumentType.INDICATOR,
      Enums.InstrumentType.FUTURE, Enums.InstrumentType.FUTURE, Enums.InstrumentType.CASH, Enums.InstrumentType.COMMODITY,
      Enums.InstrumentType.PRECMTL };

  static
  {
    String[][] codes = { { "1", "NASDAQ" }, { "2", "NASDAQ" }, { "5", "NASDAQ" }, { "6", "AMEX" }, { "7", "NYSE" }, { "11", "ARCA" },
        { "13", "CBOE" }, { "30", "CBOT" }, { "34", "CME" }, { "36", "NYMEX" }, { "37", "COMEX" } };
    for (String[] c : codes) exchangeNames.put(c[0], c[1]);
  }

  private final FenlaBexListener listener = new FenlaBexListener(this);

  public FenlaBexService()
  {
    super(new Definition());
  }

  /**
   * The type of a security type the feed gives by its code or its name; UNKNOWN for one it does
   * not list.
   */
  public static Enums.InstrumentType parseInstrumentType(String type)
  {
    String name = CollectionUtil.trim(type);
    if (name.matches("\\d{1,9}"))
    {
      int code = Integer.parseInt(name);
      name = code < SECURITY_TYPES.length ? SECURITY_TYPES[code] : "";
    }
    for (int i = 1; i < SECURITY_TYPES.length; i++)
    {
      if (SECURITY_TYPES[i].equalsIgnoreCase(name)) return INSTRUMENT_TYPES[i];
    }
    CollectionUtil.logger.warning("FenlaBexService::parseInstrumentType() unknown security type: " + type);
    return Enums.InstrumentType.UNKNOWN;
  }

  /**
   * The address of one of the feed's sockets (0 the level 1 feed, 1 the depth feed): the server
   * setting lists them as "host:port,host:port"; the host and port given when it has none there.
   */
  InetSocketAddress getFeedAddress(int index, String host, int port)
  {
    String server = getConnectionInfo() == null ? null : getConnectionInfo().getServer();
    List<String> addresses = CollectionUtil.split(CollectionUtil.isBlank(server) ? "" : server.trim(), ',');
    if (index < addresses.size() && !CollectionUtil.isBlank(addresses.get(index)))
    {
      String address = addresses.get(index).trim();
      int colon = address.lastIndexOf(':');
      if (colon < 0) host = address;
      else
      {
        host = address.substring(0, colon);
        port = Integer.parseInt(address.substring(colon + 1));
      }
    }
    return new InetSocketAddress(host, port);
  }

  /** Opens both feeds; E_FENLABEX_CREATE_SOCKETS when the feed program does not answer. */
  @Override
  public boolean connectWith(Credentials credentials, boolean test) throws MWException
  {
    try
    {
      listener.start2();
    }
    catch (MWException e)
    {
      listener.stop();
      throw e;
    }
    connected = true;
    startThreads();
    fireUpdates();
    return true;
  }

  @Override
  public void onDisconnect()
  {
    listener.stop();
    connected = false;
    stopThreads();
  }

  @Override
  protected void unregisterService()
  {
    onDisconnect();
  }

  @Override
  protected void onLevel1Changes(List<LiveTicker> added, List<LiveTicker> removed)
  {
    for (LiveTicker ticker : removed) listener.unsubscribe(ticker);
    for (LiveTicker ticker : added) listener.subscribe(ticker);
  }

  @Override
  protected void onLevel2Changes(List<LiveTicker> added, List<LiveTicker> removed)
  {
    for (LiveTicker ticker : removed) listener.unsubscribeLevel2(ticker.getSymbol(getServiceType()));
    for (LiveTicker ticker : added)
    {
      if (getBook(ticker) == null) setBook(ticker, new DepthBook(ticker));
      listener.subscribeLevel2(ticker.getSymbol(getServiceType()));
    }
  }

  /** What the FenlaBex feed offers: streamed quotes, depth and news; no login, history or trading. */
  static class Definition extends ServiceDefinition
  {
    Definition()
    {
      super(Enums.ServiceType.FENLABEX, "fenlabex", "FenlaBex", "HELP_FENLABEX", null, null, false);
    }

    @Override
    public boolean requiresCredentials() { return false; }

    @Override
    public boolean supportsHistory() { return false; }

    @Override
    public boolean supportsStreaming() { return true; }

    @Override
    public boolean supportsNews() { return true; }

    /**
     * The feed has no lookup: its instruments are those the program names in the feed's symbols,
     * the indexes of SymbolUtil and the continuous futures whose tick and point value it gives.
     */
    @Override
    public List getCommonInstruments()
    {
      List list = new ArrayList();
      list.add(createIndex("SPX.XO", "S&P 500 Index", "USD", null));
      list.add(createIndex("INDU.X", "Dow Jones Industrial Average", "USD", null));
      list.add(createIndex("TRAN.X", "Dow Jones Transportation Average", "USD", null));
      list.add(createIndex("COMPX.X", "NASDAQ Composite Index", "USD", null));
      list.add(createIndex("NDX.X", "NASDAQ 100 Index", "USD", null));
      String[][] futures = { { "ES", "E-Mini S&P 500", "CME" }, { "YM", "Mini Dow Jones Industrial", "CBOT" },
          { "NQ", "E-Mini NASDAQ 100", "CME" }, { "QM", "E-Mini Light Crude Oil", "NYMEX" } };
      for (String[] f : futures)
      {
        String symbol = "@" + f[0] + "#";
        double tick = SymbolUtil.getMinTickForExchange(symbol, f[2], Enums.ServiceType.FENLABEX);
        InstrumentDef def = createFuture(f[0], symbol, f[1], "USD", f[2], Enums.InstrumentType.FUTURE, tick, tick);
        def.setPointValue(SymbolUtil.getPointValueForExchange(symbol, f[2], Enums.ServiceType.FENLABEX));
        list.add(def);
      }
      return list;
    }

    @Override
    public Enums.InstrumentType[] getInstrumentTypes()
    {
      return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.CASH,
          Enums.InstrumentType.FUTURE, Enums.InstrumentType.OPTION, Enums.InstrumentType.FUTURE_OPTION, Enums.InstrumentType.MUTUAL_FUND };
    }
  }
}
