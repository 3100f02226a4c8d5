/*
 * Tests ServiceHome's store of bars and ticks and the larger bars it builds from them, the replay
 * account's fills, positions, trade rows and balance, combo orders, and how connectors connect,
 * disconnect and unregister. Each test gives its instruments a symbol of its own, and they stay in
 * the static registries. This class does not restore those registries, so the connection tests
 * unregister what they registered in a finally block. A DataRequest takes a size in minutes, 0 for
 * ticks, and a flag for regular hours only.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.ReplayAccount;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceHomeTest
{
  /**
   * One minute in milliseconds; times in these tests are multiples of it.
   */
  static final long MIN=60000L;

  /**
   * Empty bars of size 1 starting at the given times, in the order given; the broker below also
   * uses bars(start, end) to answer with two bars.
   */
  static List<Bar> bars(long... times)
  {
    List<Bar> list=new ArrayList<>();
    for (long t : times) list.add(new Bar(BarSize.getBarSize(1), t));
    return list;
  }

  @Test
  void storedBarsComeBackForARequestInTimeOrder() throws Exception
  {
    MWInstrument instr=new MWInstrument("STORED1", Enums.InstrumentType.STOCK, "NYSE", "USD");
    // Stored out of order and in two calls (1, 3, 5, then 2, 4 minutes); the request for 2 to 4
    // minutes expects 2, 3 and 4, so both ends are inclusive and the result is sorted.
    ServiceHome.storeBars(instr, bars(5*MIN, 1*MIN, 3*MIN), false);
    ServiceHome.storeBars(instr, bars(2*MIN, 4*MIN), false);

    List got=ServiceHome.getBars(new DataRequest(null, instr, 1, false), 2*MIN, 4*MIN);

    assertEquals(3, got.size());
    for (int i=0; i<got.size(); i++) assertEquals((i+2)*MIN, ((Bar)got.get(i)).getStartTime());
    // Size 1440 builds one day bar from the five stored minutes; a range with nothing stored and a
    // request with no service give an empty list.
    assertEquals(1, ServiceHome.getBars(new DataRequest(null, instr, 1440, false), 0, 10*MIN).size(), "a day made of the stored minutes");
    assertTrue(ServiceHome.getBars(new DataRequest(null, instr, 1, false), 10*MIN, 20*MIN).isEmpty(), "none stored in the range, no service: nothing");
  }

  @Test
  void weeklyBarsStartOnMondayAndMonthlyOnTheMonthsFirstDay() throws Exception
  {
    MWInstrument instr=new MWInstrument("DAYS1", Enums.InstrumentType.STOCK, "NYSE", "USD");
    // UTC makes the week and month boundaries fall on the stored midnights.
    instr.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    long day=1440*MIN, monday=1704067200000L; // Monday 1 Jan 2024
    List<Bar> days=new ArrayList<>();
    // Seventy daily bars with a volume equal to their index, so a week's volume shows which days
    // it holds: the first week sums 0 to 6, which is 21.
    for (int i=0; i<70; i++) { days.add(new Bar(BarSize.getBarSize(1440), monday+i*day)); days.get(i).setVolume(i); }
    ServiceHome.storeBars(instr, days, false);

    // Seventy days from a Monday make exactly 10 weeks of 7.
    List weeks=ServiceHome.getBars(new DataRequest(null, instr, 10080, false), monday, monday+70*day);
    assertEquals(10, weeks.size());
    assertEquals(0+1+2+3+4+5+6, ((Bar)weeks.get(0)).getVolume(), "the first week holds Monday to Sunday");
    assertEquals(monday+7*day, ((Bar)weeks.get(1)).getStartTime());
    // Size 43200 groups by calendar month: January's 31 days put February at day 31, and 2024's
    // 29-day February puts March at day 60, giving 3 months in 70 days.
    List months=ServiceHome.getBars(new DataRequest(null, instr, 43200, false), monday, monday+70*day);
    assertEquals(3, months.size());
    assertEquals(monday+31*day, ((Bar)months.get(1)).getStartTime(), "1 Feb");
    assertEquals(monday+60*day, ((Bar)months.get(2)).getStartTime(), "1 Mar 2024");
  }

  @Test
  void storedBarIsReplacedOnlyWhenAsked() throws Exception
  {
    MWInstrument instr=new MWInstrument("STORED2", Enums.InstrumentType.STOCK, "NYSE", "USD");
    // A bar stored for a time that already has one keeps the old bar unless the replace flag is
    // true.
    ServiceHome.storeBars(instr, bars(MIN), false);
    List<Bar> second=bars(MIN);
    ServiceHome.storeBars(instr, second, false);
    assertNotSame(second.get(0), ServiceHome.getBars(new DataRequest(null, instr, 1, false), 0, MIN).get(0));
    ServiceHome.storeBars(instr, second, true);
    assertSame(second.get(0), ServiceHome.getBars(new DataRequest(null, instr, 1, false), 0, MIN).get(0));
  }

  @Test
  void importedTicksComeBackForATickRequestInTimeOrder() throws Exception
  {
    MWInstrument instr=new MWInstrument("TICKS1", Enums.InstrumentType.STOCK, "NYSE", "USD");
    // Two ticks share time 2000; the test expects sorting by time to keep their import order, 10.5
    // before 10.25.
    ServiceHome.storeTicks(instr, List.of(TickFactory.create(10.5f, 3, 2000L), TickFactory.create(10f, 1, 1000L), TickFactory.create(10.25f, 2, 2000L)));
    DataRequest ticks=new DataRequest(null, instr, 0, false);

    List got=ServiceHome.getBars(ticks, 0, 5000L);
    assertEquals(3, got.size(), "ticks of one time are all kept");
    assertEquals(10f, ((Tick2)got.get(0)).getPrice());
    assertEquals(10.5f, ((Tick2)got.get(1)).getPrice());
    assertEquals(10.25f, ((Tick2)got.get(2)).getPrice());

    // An import that spans only 2000 ms removes both stored ticks of that time and keeps the one
    // at 1000, leaving 2.
    ServiceHome.storeTicks(instr, List.of(TickFactory.create(11f, 1, 2000L)));
    got=ServiceHome.getBars(ticks, 0, 5000L);
    assertEquals(2, got.size(), "a new import replaces the ticks of its time range");
    assertEquals(11f, ((Tick2)got.get(1)).getPrice());
  }

  /** Stored 5-minute bars of 10:00-14:55 asked for at 5 minutes, regular hours only: those of the 11:00-13:00 session. */
  @Test
  void aRegularHoursRequestAtTheStoredSizeKeepsTheSessionsBars() throws Exception
  {
    // Trading hours overridden to minutes 660 to 780 of the UTC day, the 11:00-13:00 session.
    MWInstrument instr=new MWInstrument("RTH5", Enums.InstrumentType.STOCK, "NYSE", "USD")
    {
      @Override
      public TradingHours getTradingHours() { return new TradingHours(null, null, java.util.TimeZone.getTimeZone("UTC"), 660, 780, 660, 780, false); }
    };
    long ten=1704103200000L; // Monday 1 Jan 2024 10:00 UTC
    List<Bar> bars=new ArrayList<>();
    // Sixty 5-minute bars from 10:00 cover 10:00 to 14:55.
    for (int i=0; i<60; i++) bars.add(new Bar(BarSize.getBarSize(5), ten+i*5*MIN));
    ServiceHome.storeBars(instr, bars, false);

    // With the regular-hours flag, two session hours of 12 bars each give 24, the first at 11:00,
    // sixty minutes after the first stored bar.
    List got=ServiceHome.getBars(new DataRequest(null, instr, 5, true), ten, ten+300*MIN);
    assertEquals(24, got.size());
    assertEquals(ten+60*MIN, ((Bar)got.get(0)).getStartTime());
  }

  /**
   * A registered account that reports itself a replay account, so the replay tests expect its
   * orders to fill against the ticker's quotes with no broker.
   */
  static Account replayAccount(String id)
  {
    Account a=new Account(id)
    {
      @Override
      public boolean isReplay() { return true; }
    };
    ServiceHome.addAccount(a);
    return a;
  }

  /** A broker not connected (after a Disconnect its orders' checks still ask it to reload) leaves the positions the tickers show, another broker's. */
  @Test
  void aReloadOfABrokerNotConnectedLeavesTheTickersPositions() throws Exception
  {
    LiveTicker ticker=LiveTicker.get(new MWInstrument("HELD1", Enums.InstrumentType.STOCK, "NYSE", "USD"));
    ticker.setPosition(4); // as a connected broker's positions set it
    // An OEC connector that is created but never connected; its reload must not zero the ticker's
    // position.
    ConnectorTable.create(Enums.ServiceType.OEC).loadOrdersAndPositions();
    assertEquals(4, ticker.getPosition());
  }

  @Test
  void replayOrderFillsAndUpdatesThePosition() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY1", Enums.InstrumentType.STOCK, "NYSE", "USD");
    Account account=replayAccount("REPLAY-ACCT-1");
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 99f);
    ticker.update(TickType.ASK_PRICE, 100f);

    // A market buy fills at the ask, 100; a position is keyed by the account id and the instrument
    // key joined by a colon.
    ServiceHome.buyMarket(ticker, account, 2, null);
    Position pos=PositionDirectory.find("REPLAY-ACCT-1:"+instr.getKey());
    assertNotNull(pos);
    assertEquals(2, pos.getQuantity());
    assertEquals(100f, pos.getAvgPrice(), 1e-6);

    ticker.update(TickType.ASK_PRICE, 110f);
    // A second fill of 2 at the new ask of 110 gives 4 at an average of (2*100+2*110)/4 = 105.
    ServiceHome.buyMarket(ticker, account, 2, null);
    assertEquals(4, pos.getQuantity());
    assertEquals(105f, pos.getAvgPrice(), 1e-6, "average of the two fills");

    // The sell fills at the bid of 99: 396 received against 420 paid is a P&L of -24, summed over
    // the three trade rows.
    ServiceHome.sellMarket(ticker, account, 4, null);
    assertEquals(0, pos.getQuantity());
    List<TradeHistory> trades=TradeHistoryDirectory.getByInstrument(MWInstrument.create(instr));
    assertEquals(3, trades.size(), "each fill is listed on the Trades page");
    assertEquals(4*99-(2*100+2*110), trades.stream().mapToDouble(TradeHistory::getPnl).sum(), 1e-6, "the sell's P&L");
  }

  @Test
  void replayLimitOrderWaitsUntilThePriceReachesIt() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY2", Enums.InstrumentType.STOCK, "NYSE", "USD");
    Account account=replayAccount("REPLAY-ACCT-2");
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 99f);
    ticker.update(TickType.ASK_PRICE, 100f);

    // A buy limit at 95, under the ask of 100, stays working: no fill and no position.
    MWOrder order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 1, 95f);
    ServiceHome.submitOrder(order, null);
    assertFalse(order.isFilled());
    assertNull(PositionDirectory.find("REPLAY-ACCT-2:"+instr.getKey()));
  }

  @Test
  void aReplayFillsRowTakesTheReplayedTimeQuoteAndCommission() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY5", Enums.InstrumentType.STOCK, "NYSE", "USD");
    instr.setUseDefaultCommission(false);
    // The instrument's own commission is a base of 1 plus 0.01 a share, so 7 shares cost 1 +
    // 7*0.01 = 1.07.
    instr.setBaseCost(1);
    instr.setUnitCost(0.01);
    ReplaySettings settings=new ReplaySettings();
    settings.setIncludeCommission(true);
    Account account=new ReplayAccount(settings);
    ServiceHome.addAccount(account);
    LiveTicker ticker=LiveTicker.get(instr);
    // a live last, then the chart's replay plays an older tick
    ticker.update(TickType.LAST_PRICE, 53.76f);
    // The replayed tick takes over from the live last: the fill's time and its price, 49.94, come
    // from it, and the position shows it as its last price.
    ServiceHome.setReplayedTick(ticker, TickFactory.create(49.94f, 100, 1_797_000_000_000L));

    ServiceHome.buyMarket(ticker, account, 7, null);
    TradeHistory row=TradeHistoryDirectory.getByInstrument(MWInstrument.create(instr)).get(0);
    assertEquals(1_797_000_000_000L, row.getExecTime(), "the replayed tick's time");
    assertEquals(49.94f, row.getPrice(), 1e-6);
    assertEquals(1.07, row.getCommission(), 1e-9, "the instrument's commission");
    assertEquals(49.94f, PositionDirectory.find(account.getAccountID()+":"+instr.getKey()).getProperty(LiveTicker.F_LAST_PRICE), "the replayed last");
  }

  @Test
  void aReplayRoundTripMovesTheAccountsBalanceByItsPnlLessCommission() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY6", Enums.InstrumentType.STOCK, "NYSE", "USD");
    instr.setUseDefaultCommission(false);
    instr.setBaseCost(2.5);
    // an account of its own: the replay settings' account id
    Account account=new ReplayAccount(new ReplaySettings(new org.json.JSONObject("{\"accountID\":\"REPLAY-ACCT-6\",\"cashBalance\":25000,\"includeCommission\":true}")));
    ServiceHome.addAccount(account);
    LiveTicker ticker=LiveTicker.get(instr);
    ServiceHome.setReplayedTick(ticker, TickFactory.create(21.65f, 100, 1_797_000_000_000L));
    // Bought 100 at the replayed 21.65, with a commission of 2.5.
    ServiceHome.buyMarket(ticker, account, 100, null);
    // the replay plays on: the open position's P&L is the account's unrealized P&L
    ServiceHome.setReplayedTick(ticker, TickFactory.create(22f, 100, 1_797_000_060_000L));
    // At 22 the open position shows 100*(22-21.65) = 35 unrealized, and the balance has lost only
    // the buy's commission.
    ticker.update(TickType.LAST_PRICE, 22f);
    assertEquals(35, account.getUnrealizedPL(), 1e-3);
    assertEquals(25000-2.5, account.getBalance(), 1e-3, "the buy's commission");

    ServiceHome.setReplayedTick(ticker, TickFactory.create(23.25f, 100, 1_797_000_120_000L));
    // Sold at 23.25: 100*(23.25-21.65) = 160 gained, less two commissions of 2.5, so the balance
    // ends 155 over 25000, session and total P&L are 155, and nothing is unrealized.
    ServiceHome.sellMarket(ticker, account, 100, null);
    assertEquals(25000+160-5, account.getBalance(), 1e-3);
    assertEquals(155, account.getSessionPL(), 1e-3);
    assertEquals(0, account.getUnrealizedPL(), 1e-3);
    assertEquals(155, account.getTotalPL(), 1e-3);
  }

  /** The replay account refuses an order of no quantity, as the brokers' servers do: nothing fills, no row nor position follows */
  @Test
  void aReplayOrderOfNoQuantityIsRefused() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY7", Enums.InstrumentType.STOCK, "NYSE", "USD");
    Account account=new ReplayAccount(new ReplaySettings(new org.json.JSONObject("{\"accountID\":\"REPLAY-ACCT-7\"}")));
    ServiceHome.addAccount(account);
    LiveTicker ticker=LiveTicker.get(instr);
    ServiceHome.setReplayedTick(ticker, TickFactory.create(21.65f, 100, 1_797_000_000_000L));
    // A market order of quantity 0; submitting it must throw INCORRECT_QUANTITY and leave no fill,
    // trade row or position.
    MWOrder order=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, Enums.OrderAction.BUY, Enums.TIF.DAY, 0);
    MWException e=assertThrows(MWException.class, () -> ServiceHome.submitOrder(order, null));
    assertTrue(e.isError(ErrorCodes.INCORRECT_QUANTITY));
    assertFalse(order.isFilled());
    assertTrue(TradeHistoryDirectory.getByInstrument(MWInstrument.create(instr)).isEmpty());
    assertNull(PositionDirectory.find(account.getAccountID()+":"+instr.getKey()));
  }

  @Test
  void comboOrderPlacesItsEntryWithTheExitsOfItsName() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY3", Enums.InstrumentType.STOCK, "NYSE", "USD");
    // A tick of 0.25 makes ten ticks 2.5.
    instr.setMinTick(0.25);
    Account account=replayAccount("REPLAY-ACCT-3");
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 99f);
    ticker.update(TickType.ASK_PRICE, 100f);

    // MKT_SL buys 1 at market, filled at the ask of 100, then places two sells with one OCA id: a
    // stop at 100-2.5 = 97.5 and a limit at 100+2.5 = 102.5.
    ServiceHome.placeComboOrder(Enums.OrderCombo.MKT_SL, ticker, account, Enums.OrderAction.BUY, 1, Enums.TIF.DAY, null, null);
    assertEquals(1, PositionDirectory.find("REPLAY-ACCT-3:"+instr.getKey()).getQuantity(), "the entry filled");
    MWOrder stop=null, target=null;
    // Only the unfilled orders are the exits: the stop order is the stop, and the other is the
    // target.
    for (MWOrder o : OrderDirectory.findOrders(instr))
    {
      if (o.isFilled()) continue;
      assertEquals(Enums.OrderAction.SELL, o.getAction());
      if (o.isStop()) stop=o;
      else target=o;
    }
    assertEquals(97.5f, stop.getStopPrice(), 1e-6, "ten ticks under the fill");
    assertEquals(102.5f, target.getLimitPrice(), 1e-6, "ten ticks over the fill");
    assertNotNull(stop.getOCAId());
    assertEquals(stop.getOCAId(), target.getOCAId(), "one exit cancels the other");
  }

  @Test
  void ocoComboPlacesTwoWorkingOrdersInOneGroup() throws Exception
  {
    MWInstrument instr=new MWInstrument("REPLAY4", Enums.InstrumentType.STOCK, "NYSE", "USD");
    instr.setMinTick(0.25);
    Account account=replayAccount("REPLAY-ACCT-4");
    LiveTicker ticker=LiveTicker.get(instr);
    ticker.update(TickType.BID_PRICE, 99f);
    ticker.update(TickType.ASK_PRICE, 100f);

    // OCO_LIMIT places a buy limit at the bid, 99, and a sell limit at the midpoint 99.5 plus ten
    // ticks of 0.25, which is 102; neither fills, and both share one OCA id.
    ServiceHome.placeComboOrder(Enums.OrderCombo.OCO_LIMIT, ticker, account, Enums.OrderAction.BUY, 1, Enums.TIF.DAY, null, null);
    List<MWOrder> orders=OrderDirectory.findOrders(instr);
    assertEquals(2, orders.size());
    // The two orders may come back in either order, so each is picked by its side.
    MWOrder buy=orders.get(0).isBuy() ? orders.get(0) : orders.get(1), sell=orders.get(0).isBuy() ? orders.get(1) : orders.get(0);
    assertEquals(99f, buy.getLimitPrice(), 1e-6, "a buy limit at the bid");
    assertEquals(102f, sell.getLimitPrice(), 1e-6, "a sell limit ten ticks over the midpoint");
    assertFalse(buy.isFilled() || sell.isFilled());
    assertEquals(buy.getOCAId(), sell.getOCAId());
  }

  /**
   * A service whose connect throws a plain IllegalStateException, to check that ServiceHome turns
   * it into an MWException; QuoteTest also uses it as a service it never connects.
   */
  static class FailingService extends AbstractService
  {
    FailingService(ServiceDefinition settings) { super(settings); }

    @Override
    public boolean connectWith(ConnectionInfo info, boolean test)
    {
      throw new IllegalStateException("host unreachable");
    }
  }

  /**
   * An IB definition that reports it requires no credentials.
   */
  static ServiceDefinition session()
  {
    return new ServiceDefinition(Enums.ServiceType.IB, "test", "Test", null, null, null, false)
    {
      @Override
      public boolean requiresCredentials() { return false; }
    };
  }

  @Test
  void connectFailureReachesTheCallerAsMWException()
  {
    FailingService service=new FailingService(session());
    // The registration is undone in finally, because this class does not restore the global
    // registries.
    ServiceConnection cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.IB, "failing"));
    try
    {
      // The test expects the IllegalStateException to arrive wrapped as E_CONNECTION_FAILED and
      // the connection to stay unconnected.
      MWException ex=assertThrows(MWException.class, () -> ServiceHome.connect(cs));
      assertTrue(ex.isError(ErrorCodes.E_CONNECTION_FAILED));
      assertFalse(cs.isConnected());
    }
    finally
    {
      ServiceHome.unregister(cs);
    }
  }

  static class LinkService extends AbstractService
  {
    /**
     * Counts the calls to connectWith, so the test can see whether a refresh logs in again.
     */
    int logins;

    LinkService() { super(session()); }

    @Override
    public boolean connectWith(ConnectionInfo info, boolean test)
    {
      logins++;
      // connected is the base class's flag; onDisconnect clears it.
      connected=true;
      return true;
    }

    @Override
    public void onDisconnect() { connected=false; }
  }

  @Test
  void disconnectDropsTheLinkAndLogsInNoMore() throws Exception
  {
    LinkService service=new LinkService();
    ServiceConnection cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.IB, "link"));
    try
    {
      assertTrue(ServiceHome.connect(cs));
      // The test expects refreshServices to drop a connected service's link without calling
      // connectWith again, which leaves logins at 1.
      ServiceHome.refreshServices();
      assertFalse(cs.isConnected(), "the console's Disconnect and the shutdown drop the link");
      assertEquals(1, service.logins, "and ask for no login again");
    }
    finally
    {
      ServiceHome.unregister(cs);
    }
  }

  /** A connector that extends BrokerService alone, as some do. */
  static class BrokerOnlyService extends BrokerService
  {
    BrokerOnlyService(ServiceDefinition settings) { super(settings); }

    /**
     * Set by the overrides below, so the test can see that ServiceHome called them.
     */
    boolean tradesLoaded, closed;

    @Override
    public boolean connectWith(Credentials credentials, boolean test)
    {
      connected=true;
      return true;
    }

    /**
     * Two empty bars, one at the start and one at the end of the request.
     */
    @Override
    public List getHistory(DataRequest request, long start, long end) { return bars(start, end); }

    @Override
    public void onReset() { tradesLoaded=true; }

    @Override
    protected void unregisterService() { closed=true; }
  }

  @Test
  void connectorOfBrokerServiceAloneIsRoutedDataAndLoadsItsTrades() throws Exception
  {
    BrokerOnlyService service=new BrokerOnlyService(session());
    ServiceConnection cs=ServiceHome.register(service, new ConnectionInfo(Enums.ServiceType.ZALVADEX, "broker-only"));
    try
    {
      // Connecting is expected to call onReset once orders and positions have loaded.
      ServiceHome.connect(cs);
      assertTrue(service.tradesLoaded, "the fills load after orders and positions");
      MWInstrument instr=new MWInstrument("ROUTED1", Enums.InstrumentType.STOCK, "NYSE", "USD");
      // Setting the source to this connection's id routes the instrument's bars and quotes to this
      // service.
      instr.setSource(cs.getConnection().getConnectionID());

      // getHistory answers the 7-to-8-minute request with two bars, one at each end.
      assertEquals(2, ServiceHome.getBars(new DataRequest(null, instr, 1, false), 7*MIN, 8*MIN).size(), "the connector's bars");
      LiveTicker ticker=LiveTicker.get(instr);
      // A level-1 subscription made through the routed service is recorded on the service itself.
      ServiceHome.getRealTimeService(instr).registerLevel1(ticker);
      assertTrue(service.isSubscribedLevel1(ticker), "its quotes");
      ServiceHome.getRealTimeService(instr).unregisterLevel1(ticker);
      assertFalse(service.isSubscribedLevel1(ticker));
    }
    finally
    {
      ServiceHome.unregister(cs);
    }
    // Unregistering the connection calls unregisterService.
    assertTrue(service.closed, "a connection that leaves closes its services");
  }

  @Test
  void ordersOfAnAccountWithoutBrokerAreRefused()
  {
    // A plain account that is not a replay account; a market buy on it must throw
    // E_PLACE_ORDER_NO_BROKER.
    Account account=new Account("NO-BROKER-1");
    MWInstrument instr=new MWInstrument("NOBROKER", Enums.InstrumentType.STOCK, "NYSE", "USD");
    MWException ex=assertThrows(MWException.class, () -> ServiceHome.buyMarket(LiveTicker.get(instr), account, 1, null));
    assertTrue(ex.isError(ErrorCodes.E_PLACE_ORDER_NO_BROKER));
  }

  /** Data cleared (the chart's CLEAR_DATA, Configure > CLEAR_ALL_DATA) stays cleared after the quit writes the store and the next start reads it */
  @Test
  void clearedDataStaysClearedAfterARestart() throws Exception
  {
    app.chart.ChartFx.start();
    MWInstrument hxd=new MWInstrument("HXD", Enums.InstrumentType.STOCK, "NYSE", "USD"), hxt=new MWInstrument("HXT", Enums.InstrumentType.STOCK, "NYSE", "USD");
    ServiceHome.storeBars(hxd, bars(MIN, 2*MIN), false);
    List<Tick2> ticks=new ArrayList<>();
    ticks.add(TickFactory.create(10, 1, 0, 0, 0, 0, MIN));
    ServiceHome.storeTicks(hxt, ticks);
    // The first save writes both instruments' data; after HXD is cleared, the second save must
    // leave its bars out of the files that loadCacheFiles then reads back.
    ServiceHome.saveCacheFiles();
    ServiceHome.clearCache(hxd);
    ServiceHome.saveCacheFiles();
    ServiceHome.loadCacheFiles();
    assertTrue(ServiceHome.getStoredSizes(hxd).isEmpty(), "HXD's bars stay cleared");
    assertEquals(1, ServiceHome.getStoredTicks(hxt, 0, 10*MIN).size(), "HXT's ticks, not cleared, come back");
    // clearAllData(null) also clears HXT's ticks, and they stay cleared through another save and
    // load.
    ServiceHome.clearAllData(null);
    ServiceHome.saveCacheFiles();
    ServiceHome.loadCacheFiles();
    assertTrue(ServiceHome.getStoredTicks(hxt, 0, 10*MIN).isEmpty(), "HXT's ticks stay cleared");
  }
}
