package barchart;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceDefinition;

import ddf.net.Connection;

import java.util.ArrayList;
import java.util.List;


/**
 * The Barchart (ddf) market data service, ServiceType BARCHART: it logs in to the feed server of the server
 * setting (host:port) with the connection's user and password over a ddf Connection, and streams the quotes
 * and order books of the tickers watched (level 1 or 2) through its BarChartListener, which also sets the
 * clock offset from the feed's time messages and has the service reconnect when the feed drops. A data feed:
 * no lookup, history or trading.
 */
public class ChartFeed extends AbstractService
{
  private final BarChartListener listener = new BarChartListener(this);
  private Connection connection;

  public ChartFeed()
  {
    super(new Definition());
  }

  @Override
  public boolean connectWith(ConnectionInfo info, boolean test) throws MWException
  {
    String server = getConnectionInfo().getServer();
    int colon = server == null ? -1 : server.lastIndexOf(':');
    if (colon < 0) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "no feed server (host:port): " + server);
    int port;
    try {
      port = Integer.parseInt(server.substring(colon + 1));
    }
    catch (NumberFormatException e) {
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "no feed server (host:port): " + server);
    }
    Connection conn = new Connection(server.substring(0, colon), port, info.getUsername(),
        info.getPassword());
    conn.addListener(listener);
    int event = conn.login();
    if (event != 1) {
      conn.removeListener(listener);
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, event == 4 ? "login refused" : "no feed server at " + server);
    }
    connection = conn;
    startThreads();
    connectTime = getAdjustedTime();
    connected = true;
    listener.attachConnection(conn);
    fireUpdates();
    return true;
  }

  @Override
  public void onDisconnect()
  {
    close();
  }

  @Override
  protected void unregisterService()
  {
    close();
  }

  private void close()
  {
    if (connection == null) return;
    try {
      listener.detachConnection();
      connection.close();
    }
    finally {
      connection = null;
      connected = false;
      stopThreads();
    }
  }

  /**
   * The feed streams a symbol's quotes and order book together: a ticker is streamed, into its book too, while it
   * is watched at either level.
   */
  @Override
  protected void fireAllUpdates(List<LiveTicker> a1, List<LiveTicker> r1, List<LiveTicker> a2, List<LiveTicker> r2, List<LiveTicker> a3,
      List<LiveTicker> r3)
  {
    List<LiveTicker> add = new ArrayList<>(a1), remove = new ArrayList<>();
    for (LiveTicker t : a2) if (!add.contains(t)) add.add(t);
    List<LiveTicker> watched = getLevel1Tickers();
    watched.addAll(getLevel2Tickers());
    for (List<LiveTicker> l : List.of(r1, r2))
      for (LiveTicker t : l) if (!watched.contains(t) && !remove.contains(t)) remove.add(t);
    for (LiveTicker t : add) if (getBook(t) == null) setBook(t, new DepthBook(t));
    listener.subscribe(add);
    listener.unsubscribe(remove);
    listener.updateDataStream2();
  }

  /**
   * Barchart's definition: quotes and order books of US stocks, indices, futures and currencies after a login;
   * its instruments are the ones below, in Barchart's symbols ('$' an index, '^' a currency pair).
   */
  static class Definition extends ServiceDefinition
  {
    Definition()
    {
      super(ServiceType.BARCHART, "BarChart", "Barchart", null, null, null, false);
    }

    @Override
    public boolean supportsHistory() { return false; }

    @Override
    public boolean supportsStreaming() { return true; }

    @Override
    public InstrumentType[] getInstrumentTypes()
    {
      return new InstrumentType[] { InstrumentType.STOCK, InstrumentType.INDEX, InstrumentType.FUTURE, InstrumentType.CASH };
    }

    @Override
    public List getCommonInstruments()
    {
      List list = new ArrayList();
      list.add(createStock("AAPL", "Apple Inc.", "USD", "NASDAQ"));
      list.add(createStock("MSFT", "Microsoft Corp.", "USD", "NASDAQ"));
      list.add(createIndex("$SPX", "S&P 500 Index", "USD", "CBOE"));
      list.add(createForex("^EURUSD", "Euro / US Dollar", "FOREX", .00001, .0001));
      return list;
    }
  }
}
