/*
 * Keeps the live market state of one instrument and announces its changes as property-change
 * events: level 1 quote, range and fundamental fields, option greeks, position and P&L figures, a
 * capped in-memory tick history, rolling one-minute bars and a volume-at-price histogram. Feeds
 * push values in through update, which maps a TickType through typeMap to a property name, stores
 * the value when it differs, fires it and then fires the fields derived from it; trades come in
 * through recordTick and depth books through notifyBookUpdate. Subscriptions drive the feed: a
 * listener added to an idle ticker registers level 1 with the real-time service, the first depth
 * listener registers level 2, and removing the last listener schedules a delayed check that drops
 * the ticker from the static directory and unregisters it. The directory holds one ticker per
 * instrument, created on demand by get, and cash tickers are also indexed by currency pair so
 * getConverter can find direct or cross rates when offline.
 */
package com.melsanex.platform.databean;

import static com.melsanex.common.CollectionUtil.equal;
import static com.melsanex.common.CollectionUtil.inArray;
import static com.melsanex.common.CollectionUtil.isBlank;
import static com.melsanex.common.CollectionUtil.toBoolean;
import static com.melsanex.common.CollectionUtil.toDate;
import static com.melsanex.common.CollectionUtil.toDouble;
import static com.melsanex.common.CollectionUtil.toFloat;
import static com.melsanex.common.CollectionUtil.toInt;
import static com.melsanex.common.CollectionUtil.toText;

import base.ObservableBean;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import app.util.ListenerList;
import app.columns.Column;
import app.columns.QuoteFields;
import app.columns.SymbolColumns;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.OptionCalculator;
import com.melsanex.platform.common.OptionValues;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.sdk.common.DOMSnapshot;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Enums.Service;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.BookLevel;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Both an observer and an observable: the instrument's own property events are re-fired to this
 * ticker's listeners, while feed values, trades and depth books are pushed in from outside.
 * compareTo sorts by exchange and then by symbol.
 */
@SuppressWarnings({ "rawtypes", "deprecation" })
public class LiveTicker extends ObservableBean implements Ticker, PropertyChangeListener, Comparable<LiveTicker>
{
  /* The attribute fields for the symbol values */

  private float dayVolume = 0;
  private float yesterdayVolume = 0;
  private float lastPrice = 0;
  // Holds the last price as it was before the latest change; update and setLastPrice shift it, and
  // clear zeroes it along with lastPrice.
  private float prevLastPrice = 0;
  // Kept only through getLastPriceSequence and setLastPriceSequence; nothing else in this class
  // reads or writes it.
  private long lastPriceSequence = 0;
  private float lastSize = 0;
  // Trade time as delivered with LAST_TIMESTAMP ticks; format renders it through formatTime and
  // leaves it blank while it is 0.
  private long lastTimestamp = 0;
  private float shortable = 0;
  private float open = 0;
  private float close = 0;

  // Derived change figures: only updateChange writes them, from a new last price (or the bid when
  // level 1 prices aren't supported) measured against the close, or the open when there is no
  // close.
  private float change = 0;
  private float changePer = 0;
  private float invChange = 0;
  private float invChangePer = 0;

  // Distances of the last price from the open, high and low, each divided by the same reference
  // price that updateChange uses for the change figures.
  private float percentOffHigh = 0;
  private float percentOffLow = 0;
  private float percentOffOpen = 0;
  // Written only by updateDailyRange as the rounded difference of high and low, whenever a HIGH or
  // LOW value changes.
  private float dayRange = 0;
  private float avgVolume = 0;
  private float low13Week = 0;
  private float high13Week = 0;
  private float low26Week = 0;
  private float high26Week = 0;
  private float low52Week = 0;
  private float high52Week = 0;
  private float lowCalendarYear = 0;
  private float highCalendarYear = 0;
  private float lowLife = 0;
  private float highLife = 0;
  private Date low52WeekDate;
  private Date high52WeekDate;
  private Date lowYearDate;
  private Date highYearDate;

  private float dividendYield = 0;
  private double dividendAmount = 0;
  private float dividendRate = 0;
  private Date dividendPayDate = null;
  private Date exDividendDate = null;
  private boolean halted = false;
  // Start as empty strings, so getProperty and format return "" for them until the first exchange
  // tick arrives; LAST_EXCHANGE is also fed by recordTick from each trade's exchange code.
  private String bidExchange = "";
  private String askExchange = "";
  private String lastExchange = "";

  private float PE = 0;
  private float priceToBookRatio = 0;
  private float impliedVolatility  = 0;
  private float historicalVolatility = 0;
  private int openInterest = 0;
  private float timeValue = 0;
  private int daysToExpire = 0;
  private float beta = 0;
  private float delta = 0;
  private float gamma = 0;
  private float theta = 0;
  private float vega = 0;
  private float rho = 0;
  private float theoreticalValue = 0;
  private float theoreticalPrice = 0;
  private float intrinsicValue = 0;

  private float bidImpliedVolatility  = 0;
  private float bidTimeValue = 0;
  private float bidBeta = 0;
  private float bidDelta = 0;
  private float bidGamma = 0;
  private float bidTheta = 0;
  private float bidVega = 0;
  private float bidRho = 0;

  private float askImpliedVolatility  = 0;
  private float askTimeValue = 0;
  private float askBeta = 0;
  private float askDelta = 0;
  private float askGamma = 0;
  private float askTheta = 0;
  private float askVega = 0;
  private float askRho = 0;

  private float high = 0;
  private float low = 0;
  private float askPrice = 0;
  private float bidPrice = 0;
  // The quote before the latest ask or bid change, shifted by update each time the stored side
  // changes; clear zeroes them together with the current quote.
  private float prevAskPrice = 0;
  private float prevBidPrice = 0;
  private float askSize = 0;
  private float bidSize = 0;
  private float limitUpPrice = 0;
  private float limitDownPrice = 0;
  // Stored and returned as given; nothing else in this class uses it.
  private String rateId;

  private int shortInterest = 0;
  private double EPS = 0;
  private Date EPSDate = null;
  private double EPSDiluted = 0;
  private Date EPSDilutedDate = null;
  private double nextYearEPS = 0;
  private double EPSGrowth5Year = 0;
  private float percentHeld = 0;
  private String leaps;
  private double currentAssets;
  private double currentLiabilities;
  private Date balanceSheetDate;
  private double longTermDebt = 0;
  private double commonSharesOutstanding;
  private float yearEndClose;
  private double marketCap;
  private double supply;
  private double yield7Day;
  private float avgMaturityDays;
  private double netAssetValue;
  private double netAssetValue2;
  private float percentOffAvgVolume;
  private float settle;
  private Date settlementDate;

  private String dealable;
  private String domain;
  private float rollSell = 0;
  private float rollBuy = 0;
  private float mmr = 0;
  private float pipCost = 0;


  // Built lazily inside the first background option calculation and reused for all later ones on
  // this ticker.
  private OptionCalculator calculator;
  // Set before a calculation task is submitted and cleared in that task's finally block, so
  // updateOptionFields drops requests while one is running instead of queuing them.
  private boolean calcInProgress = false;
  // Once filled by isCalculateOptionFields the answer is kept for the life of the ticker, even if
  // the service's columns change later.
  private Boolean calcOptionValues = null; // null value means we haven't checked yet
  // -1 until the first calculation finishes; updateOptionFields ignores requests that come less
  // than 1000 ms after this time.
  private long lastCalculated = -1;
  // Copied from the instrument at construction; updateOptionFields returns at once for
  // non-options.
  private boolean isOption = false;


  // Position and P&L state is written only through its setters, reset and clearPositions; feed
  // values passed to update never touch it.
  private float position = 0;
  private double marketValue = 0;
  private float avgPrice = 0;
  private double unrealizedPnL = 0;
  private double realizedPnL = 0;

  // Protected because get creates tickers, as InstrumentImpl or CustomTicker, and keeps them in
  // the directory. The ticker subscribes to its instrument here, so instrument property events
  // reach this ticker's listeners through propertyChange until destroyTicker unsubscribes it.
  protected LiveTicker(MWInstrument instrument)
  {
    super(false);
    this.instrument = instrument;
    this.isOption = instrument.isOption();

    instrument.addPropertyChangeListener(this);
  }

  // Passes the instrument's event on unchanged to this ticker's listeners, without recording a
  // time in propertyTime as the named firePropertyChange overloads do.
  public void propertyChange(PropertyChangeEvent event)
  {
    firePropertyChange(event);
  }

  public String getKey()
  {
    return instrument.getKey();
  }

  // Does nothing; doRelease and deleteTicker do the teardown through destroyTicker.
  public void destroy()
  {
  }

  // Tears the ticker down after it has left the directory. Local listener lists are emptied first;
  // then, holding the directory lock and ServiceHome's lock, level 1 and level 2 are unregistered
  // with the real-time service, the ServiceHome registration is dropped, the tick history is
  // cleared and an option detaches from its underlying. Exceptions are printed and the finally
  // block still releases ServiceHome's lock. Both callers, doRelease and deleteTicker, remove the
  // ticker from the directory before calling.
  protected void destroyTicker()
  {
    // removeAllListeners goes through release, which may schedule another doRelease; that later
    // run finds this ticker no longer in the directory and does nothing.
    if (hasListeners()) removeAllListeners();

    if (!ServiceHome.isQuiet()) CollectionUtil.LOG.info("LiveTicker::destroyTicker() destroying ticker: " + getKey());
    instrument.removePropertyChangeListener(this);
    domListeners.clear();
    tickListeners.clear();
    depthListeners.clear();
    synchronized (directory)
    {
      try
      {
        ServiceHome.lock();
        AbstractService svc = ServiceHome.getRealTimeService(getInstrument());
        if (svc != null)
        {
          // Both levels are unregistered whichever was in use; when no real-time service is found,
          // only the ServiceHome registration below is dropped.
          svc.unregisterLevel1(this);
          svc.unregisterLevel2(this);
        }
        ServiceHome.unregisterTicker(this);
        // The tick history is cleared under its own lock, nested inside the directory and
        // ServiceHome locks.
        synchronized (tickHistory) { this.tickHistory.clear(); }
        if (rootListener != null && instrument.isOption())
        {
          // An option detaches from its underlying's ticker. Only a ticker that is already loaded
          // is looked up.
          LiveTicker lt = (LiveTicker)directory.get(instrument.getUnderlyingInstrument());
          if (lt != null) lt.removePropertyChangeListener(rootListener);
        }
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        ServiceHome.unlock();
      }
    }
  }

  // Static, so shared by every ticker: time of the last max-tickers warning shown by
  // registerLevel1, which limits that warning to once per 10000 ms across the application.
  static long cLastMaxTickersMsg = 0;

  // Per-ticker lock for the listener-empty test and add in the add methods. new String makes a
  // distinct object for each ticker, so two tickers never share the monitor as they could with an
  // interned literal; the time and random number only make the text differ.
  private String SYNC = new String("PROPERTY_SYNC: " + System.currentTimeMillis() + ":" + CollectionUtil.randomInt(0, 999999));

  // Registers level 1 when this add finds no property listener; unlike the named-property overload
  // and addTickListener, existing tick listeners aren't counted, so with tick listeners present
  // the first property listener still triggers registerLevel1. The test and add happen under SYNC,
  // but registerLevel1 runs after SYNC is released, so ServiceHome's lock is never taken while
  // SYNC is held.
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    boolean wasEmpty = false;
    synchronized(SYNC)
    {
      wasEmpty = !hasListeners();
      super.addPropertyChangeListener(listener);
    }
    if (wasEmpty) registerLevel1();
  }

  // Level 1 is registered only when the ticker had neither property listeners nor tick listeners
  // before this add.
  @Override
  public void addPropertyChangeListener(String property, PropertyChangeListener listener)
  {
    boolean wasEmpty = false;
    synchronized(SYNC)
    {
      wasEmpty = !hasListeners() && tickListeners.isEmpty();
      super.addPropertyChangeListener(property, listener);
    }
    if (wasEmpty) registerLevel1();
  }

  // Same rule as the named-property add: level 1 is registered only when this is the first
  // listener of either kind. The tickDispatcher reaches here too, through
  // addListener(TickOperation).
  public void addTickListener(TickListener listener)
  {
    boolean wasEmpty = false;
    synchronized(SYNC)
    {
      wasEmpty = !hasListeners() && tickListeners.isEmpty();
      tickListeners.add(listener);
    }
    if (wasEmpty) registerLevel1();
  }

  // Only a listener actually present is removed; release then schedules the teardown check if no
  // property or tick listener remains.
  public void removeTickListener(TickListener listener)
  {
    if (!tickListeners.contains(listener)) return;
    tickListeners.remove(listener);
    release();
  }

  // SDK DOM listeners don't subscribe one by one: the first one adds the shared domDispatcher as a
  // depth listener, which registers level 2 when no other depth listener exists, and removing the
  // last one removes the dispatcher. A listener already present is ignored.
  public void addListener(DOMListener listener)
  {
    if (domListeners.contains(listener)) return;
    boolean wasEmpty = domListeners.isEmpty();
    domListeners.add(listener);
    if (wasEmpty) addDepthListener(domDispatcher);
  }

  public void removeListener(DOMListener listener)
  {
    if (!domListeners.contains(listener)) return;
    domListeners.remove(listener);
    if (domListeners.isEmpty()) removeDepthListener(domDispatcher);
  }

  // SDK tick operations share the tickDispatcher the same way: the first one adds it as a tick
  // listener, which may register level 1, and removing the last takes it off, which lets release
  // consider teardown. Duplicates are ignored.
  public void addListener(TickOperation op)
  {
    if (sdkTickListeners.contains(op)) return;
    boolean wasEmpty = sdkTickListeners.isEmpty();
    sdkTickListeners.add(op);
    if (wasEmpty) addTickListener(tickDispatcher);
  }

  public void removeListener(TickOperation op)
  {
    if (!sdkTickListeners.contains(op)) return;
    sdkTickListeners.remove(op);
    if (sdkTickListeners.isEmpty()) removeTickListener(tickDispatcher);
  }

  // The first depth listener registers level 2 with the service. A later one joins an existing
  // level 2 registration, so if the service holds a book it is pushed through notifyBookUpdate on
  // a background task; that call delivers the book to every depth listener, not only the new one.
  public void addDepthListener(DepthListener listener)
  {
    boolean wasEmpty = depthListeners.isEmpty();
    depthListeners.add(listener);
    if (wasEmpty) registerLevel2();
    else
    {
      AbstractService svc = ServiceHome.getRealTimeService(instrument);
      if (svc != null)
      {
        DepthBook book = svc.getDepthBook(this);
        if (book != null)
          CommonContext.execute(() -> notifyBookUpdate(book));
      }
    }
  }

  public boolean hasDepthListener(DepthListener listener)
  {
    return this.depthListeners.contains(listener);
  }

  /** Returns true if there are any depth listeners. */
  public boolean isLevel2() { return !this.depthListeners.isEmpty(); }

  /** Returns true if level 1 or level 2 updates or trading */
  public boolean hasLiveData()
  {
    if (hasListeners()) return true;
    return (!tickListeners.isEmpty() || isLevel2());
  }

  // The scheduled task unregisters only if no depth listener was added while it waited; it
  // releases level 2 alone and leaves level 1 and the directory entry in place.
  public void removeDepthListener(DepthListener listener)
  {
    if (!depthListeners.contains(listener)) return;
    depthListeners.remove(listener);

    // Execute 5s from now in case there is a new listener
    if (depthListeners.isEmpty()) CommonContext.schedule(() -> {
      if (!depthListeners.isEmpty()) return;
      try
      {
        if (!ServiceHome.isQuiet()) CollectionUtil.LOG.info("LiveTicker::removeDepthListener() releasing depth data: " + getKey());
        ServiceHome.lock();
        AbstractService svc = ServiceHome.getRealTimeService(getInstrument());
        if (svc != null) svc.unregisterLevel2(this);
      }
      catch (Exception ex) { ex.printStackTrace(); }
      finally { ServiceHome.unlock(); }
      }, 5000);
  }

  // null when no real-time service is found for the instrument; otherwise whatever book the
  // service keeps for this ticker.
  public DepthBook getDepthBook()
  {
    AbstractService svc = ServiceHome.getRealTimeService(getInstrument());
    if (svc == null) return null;
    return svc.getDepthBook(this);
  }

  // Delivers a depth book after adding the level 1 quote: setTopOfBook gets the stored ask and
  // bid, and a BookLevel row is added for each side whose price is valid and whose size is
  // positive; e.g. bid 10.25 with size 300 adds a bid row, while an ask with size 0 adds none.
  // finish is called once and then each depth listener gets the same book object; a listener that
  // throws is printed and the remaining listeners still run.
  public void notifyBookUpdate(DepthBook book)
  {
    if (this.depthListeners == null) return;

    // Generate the best bid and ask orders from tick data if we have them
    float askPrice = getAskPrice(), bidPrice = getBidPrice();
    float askSize = getAskSizeAsFloat(), bidSize = getBidSizeAsFloat();
    // The top of book from level 1 is merged into the delivered rows (not kept in the book).
    book.setTopOfBook(askPrice, bidPrice);
    if (isValueValid(bidPrice) && bidSize > 0) book.addTopOfBook(new BookLevel(bidPrice, bidSize, false));
    if (isValueValid(askPrice) && askSize > 0) book.addTopOfBook(new BookLevel(askPrice, askSize, true));

    book.finish();
    for(DepthListener l : (List<DepthListener>)depthListeners.getListeners())
    {
      try { l.bookUpdate(book); }
      catch(Exception ex) { ex.printStackTrace(); }
    }
  }

  // Subscribes level 1 unless the instrument keeps local data only. Holding ServiceHome's lock, it
  // links an option to its underlying, registers with the real-time service and records the ticker
  // with ServiceHome. With no service available it logs and schedules a single retry with a 10000
  // delay, which only logs if it fails again. A max-tickers error shows a console warning at most
  // once per 10 seconds across all tickers; other exceptions are printed, and the lock is released
  // in finally.
  protected void registerLevel1()
  {
    MWInstrument inst = getInstrument();
    if (inst.isLocalDataOnly()) return;
    try
    {
      ServiceHome.lock();
      if (this.isOption)
      {
        // The underlying link is made on a background task: rootListener hands each property name
        // from the underlying's ticker to updateOptionFields, which acts only on bid, ask and last
        // price. LiveTicker.get creates the underlying's ticker if it isn't loaded, and adding
        // rootListener there counts as a property listener, which can register that ticker's level
        // 1 in turn.
        CommonContext.execute(() -> {
          // Recalculate option values when the underlying price changes
        this.rootListener = e -> updateOptionFields(e.getPropertyName());
        LiveTicker lt = LiveTicker.get(this.instrument.getUnderlyingInstrument());
        if (lt != null) lt.addPropertyChangeListener(this.rootListener);
        });
      }
      AbstractService svc = ServiceHome.getRealTimeService(inst);
      if (svc != null) svc.registerLevel1(this);
      else
      {
        CollectionUtil.LOG.warning("LiveTicker::registerLevel1() unable to register level1: " + getKey() + " real time service not available");
        CollectionUtil.logStackTrace();
        CommonContext.schedule(() -> {
          ServiceHome.lock();
          try
          {
            AbstractService svc2 = ServiceHome.getRealTimeService(inst);
            if (svc2 != null) svc2.registerLevel1(this);
            else CollectionUtil.LOG.warning("LiveTicker::registerLevel1() (2) unable to register level1: " + getKey() + " real time service not available");
          }
          finally
          {
            ServiceHome.unlock();
          }
        }, 10000);
      }
      // Reached whether the service was found or a retry is pending; an MWException raised in this
      // block lands in the first catch.
      ServiceHome.registerTicker(this);
    }
    catch(MWException ex)
    {
      // E.g. errors 3 s and 11 s after a shown warning: the first is silent, the second shows and
      // restarts the window. The very first error always shows, since the field starts at 0.
      if (ex.isError(ErrorCodes.E_MAXIMUM_TICKERS_REACHED) && System.currentTimeMillis() - cLastMaxTickersMsg > 10000)
      {
        cLastMaxTickersMsg = System.currentTimeMillis();
        Console.getInstance().showWarning(Messages.get("TITLE_MAX_TICKERS_REACHED"), ex.getMessage());
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ServiceHome.unlock();
    }
  }

  // Same pattern as registerLevel1 for depth data: skipped for local-data-only instruments, a
  // single retry scheduled with a 10000 delay when no service is available, and exceptions
  // printed. There is no max-tickers handling and no ServiceHome.registerTicker call here.
  private void registerLevel2()
  {
   MWInstrument inst = getInstrument();
   if (inst.isLocalDataOnly()) return;
   try
   {
     ServiceHome.lock();
     AbstractService svc = ServiceHome.getRealTimeService(inst);
     if (svc != null) svc.registerLevel2(this);
     else
     {
       CollectionUtil.LOG.warning("LiveTicker::registerLevel2() unable to register: " + getKey() + " real time service not available");
       CollectionUtil.logStackTrace();
       CommonContext.schedule(() -> {
         ServiceHome.lock();
         try
         {
           AbstractService svc2 = ServiceHome.getRealTimeService(inst);
           if (svc2 != null) svc2.registerLevel2(this);
           else CollectionUtil.LOG.warning("LiveTicker::registerLevel2() (2) unable to register: " + getKey() + " real time service not available");
         }
         finally
         {
           ServiceHome.unlock();
         }
     }, 10000);
     }
   }
   catch (Exception ex) { ex.printStackTrace(); }
   finally { ServiceHome.unlock(); }
  }

  // Zeroes the price, timestamp and range fields directly, without firing any property change, so
  // listeners learn of it only through later events. change, dayRange, the percentages and the bid
  // and ask sizes are left as they were. Since update skips values equal to the stored one, a
  // later feed value of 0 for a cleared field fires nothing.
  protected void clear()
  {
    this.lastPrice = 0;
    this.prevLastPrice = 0;
    this.lastTimestamp = 0;

    this.highLife = 0;
    this.highCalendarYear = 0;
    this.high52Week = 0;
    this.high26Week = 0;
    this.high13Week = 0;
    this.high = 0;
    this.lowLife = 0;
    this.lowCalendarYear = 0;
    this.low52Week = 0;
    this.low26Week = 0;
    this.low13Week = 0;
    this.low = 0;
    this.open = 0;
    this.close = 0;
    this.bidPrice = 0;
    this.prevBidPrice = 0;
    this.askPrice = 0;
    this.prevAskPrice = 0;
    this.lastSize = 0;
  }

  // Schedules the teardown check only when no property or tick listener remains; doRelease tests
  // the same condition again when it runs, so listeners added in the meantime keep the ticker
  // alive.
  private void release()
  {
    if (!hasListeners() && tickListeners.isEmpty())
    {
      CommonContext.schedule(() -> doRelease(), System.currentTimeMillis() + 5000);
    }
  }

  private void doRelease()
  {
    // The directory lock is held across the listener test, the removal and destroyTicker, so get
    // cannot hand this ticker to a new caller between the test and its removal.
    synchronized(directory)
    {
      // Property listeners and tick listeners are both rechecked here. A ticker no longer in the
      // directory (deleted, or released before) leaves the one now there for its instrument alone.
      if (!hasListeners() && tickListeners.isEmpty() && directory.remove(instrument, this)) destroyTicker();
    }
  }

  // An unknown listener returns early, so release is only considered after a real removal.
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (!hasListener(listener)) return;
    super.removePropertyChangeListener(listener);
    release();
  }

  // Calls release whatever was registered; release itself decides whether a teardown check is
  // needed.
  public void removeAllListeners()
  {
    super.removeAllListeners();
    release();
  }

  // Same as the unnamed form, matching on both the property name and the listener.
  @Override
  public void removePropertyChangeListener(String property, PropertyChangeListener listener)
  {
    if (!hasListener(property, listener)) return;
    super.removePropertyChangeListener(property, listener);
    release();
  }

  public float round(float val)
  {
    return this.instrument.round(val);
  }

  public double round(double val)
  {
    return this.instrument.round(val);
  }

  // Maps a property name to its current value, boxing primitives. The switch handles built-in
  // names, including aliases: "quantity" returns the position, "pLDivisor" and "multiplier" both
  // return getPLDivisor, and F_LEAPS and "Leaps" both return the leaps text. After the switch
  // comes a subscribed custom column or gauge, then null for a known one with no subscription yet,
  // then ObservableBean's own lookup.
  public Object getProperty(String property)
  {
    switch(property)
    {
      case "symbol": return getSymbol();
      case F_CHANGE: return getChange();
      case F_CHANGE_PER: return getChangePer();
      case F_INV_CHANGE: return getInvChange();
      case F_INV_CHANGE_PER: return getInvChangePer();
      case F_BID_SIZE: return getBidSize();
      case F_ASK_SIZE: return getAskSize();
      case F_BID_ASK_SIZE: return getBidAskSize();
      case F_BID_PRICE: return getBidPrice();
      case F_ASK_PRICE: return getAskPrice();
      case F_LAST_PRICE: return getLastPrice();
      case F_MIDPOINT: return getMidpoint();
      case F_LAST_SIZE: return getLastSize();
      case F_LAST_TIMESTAMP: return getLastTimestamp();
      case F_AVG_PRICE: return getAvgPrice();
      case F_LIMIT_UP_PRICE: return getLimitUpPrice();
      case F_LIMIT_DOWN_PRICE: return getLimitDownPrice();
      case F_SPREAD: return getSpread();
      case F_HIGH: return getHigh();
      case F_LOW: return getLow();
      case F_SYMBOL_DISPLAY: return getSymbolDisplay();
      case F_POSITION: return getPosition();
      case F_UNREALIZED_PNL: return getUnrealizedPnL();
      case F_ROLL_BUY: return getRollBuy();
      case F_ROLL_SELL: return getRollSell();
      case F_PIP_COST: return getPipCost();
      case F_PIPS: return getPips();
      case F_OPEN: return getOpen();
      case F_CLOSE: return getClose();
      case F_DAY_RANGE: return getDayRange();
      case F_DAY_RANGE_PERCENT: return getDayRangePercent();
      case F_PERCENT_OFF_HIGH: return getPercentOffHigh();
      case F_PERCENT_OFF_LOW: return getPercentOffLow();
      case F_PERCENT_OFF_OPEN: return getPercentOffOpen();
      case F_VOLUME: return getDayVolume();
      case F_HIGH_52_WEEK: return getHigh52Week();
      case F_LOW_52_WEEK: return getLow52Week();
      case F_HIGH_LIFE: return getHighLife();
      case F_LOW_LIFE: return getLowLife();
      case F_YESTERDAY_VOLUME: return getYesterdayVolume();
      case F_CURRENCY: return getCurrency();
      case F_EXCHANGE: return getExchange();
      case F_PRIMARY_EXCHANGE: return getPrimaryExchange();
      case "sectorName": return instrument.getSectorName();
      case "industryGroupName": return instrument.getIndustryGroupName();
      case F_PE: return getPE();
      case F_PRICE_TO_BOOK_RATIO: return getPriceToBookRatio();
      case F_EPS: return getEPS();
      case F_EPS_DATE: return getEPSDate();
      case F_EPS_DILUTED: return getEPSDiluted();
      case F_EPS_DILUTED_DATE: return getEPSDilutedDate();
      case F_HIGH_13_WEEK: return getHigh13Week();
      case F_HIGH_26_WEEK: return getHigh26Week();
      case F_LOW_13_WEEK: return getLow13Week();
      case F_LOW_26_WEEK: return getLow26Week();
      case F_DESCRIPTION: return getDescription();
      case F_TITLE: return getTitle();
      case F_OPEN_INTEREST: return getOpenInterest();
      case F_UNDERLYING: return getUnderlying();
      case F_EXPIRY_DATE: return getExpiryDate();
      case F_MMR: return getMmr();
      case F_DEALABLE: return getDealable();
      case F_TYPE: return getType();
      case "quantity": return getPosition();
      case "pLDivisor": return getPLDivisor();
      case "multiplier": return getPLDivisor();
      case "priceMagnifier": return getPriceMagnifier();
      case F_STRIKE_PRICE: return getStrikePrice();
      case "optionType": return getOptionType();
      case F_AVG_MATURITY_DAYS: return getAvgMaturityDays();
      case F_AVG_VOLUME: return getAvgVolume();
      case F_IMPLIED_VOL: return getImpliedVolatility();
      case F_TIME_VALUE: return getTimeValue();
      case F_THEORETICAL_VALUE: return getTheoreticalValue();
      case F_THEORETICAL_PRICE: return getTheoreticalPrice();
      case F_INTRINSIC_VALUE: return getIntrinsicValue();
      case F_BETA: return getBeta();
      case F_DELTA: return getDelta();
      case F_GAMMA: return getGamma();
      case F_THETA: return getTheta();
      case F_VEGA: return getVega();
      case F_RHO: return getRho();
      case F_BID_IMPLIED_VOL: return getBidImpliedVolatility();
      case F_BID_TIME_VALUE: return getBidTimeValue();
      case F_BID_BETA: return getBidBeta();
      case F_BID_DELTA: return getBidDelta();
      case F_BID_GAMMA: return getBidGamma();
      case F_BID_THETA: return getBidTheta();
      case F_BID_VEGA: return getBidVega();
      case F_BID_RHO: return getBidRho();
      case F_ASK_IMPLIED_VOL: return getAskImpliedVolatility();
      case F_ASK_TIME_VALUE: return getAskTimeValue();
      case F_ASK_BETA: return getAskBeta();
      case F_ASK_DELTA: return getAskDelta();
      case F_ASK_GAMMA: return getAskGamma();
      case F_ASK_THETA: return getAskTheta();
      case F_ASK_VEGA: return getAskVega();
      case F_ASK_RHO: return getAskRho();
      case F_HISTORICAL_VOL: return getHistoricalVolatility();
      case F_LEAPS:
      case "Leaps": return getLeaps();
      case F_LONG_TERM_DEBT : return getLongTermDebt();
      case F_MARKET_CAP: return getMarketCap();
      case "supply": return getSupply();
      case F_NET_ASSET_VALUE: return getNetAssetValue();
      case F_NET_ASSET_VALUE2: return getNetAssetValue2();
      case F_CURRENT_ASSETS: return getCurrentAssets();
      case F_CURRENT_LIABILITIES: return getCurrentLiabilities();
      case "exchangeSymbol": return getExchangeSymbol();
      case F_NEXT_YEAR_EPS: return getNextYearEPS();
      case F_PERCENT_HELD: return getPercentHeld();
      case F_LOW_CALENDAR_YEAR : return getLowCalendarYear();
      case F_HIGH_CALENDAR_YEAR : return getHighCalendarYear();
      case F_DIVIDEND_AMOUNT : return getDividendAmount();
      case F_DIVIDEND_YIELD : return getDividendYield();
      case F_DIVIDEND_PAY_DATE : return getDividendPayDate();
      case F_DIVIDEND_RATE : return getDividendRate();
      case F_EX_DIVIDEND_DATE : return getExDividendDate();
      case F_DAYS_TO_EXPIRE : return getDaysToExpire();
      case F_SHORT_INTEREST : return getShortInterest();
      case F_EPS_GROWTH_5_YEAR : return getEPSGrowth5Year();
      case F_HIGH_52_WEEK_DATE : return getHigh52WeekDate();
      case F_LOW_52_WEEK_DATE : return getLow52WeekDate();
      case F_LOW_YEAR_DATE : return getLowYearDate();
      case F_HIGH_YEAR_DATE : return getHighYearDate();
      case F_BALANCE_SHEET_DATE : return getBalanceSheetDate();
      case F_MARKET_VALUE : return getMarketValue();
      case F_SHORTABLE : return getShortable();
      case F_REALIZED_PNL : return getRealizedPnL();
      case F_COMMON_SHARES_OUTSTANDING : return getCommonSharesOutstanding();
      case F_YEAR_END_CLOSE : return getYearEndClose();
      case F_YIELD_7_DAY : return getYield7Day();
      case F_PERCENT_OFF_AVG_VOLUME : return getPercentOffAvgVolume();
      case F_SETTLE : return getSettle();
      case F_DOMAIN : return getDomain();
      case F_SETTLEMENT_DATE : return getSettlementDate();
      case "serviceName" : return instrument.getServiceName();
      case "connectionName" : return instrument.getConnectionName();
      case F_BID_EXCHANGE : return bidExchange;
      case F_ASK_EXCHANGE : return askExchange;
      case "lastExchange" : return lastExchange;

      // Not stored: derived on each call from the intrinsic value being above 0.
      case F_IN_THE_MONEY: return isInTheMoney();
    }

    // Custom ids are looked up only after the switch, so an id equal to a built-in name never
    // reaches its custom property.
    TickerStudyProperty prop = getCustomProperty(property);
    if (prop != null) return prop.getValue();

    // A known custom column or gauge without a subscribed property has no value yet
    if (CustomColumn.findById(property) != null || GaugeInfo.findById(property) != null) return null;
    // Names that reach the fallback are logged once each; the set is static and synchronized, so
    // one warning per name covers all tickers for the life of the process.
    if (!unmappedProperties.contains(property))
    {
      unmappedProperties.add(property);
      CollectionUtil.LOG.warning("LiveTicker::getProperty() unmapped property: " + property);
    }
    return super.getProperty(property);
  }

  // True for the built-in names that getProperty's switch handles; otherwise ObservableBean
  // decides. Custom column and gauge ids aren't recognised here even when getProperty can resolve
  // them.
  public boolean hasProperty(String property)
  {
    switch(property)
    {
      case "symbol":
      case F_CHANGE:
      case F_CHANGE_PER:
      case F_INV_CHANGE:
      case F_INV_CHANGE_PER:
      case F_BID_SIZE:
      case F_ASK_SIZE:
      case F_BID_ASK_SIZE:
      case F_BID_PRICE:
      case F_ASK_PRICE:
      case F_LAST_PRICE:
      case F_MIDPOINT:
      case F_LAST_SIZE:
      case F_LAST_TIMESTAMP:
      case F_AVG_PRICE:
      case F_LIMIT_UP_PRICE:
      case F_LIMIT_DOWN_PRICE:
      case F_SPREAD:
      case F_HIGH:
      case F_LOW:
      case F_SYMBOL_DISPLAY:
      case F_POSITION:
      case F_UNREALIZED_PNL:
      case F_ROLL_BUY:
      case F_ROLL_SELL:
      case F_PIP_COST:
      case F_PIPS:
      case F_OPEN:
      case F_CLOSE:
      case F_DAY_RANGE:
      case F_DAY_RANGE_PERCENT:
      case F_PERCENT_OFF_HIGH:
      case F_PERCENT_OFF_LOW:
      case F_PERCENT_OFF_OPEN:
      case F_VOLUME:
      case F_HIGH_52_WEEK:
      case F_LOW_52_WEEK:
      case F_HIGH_LIFE:
      case F_LOW_LIFE:
      case F_YESTERDAY_VOLUME:
      case F_CURRENCY:
      case F_EXCHANGE:
      case F_PRIMARY_EXCHANGE:
      case "sectorName":
      case "industryGroupName":
      case F_PE:
      case F_PRICE_TO_BOOK_RATIO:
      case F_EPS:
      case F_EPS_DATE:
      case F_EPS_DILUTED:
      case F_EPS_DILUTED_DATE:
      case F_HIGH_13_WEEK:
      case F_HIGH_26_WEEK:
      case F_LOW_13_WEEK:
      case F_LOW_26_WEEK:
      case F_DESCRIPTION:
      case F_TITLE:
      case F_OPEN_INTEREST:
      case F_UNDERLYING:
      case F_EXPIRY_DATE:
      case F_MMR:
      case F_DEALABLE:
      case F_TYPE:
      case "quantity":
      case "pLDivisor":
      case "multiplier":
      case "priceMagnifier":
      case F_STRIKE_PRICE:
      case "optionType":
      case F_AVG_MATURITY_DAYS:
      case F_AVG_VOLUME:
      case F_IMPLIED_VOL:
      case F_TIME_VALUE:
      case F_THEORETICAL_VALUE:
      case F_THEORETICAL_PRICE:
      case F_INTRINSIC_VALUE:
      case F_BETA:
      case F_DELTA:
      case F_GAMMA:
      case F_THETA:
      case F_VEGA:
      case F_RHO:
      case F_BID_IMPLIED_VOL:
      case F_BID_TIME_VALUE:
      case F_BID_BETA:
      case F_BID_DELTA:
      case F_BID_GAMMA:
      case F_BID_THETA:
      case F_BID_VEGA:
      case F_BID_RHO:
      case F_ASK_IMPLIED_VOL:
      case F_ASK_TIME_VALUE:
      case F_ASK_BETA:
      case F_ASK_DELTA:
      case F_ASK_GAMMA:
      case F_ASK_THETA:
      case F_ASK_VEGA:
      case F_ASK_RHO:
      case F_HISTORICAL_VOL:
      case F_LEAPS:
      case "Leaps":
      case F_LONG_TERM_DEBT:
      case F_MARKET_CAP:
      case "supply":
      case F_NET_ASSET_VALUE:
      case F_NET_ASSET_VALUE2:
      case F_CURRENT_ASSETS:
      case F_CURRENT_LIABILITIES:
      case "exchangeSymbol":
      case F_NEXT_YEAR_EPS:
      case F_PERCENT_HELD:
      case F_LOW_CALENDAR_YEAR:
      case F_HIGH_CALENDAR_YEAR:
      case F_DIVIDEND_AMOUNT:
      case F_DIVIDEND_YIELD:
      case F_DIVIDEND_PAY_DATE:
      case F_DIVIDEND_RATE:
      case F_EX_DIVIDEND_DATE:
      case F_DAYS_TO_EXPIRE:
      case F_SHORT_INTEREST:
      case F_EPS_GROWTH_5_YEAR:
      case F_HIGH_52_WEEK_DATE:
      case F_LOW_52_WEEK_DATE:
      case F_LOW_YEAR_DATE:
      case F_HIGH_YEAR_DATE:
      case F_BALANCE_SHEET_DATE:
      case F_MARKET_VALUE:
      case F_SHORTABLE:
      case F_REALIZED_PNL:
      case F_COMMON_SHARES_OUTSTANDING:
      case F_YEAR_END_CLOSE:
      case F_YIELD_7_DAY:
      case F_PERCENT_OFF_AVG_VOLUME:
      case F_SETTLE:
      case F_DOMAIN:
      case F_SETTLEMENT_DATE:
      case "serviceName":
      case "connectionName":
      case F_BID_EXCHANGE:
      case F_ASK_EXCHANGE:
      case "lastExchange":
      case F_IN_THE_MONEY:
        return true;
    }

    return super.hasProperty(property);
  }

  // Counts subscribers per id. The first subscriber creates the property (a CustomColumnProperty
  // when the id names a custom column, else a GaugeProperty, so the column wins when the id names
  // both), stores it in customPropertyMap and starts initialize on a background task. Later
  // subscribers are added to the id's list unless already in it. An id naming neither is reported
  // on stderr and ignored.
  public void subscribeCustomProperty(String id, Object listener)
  {
    CustomColumn cc = CustomColumn.findById(id);
    GaugeInfo gauge = GaugeInfo.findById(id);
    if (cc == null && gauge ==  null)
    {
      System.err.println("LiveTicker::subscribeCustomProperty() custom column/gauge not found! " + id);
      return;
    }
    String name = cc == null ? gauge.getName() : cc.getName();

    boolean create = false;
    synchronized(customPropertyListeners)
    {
      List l = (List)customPropertyListeners.get(id);
      if (CollectionUtil.isEmpty(l))
      {
        // A property still in the map while its listener list is empty is reused as is and not
        // initialized again; only a newly created one gets initialize.
        TickerStudyProperty prop = (TickerStudyProperty)customPropertyMap.get(id);
        if (prop == null)
        {
          prop = (cc == null ? new GaugeProperty(this, gauge) : new CustomColumnProperty(this, cc));
          create = true;
          customPropertyMap.put(id, prop);
        }
        else System.err.println("LiveTicker::subscribeCustomProperty() custom property already exists! " + name);
        final TickerStudyProperty cpy = prop;
        // initialize runs asynchronously after this returns, so getProperty and format can find
        // the property before it has finished initializing.
        if (create) CommonContext.execute(() -> cpy.initialize());
        customPropertyListeners.put(id, CollectionUtil.singletonList(listener));
      }
      else if (!l.contains(listener)) l.add(listener);
    }
  }

  // Walks a copy of the ids because unsubscribeCustomProperty can remove entries from the map as
  // it goes.
  public void unsubscribeCustomProperties(Object subscriber)
  {
    for(String id : new ArrayList<String>(customPropertyListeners.keySet()))
    {
      unsubscribeCustomProperty(id, subscriber);
    }
  }

  // Removes one subscriber; when none remain, the id's list and property are dropped and the
  // property destroyed, so the next subscriber starts a fresh one. An unknown id or absent
  // listener changes nothing.
  public void unsubscribeCustomProperty(String id, Object listener)
  {
    synchronized(customPropertyListeners)
    {
      List l = (List)customPropertyListeners.get(id);
      if (CollectionUtil.isEmpty(l)) return;
      l.remove(listener);
      if (l.size() == 0)
      {
        customPropertyListeners.remove(id);
        TickerStudyProperty prop = (TickerStudyProperty)customPropertyMap.remove(id);
        if (prop != null) prop.destroy();
      }
    }
  }

  private TickerStudyProperty getCustomProperty(String id)
  {
    synchronized(customPropertyMap) { return (TickerStudyProperty)customPropertyMap.get(id); }
  }

  // Only subscribed custom columns and gauges carry format rules; built-in names and unsubscribed
  // ids give null.
  public FormatRule getFormatRule(String id)
  {
    TickerStudyProperty prop = getCustomProperty(id);
    if (prop == null) return null;
    return prop.getApplicableRule();
  }

  // Turns a property into display text. Many numeric fields show blank when zero; prices use the
  // instrument's formatting, percentages two decimals, sizes and volumes the instrument-aware
  // quantity format, and dates yyyy-MM-dd. Names outside the switch try a subscribed custom
  // property, then blank for a known but unsubscribed custom column or gauge, then getProperty,
  // whose numbers are formatted as prices when valid and blank otherwise.
  public String format(String prop)
  {
    switch(prop)
    {
      case "symbol" : return getSymbol();
      case F_SYMBOL_DISPLAY: return getSymbolDisplay();
      // Sizes use the float readings so fractional sizes are kept; a zero size shows blank.
      case F_BID_SIZE: return formatMK(getBidSizeAsFloat());
      case F_ASK_SIZE: return formatMK(getAskSizeAsFloat());
      case F_LAST_SIZE: return formatMK(getLastSizeAsFloat());
      // The combined size is an int, so the int formatMK overload is used, which doesn't blank
      // zero.
      case F_BID_ASK_SIZE: return formatMK(getBidAskSize());
      case F_BID_PRICE: return instrument.formatValue(getBidPrice());
      case F_ASK_PRICE: return instrument.formatValue(getAskPrice());
      case F_LAST_PRICE: return instrument.formatValue(getLastPrice());
      case F_LIMIT_UP_PRICE: return instrument.formatValue(getLimitUpPrice());
      case F_LIMIT_DOWN_PRICE: return instrument.formatValue(getLimitDownPrice());
      // Theoretical prices below 0.001 are left blank, so a value of 0.0004 shows as an empty
      // cell.
      case F_THEORETICAL_PRICE: return (getTheoreticalPrice() < 0.001 ? "" : instrument.formatValue(getTheoreticalPrice()));
      case F_MIDPOINT: return instrument.formatValue(getMidpoint());
      case F_CHANGE: return instrument.formatValue(getChange());
      case F_INV_CHANGE: return instrument.formatValue(getInvChange());
      case F_HIGH: return instrument.formatValue(getHigh());
      case F_LOW: return instrument.formatValue(getLow());
      case F_CLOSE: return instrument.formatValue(getClose());
      case F_DAY_RANGE: return instrument.formatValue(getDayRange());

      case F_HIGH_13_WEEK: return instrument.formatValue(getHigh13Week());
      case F_HIGH_26_WEEK: return instrument.formatValue(getHigh26Week());
      case F_HIGH_52_WEEK: return instrument.formatValue(getHigh52Week());
      case F_LOW_13_WEEK: return instrument.formatValue(getLow13Week());
      case F_LOW_26_WEEK: return instrument.formatValue(getLow26Week());
      case F_LOW_52_WEEK: return instrument.formatValue(getLow52Week());
      case F_HIGH_LIFE: return instrument.formatValue(getHighLife());
      case F_LOW_LIFE: return instrument.formatValue(getLowLife());
      case F_YEAR_END_CLOSE : return instrument.formatValue(getYearEndClose());
      // Reads the field directly; an average price of 0 shows blank.
      case F_AVG_PRICE: return (avgPrice == 0 ? "" : instrument.formatValue(avgPrice));
      // Cash spreads are already in points, so they get one decimal instead of price formatting;
      // e.g. ask 1.1052, bid 1.1050 and point size 0.0001 give about 2, shown as 2.0.
      case F_SPREAD:
        float spread = getSpread();
        if (spread == 0) return "";
        else if (instrument.isCash()) return CollectionUtil.formatNumber(spread, 1);
        return instrument.formatValue(spread);

      case F_LAST_TIMESTAMP: return formatTime(lastTimestamp);
      case F_CHANGE_PER: return CollectionUtil.formatPercent(getChangePer(), 2);
      case F_INV_CHANGE_PER: return CollectionUtil.formatPercent(getInvChangePer(), 2);
      case F_PERCENT_OFF_HIGH: return CollectionUtil.formatPercent(getPercentOffHigh(), 2);
      case F_PERCENT_OFF_LOW: return CollectionUtil.formatPercent(getPercentOffLow(), 2);
      case F_PERCENT_OFF_OPEN: return CollectionUtil.formatPercent(getPercentOffOpen(), 2);
      case F_DAY_RANGE_PERCENT: return CollectionUtil.formatPercent(getDayRangePercent(), 2);
      case F_VOLUME: return formatVolume(getDayVolume());
      case F_AVG_VOLUME: return formatVolume(getAvgVolume());
      case F_YESTERDAY_VOLUME: return formatVolume(getYesterdayVolume());
      case F_OPEN_INTEREST: return formatVolume(getOpenInterest());
      // A flat position shows blank; others go through the instrument-aware quantity format.
      case F_POSITION: return (position == 0 ? "" : BarSizeUtil.formatQuantity(position, instrument));
      case F_PIPS:
        float pips = getPips();
        return (pips == 0 ? "" : CollectionUtil.formatNumber(pips, 1));
      case F_UNREALIZED_PNL: return formatPL(getUnrealizedPnL());
      case F_REALIZED_PNL: return formatPL(getRealizedPnL());
      // "pnl" is handled only here, not in getProperty or hasProperty, and shows the realized P&L
      // through getPnl.
      case "pnl" : return formatPL(getPnl());
      case F_MARKET_VALUE: return formatPL(getMarketValue());
      case F_ROLL_BUY: return CollectionUtil.formatNumber(getRollBuy(), 2);
      case F_ROLL_SELL: return CollectionUtil.formatNumber(getRollSell(), 2);
      case F_MMR: return CollectionUtil.formatNumber(getMmr(), 2);
      case F_PIP_COST: return CollectionUtil.formatNumber(getPipCost(), 2);
      // Date fields use the shared yyyy-MM-dd formatter and show blank when unset.
      case F_EXPIRY_DATE: return (getExpiryDate() == null ? "" : dateFormat.format(getExpiryDate()));
      case F_EX_DIVIDEND_DATE: return (getExDividendDate() == null ? "" : dateFormat.format(getExDividendDate()));
      case F_DIVIDEND_PAY_DATE: return (getDividendPayDate() == null ? "" : dateFormat.format(getDividendPayDate()));
      case F_DIVIDEND_YIELD: return (getDividendYield() == 0 ? "" : CollectionUtil.formatPercent(getDividendYield(), 2));
      // Implied volatility at or below 0.0001 counts as unset and shows blank; above it, the value
      // is formatted as a percentage.
      case F_IMPLIED_VOL:
        if (getImpliedVolatility() <= 0.0001) return "";
        return CollectionUtil.formatPercent(getImpliedVolatility(), 2);
      // Bid and ask implied volatility, delta and gamma are shown scaled by 100 with two decimals,
      // while the plain greeks use four decimals unscaled.
      case F_BID_IMPLIED_VOL: return formatOptValue2(getBidImpliedVolatility());
      case F_ASK_IMPLIED_VOL: return formatOptValue2(getAskImpliedVolatility());
      case F_DELTA: return formatOptValue(getDelta());
      case F_GAMMA: return formatOptValue(getGamma());
      case F_BID_DELTA: return formatOptValue2(getBidDelta());
      case F_BID_GAMMA: return formatOptValue2(getBidGamma());
      case F_ASK_DELTA: return formatOptValue2(getAskDelta());
      case F_ASK_GAMMA: return formatOptValue2(getAskGamma());
      case F_THETA: return formatOptValue(getTheta());
      case F_VEGA: return formatOptValue(getVega());
      case F_RHO: return formatOptValue(getRho());
      // Bid and ask theta, vega and rho are scaled by 100 but keep four decimals.
      case F_BID_THETA: return formatOptValue4(getBidTheta());
      case F_BID_VEGA: return formatOptValue4(getBidVega());
      case F_BID_RHO: return formatOptValue4(getBidRho());
      case F_ASK_THETA: return formatOptValue4(getAskTheta());
      case F_ASK_VEGA: return formatOptValue4(getAskVega());
      case F_ASK_RHO: return formatOptValue4(getAskRho());

      case F_PRIMARY_EXCHANGE: return toText(instrument.getPrimaryExchange());
      case "sectorName": return instrument.getSectorName();
      case "industryGroupName": return instrument.getIndustryGroupName();
      case F_CURRENCY: return getCurrency();
      // F_EXCHANGE shows getExchangeSymbol, which returns the same instrument exchange as
      // getExchange.
      case F_EXCHANGE: return getExchangeSymbol();
      case F_PE: return CollectionUtil.formatNumber(getPE(), 2);
      case F_PRICE_TO_BOOK_RATIO: return CollectionUtil.formatNumber(getPriceToBookRatio(), 2);
      case F_EPS : return CollectionUtil.formatDecimal(getEPS(), 3);
      case F_EPS_DATE : return (getEPSDate() == null ? "" : dateFormat.format(getEPSDate()));
      case F_EPS_DILUTED : return CollectionUtil.formatDecimal(getEPSDiluted(), 3);
      case F_EPS_DILUTED_DATE : return (getEPSDilutedDate() == null ? "" : dateFormat.format(getEPSDilutedDate()));
      case F_DESCRIPTION : return getDescription();
      case F_TITLE: return getTitle();
      case F_UNDERLYING: return getUnderlying();
      case F_DEALABLE: return getDealable();
      case F_TYPE: return CollectionUtil.toText(getType());
      // Supply and market cap are rounded first, then shortened by formatLargeNumber.
      case "supply": return BarSizeUtil.formatLargeNumber(CollectionUtil.roundNumber(Double.valueOf(getSupply())));
      case F_MARKET_CAP: return BarSizeUtil.formatLargeNumber(CollectionUtil.roundNumber(Double.valueOf(getMarketCap())));
      case "serviceName": return instrument.getServiceName();
      case "connectionName": return instrument.getConnectionName();
      case F_BID_EXCHANGE: return bidExchange;
      case F_ASK_EXCHANGE: return askExchange;
      case "lastExchange": return lastExchange;
    }

    TickerStudyProperty customProp = getCustomProperty(prop);
    if (customProp != null) return customProp.getFormattedValue();
    // A known custom column or gauge without a subscribed property is shown empty
    if (CustomColumn.findById(prop) != null || GaugeInfo.findById(prop) != null) return "";

    // Fallback for names the switch doesn't cover; e.g. the open and the dividend rate reach this
    // point and are formatted as prices when valid and blank when not, while dates and text come
    // back through toText.
    Object o = getProperty(prop);
    if (o instanceof Number)
    {
      float val = ((Number)o).floatValue();
      if (!instrument.isValueValid(val)) return "";
      return getInstrument().formatValue(val);
    }
    return CollectionUtil.toText(o);
  }

  public String format(float price)
  {
    return instrument.formatValue(price);
  }

  public String formatPrice(float price)
  {
    return instrument.formatValue(price);
  }

  // The double is narrowed to float first, so digits beyond float precision, roughly seven
  // significant digits, are lost before formatting.
  public String format(double price)
  {
    return instrument.formatValue((float)price);
  }

  // Unlike the float overload, a zero quantity is passed to the formatter rather than blanked.
  private String formatMK(int qty)
  {
    return BarSizeUtil.formatQuantity(qty, instrument);
  }

  private String formatMK(float qty)
  {
    if (qty == 0) return "";
    return BarSizeUtil.formatQuantity(qty, instrument);
  }

  // Zero P&L shows blank; other values use BarSizeUtil.formatPnL.
  private String formatPL(double pl)
  {
    if (pl == 0) return "";
    return BarSizeUtil.formatPnL(pl);
  }

  // Zero, anything within plus or minus 0.0001, NaN and infinities show blank; other values get
  // four decimal places, unscaled.
  private String formatOptValue(float val)
  {
    if (val == 0 || (val < 0.0001 && val > -0.0001)) return "";
    if (Float.isNaN(val) || Float.isInfinite(val)) return "";
    return CollectionUtil.formatDecimal(val, 4);
  }

  // Same blanking rule, then scaled by 100 with two decimals; e.g. a bid delta of 0.4512 is
  // formatted from 45.12.
  private String formatOptValue2(float val)
  {
    if (val == 0 || (val < 0.0001 && val > -0.0001)) return "";
    if (Float.isNaN(val) || Float.isInfinite(val)) return "";
    return CollectionUtil.formatDecimal(val * 100, 2);
  }

  // Same blanking rule, scaled by 100 with four decimals; e.g. an ask theta of -0.0123 is
  // formatted from -1.23.
  private String formatOptValue4(float val)
  {
    if (val == 0 || (val < 0.0001 && val > -0.0001)) return "";
    if (Float.isNaN(val) || Float.isInfinite(val)) return "";
    return CollectionUtil.formatDecimal(val * 100, 4);
  }

  // Recent trades in arrival order. The initial capacity is the configured maximum capped at 2000,
  // plus 100; recordTick trims the list when it reaches the maximum. The list is also the monitor
  // for tick-history access here, and callers get copies through getTickHistory.
  private List tickHistory = new ArrayList((AppSettings.getMaxTickHistory() > 2000 ? 2000 : AppSettings.getMaxTickHistory()) + 100);
  // Time in milliseconds of the last event fired per property name through this class's four
  // firePropertyChange overloads; getLastUpdate reads it.
  private Map propertyTime = Collections.synchronizedMap(new HashMap());
  // Rolling one-minute bars built by recordTick and read by getMinuteBars; the list is its own
  // lock.
  private List bars = new ArrayList();
  // Time of the latest accepted tick; a tick more than 1000 ms older that shares lastExchange's
  // code is moved to this time.
  private long lastTickTime = 0;
  // Static, so shared by all tickers: together they rate-limit the out-of-order warnings in
  // recordTick across the application.
  private static long lastTickPrint = 0;
  private static int outOfOrderCount = 0;
  private ListenerList tickListeners = new ListenerList();
  private ListenerList depthListeners = new ListenerList();
  // Volume per exact trade price; histogramPips holds the same volume per price rounded with
  // instrument.round(price, true). Each map is used as its own lock, and updateHistogram swaps in
  // new maps.
  private Map histogram = new HashMap();
  private Map histogramPips = new HashMap();
  // Largest volume in each histogram; recordTick raises them as volume is added and
  // updateHistogram resets them.
  private float maxHistVolume = 0;
  private float maxHistPipsVolume = 0;
  // lastHistogramUpdate stays 0 until a histogram has been loaded or computed, and recordTick adds
  // live volume only after that. histStartOfDay is the day start the histogram covers;
  // calcHistogramFromTickData recomputes only once 86400000 ms have passed since it.
  private long lastHistogramUpdate = 0, histStartOfDay = 0;
  // Converters cached per target currency by getConverter; the map is its own lock.
  private Map converterMap = new HashMap();
  // The first bar, made by Bar.create from the first tick; it is dropped from bars when the series
  // first rolls to a new minute.
  private Bar initBar;

  // Records one trade. Under the tickHistory lock it drops ticks with invalid prices, moves late
  // ticks forward, completes quote or direction data, appends the tick, fires the last-exchange
  // change and trims the history. It then updates the minute bars, adds volume to both histograms
  // once they are seeded, and passes the tick to each live tick listener, printing any exception
  // it throws.
  public void recordTick(Tick2 tick)
  {
    synchronized (tickHistory)
    {
      // A tick with an invalid price is dropped before anything else, so it reaches no bar,
      // histogram or listener.
      if (!instrument.isValueValid(tick.getPrice())) return;
      // Links the tick to this ticker before it is stored or passed on.
      tick.attach(this);
      long time = tick.getTime();
      // Sometimes the tick times can be off by a second
      if (time < lastTickTime - 1000 && CollectionUtil.equal(tick.getExchangeCode(), lastExchange))
      {
        // The warnings are rate-limited across all tickers: within 1200000 ms of the last printed
        // one only three more are logged, and after that window one is printed and the count
        // restarts. A late tick whose exchange code differs from lastExchange keeps its own time.
        if (System.currentTimeMillis() - lastTickPrint < 1200000)
        {
          ++outOfOrderCount;
          if (outOfOrderCount < 4)
          { // Only print a couple at a time
          CollectionUtil.LOG.warning("LiveTicker::recordTick() tick is out of order: " + getKey() + " tick: " + tick + " prev tick: " + getLastTick());
          }
        }
        else
        {
        CollectionUtil.LOG.warning("LiveTicker::recordTick() tick is out of order: " + getKey() + " tick: " + tick + " prev tick: " + getLastTick());
        lastTickPrint = System.currentTimeMillis();
        outOfOrderCount = 0;
        }
        // The late tick takes the previous tick's time so the history stays ordered; the local
        // time keeps the tick's unclamped value, and that value becomes lastTickTime below.
        tick.setTime(lastTickTime);
      }

      // For non-cash instruments with quote ticks, a tick without a quote gets one from the stored
      // level 1 quote: a missing side is filled from the stored value and kept from crossing the
      // other, e.g. tick ask 10.02 with no bid and stored bid 10.05 gives bid 10.02, and the sizes
      // come from the stored bid and ask sizes. With no stored quote, a price above the previous
      // tick's marks an ask tick, below marks a bid tick, and equal keeps the previous flag.
      if (!instrument.isCash() && ServiceHome.hasQuoteTicks(instrument))
      {
        if (!tick.hasQuote())
        {
          if (askPrice != 0 && bidPrice != 0)
          {
            float bid = tick.getBidPrice(), ask = tick.getAskPrice();
            if (bid == 0)
            {
              bid = getBidPrice();
              if (ask != 0 && bid > ask) bid = ask;
            }
            if (ask == 0)
            {
              ask = getAskPrice();
              if (ask < bid) ask = bid;
            }
            tick.setQuote(bid, bidSize, ask, askSize);
          }
          else
          {
            Tick2 prevTick = getLastTick();
            if (prevTick != null)
            {
              boolean askTick = prevTick.isAskTick();
              if (prevTick.getPrice() < tick.getPrice()) askTick = true;
              else if (prevTick.getPrice() > tick.getPrice()) askTick = false;
              tick.setAskTick(askTick);
            }
          }
        }
      }
      else tick.setPrevTick(getLastTick());

      tickHistory.add(tick);
      lastTickTime = time;

      update(TickType.LAST_EXCHANGE, tick.getExchangeCode()); // Track the exchange of the last trade

      // Trimming keeps the newest half plus one: with a maximum of 1000 and 1000 ticks, count is
      // 500, copying starts at index 499 and 501 ticks remain.
      if (tickHistory.size() >= AppSettings.getMaxTickHistory())
      { // Trim the tick array
        List trunc = new ArrayList((AppSettings.getMaxTickHistory() > 2000 ? 2000 : AppSettings.getMaxTickHistory()) + 100);
       int count = (AppSettings.getMaxTickHistory()/2);
       for(int i=tickHistory.size()-count-1;i<tickHistory.size();++i)
       {
        trunc.add(tickHistory.get(i));
       }
       // The trimmed ticks are copied back into the same list, so every thread keeps locking one
       // object.
       tickHistory.clear();
       tickHistory.addAll(trunc);
      }
    }

    // Update the bars for the bar aggregator
    synchronized(bars)
    {
      Bar bar = null;
      // Every bar here uses BarSize.getBarSize(1), and the series below advances in 60000 ms
      // steps.
      BarSize bs = BarSize.getBarSize(1);
      // The first tick of an empty series opens a bar at the start of its minute, remembered as
      // initBar.
      if (CollectionUtil.isEmpty(bars))
      {
        bar = Bar.create(instrument, bs, CollectionUtil.startOfMinute(tick.getTime()), tick.getPrice(), tick.getBidPrice(), tick.getAskPrice());
        bar.setClosed(false);
        initBar = bar;
        bars.add(bar);
      }
      else
      {
        bar = (Bar)bars.get(bars.size()-1);

        // Only ticks newer than the last tick in the current bar and past the end of its minute
        // roll the series forward. Other ticks fall through and just update the last bar.
        if (bar.getLastTickTime() < tick.getTime() && tick.getTime() >= bar.getStartTime() + 60000) // Skip out of order ticks but just apply to last bar
        {
          // New bars start where the last bar ends, unless the tick is more than 240000 ms past
          // that, when the series restarts at the tick's own minute rather than filling the gap.
          // E.g. last bar 10:00 and tick 10:03:20: the gap from 10:01 is 140 s, so bars 10:01,
          // 10:02 and 10:03 are added and the loop stops at 10:04. A tick at 10:09:30 is 510 s
          // past, so one bar at 10:09 is added.
          long time = bar.getStartTime() + 60000;
          if (tick.getTime() - time > 240000)
          { // if tick is more than 4 minutes from close of last bar then we must be missing some information in between
            time = CollectionUtil.startOfMinute(tick.getTime());
          }

          for(;;)
          {
            // A Bar2 series builds each new bar from the previous bar's high and low; other series
            // get a Bar3 opened at the tick price. Empty minutes in between get bars too.
            if (bar instanceof Bar2) bar = new Bar2(bs, time, bar.getHigh(), bar.getLow());
            else bar = new Bar3(bs, time, tick.getPrice());

            bar.setClosed(false);
            // A zero open is printed with a stack trace, but the bar is still added.
            if (bar.getOpen() == 0)
            {
              System.err.println(tick);
              CollectionUtil.logStackTrace();
            }
            bars.add(bar);
            time += 60000;
            // initBar is removed the first time the series rolls forward, so it is never removed
            // twice.
            if (initBar != null)
            {
              bars.remove(initBar);
              initBar = null;
            }
            if (time >= tick.getTime()) break;
          }
        }
      }
      // Every tick updates the newest bar, including late ticks that didn't roll the series.
      bar.update(tick, instrument);
      // Trimmed in batches: once it holds more than 25 bars the oldest are dropped down to 20, so
      // getMinuteBars sees at most 25 recent bars.
      if (bars.size() > 25)
      {
        while(bars.size() > 20) bars.remove(0);
      }
    }

    // Live volume is added only after the histogram has been seeded and only for ticks with
    // volume. Each map is updated under its own lock and its maximum raised; the F_HISTOGRAM event
    // carries null as the old value and the live exact-price map as the new one.
    if (lastHistogramUpdate > 0 && tick.getVolumeAsFloat() > 0)
    { // Update our histogram
      synchronized(histogram)
      {
        float price = tick.getPrice();
        Float vol = (Float)histogram.get(price);
        vol = (vol == null ? 0 : vol) + tick.getVolumeAsFloat();
        histogram.put(price, vol);
        if (vol > maxHistVolume) maxHistVolume = vol;
      }

      synchronized(histogramPips)
      {
        float rprice = instrument.round(tick.getPrice(), true);
        Float vol = (Float)histogramPips.get(rprice);
        vol = (vol == null ? 0 : vol) + tick.getVolumeAsFloat();
        histogramPips.put(rprice, vol);
        if (vol > maxHistPipsVolume) maxHistPipsVolume = vol;
      }
      lastHistogramUpdate = ServiceHome.getCurrentTime();
      firePropertyChange(F_HISTOGRAM, null, histogram);
    }

    try
    {
      // Walks the weak references, so listeners that were garbage collected are skipped without
      // being removed here.
      for (WeakReference ref : (List<WeakReference>)tickListeners.getReferences())
      {
        TickListener l = (TickListener)ref.get();
        // A listener that throws is logged, and delivery continues to the remaining listeners.
        if (l == null) continue;
        try { l.tick(tick); }
        catch(Exception ex) { ex.printStackTrace(); }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  // Fires a notification for each column id in SymbolColumns.ALL and then QuoteFields.ALL,
  // skipping ids already fired, so an id listed in both goes out once.
  public void notifyAllProperties()
  {
    List fired = new ArrayList();
    for(Column col : SymbolColumns.ALL)
    {
      if (fired.contains(col.getId())) continue;
      fired.add(col.getId());
      notifyProperty(this, col.getId());
    }

    for(Column col : QuoteFields.ALL)
    {
      if (fired.contains(col.getId())) continue;
      fired.add(col.getId());
      notifyProperty(this, col.getId());
    }
  }

  // Returns bar data for bars starting at or after startTime, gathered under the bars lock into a
  // new list; empty when none qualify.
  public List getMinuteBars(long startTime)
  {
    List bf = null;
    synchronized(bars)
    {
      bf = new ArrayList();
      for(Bar b : (List<Bar>)bars)
      {
        if (b.getStartTime() < startTime) continue;
        bf.add(b.getBarData());
      }
    }
    return bf;
  }

  // Replaces both histograms from an exact-price map. Prices are bucketed with
  // instrument.round(price, true) and summed into the pips map; null prices and volumes are
  // skipped. maxVol is the largest single price volume and vol the largest bucket total, e.g. 100
  // at 10.01 and 50 at 10.02 in one bucket give 100 and 150. The given map itself becomes the live
  // histogram, and one F_HISTOGRAM event carries the old and new maps.
  public void updateHistogram(Map origHistogram)
  {
    Map ph = new HashMap();
    float vol = 0, maxVol = 0;
    for(Iterator iter = origHistogram.keySet().iterator();iter.hasNext();)
    {
      Float price = (Float)iter.next();
      if (price == null) continue;
      float rprice = instrument.round(price, true);
      Float subTotal = (Float)ph.get(rprice);
      Float cVol = (Float)origHistogram.get(price);
      if (cVol == null) continue;
      if (cVol > maxVol) maxVol = cVol;
      Float newTotal = (subTotal == null ? cVol : subTotal + cVol);
      ph.put(rprice, newTotal);
      if (newTotal > vol) vol = newTotal;
    }
    Map oldHist = null;
    synchronized(histogram)
    {
      oldHist = histogram;
      histogram = origHistogram;
      maxHistVolume = maxVol;
    }
    synchronized(histogramPips)
    {
      histogramPips = ph;
      maxHistPipsVolume = vol;
    }
    lastHistogramUpdate = ServiceHome.getCurrentTime();
    firePropertyChange(F_HISTOGRAM, oldHist, histogram);
  }

  // Builds the histogram from stored ticks. It returns early until 86400000 ms have passed since
  // histStartOfDay, which is 0 at first, then takes the start of the current trading day including
  // extended hours, stepping back a day if that start is still ahead. Ticks from then to a minute
  // past now are summed by exact price, skipping zero prices. With no ticks it only marks the
  // histogram as seeded; a load error is logged and leaves the seeded state as it was.
  public void calcHistogramFromTickData()
  {
    long time = ServiceHome.getCurrentTime();
    if (time < histStartOfDay + 86400000L) return;
    histStartOfDay = getStartOfDay(time, true);
    // If we are actually before the market open time then use the prev day
    if (histStartOfDay > time) histStartOfDay -= 86400000L;
    Map hist = new HashMap();
    try
    {
      List ticks = getTicksByPeriod(histStartOfDay, time + 60000); // Plus a minute
      if (CollectionUtil.isEmpty(ticks))
      {
        lastHistogramUpdate = ServiceHome.getCurrentTime();
        return;
      }

      for(Tick2 ti : (List<Tick2>)ticks)
      {
        if (ti.getTime() < histStartOfDay) continue;
        float price = ti.getPrice();
        if (price == 0) continue;
        Float v = (Float)hist.get(price);
        if (v == null) v = 0f;
        v += ti.getVolumeAsFloat();
        hist.put(price, v);
      }
      updateHistogram(hist);
    }
    catch(MWException ex)
    {
      CollectionUtil.LOG.warning("LiveTicker::calcHistogramFromTickData() " + ex.getMessage());
    }
  }

  public Tick2 getLastTick()
  {
    // The emptiness check and the get are made together under the lock.
    synchronized(tickHistory)
    {
      if (CollectionUtil.isEmpty(tickHistory)) return null;
      return (Tick2)tickHistory.get(tickHistory.size()-1);
    }
  }

  /* The previous tick (not the most recent tick) */
  public Tick2 getPreviousTick()
  {
    // Two ticks are needed to have a previous one; the check and the get are made together under the lock.
    synchronized(tickHistory)
    {
      if (CollectionUtil.isEmpty(tickHistory) || tickHistory.size() <= 1) return null;
      return (Tick2)tickHistory.get(tickHistory.size()-2);
    }
  }

  // These return the live maps, not copies; recordTick changes them while holding each map as its
  // lock.
  public Map getHistogram() { return histogram; }
  public float getHistogramMaxVolume() { return maxHistVolume; }
  public Map getHistogramPips() { return histogramPips; }
  public float getHistogramPipsMaxVolume() { return maxHistPipsVolume; }

  // Exact key lookup, so with usePips the price must already be rounded as the pips buckets are.
  // The volume is truncated to whole units, e.g. 150.7 returns 150, and an absent price returns 0.
  public float getVolumeAtPrice(float price, boolean usePips)
  {
    Object lock = null;
    Map map = (usePips ? histogramPips : histogram);
    synchronized(map)
    {
      Float v = (Float)map.get(price);
      return (v == null ? 0 : v.intValue());
    }
  }

  public boolean isInsideTradingHours(long time, boolean includeEH)
  {
    return this.instrument.isInsideTradingHours(time, includeEH);
  }

  // Used by calcHistogramFromTickData; a null player routes to the player overload, which requests
  // ticks with extended hours off.
  private List getTicksByPeriod(long start, long end) throws MWException
  {
    return getTicksByPeriod(start, end, (SeriesPlayer)null);
  }

  // Builds the DataRequest with no player and the caller's extended-hours choice; errors reach the
  // caller as MWException.
  public List getTicksByPeriod(long start, long end, boolean includeEH) throws MWException
  {
    return (List)InstrumentHome.getTicks(new DataRequest(null, instrument, 0, includeEH), start, end);
  }

  // Like getTicksByPeriod but doesn't throw: on success a new mutable list, on failure a printed
  // stack trace and Collections.EMPTY_LIST, which can't be modified.
  public List getTicks(long start, long end, boolean includeEH)
  {
    try
    {
      List ticks = new ArrayList();
      ticks.addAll(InstrumentHome.getTicks(new DataRequest(null, instrument, 0, includeEH), start, end));
      return ticks;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return Collections.EMPTY_LIST;
  }

  // Streams stored ticks to op instead of building a list; errors are printed, not thrown.
  public void forEachTick(long start, long end, boolean includeEH, TickOperation op)
  {
    try
    {
      InstrumentHome.forEachTick(new DataRequest(null, instrument, 0, includeEH), start, end, op);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void forEachTick(long start, long end, boolean includeEH, SeriesPlayer player, TickOperation op)
  {
    try
    {
      InstrumentHome.forEachTick(new DataRequest(player, instrument, 0, includeEH), start, end, op);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public List getTicksByPeriod(long start, long end, SeriesPlayer player) throws MWException
  {
    return (List)InstrumentHome.getTicks(new DataRequest(player, instrument, 0, false), start, end);
  }

  // Loads stored ticks backwards in hour chunks until at least minCount are found, then appends
  // live ticks newer than the last stored one. The first chunk reaches back into the previous hour
  // whenever endTime lies less than an hour past its start of hour, and hours outside trading
  // hours are skipped. Each further trading hour is fetched and put in front; empty hours count
  // toward a limit, and the search stops at the eleventh. E.g. endTime 14:30 gives a first request
  // of 13:00 to 14:30, then 12:00 to 13:00 if that's too few.
  public List getTicksByCount(long endTime, int minCount, boolean includeEH) throws MWException
  {
    // start at the last chunk and keep adding until we have the # of ticks
    long sTime = CollectionUtil.startOfHour(endTime);
    // If it is less than an hour then still use that marker since we need the prev hours ticks.
    if (endTime - sTime < 3600000L) sTime -= 3600000L;

    while(!instrument.isInsideTradingHours(sTime, includeEH)) sTime -= 3600000L;

    DataRequest dataReq = new DataRequest(null, instrument, 0, includeEH);
    List ticks = InstrumentHome.getTicks(dataReq, sTime, endTime);

    int pastDays = 0;
    for(;;)
    {
      if (ticks.size() >= minCount) break;
      long eTime = sTime;
      sTime -= 3600000L;
      while(!instrument.isInsideTradingHours(sTime, includeEH)) sTime -= 3600000L;
      List tm = InstrumentHome.getTicks(dataReq, sTime, eTime);
      if (!CollectionUtil.isEmpty(tm))
      {
        ticks.addAll(0, tm);
        continue;
      }
      if (++pastDays <= 10) continue;
      break;
    }
    // stored ticks are this instrument's, so a Time & Sales row writes their prices as it does
    for (Object t : ticks) ((Tick2) t).attach(this);

    // Live history is merged only when it starts before endTime; addTicks then appends history
    // ticks after the last stored tick, up to endTime.
    List tickHist = getTickHistory();
    if (CollectionUtil.isEmpty(tickHist) || ((Tick2)tickHist.get(0)).getTime() >= endTime) return ticks;
    if (ticks == null) ticks = new ArrayList();
    Tick2 lastTick = (ticks.size() == 0 ? null : (Tick2)ticks.get(ticks.size()-1));
    addTicks(ticks, tickHist, lastTick, (lastTick == null ? 0 : lastTick.getTime()), endTime);
    return ticks;
  }

  /**
   *  Add the ticks to the history list, where lastTick is the last item in the hist list that has already been downloaded
   */
  private static void addTicks(List hist, List ticks, Tick2 lastTick, long after, long end)
  {
    // With a lastTick, history ticks are skipped until the first one later than it, after which
    // each tick up to end is taken without comparing against lastTick again. Without one, a tick
    // is kept only if after < time <= end. An end of -1 means no upper bound.
    if (lastTick != null)
    {
      boolean found = false;
      for(Tick2 t : (List<Tick2>)ticks)
      {
        if (!found && t.getTime() <= lastTick.getTime()) continue;
        found = true;
        if (end == -1 || t.getTime() <= end) hist.add(t);
      }
    }
    else
    {
      for(Tick2 t : (List<Tick2>)ticks)
      {
        if (t.getTime() <= after || (end != -1 && t.getTime() > end)) continue;
        hist.add(t);
      }
    }
  }

  // A copy made under the lock, so callers can iterate while recordTick keeps appending.
  public List getTickHistory()
  {
    ArrayList cpy = null;
    synchronized(tickHistory) { cpy = new ArrayList(tickHistory); }
    return cpy;
  }

  // Filters the in-memory history to ticks at or after time. With extended hours and known trading
  // hours, the start is raised to the start of the current trading day when that is later, and
  // ticks after that day's end are left out; otherwise there is no upper limit.
  public List getTicksSince(long time, boolean includeEH)
  {
    List ticks = new ArrayList();
    long lastTickTime = -1;

    if (includeEH)
    {
      TradingHours th = instrument.getTradingHours();
      if (th != null)
      {
        lastTickTime = th.getEndOfDay(ServiceHome.getCurrentTime(), includeEH);
        long fd = th.getStartOfDay(ServiceHome.getCurrentTime(), includeEH);
        if (fd > time) time = fd;
      }
    }

    for(Tick2 tick : (List<Tick2>)getTickHistory())
    {
      if (tick.getTime() < time || (lastTickTime != -1 && lastTickTime < tick.getTime())) continue;
      ticks.add(tick);
    }
    return ticks;
  }

  // Zeroes the position fields through their setters so each fires its own event, tells
  // PositionDirectory, and clears tick, bar and histogram history.
  public void reset()
  {
    setPosition(0);
    setAvgPrice(0);
    setMarketValue(0);
    setRealizedPnL(0);
    setUnrealizedPnL(0);
    PositionDirectory.updateTickerPosition(this);
    clearHistory();
  }

  // lastHistogramUpdate, histStartOfDay and the histogram maximums are left as they are, so live
  // ticks keep adding volume to the emptied histogram and calcHistogramFromTickData won't rebuild
  // it until its day has passed.
  public void clearHistory()
  {
    synchronized(tickHistory) { tickHistory.clear(); }
    synchronized(bars) { bars.clear(); }
    initBar = null;
    synchronized(histogram) { histogram.clear(); }
    synchronized(histogramPips) { histogramPips.clear(); }
  }

  // dayRange becomes round(high - low). Both old values are read before the field changes so each
  // event carries its real previous value; e.g. high 12, low 10 and open 10 give a range of 2 and
  // a range percent of 0.2. Until LOW arrives, low is 0 and the range equals the high.
  private void updateDailyRange(float h, float l)
  {
    float tempDayRange = round(h - l);
    float old = dayRange, oldP = getDayRangePercent();
    if (tempDayRange == dayRange) return;
    dayRange = tempDayRange;
    firePropertyChange(F_DAY_RANGE, old, dayRange);
    firePropertyChange(F_DAY_RANGE_PERCENT, oldP, getDayRangePercent());
  }

  // Derives the change figures from a new price. The reference c is the close, or the open when
  // close is 0 or -1. E.g. close 50, price 51: change 1, changePer 0.02, invChange 1/51 - 1/50,
  // about -0.000392 before instrument rounding, and invChangePer that value times 50, about
  // -0.0196. Each figure fires only when it changed.
  private void updateChange(float newLastPrice)
  {
    // A zero price can't move the figures, so it is ignored.
    if (newLastPrice == 0) return;

    float c = (close == 0 || close == -1 ? open : close);
    if (c != 0 && c != -1)
    {
      float old = change;
      change = instrument.round(newLastPrice - c);
      if (old != change) firePropertyChange(F_CHANGE, old, change);

      old = invChange;
      invChange = instrument.round(1/newLastPrice - 1/c);
      if (old != invChange) firePropertyChange(F_INV_CHANGE, old, invChange);

      old = changePer;
      changePer = CollectionUtil.roundTo(change / c, 4);
      if (old != changePer) firePropertyChange(F_CHANGE_PER, old, changePer);

      old = invChangePer;
      invChangePer = CollectionUtil.roundTo(invChange / (1/c), 4);
      if (old != invChangePer) firePropertyChange(F_INV_CHANGE_PER, old, invChangePer);
    }

    // The percent-off figures divide by c too, not by the open, high or low: with open 49, high
    // 52, low 48, c 50 and price 51 they are 0.04, 0.02 and 0.06. When c is 0 they are set to 0
    // instead of dividing.
    if (open != 0)
    {
      float old = percentOffOpen;
      float tempChange = newLastPrice - open;
      if (c == 0) percentOffOpen = 0;
      else percentOffOpen = CollectionUtil.roundTo(tempChange / c, 4);

      if (old != percentOffOpen) firePropertyChange(F_PERCENT_OFF_OPEN, old, percentOffOpen);
    }

    if (high != 0)
    {
      float old = percentOffHigh;
      float tempChange = high - newLastPrice;
      if (c == 0) percentOffHigh = 0;
      else percentOffHigh = CollectionUtil.roundTo(tempChange / c, 4);

      if (old != percentOffHigh) firePropertyChange(F_PERCENT_OFF_HIGH, old, percentOffHigh);
    }

    if (low != 0)
    {
      float old = percentOffLow;
      float tempChange = newLastPrice - low;
      if (c == 0) percentOffLow = 0;
      else percentOffLow = CollectionUtil.roundTo(tempChange / c, 4);

      if (old != percentOffLow) firePropertyChange(F_PERCENT_OFF_LOW, old, percentOffLow);
    }
  }

  // True when the service doesn't supply at least one of eight option fields, so they must be
  // computed here. After expiry it returns false without caching; before that, the first answer is
  // cached in calcOptionValues and reused.
  public boolean isCalculateOptionFields()
  {
    if (instrument.getExpiryTime() < ServiceHome.getCurrentTime()) return false; // Don't calc after expiry
    if (calcOptionValues !=  null) return calcOptionValues;
    // See what fields we need to calculate
    calcOptionValues = (!supports(F_IMPLIED_VOL) ||
                    !supports(F_GAMMA) ||
                    !supports(F_DELTA) ||
                    !supports(F_VEGA) ||
                    !supports(F_RHO) ||
                    !supports(F_THETA) ||
                    !supports(F_INTRINSIC_VALUE) ||
                    !supports(F_TIME_VALUE));
    return calcOptionValues;
  }

  // Starts a background recalculation for an option when its own or its underlying's bid, ask or
  // last price changes; the name is compared by reference with the F_ constants. It runs at most
  // once per 1000 ms and one at a time, and requests in between are dropped rather than queued.
  // Results are written only to fields the service doesn't supply, through setters that fire
  // changes.
  private void updateOptionFields(String event)
  {
    if (!isOption) return;
    if (event != F_ASK_PRICE && event != F_BID_PRICE && event != F_LAST_PRICE) return;
    if (!isCalculateOptionFields()) return;
    if (System.currentTimeMillis() - lastCalculated < 1000) return; // No more than once per second
    if (calcInProgress) return; // Don't add to a queue if one is already in progress
    calcInProgress = true;

    // Do the calculation asynch so the caller can continue.
    CommonContext.execute(() ->
    {
    try {
      // The calculator is built on the worker thread at first use and reused afterwards.
      if (calculator == null) calculator = new OptionCalculator(this);
      OptionValues values = calculator.calculate();
      if (!supports(F_IMPLIED_VOL))
        setImpliedVolatility((float)values.getImpliedVolatility());
      if (!supports(F_DELTA))
        setDelta((float)values.getDelta());
      if (!supports(F_GAMMA))
        setGamma((float)values.getGamma());
      if (!supports(F_RHO))
        setRho((float)values.getRho());
      if (!supports(F_THETA))
        setTheta((float)values.getTheta());
      if (!supports(F_VEGA))
        setVega((float)values.getVega());
      // Theoretical price is filled when unsupported even though isCalculateOptionFields doesn't
      // include it in its test.
      if (!supports(F_THEORETICAL_PRICE))
        setTheoreticalPrice((float)values.getTheoreticalPrice());
      if (!supports(F_INTRINSIC_VALUE))
        setIntrinsicValue((float)values.getIntrinsicValue());
      if (!supports(F_TIME_VALUE))
        setTimeValue((float)values.getTimeValue());
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      CollectionUtil.LOG.warning(ex.getMessage() + " " + this + " " + CollectionUtil.formatDateTime(instrument.getExpiryTime()));
    }
    finally
    {
      lastCalculated = System.currentTimeMillis();
      calcInProgress = false;
    }
    });
  }

  // Applies one feed value. The tick type is mapped through typeMap to a property name, and
  // unmapped types are logged and dropped. Each case stores the value only when it differs from
  // the current one; after a change the field's event fires, then any dependent events, then
  // updateOptionFields. The price, limit-price and timestamp cases cast val directly, so they need
  // a Float or Long, while the other cases go through CollectionUtil's converters.
  public void update(TickType tt, Object val)
  {
    if (tt == null)
    {
      CollectionUtil.LOG.warning("LiveTicker::tick() Unmapped ticktype: " + tt);
      return;
    }
    String field = (String)typeMap.get(tt);
    if (field == null)
    {
      CollectionUtil.LOG.warning("LiveTicker::tick() Unmapped ticktype: " + tt);
      return;
    }

    Object oldVal = null;
    boolean changed = false;
    switch(tt)
    {
      case ASK_PRICE:
        float tempAskPrice = (Float)val;
        // An equal value breaks out with changed still false, so nothing fires.
        if (tempAskPrice == this.askPrice) break;
        oldVal = this.askPrice;
        prevAskPrice = this.askPrice;
        this.askPrice = tempAskPrice;
        changed = true;
        break;

      case BID_PRICE:
        float tempBidPrice = (Float)val;
        if (tempBidPrice == this.bidPrice) break;
        oldVal = this.bidPrice;
        prevBidPrice = bidPrice;
        this.bidPrice = tempBidPrice;
        changed = true;
        // Instruments without level 1 last prices use the bid to drive the change figures.
        if (!instrument.isLevel1PriceSupported())
          updateChange(this.bidPrice);
        break;

      case LAST_PRICE:
        float tempLastPrice = (Float)val;
        if (tempLastPrice == this.lastPrice) break;
        oldVal = this.lastPrice;
        prevLastPrice = this.lastPrice;
        this.lastPrice = tempLastPrice;
        // updateChange fires the derived change events before this field's own event, which goes
        // out after the switch.
        updateChange(tempLastPrice);
        changed = true;
        break;

      case LIMIT_UP_PRICE:
        float tempLimitUpPrice = (Float)val;
        if (tempLimitUpPrice == this.limitUpPrice) break;
        oldVal = this.limitUpPrice;
        this.limitUpPrice = tempLimitUpPrice;
        changed = true;
        break;

      case LIMIT_DOWN_PRICE:
        float tempLimitDown = (Float)val;
        if (tempLimitDown == this.limitDownPrice) break;
        oldVal = this.limitDownPrice;
        this.limitDownPrice = tempLimitDown;
        changed = true;
        break;

      case HIGH:
        float tempHigh = toFloat(val);
        if (tempHigh == this.high) break;
        oldVal = this.high;
        this.high = tempHigh;
        changed = true;
        // Recomputed from both stored values, so a HIGH that arrives before any LOW gives a range
        // equal to the high.
        updateDailyRange(this.high, this.low);
        break;

      case LOW:
        float tempLow = toFloat(val);
        if (tempLow == this.low) break;
        oldVal = this.low;
        this.low = tempLow;
        changed = true;
        updateDailyRange(this.high, this.low);
        break;

      case OPEN:
        float tempOpen = toFloat(val);
        if (tempOpen == this.open) break;
        oldVal = this.open;
        this.open = tempOpen;
        // A new open becomes the reference only while close is 0, so change is recomputed from the
        // last price then; without level 1 prices the bid is used once both quote sides exist.
        if (this.open != 0 && lastPrice != 0 && this.close == 0)
          updateChange(lastPrice);
        else if (!instrument.isLevel1PriceSupported() && this.open != 0 && this.askPrice != 0 && this.bidPrice != 0)
          updateChange(this.bidPrice);
        changed = true;
        break;

       case CLOSE:
        float tempClose = toFloat(val);
        if (tempClose == this.close) break;
        oldVal = this.close;
        this.close = tempClose;
        // A new close becomes the reference, so change is recomputed from the last price, or from
        // the bid when level 1 prices aren't supported and both quote sides exist.
        if (this.close != 0 && lastPrice != 0)
          updateChange(lastPrice);
        else if (!instrument.isLevel1PriceSupported() && this.close != 0 && this.askPrice != 0 && this.bidPrice != 0)
          updateChange(this.bidPrice);
        changed = true;
        break;

      case ASK_SIZE:
        float tempAskSize = toFloat(val);
        if (tempAskSize == this.askSize) break;
        oldVal = this.askSize;
        this.askSize = tempAskSize;
        changed = true;
        break;

      case BID_SIZE:
        float tempBidSize = toFloat(val);
        if (tempBidSize == this.bidSize) break;
        oldVal = this.bidSize;
        this.bidSize = tempBidSize;
        changed = true;
        break;

      case LAST_SIZE:
        float tempLastSize = toFloat(val);
        if (tempLastSize == this.lastSize) break;
        oldVal = this.lastSize;
        this.lastSize = tempLastSize;
        changed = true;
        break;

      case LAST_TIMESTAMP:
        long lastTime = (Long)val;
        if (lastTime == this.lastTimestamp) break;
        oldVal = this.lastTimestamp;
        this.lastTimestamp = lastTime;
        changed = true;
        break;

      case VOLUME:
      case CALL_VOLUME:
      case PUT_VOLUME:
        // Call and put volume ticks land in the same dayVolume field as VOLUME, since typeMap maps
        // all three to F_VOLUME. The raw val is compared through CollectionUtil.equal before
        // conversion.
        if (equal(val, getDayVolume())) break;
        oldVal = this.dayVolume;
        this.dayVolume = toFloat(val);
        changed = true;
        break;

     case YESTERDAY_VOLUME:
       if (equal(val, getYesterdayVolume())) break;
       oldVal = this.yesterdayVolume;
       this.yesterdayVolume = toFloat(val);
       changed = true;
       break;

     case SHORTABLE:
       if (equal(val, getShortable())) break;
       oldVal = this.shortable;
       this.shortable = toFloat(val);
       changed = true;
       break;

      case AVG_VOLUME:
        if (equal(val, getAvgVolume())) break;
        oldVal = this.avgVolume;
        this.avgVolume = toFloat(val);
        changed = true;
        break;

      case LOW_13_WEEK:
        if (equal(val, getLow13Week())) break;
        oldVal = this.low13Week;
        this.low13Week = toFloat(val);
        changed = true;
        break;

      case HIGH_13_WEEK:
        if (equal(val, getHigh13Week())) break;
        oldVal = this.high13Week;
        this.high13Week = toFloat(val);
        changed = true;
        break;

      case LOW_26_WEEK:
        if (equal(val, getLow26Week())) break;
        oldVal = this.low26Week;
        this.low26Week = toFloat(val);
        changed = true;
        break;

      case HIGH_26_WEEK:
        if (equal(val, getHigh26Week())) break;
        oldVal = this.high26Week;
        this.high26Week = toFloat(val);
        changed = true;
        break;

      case LOW_52_WEEK:
        if (equal(val, getLow52Week())) break;
        oldVal = this.low52Week;
        this.low52Week = toFloat(val);
        changed = true;
        break;

      case HIGH_52_WEEK:
        if (equal(val, getHigh52Week())) break;
        oldVal = this.high52Week;
        this.high52Week = toFloat(val);
        changed = true;
        break;

      case LOW_LIFE:
        if (equal(val, getLowLife())) break;
        oldVal = this.lowLife;
        this.lowLife = toFloat(val);
        changed = true;
        break;

      case HIGH_LIFE:
        if (equal(val, getHighLife())) break;
        oldVal = this.highLife;
        this.highLife = toFloat(val);
        changed = true;
        break;

      case LOW_CAL_YEAR:
        if (equal(val, getLowCalendarYear())) break;
        oldVal = this.lowCalendarYear;
        this.lowCalendarYear = toFloat(val);
        changed = true;
        break;

      case HIGH_CAL_YEAR:
        if (equal(val, getHighCalendarYear())) break;
        oldVal = this.highCalendarYear;
        this.highCalendarYear = toFloat(val);
        changed = true;
        break;

      case LOW_52_WEEK_DATE:
        if (equal(val, getLow52WeekDate())) break;
        oldVal = this.low52WeekDate;
        this.low52WeekDate = toDate(val);
        changed = true;
        break;

      case HIGH_52_WEEK_DATE:
        if (equal(val, getHigh52WeekDate())) break;
        oldVal = this.high52WeekDate;
        this.high52WeekDate = toDate(val);
        changed = true;
        break;

      case LOW_CAL_YEAR_DATE:
        if (equal(val, getLowYearDate())) break;
        oldVal = this.lowYearDate;
        this.lowYearDate = toDate(val);
        changed = true;
        break;

      case HIGH_CAL_YEAR_DATE:
        if (equal(val, getHighYearDate())) break;
        oldVal = this.highYearDate;
        this.highYearDate = toDate(val);
        changed = true;
        break;

      case PE:
        if (equal(val, getPE())) break;
        oldVal = this.PE;
        this.PE = toFloat(val);
        changed = true;
        break;

      case PRICE_TO_BOOK_RATIO:
        if (equal(val, getPriceToBookRatio())) break;
        oldVal = this.priceToBookRatio;
        this.priceToBookRatio = toFloat(val);
        changed = true;
        break;

      case DIVIDEND_AMT:
        if (equal(val, getDividendAmount())) break;
        oldVal = this.dividendAmount;
        this.dividendAmount = toFloat(val);
        changed = true;
        break;

      case DIVIDEND_YIELD:
        if (equal(val, getDividendYield())) break;
        oldVal = this.dividendYield;
        this.dividendYield = toFloat(val);
        changed = true;
        break;

      case DIVIDEND_RATE:
        if (equal(val, getDividendRate())) break;
        oldVal = this.dividendRate;
        this.dividendRate = toFloat(val);
        changed = true;
        break;

      case DIVIDEND_PAY_DATE:
        if (equal(val, getDividendPayDate())) break;
        oldVal = this.dividendPayDate;
        this.dividendPayDate = toDate(val);
        changed = true;
        break;

      case DIVIDEND_EX_DATE:
        if (equal(val, getExDividendDate())) break;
        oldVal = this.exDividendDate;
        this.exDividendDate = toDate(val);
        changed = true;
        break;

      case HALTED:
        if (equal(val, isHalted())) break;
        oldVal = this.halted;
        this.halted = toBoolean(val);
        changed = true;
        break;

      case BID_EXCHANGE:
        if (equal(val, getBidExchange())) break;
        oldVal = this.bidExchange;
        this.bidExchange = CollectionUtil.toText(val);
        changed = true;
        break;

      // Besides the feed, recordTick sends each trade's exchange code here.
      case LAST_EXCHANGE:
        if (equal(val, getLastExchange())) break;
        oldVal = this.lastExchange;
        this.lastExchange = CollectionUtil.toText(val);
        changed = true;
        break;

      case ASK_EXCHANGE:
        if (equal(val, getAskExchange())) break;
        oldVal = this.askExchange;
        this.askExchange = CollectionUtil.toText(val);
        changed = true;
        break;

      case OPEN_INTEREST:
      case CALL_OPEN_INTEREST:
      case PUT_OPEN_INTEREST:
        // Call and put open interest share the openInterest field with OPEN_INTEREST.
        if (equal(val, getOpenInterest())) break;
        oldVal = this.openInterest;
        this.openInterest = toInt(val);
        changed = true;
        break;

    case HISTORICAL_VOLATILITY:
        if (equal(val, getHistoricalVolatility())) break;
      oldVal = this.historicalVolatility;
      this.historicalVolatility = toFloat(val);
      changed = true;
      break;

    case IMPLIED_VOLATILITY:
        if (equal(val, getImpliedVolatility())) break;
      oldVal = this.impliedVolatility;
      this.impliedVolatility = toFloat(val);
      changed = true;
      break;

    case TIME_VALUE:
          if (equal(val, getTimeValue())) break;
      oldVal = this.timeValue;
      this.timeValue = toFloat(val);
      changed = true;
      break;

    case INTRINSIC_VALUE:
        if (equal(val, getIntrinsicValue())) break;
      oldVal = this.intrinsicValue;
      this.intrinsicValue = toFloat(val);
      changed = true;
      break;

    case THEORETICAL_VALUE:
        if (equal(val, getTheoreticalValue())) break;
      oldVal = this.theoreticalValue;
      this.theoreticalValue = toFloat(val);
      changed = true;
      break;

    case THEORETICAL_PRICE:
        if (equal(val, getTheoreticalPrice())) break;
      oldVal = this.theoreticalPrice;
      this.theoreticalPrice = toFloat(val);
      changed = true;
      break;

    case DAYS_TO_EXPIRE:
        if (equal(val, getDaysToExpire())) break;
      oldVal = this.daysToExpire;
      this.daysToExpire = toInt(val);
      changed = true;
      break;

    case BETA:
        if (equal(val, getBeta())) break;
      oldVal = this.beta;
      this.beta = toFloat(val);
      changed = true;
      break;

    case DELTA:
        if (equal(val, getDelta())) break;
      oldVal = this.delta;
      this.delta = toFloat(val);
      changed = true;
      break;

    case GAMMA:
        if (equal(val, getGamma())) break;
      oldVal = this.gamma;
      this.gamma = toFloat(val);
      changed = true;
      break;

    case THETA:
        if (equal(val, getTheta())) break;
      oldVal = this.theta;
      this.theta = toFloat(val);
      changed = true;
      break;

    case VEGA:
        if (equal(val, getVega())) break;
      oldVal = this.vega;
      this.vega = toFloat(val);
      changed = true;
      break;

    case RHO:
        if (equal(val, getRho())) break;
      oldVal = this.rho;
      this.rho = toFloat(val);
      changed = true;
      break;

    case BID_IMPLIED_VOLATILITY:
      if (equal(val, getBidImpliedVolatility())) break;
      oldVal = this.bidImpliedVolatility;
      this.bidImpliedVolatility = toFloat(val);
      changed = true;
      break;

    case BID_TIME_VALUE:
      if (equal(val, getBidTimeValue())) break;
      oldVal = this.bidTimeValue;
      this.bidTimeValue = toFloat(val);
      changed = true;
      break;

    case BID_BETA:
      if (equal(val, getBidBeta())) break;
      oldVal = this.bidBeta;
      this.bidBeta = toFloat(val);
      changed = true;
      break;

    case BID_DELTA:
      if (equal(val, getBidDelta())) break;
      oldVal = this.bidDelta;
      this.bidDelta = toFloat(val);
      changed = true;
      break;

    case BID_GAMMA:
      if (equal(val, getBidGamma())) break;
      oldVal = this.bidGamma;
      this.bidGamma = toFloat(val);
      changed = true;
      break;

    case BID_THETA:
      if (equal(val, getBidTheta())) break;
      oldVal = this.bidTheta;
      this.bidTheta = toFloat(val);
      changed = true;
      break;

    case BID_VEGA:
      if (equal(val, getBidVega())) break;
      oldVal = this.bidVega;
      this.bidVega = toFloat(val);
      changed = true;
      break;

    case BID_RHO:
      if (equal(val, getBidRho())) break;
      oldVal = this.bidRho;
      this.bidRho = toFloat(val);
      changed = true;
      break;

    case ASK_IMPLIED_VOLATILITY:
      if (equal(val, getAskImpliedVolatility())) break;
      oldVal = this.askImpliedVolatility;
      this.askImpliedVolatility = toFloat(val);
      changed = true;
      break;

    case ASK_TIME_VALUE:
      if (equal(val, getAskTimeValue())) break;
      oldVal = this.askTimeValue;
      this.askTimeValue = toFloat(val);
      changed = true;
      break;

    case ASK_BETA:
      if (equal(val, getAskBeta())) break;
      oldVal = this.askBeta;
      this.askBeta = toFloat(val);
      changed = true;
      break;

    case ASK_DELTA:
      if (equal(val, getAskDelta())) break;
      oldVal = this.askDelta;
      this.askDelta = toFloat(val);
      changed = true;
      break;

    case ASK_GAMMA:
      if (equal(val, getAskGamma())) break;
      oldVal = this.askGamma;
      this.askGamma = toFloat(val);
      changed = true;
      break;

    case ASK_THETA:
      if (equal(val, getAskTheta())) break;
      oldVal = this.askTheta;
      this.askTheta = toFloat(val);
      changed = true;
      break;

    case ASK_VEGA:
      if (equal(val, getAskVega())) break;
      oldVal = this.askVega;
      this.askVega = toFloat(val);
      changed = true;
      break;

    case ASK_RHO:
      if (equal(val, getAskRho())) break;
      oldVal = this.askRho;
      this.askRho = toFloat(val);
      changed = true;
      break;

    case SHORT_INTEREST:
        if (equal(val, shortInterest)) break;
      oldVal = this.shortInterest;
      this.shortInterest = toInt(val);
      changed = true;
      break;

    case EPS:
        if (equal(val, EPS)) break;
      oldVal = this.EPS;
      this.EPS = toDouble(val);
      changed = true;
      break;

    case EPS_DATE:
        if (equal(val, getEPSDate())) break;
      oldVal = this.EPSDate;
      this.EPSDate = toDate(val);
      changed = true;
      break;

    case EPS_DILUTED:
        if (equal(val, EPSDiluted)) break;
      oldVal = this.EPSDiluted;
      this.EPSDiluted = toDouble(val);
      changed = true;
      break;

    case EPS_DILUTED_DATE:
        if (equal(val, getEPSDilutedDate())) break;
      oldVal = this.EPSDilutedDate;
      this.EPSDilutedDate = toDate(val);
      changed = true;
      break;

    case NEXT_YEAR_EPS:
        if (equal(val, nextYearEPS)) break;
      oldVal = this.nextYearEPS;
      this.nextYearEPS = toFloat(val);
      changed = true;
      break;

    case EPS_GROWTH_5_YEAR:
        if (equal(val, EPSGrowth5Year)) break;
      oldVal = this.EPSGrowth5Year;
      this.EPSGrowth5Year = toFloat(val);
      changed = true;
      break;

    case PERCENT_HELD:
        if (equal(val, percentHeld)) break;
      oldVal = this.percentHeld;
      this.percentHeld = toFloat(val);
      changed = true;
      break;

    case LEAPS:
        if (equal(val, leaps)) break;
      oldVal = this.leaps;
      this.leaps = toText(val);
      changed = true;
      break;

    case CURRENT_ASSETS:
        if (equal(val, currentAssets)) break;
      oldVal = currentAssets;
      currentAssets = toFloat(val);
      changed = true;
      break;

    case CURRENT_LIABILITIES:
        if (equal(val, currentLiabilities)) break;
      oldVal = currentLiabilities;
      currentLiabilities = toFloat(val);
      changed = true;
      break;

    case BALANCE_SHEET_DATE:
        if (equal(val, balanceSheetDate)) break;
      oldVal = balanceSheetDate;
      balanceSheetDate = toDate(val);
      changed = true;
      break;

    case LONG_TERM_DEBT:
        if (equal(val, longTermDebt)) break;
      oldVal = longTermDebt;
      longTermDebt = toFloat(val);
      changed = true;
      break;

    case COMMON_SHARES_OUTSTANDING:
        if (equal(val, commonSharesOutstanding)) break;
      oldVal = commonSharesOutstanding;
      commonSharesOutstanding = toFloat(val);
      changed = true;
      break;

    case YEAR_END_CLOSE:
        if (equal(val, yearEndClose)) break;
      oldVal = yearEndClose;
      yearEndClose = toFloat(val);
      changed = true;
      break;

    case MARKET_CAP:
        if (equal(val, marketCap)) break;
      oldVal = marketCap;
      marketCap = toDouble(val);
      changed = true;
      break;

    case SUPPLY:
        if (equal(val, supply)) break;
      oldVal = supply;
      supply = toDouble(val);
      changed = true;
      break;

    case YIELD_7_DAY:
        if (equal(val, yield7Day)) break;
      oldVal = yield7Day;
      yield7Day = toFloat(val);
      changed = true;
      break;

    case AVG_MATURITY_DAYS:
        if (equal(val, avgMaturityDays)) break;
      oldVal = avgMaturityDays;
      avgMaturityDays = toFloat(val);
      changed = true;
      break;

    case NET_ASSET_VALUE:
        if (equal(val, netAssetValue)) break;
      oldVal = netAssetValue;
      netAssetValue = toFloat(val);
      changed = true;
      break;

    case NET_ASSET_VALUE2:
        if (equal(val, netAssetValue2)) break;
      oldVal = netAssetValue2;
      netAssetValue2 = toFloat(val);
      changed = true;
      break;

    case PERCENT_OFF_AVG_VOLUME:
      if (equal(val, percentOffAvgVolume)) break;
    oldVal = percentOffAvgVolume;
    percentOffAvgVolume = toFloat(val);
    changed = true;
    break;

    case SETTLE:
        if (equal(val, settle)) break;
      oldVal = settle;
      settle = toFloat(val);
      changed = true;
      break;

    case SETTLEMENT_DATE:
        if (equal(val, settlementDate)) break;
      oldVal = settlementDate;
      settlementDate = toDate(val);
      changed = true;
      break;

      case DEALABLE:
        if (equal(val, dealable)) break;
      oldVal = dealable;
      dealable = toText(val);
      changed = true;
      break;

      case DOMAIN:
        if (equal(val, domain)) break;
      oldVal = domain;
      domain = toText(val);
      changed = true;
      break;

      case ROLL_S:
        if (equal(val, rollSell)) break;
      oldVal = rollSell;
      rollSell = toFloat(val);
      changed = true;
      break;

      case ROLL_B:
        if (equal(val, rollBuy)) break;
      oldVal = rollBuy;
      rollBuy = toFloat(val);
      changed = true;
      break;

      case MMR:
        if (equal(val, mmr)) break;
      oldVal = mmr;
      mmr = toFloat(val);
      changed = true;
      break;

      // Reached by tick types that typeMap names but that have no case here, such as SPREAD; they
      // are logged and dropped without an event.
      default:
        CollectionUtil.LOG.warning("LiveTicker::tick() Undefined Mapping: " + tt);
        return;
    }

    // Events fire only after the field is stored, so a listener reading getters during the event
    // sees the new value.
    if (changed)
    {
      // val is passed as sent, not the converted field, so the new value's type is whatever the
      // feed delivered.
      firePropertyChange(field, oldVal, val);

      // Some changes have dependent fields which need to be updated
      switch(tt)
      {
        // Spread and midpoint depend on both quote sides, so either side's change fires both
        // derived events, and PositionDirectory is told the price moved.
        case ASK_PRICE:
        case BID_PRICE:
          firePropertyChange(F_SPREAD, 0.0f, getSpread());
          firePropertyChange(F_MIDPOINT, 0.0f, getMidpoint());
          PositionDirectory.priceChanged(this);
          break;

        case LAST_PRICE:
          PositionDirectory.priceChanged(this);
          break;

        case ASK_SIZE:
        case BID_SIZE:
          // The combined size is fired whenever either side's size changes.
          firePropertyChange(F_BID_ASK_SIZE, 0, getBidAskSize());
          break;

        case INTRINSIC_VALUE:
          // The old flag passed is the negation of the current one.
          firePropertyChange(F_IN_THE_MONEY, !isInTheMoney(), isInTheMoney());
          break;
      }
      // Returns at once unless this is an option and field is a bid, ask or last price.
      updateOptionFields(field);
    }
  }

  /**
   * @return pips (-) unrealized loss, (+) unrealized gain
   */
  public float getPips()
  {
    // Longs are measured from the bid and shorts from the ask, in point-size units to one decimal:
    // a long with average 1.1000, bid 1.1025 and point size 0.0001 gives 25.0. Zero when flat or
    // when either quote side is missing.
    if (getPosition() == 0) return 0;
    float bid = getBidPrice(), ask = getAskPrice();
    if (bid == 0 || ask == 0) return 0;
    if (getPosition() > 0) return CollectionUtil.roundTo((float)((bid - getAvgPrice()) / instrument.getPointSize()), 1);

    // Short position so gain = avgEntryPrice - current ask
    return CollectionUtil.roundTo((float)((getAvgPrice() - ask) / instrument.getPointSize()), 1);
  }

  // Set once in the constructor; many getters below delegate to it.
  private MWInstrument instrument;

  public String getTitle() { return instrument.getTitle(); }
  public void setTitle(String desc) { instrument.setTitle(desc); }

  public MWInstrument getInstrument() { return instrument; }
  public String getUnderlying() { return instrument.getUnderlying(); }
  public java.util.Date getExpiryDate() { return instrument.getExpiryDate(); }

  public boolean isValueValid(double val) { return instrument.isValueValid(val); }
  public boolean isValueValid(float val) { return instrument.isValueValid(val); }

  public String getSymbol() { return instrument.getSymbol(); }
  public String getSymbol(ServiceType type) { return instrument.getSymbol(type); }
  public String getSymbolDisplay() { return instrument.getSymbolDisplay(); }

  // Falls back to ServiceHome's default currency when there is no instrument or it has no
  // currency.
  public String getCurrency()
  {
    if (instrument == null || instrument.getCurrency() == null) return ServiceHome.getDefaultCurrency();
    return instrument.getCurrency();
  }

  public com.melsanex.platform.common.Enums.InstrumentType getInstrumentType()
  {
    return instrument.getType();
  }

  // Maps the platform's instrument type to the SDK enum: CASH becomes FOREX, CONT_FUTURE becomes
  // FUTURE and SWAPS becomes SWAP. Types without a case, PRECMTL among them, give UNKNOWN, and a
  // null type gives null.
  public Enums.InstrumentType getType()
  {
    com.melsanex.platform.common.Enums.InstrumentType typ = getInstrumentType();
    if (typ == null) return null;
    switch(typ)
    {
      case STOCK: return Enums.InstrumentType.STOCK;
      case INDEX: return Enums.InstrumentType.INDEX;
      case CASH: return Enums.InstrumentType.FOREX;
      case BOND: return Enums.InstrumentType.BOND;
      case FUTURE: return Enums.InstrumentType.FUTURE;
      case CONT_FUTURE: return Enums.InstrumentType.FUTURE;
      case FUTURE_OPTION: return Enums.InstrumentType.FUTURE_OPTION;
      case CFD: return Enums.InstrumentType.CFD;
      case COMMODITY: return Enums.InstrumentType.COMMODITY;
      case FORWARD: return Enums.InstrumentType.FORWARD;
      case INDEX_OPTION: return Enums.InstrumentType.INDEX_OPTION;
      case INDICATOR: return Enums.InstrumentType.INDICATOR;
      case OPTION: return Enums.InstrumentType.OPTION;
      case CURRENCY_OPTION: return Enums.InstrumentType.CURRENCY_OPTION;
      case MUTUAL_FUND: return Enums.InstrumentType.MUTUAL_FUND;
      case WARRANT: return Enums.InstrumentType.WARRANT;
      case SPOT: return Enums.InstrumentType.SPOT;
      case SWAPS: return Enums.InstrumentType.SWAP;
      case CRYPTO_CURRENCY: return Enums.InstrumentType.CRYPTO_CURRENCY;
    }
    return Enums.InstrumentType.UNKNOWN;
  }

  public double getMinTick() { return instrument.getMinTick(); }
  public float getMinTickFloat() { return (float)instrument.getMinTick(); }

  // The service of the instrument's connection; null when no connection is found.
  public Service getBroker()
  {
    ServiceConnection cs = ServiceHome.findServiceForInstrument(getInstrument());
    if (cs == null) return null;
    return cs.getServiceDef().getServiceType().getService();
  }

  // Takes the service type of the primary feed, else the secondary, else the tertiary; null when
  // there is no connection or no feed yields a service type.
  public Service getDataSource()
  {
    ServiceConnection cs = ServiceHome.findServiceForInstrument(instrument);
    if (cs == null) return null;
    ServiceType st = null;
    if (cs.getPrimaryFeed() != null) st = cs.getPrimaryFeed().getServiceDef().getServiceType();
    if (st == null && cs.getSecondaryFeed() != null) st = cs.getSecondaryFeed().getServiceDef().getServiceType();
    if (st == null && cs.getTertiaryFeed() != null) st = cs.getTertiaryFeed().getServiceDef().getServiceType();
    if (st != null) return st.getService();
    return null;
  }

  public Double getStrikePrice() { return instrument.getStrikePrice(); }
  public OptionType getOptionType() { return instrument.getOptionType(); }

  public String getExchange() { return instrument.getExchange(); }
  public String getExchangeSymbol() { return instrument.getExchange(); }
  public String getPrimaryExchange() {return instrument.getPrimaryExchange(); }
  public String getSectorName() { return instrument.getSectorName(); }
  public String getIndustryGroupName() { return instrument.getIndustryGroupName(); }

  public String getDescription() { return instrument.getDescription(); }

  // Truncates a fractional default quantity, e.g. 2.5 becomes 2.
  public int getDefaultQuantity() { return (int)instrument.getDefaultQuantity(); }
  public float getDefaultQuantityAsFloat() { return instrument.getDefaultQuantity(); }

  // Uses the last price, or the midpoint when there is none, to pick the instrument's
  // price-dependent minimum tick.
  public double getTickSize()
  {
    float price = getLastPrice();
    if (price == 0) price = getMidpoint();
    return instrument.getMinTick(price);
  }

  public double getPointSize() { return instrument.getPointSize(); }
  public double getPLDivisor() { return instrument.getPLDivisor(); }
  public double getPointValue() { return instrument.getPointValue(); }
  public double getPriceMagnifier() { return instrument.getPriceMagnifier(); }

  // Without an instrument the P&L is just price times quantity.
  public double calcPnL(double price, float qty)
  {
    if (instrument == null) return price * qty;
    return instrument.calcPnL(price, qty);
  }

  public double calcPnL(double price, int qty)
  {
    if (instrument == null) return price * qty;
    return instrument.calcPnL(price, qty);
  }

  // Find a ticker where the requested symbol can be used for a direct ratio.  i.e. USD-EUR can be used
  // directly or reverse as EUR-USD
  private Converter findDirectConverter(String baseCurr, String contCurr)
  {
    // true is passed when the pair exists in the requested order and false when only the reversed
    // pair does.
    LiveTicker t = findCurrencyTicker(baseCurr + '-' + contCurr);
    if (t != null) return new DirectConverter(contCurr, t, true);
    t = findCurrencyTicker(contCurr + '-' + baseCurr);
    if (t != null) return new DirectConverter(contCurr, t, false);
    return null;
  }

  // Chooses among the tickers get registered for the pair: first a connected one whose source type
  // isn't one of the two excluded types, then any connected one, then the first registered even if
  // disconnected. An unknown pair gives null.
  private LiveTicker findCurrencyTicker(String ccid)
  {
    synchronized(currencyConverters)
    {
      List list = (List)currencyConverters.get(ccid);
      if (CollectionUtil.isEmpty(list)) return null;
      // First try a connected ticker that is not from GOOGLE or BARCHART
      for(Iterator iter = list.iterator();iter.hasNext();)
      {
        LiveTicker lt = (LiveTicker)iter.next();
        if (inArray(lt.getInstrument().getSourceType(), new Object[] { ServiceType.GOOGLE, ServiceType.BARCHART })) continue;
        if (lt.isConnected()) return lt;
      }
      for(Iterator iter = list.iterator();iter.hasNext();)
      {
        LiveTicker lt = (LiveTicker)iter.next();
        if (lt.isConnected()) return lt;
      }
      return (LiveTicker)list.get(0);
    }
  }

  /** Returns a Converter object to convert from this instrument's currency to the given currency */
  Converter getConverter(String baseCurr)
  {
    // Cached per target currency; an expired cached converter is destroyed and replaced. Online, a
    // plain Converter for the target is created and cached right away. Offline, the steps below
    // try a direct pair, a cross through USD, a cross through EUR, and finally a plain Converter.
    synchronized(converterMap)
    {
      Converter conv = (Converter)converterMap.get(baseCurr);
      if (conv != null && !conv.isExpired()) return conv;
      if (conv != null && conv.isExpired()) conv.destroy();
      if (!ServiceHome.isOffline())
      {
      conv = new Converter(baseCurr);
      converterMap.put(baseCurr, conv);
      return conv;
      }

      // If in offline mode then try to find a real converter
      String contCurr = "";
      InstrumentType instType = getInstrumentType();
      // For cash, precious-metal and crypto instruments the own currency is the last three
      // characters of a six-character pair, e.g. a pair EURJPY gives JPY; when that yields
      // nothing, getCurrency supplies it.
      if (instType == InstrumentType.CASH || instType == InstrumentType.PRECMTL || instType == InstrumentType.CRYPTO_CURRENCY)
      {
        String sym = SymbolUtil.toForexPair(getSymbol());
        if (sym.length() == 6) contCurr = sym.substring(3);
      }
      if (isBlank(contCurr) && getCurrency() != null) contCurr = getCurrency(); // Fall back to instrument currency
      // If we don't have the continuation currency we can't convert
      if (isBlank(contCurr) || equal(contCurr, baseCurr))
      {
        conv = new Converter(baseCurr);
        converterMap.put(baseCurr, conv);
        return conv;
      }

      // See if the direct conversion can be used - i.e EURUSD can be used directly
      conv = findDirectConverter(contCurr, baseCurr);
      // A usable direct ticker, in either order, gives the conversion without a cross.
      if (conv != null && conv.isUsable())
      {
        converterMap.put(baseCurr, conv);
        return conv;
      }

      // See if we can use USD as the base currency
      if (!equal(contCurr, "USD") && !equal(baseCurr, "USD"))
      {
        // The cross chains own currency to USD and USD to the target, and needs both legs usable;
        // e.g. CHF priced in GBP looks for a CHF-USD or USD-CHF ticker and a USD-GBP or GBP-USD
        // ticker.
        Converter cConv = findDirectConverter(contCurr, "USD"), bConv = findDirectConverter("USD", baseCurr);
        if (cConv != null && bConv != null && cConv.isUsable() && bConv.isUsable())
        {
          conv = new CrossConverter(baseCurr, cConv, bConv);
          converterMap.put(baseCurr, conv);
          return conv;
        }
      }

      // See if we can use EUR as the base currency
      if (!equal(contCurr, "EUR") && !equal(baseCurr, "EUR"))
      {
        // Same two-leg search with EUR in the middle, tried when the USD cross wasn't found or
        // didn't apply, and only when neither currency is EUR.
        Converter cConv = findDirectConverter(contCurr, "EUR"), bConv = findDirectConverter("EUR", baseCurr);
        if (cConv != null && bConv != null && cConv.isUsable() && bConv.isUsable())
        {
          conv = new CrossConverter(baseCurr, cConv, bConv);
          converterMap.put(baseCurr, conv);
          return conv;
        }
      }

      // While a connection is active this fallback isn't cached, so the next call searches again.
      Converter selectConv = new Converter(baseCurr);
      // Only cache the selector when there is no active connection
      if (!ServiceHome.hasActiveConnection2()) converterMap.put(baseCurr, selectConv);
      return selectConv;
    }
  }

  public float getLow() { return this.low; }
  public float getHigh() { return this.high; }
  public float getAskPrice() { return this.askPrice; }
  public float getPrevAskPrice() { return this.prevAskPrice; }
  public float getBidPrice() { return this.bidPrice; }
  public float getPrevBidPrice() { return this.prevBidPrice; }
  // Valid when the price is valid and not above the current top bid; with no valid top bid any
  // valid price passes.
  public boolean isValidBid(float price)
  {
    if (!instrument.isValueValid(price)) return false;
    float topBid = getBidPrice();
    if (!instrument.isValueValid(topBid)) return true;
    return price <= topBid;
  }

  // Valid when the price is valid and not below the current top ask; with no valid top ask any
  // valid price passes.
  public boolean isValidAsk(float price)
  {
    if (!instrument.isValueValid(price)) return false;
    float topAsk = getAskPrice();
    if (!instrument.isValueValid(topAsk)) return true;
    return price >= topAsk;
  }

  public int getBidSize() { return (int)this.bidSize; }
  public float getBidSizeAsFloat() { return this.bidSize; }
  // Stores the size without firing an event, unlike update; the same holds for setAskSize.
  public void setBidSize(int size) { this.bidSize = size; }

  public int getAskSize() { return (int)this.askSize; }
  public float getAskSizeAsFloat() { return this.askSize; }
  public void setAskSize(int size) { this.askSize = size; }

  // Sum of both sides, truncated to an int, e.g. 150.5 and 200 give 350.
  public int getBidAskSize() { return (int)(askSize + bidSize); }

  public String getRateId() { return rateId; }
  public void setRateId(String rateId) { this.rateId = rateId; }

  // Zero unless both sides are set; cash spreads are divided by the point size, other instruments
  // give the raw price difference.
  public float getSpread()
  {
    if (askPrice == 0 || bidPrice == 0) return 0;
    if (instrument.isCash()) return (askPrice - bidPrice) / (float)getPointSize();
    else return askPrice - bidPrice;
  }

  // Falls back in order: the rounded mid of a valid bid and ask, a valid last price, then the
  // rounded mid of high and low.
  public float getMidpoint()
  {
    if (instrument.isValueValid(askPrice) && instrument.isValueValid(bidPrice)) return instrument.round((askPrice + bidPrice)/2);
    float lastVal = getLastPrice();
    if (!instrument.isValueValid(lastVal)) return instrument.round((high + low)/2);
    return lastVal;
  }

  public float getDayVolume()
  {
    return dayVolume;
  }

  public void setDayVolume(float dayVolume)
  {
    this.dayVolume = dayVolume;
  }

  public float getYesterdayVolume()
  {
    return yesterdayVolume;
  }

  public void setYesterdayVolume(float vol)
  {
    this.yesterdayVolume = vol;
  }

  public float getLastPrice()
  {
    return this.lastPrice;
  }

  public float getPrevLastPrice()
  {
    return this.prevLastPrice;
  }

  // Shifts prevLastPrice as update does, but fires no event and doesn't recompute the change
  // figures.
  public void setLastPrice(float price)
  {
    this.prevLastPrice = this.lastPrice;
    this.lastPrice = price;
  }

  // The rounded ask, or the last price when the ask isn't valid; getSellPrice does the same with
  // the bid.
  public float getBuyPrice()
  {
    float price = round(getAskPrice());
    if (!instrument.isValueValid(price)) return getLastPrice();
    return price;
  }

  public float getSellPrice()
  {
    float price = round(getBidPrice());
    if (!instrument.isValueValid(price)) return getLastPrice();
    return price;
  }

  public int getLastSize() { return (int)this.lastSize; }
  public float getLastSizeAsFloat() { return this.lastSize; }

  public long getLastTimestamp() { return this.lastTimestamp; }

  public float getShortable()
  {
    return shortable;
  }

  public float getOpen()
  {
    return open;
  }

  public float getClose()
  {
    return close;
  }

  // Same value as getClose.
  public float getPreviousClose()
  {
    return close;
  }

  public float getChange()
  {
    return change;
  }

  public float getInvChange()
  {
    return invChange;
  }

  public float getChangePer()
  {
    return changePer;
  }

  public float getInvChangePer()
  {
    return invChangePer;
  }

  public float getDayRange()
  {
    return dayRange;
  }

  // Divides by the open when it is valid, else by the midpoint; a zero midpoint follows float
  // division and gives NaN or infinity.
  public float getDayRangePercent()
  {
    if (instrument.isValueValid(open)) return getDayRange() / open;
    return getDayRange() / getMidpoint();
  }

  public float getPercentOffHigh()
  {
    return percentOffHigh;
  }

  public float getPercentOffLow()
  {
    return percentOffLow;
  }

  public float getPercentOffOpen()
  {
    return percentOffOpen;
  }

  public float getAvgVolume()
  {
    return avgVolume;
  }

  public float getLow13Week()
  {
    return low13Week;
  }

  public float getHigh13Week()
  {
    return high13Week;
  }

  public float getLow26Week()
  {
    return low26Week;
  }

  public float getHigh26Week()
  {
    return high26Week;
  }

  public float getLow52Week()
  {
    return low52Week;
  }

  public float getHigh52Week()
  {
    return high52Week;
  }

  public float getLowLife()
  {
    return lowLife;
  }

  public float getHighLife()
  {
    return highLife;
  }

  public float getLowCalendarYear()
  {
    return lowCalendarYear;
  }

  public float getHighCalendarYear()
  {
    return highCalendarYear;
  }

  public Date getLow52WeekDate()
  {
    return low52WeekDate;
  }

  public Date getHigh52WeekDate()
  {
    return high52WeekDate;
  }

  public Date getLowYearDate()
  {
    return lowYearDate;
  }

  public Date getHighYearDate()
  {
    return highYearDate;
  }

  public float getDividendYield()
  {
    return dividendYield;
  }

  public double getDividendAmount()
  {
    return dividendAmount;
  }

  public float getDividendRate()
  {
    return dividendRate;
  }

  public Date getDividendPayDate()
  {
    return dividendPayDate;
  }

  public Date getExDividendDate()
  {
    return exDividendDate;
  }

  // 0 when there is no ex-dividend date; getSettlementDateAsLong follows the same rule.
  public long getExDividendDateAsLong()
  {
    return (exDividendDate == null ? 0 : exDividendDate.getTime());
  }

  public boolean isHalted()
  {
    return halted;
  }

  public String getBidExchange()
  {
    return bidExchange;
  }

  public String getAskExchange()
  {
    return askExchange;
  }

  public String getLastExchange()
  {
    return lastExchange;
  }

  public float getPE()
  {
    return PE;
  }

  public float getPriceToBookRatio()
  {
    return priceToBookRatio;
  }

  public float getImpliedVolatility()
  {
    return impliedVolatility;
  }

  // Fires only when the value changes; the option calculation writes through it as well.
  public void setImpliedVolatility(float impliedVolatility)
  {
    if (this.impliedVolatility == impliedVolatility) return;
    float old = this.impliedVolatility;
    this.impliedVolatility = impliedVolatility;
    firePropertyChange(F_IMPLIED_VOL, old, this.impliedVolatility);
  }

  public float getHistoricalVolatility()
  {
    return historicalVolatility;
  }

  // Unlike setImpliedVolatility, stores without firing an event; setOpenInterest behaves the same
  // way.
  public void setHistoricalVolatility(float historicalVolatility)
  {
    this.historicalVolatility = historicalVolatility;
  }

  public int getOpenInterest()
  {
    return openInterest;
  }

  public void setOpenInterest(int openInterest)
  {
    this.openInterest = openInterest;
  }

  public float getTimeValue()
  {
    return timeValue;
  }

  public void setTimeValue(float timeValue)
  {
    if (this.timeValue == timeValue) return;
    float old = this.timeValue;
    this.timeValue = timeValue;
    firePropertyChange(F_TIME_VALUE, old, this.timeValue);
  }

  public int getDaysToExpire()
  {
    return daysToExpire;
  }

  // Derived, not stored: true only while the intrinsic value is above 0.
  public boolean isInTheMoney()
  {
    return getIntrinsicValue() > 0;
  }

  public float getBeta()
  {
    return beta;
  }

  public float getDelta()
  {
    return delta;
  }

  // Private setters used only by the option calculation; each fires its event only on a change.
  private void setDelta(float delta)
  {
    if (this.delta == delta) return;
    float old = this.delta;
    this.delta = delta;
    firePropertyChange(F_DELTA, old, this.delta);
  }

  public float getGamma()
  {
    return gamma;
  }

  private void setGamma(float gamma)
  {
    if (this.gamma == gamma) return;
    float old = this.gamma;
    this.gamma = gamma;
    firePropertyChange(F_GAMMA, old, this.gamma);
  }

  public float getTheta()
  {
    return theta;
  }

  private void setTheta(float theta)
  {
    if (this.theta == theta) return;
    float old = this.theta;
    this.theta = theta;
    firePropertyChange(F_THETA, old, this.theta);
  }

  public float getVega()
  {
    return vega;
  }

  private void setVega(float vega)
  {
    if (this.vega == vega) return;
    float old = this.vega;
    this.vega = vega;
    firePropertyChange(F_VEGA, old, this.vega);
  }

  public float getRho()
  {
    return rho;
  }

  private void setRho(float rho)
  {
    if (this.rho == rho) return;
    float old = this.rho;
    this.rho = rho;
    firePropertyChange(F_RHO, old, this.rho);
  }

  public float getBidTimeValue()
  {
    return bidTimeValue;
  }

  public float getBidImpliedVolatility()
  {
    return bidImpliedVolatility;
  }

  public float getBidBeta()
  {
    return bidBeta;
  }

  public float getBidDelta()
  {
    return bidDelta;
  }

  public float getBidGamma()
  {
    return bidGamma;
  }

  public float getBidTheta()
  {
    return bidTheta;
  }

  public float getBidVega()
  {
    return bidVega;
  }

  public float getBidRho()
  {
    return bidRho;
  }

  public float getAskTimeValue()
  {
    return askTimeValue;
  }

  public float getAskImpliedVolatility()
  {
    return askImpliedVolatility;
  }

  public float getAskBeta()
  {
    return askBeta;
  }

  public float getAskDelta()
  {
    return askDelta;
  }

  public float getAskGamma()
  {
    return askGamma;
  }

  public float getAskTheta()
  {
    return askTheta;
  }

  public float getAskVega()
  {
    return askVega;
  }

  public float getAskRho()
  {
    return askRho;
  }

  public float getTheoreticalValue()
  {
    return theoreticalValue;
  }

  public float getTheoreticalPrice()
  {
    return theoreticalPrice;
  }

  private void setTheoreticalPrice(float price)
  {
    if (price == this.theoreticalPrice) return;
    float old = this.theoreticalPrice;
    this.theoreticalPrice = price;
    firePropertyChange(F_THEORETICAL_PRICE, old, this.theoreticalPrice);
  }

  public float getIntrinsicValue()
  {
    return intrinsicValue;
  }

  // The in-the-money flag is read before storing so its event carries real old and new values,
  // e.g. intrinsic 0 to 1.5 fires false then true.
  private void setIntrinsicValue(float val)
  {
    if (this.intrinsicValue == val) return;
    boolean old2 = isInTheMoney();
    float old = this.intrinsicValue;
    this.intrinsicValue = val;
    firePropertyChange(F_INTRINSIC_VALUE, old, this.intrinsicValue);
    firePropertyChange(F_IN_THE_MONEY, old2, isInTheMoney());
  }

  public int getShortInterest()
  {
    return shortInterest;
  }

  public double getEPS()
  {
    return EPS;
  }

  public Date getEPSDate()
  {
    return EPSDate;
  }

  public double getEPSDiluted()
  {
    return EPSDiluted;
  }

  public Date getEPSDilutedDate()
  {
    return EPSDilutedDate;
  }

  public double getNextYearEPS()
  {
    return nextYearEPS;
  }

  public double getEPSGrowth5Year()
  {
    return EPSGrowth5Year;
  }

  public float getPercentHeld()
  {
    return percentHeld;
  }

  public String getLeaps()
  {
    return leaps;
  }

  public double getCurrentAssets()
  {
    return currentAssets;
  }

  public double getCurrentLiabilities()
  {
    return currentLiabilities;
  }

  public Date getBalanceSheetDate()
  {
    return balanceSheetDate;
  }

  public double getLongTermDebt()
  {
    return longTermDebt;
  }

  public double getCommonSharesOutstanding()
  {
    return commonSharesOutstanding;
  }

  public float getYearEndClose()
  {
    return yearEndClose;
  }

  public double getMarketCap()
  {
    return marketCap;
  }

  public double getSupply()
  {
    return supply;
  }

  public double getYield7Day()
  {
    return yield7Day;
  }

  public float getAvgMaturityDays()
  {
    return avgMaturityDays;
  }

  public double getNetAssetValue()
  {
    return netAssetValue;
  }

  public double getNetAssetValue2()
  {
    return netAssetValue2;
  }

  public float getPercentOffAvgVolume()
  {
    return percentOffAvgVolume;
  }

  public float getSettle()
  {
    return settle;
  }

  public Date getSettlementDate()
  {
    return settlementDate;
  }

  public long getSettlementDateAsLong()
  {
    return (settlementDate == null ? 0 : settlementDate.getTime());
  }

  public float getLimitUpPrice()
  {
    return limitUpPrice;
  }

  public float getLimitDownPrice()
  {
    return limitDownPrice;
  }

  public String getDealable()
  {
    return dealable;
  }

  public String getDomain()
  {
    return domain;
  }

  public float getRollSell()
  {
    return rollSell;
  }

  public float getRollBuy()
  {
    return rollBuy;
  }

  public float getMmr()
  {
    return mmr;
  }

  public float getPipCost()
  {
    return pipCost;
  }

  // Fires only on a change.
  public void setPipCost(float pipCost)
  {
    if (pipCost == this.pipCost) return;
    float oldPipCost = this.pipCost;
    this.pipCost = pipCost;
    firePropertyChange(F_PIP_COST, oldPipCost, this.pipCost);
  }

  public boolean isLevel1PriceSupported() { return this.instrument.isLevel1PriceSupported(); }

  public long getLastPriceSequence() { return lastPriceSequence; }
  public void setLastPriceSequence(long seq) { this.lastPriceSequence = seq; }

  public float getPosition() { return position; }
  // Calls firePropertyChange even when pos equals the stored value; what listeners then receive is
  // up to ObservableBean.
  public void setPosition(float pos)
  {
    float old = this.position;
    this.position = pos;
    firePropertyChange(F_POSITION, old, this.position);
  }

  // With a position but no stored market value, it is computed on the fly with calcPnL from the
  // last price, or from the bid for a long and the ask for a short when there is no last price.
  // Otherwise the stored value is returned.
  public double getMarketValue()
  {
    float pos = getPosition();
    if (pos != 0 && marketValue == 0)
    {
      float price = getLastPrice();
      if (price == 0)
      {
        if (getPosition() > 0) price = getBidPrice();
        else price = getAskPrice();
      }
      return calcPnL(price, pos);
    }
    return marketValue;
  }

  public void setMarketValue(double val)
  {
    double old = this.marketValue;
    this.marketValue = val;
    firePropertyChange(F_MARKET_VALUE, old, this.marketValue);
  }

  public float getAvgPrice() { return avgPrice; }
  public void setAvgPrice(float price)
  {
    float old = this.avgPrice;
    this.avgPrice = price;
    firePropertyChange(F_AVG_PRICE, old, this.avgPrice);
  }

  public double getUnrealizedPnL() { return unrealizedPnL; }
  // Rounded to four decimals before the change test, so 12.34561 and 12.34564 both store 12.3456
  // and the second fires nothing. Pips are fired along with it.
  public void setUnrealizedPnL(double pl)
  {
    pl = CollectionUtil.roundTo(pl, 4);
    if (pl == this.unrealizedPnL) return;
    double old = this.unrealizedPnL;
    this.unrealizedPnL = pl;
    firePropertyChange(F_UNREALIZED_PNL, old, this.unrealizedPnL);
    firePropertyChange(F_PIPS, 0f, getPips());
  }

  // Same as getRealizedPnL.
  public double getPnl() { return getRealizedPnL(); }

  public double getRealizedPnL() { return realizedPnL; }
  public void setRealizedPnL(double pl)
  {
    double old = this.realizedPnL;
    this.realizedPnL = pl;
    firePropertyChange(F_REALIZED_PNL, old, this.realizedPnL);
  }

  /** Calc unrealized PnL */
  public void updateUnrealizedPnL()
  {
    if (ServiceHome.isPositionsEnabled())
    {
      List positions = PositionDirectory.getByInstrument(instrument);
      if (!CollectionUtil.isEmpty(positions))
      {
        float pl = 0;
        for(Position position : (List<Position>)positions)
        {
          if (!position.isOpen()) continue;
          pl += position.getUnrealizedPnL();
        }
        setUnrealizedPnL(pl);
        return;
      }
    }

    float qty = getPosition();
    if (qty == 0 || !hasPrice())
    {
      setUnrealizedPnL(0);
      return;
    }
    float currentPrice = getCurrentPrice(qty);
    double unrealized = (isValueValid(currentPrice) ? instrument.calcPnL(getAvgPrice(), currentPrice, qty) : 0);
    setUnrealizedPnL(instrument.convertTo(unrealized, ServiceHome.getDefaultCurrency()));
  }

  // With the last-price setting on and a last price present, that wins. Otherwise a short takes
  // the ask even if it is 0, a long takes the bid, and a zero result, including quantity 0, falls
  // back to the last price; e.g. quantity 100 with bid 0 and last 20.5 gives 20.5.
  public float getCurrentPrice(float qty)
  {
    float price = (AppSettings.useLastPrice() ? getLastPrice() : 0);
    if (price != 0) return price;
    if (qty < 0) return getAskPrice();
    if (qty > 0) price = getBidPrice();
    if (price == 0) price = getLastPrice();
    return price;
  }

  // True with a last price, or with both a bid and an ask.
  private boolean hasPrice()
  {
    return (getLastPrice() != 0 || (getBidPrice() != 0 && getAskPrice() != 0));
  }

  public long getStartOfDay(long time, boolean includeEH) { return getInstrument().getStartOfDay(time, includeEH); }
  public long getEndOfDay(long time, boolean includeEH) { return getInstrument().getEndOfDay(time, includeEH); }

  public long getStartOfWeek(long time, boolean includeEH) { return getInstrument().getStartOfWeek(time, includeEH); }
  public long getEndOfWeek(long time, boolean includeEH) { return getInstrument().getEndOfWeek(time, includeEH); }

  public long getStartOfMonth(long time, boolean includeEH) { return getInstrument().getStartOfMonth(time, includeEH); }
  public long getEndOfMonth(long time, boolean includeEH) { return getInstrument().getEndOfMonth(time, includeEH); }

  // The instrument's resolved zone, else the application default.
  public TimeZone getTimeZone() {
    TimeZone tz = instrument.resolveTimeZone();
    if (tz != null) return tz;
    return AppSettings.getDefaultTimeZone();
  }

  public double calcCommission(int size) { return getInstrument().calcCommission(size); }
  public double calcCommission(float size) { return getInstrument().calcCommission(size); }

  // Reads the time setLastUpdate stored for the name, converted by CollectionUtil.toLong.
  public long getLastUpdate(String prop)
  {
    Long l = (Long)propertyTime.get(prop);
    return CollectionUtil.toLong(l);
  }

  private void setLastUpdate(String prop)
  {
    propertyTime.put(prop, System.currentTimeMillis());
  }

  // Empty list when no depth book exists; getLatestDOMHistory gives null in that case.
  public List getDOMHistory()
  {
    DepthBook book = getDepthBook();
    if (book == null) return Collections.EMPTY_LIST;
    return book.getHistory();
  }

  public DOMSnapshot getLatestDOMHistory()
  {
    DepthBook book = getDepthBook();
    return (book == null ? null : book.getLatestSnapshot());
  }

  // Supported properties
  public static final String F_ASK_PRICE = "askPrice";
  // Property names used for events, getProperty, format and typeMap. updateOptionFields compares
  // the price names by reference, so it matches these constants and interned literals but not
  // equal strings built at runtime.
  public static final String F_ASK_SIZE = "askSize";
  public static final String F_BID_PRICE = "bidPrice";
  public static final String F_BID_SIZE = "bidSize";
  public static final String F_BID_ASK_SIZE = "bidAskSize";
  public static final String F_SPREAD = "spread";
  public static final String F_LAST_PRICE = "lastPrice";
  public static final String F_MIDPOINT = "midpoint";
  public static final String F_LAST_SIZE = "lastSize";
  public static final String F_LAST_TIMESTAMP = "lastTimestamp";
  public static final String F_LIMIT_UP_PRICE = "limitUpPrice";
  public static final String F_LIMIT_DOWN_PRICE = "limitDownPrice";
  public static final String F_VOLUME = "dayVolume";
  public static final String F_YESTERDAY_VOLUME = "yesterdayVolume";
  public static final String F_AVG_VOLUME = "avgVolume";
  public static final String F_AVG_PRICE = "avgPrice";
  public static final String F_HIGH = "high";
  public static final String F_LOW = "low";
  public static final String F_OPEN = "open";
  public static final String F_CLOSE = "close";
  public static final String F_CHANGE = "change";
  public static final String F_CHANGE_PER = "changePer";
  public static final String F_INV_CHANGE = "invChange";
  public static final String F_INV_CHANGE_PER = "invChangePer";
  public static final String F_PERCENT_OFF_HIGH = "percentOffHigh";
  public static final String F_PERCENT_OFF_LOW = "percentOffLow";
  public static final String F_PERCENT_OFF_OPEN = "percentOffOpen";
  public static final String F_DAY_RANGE = "dayRange";
  public static final String F_DAY_RANGE_PERCENT = "dayRangePercent";
  public static final String F_SHORTABLE = "shortable";
  public static final String F_LOW_13_WEEK = "low13Week";
  public static final String F_HIGH_13_WEEK = "high13Week";
  public static final String F_LOW_26_WEEK = "low26Week";
  public static final String F_HIGH_26_WEEK = "high26Week";
  public static final String F_LOW_52_WEEK = "low52Week";
  public static final String F_HIGH_52_WEEK = "high52Week";
  public static final String F_LOW_CALENDAR_YEAR = "lowCalendarYear";
  public static final String F_HIGH_CALENDAR_YEAR = "highCalendarYear";
  public static final String F_LOW_LIFE = "lowLife";
  public static final String F_HIGH_LIFE = "highLife";
  public static final String F_LOW_52_WEEK_DATE = "low52WeekDate";
  public static final String F_HIGH_52_WEEK_DATE = "high52WeekDate";
  public static final String F_LOW_YEAR_DATE = "lowYearDate";
  public static final String F_HIGH_YEAR_DATE = "highYearDate";
  public static final String F_PE = "PE";
  public static final String F_PRICE_TO_BOOK_RATIO = "priceToBookRatio";
  public static final String F_DIVIDEND_AMOUNT = "dividendAmount";
  public static final String F_DIVIDEND_RATE = "dividendRate";
  public static final String F_DIVIDEND_YIELD = "dividendYield";
  public static final String F_DIVIDEND_PAY_DATE = "dividendPayDate";
  public static final String F_EX_DIVIDEND_DATE = "exDividendDate";
  public static final String F_HALTED = "halted";
  public static final String F_BID_EXCHANGE = "bidExchange";
  public static final String F_ASK_EXCHANGE = "askExchange";
  public static final String F_OPEN_INTEREST = "openInterest";
  public static final String F_HISTORICAL_VOL = "historicalVolatility";
  public static final String F_IMPLIED_VOL = "impliedVolatility";
  public static final String F_IN_THE_MONEY = "inTheMoney";
  public static final String F_TIME_VALUE = "timeValue";
  public static final String F_MARKET_PRICE = "marketPrice";
  public static final String F_POSITION = "position";
  public static final String F_PIPS = "pips";
  public static final String F_MARKET_VALUE = "marketValue";
  public static final String F_REALIZED_PNL = "realizedPnL";
  public static final String F_UNREALIZED_PNL = "unrealizedPnL";
  public static final String F_DAYS_TO_EXPIRE = "daysToExpire";
  public static final String F_MATURITY_DATE = "maturityDate";
  public static final String F_FISCAL_END = "fiscalEnd";
  public static final String F_INTEREST_RATE = "interestRate";
  public static final String F_SIC = "SIC";
  public static final String F_NAICS = "NAICS";
  public static final String F_BETA = "beta";
  public static final String F_DELTA = "delta";
  public static final String F_GAMMA = "gamma";
  public static final String F_THETA = "theta";
  public static final String F_VEGA = "vega";
  public static final String F_RHO = "rho";
  public static final String F_BID_TIME_VALUE = "bidTimeValue";
  public static final String F_BID_IMPLIED_VOL = "bidImpliedVolatility";
  public static final String F_BID_BETA = "bidBeta";
  public static final String F_BID_DELTA = "bidDelta";
  public static final String F_BID_GAMMA = "bidGamma";
  public static final String F_BID_THETA = "bidTheta";
  public static final String F_BID_VEGA = "bidVega";
  public static final String F_BID_RHO = "bidRho";
  public static final String F_ASK_TIME_VALUE = "askTimeValue";
  public static final String F_ASK_IMPLIED_VOL = "askImpliedVolatility";
  public static final String F_ASK_BETA = "askBeta";
  public static final String F_ASK_DELTA = "askDelta";
  public static final String F_ASK_GAMMA = "askGamma";
  public static final String F_ASK_THETA = "askTheta";
  public static final String F_ASK_VEGA = "askVega";
  public static final String F_ASK_RHO = "askRho";
  public static final String F_THEORETICAL_VALUE = "theoreticalValue";
  public static final String F_THEORETICAL_PRICE = "theoreticalPrice";
  public static final String F_INTRINSIC_VALUE = "intrinsicValue";
  public static final String F_SHORT_INTEREST = "shortInterest";
  public static final String F_EPS = "EPS";
  public static final String F_EPS_DATE = "EPSDate";
  public static final String F_EPS_DILUTED = "EPSDiluted";
  public static final String F_EPS_DILUTED_DATE = "EPSDilutedDate";
  public static final String F_NEXT_YEAR_EPS = "nextYearEPS";
  public static final String F_EPS_GROWTH_5_YEAR = "EPSGrowth5Year";
  public static final String F_PERCENT_HELD = "percentHeld";
  public static final String F_LEAPS = "leaps";
  public static final String F_CURRENT_ASSETS = "currentAssets";
  public static final String F_CURRENT_LIABILITIES = "currentLiabilities";
  public static final String F_BALANCE_SHEET_DATE = "balanceSheetDate";
  public static final String F_LONG_TERM_DEBT = "longTermDebt";
  public static final String F_COMMON_SHARES_OUTSTANDING = "commonSharesOutstanding";
  public static final String F_YEAR_END_CLOSE = "yearEndClose";
  public static final String F_MARKET_CAP = "marketCap";
  public static final String F_YIELD_7_DAY = "yield7Day";
  public static final String F_AVG_MATURITY_DAYS = "avgMaturityDays";
  public static final String F_NET_ASSET_VALUE = "netAssetValue";
  public static final String F_NET_ASSET_VALUE2 = "netAssetValue2";
  public static final String F_PERCENT_OFF_AVG_VOLUME = "percentOffAvgVolume";
  public static final String F_SETTLE = "settle";
  public static final String F_SETTLEMENT_DATE = "settlementDate";
  public static final String F_DEALABLE = "dealable";
  public static final String F_DOMAIN = "domain";
  public static final String F_TYPE = "type";
  public static final String F_ROLL_SELL = "rollSell";
  public static final String F_ROLL_BUY = "rollBuy";
  public static final String F_MMR = "mmr";
  public static final String F_PIP_COST = "pipCost";
  public static final String F_SYMBOL_DISPLAY = "symbolDisplay";
  public static final String F_CURRENCY = "currency";
  public static final String F_EXCHANGE = "exchange";
  public static final String F_PRIMARY_EXCHANGE = "primaryExchange";
  public static final String F_DESCRIPTION = "description";
  public static final String F_TITLE = "title";
  public static final String F_UNDERLYING = "underlying";
  public static final String F_EXPIRY_DATE = "expiryDate";
  public static final String F_STRIKE_PRICE = "strikePrice";
  public static final String F_HISTOGRAM = "histogram";

  // Answers whether the instrument's service offers a column matching key, caching each answer per
  // ticker under the map's lock. With no service or service definition the field counts as
  // supported, so nothing is computed locally, and that answer stays cached even if a service
  // appears later.
  public boolean supports(String key)
  {
     // Here so the ticker knows which fields need to be calculated!
    synchronized(supportedFields)
    {
      Boolean f = (Boolean)supportedFields.get(key);
      if (f != null) return f;
      ServiceConnection cd = ServiceHome.findServiceForInstrument(getInstrument());
      if (cd == null || cd.getServiceDef() == null)
      {
        supportedFields.put(key, true);
        return true;
      }

      Column[] cols = cd.getServiceDef().getColumns();
      for(Column col : cols)
      {
        if (col.matches(key))
        {
          supportedFields.put(key, true);
          return true;
        }
      }
      supportedFields.put(key, false);
      return false;
    }
  }

  private Map supportedFields = new HashMap();

  // Static map from instrument to its single ticker; its monitor guards creation in get, release
  // in doRelease, deletion, and the snapshot and position sweeps.
  protected static Map directory = new HashMap();

  // Uses the real-time source, falling back to the general source; false when the instrument,
  // source or connection is missing.
  final boolean isConnected()
  {
    if (instrument == null) return false;
    ConnectionID connId = instrument.getRealTimeSource();
    if (connId == null) connId = instrument.getSource();
    if (connId == null) return false;
    ServiceConnection cd = connId.getConnection();
    if (cd == null) return false;
    return cd.isConnected();
  }

  // Filled by get for cash instruments whose symbol gives a six-character pair, e.g. eurusd is
  // stored under EUR-USD.
  private static Map currencyConverters = new HashMap(); // KEY is baseCurr-contCurr

  // Removes and destroys at once, without the listener test doRelease makes; a null or unloaded
  // instrument is ignored.
  public static void deleteTicker(MWInstrument inst)
  {
    if (inst == null) return;
    synchronized(directory)
    {
      LiveTicker lt = (LiveTicker)directory.get(inst);
      if (lt == null) return;
      directory.remove(inst);
      lt.destroyTicker();
    }
  }

  public static LiveTicker get(MWInstrument inst)
  {
    // Lookup and creation share the directory lock, so concurrent callers for one instrument get
    // the same ticker.
    if (inst == null) return null;
    synchronized(directory)
    {
      LiveTicker lt = (LiveTicker)directory.get(inst);
      if (lt != null) return lt;

      // One ticker per instrument, switched to replaying while a chart of it replays. Custom instruments get a CustomTicker.
      lt = (inst.isCustom() ? new CustomTicker(inst) : new InstrumentImpl(inst));
      directory.put(inst, lt);
      // Save currency converters to the converter list so we can reuse the tickers
      if (inst.isCash())
      {
        // Cash tickers are also listed under their upper-cased pair, split by a hyphen, for
        // findCurrencyTicker; a symbol that doesn't give six characters isn't listed.
        String pair = SymbolUtil.toForexPair(inst.getSymbol());
        if (pair.length() == 6)
        {
          pair = pair.toUpperCase();
          String ccurr = (pair.substring(0, 3) + '-' + pair.substring(3));
          synchronized(currencyConverters)
          {
            List list = (List)currencyConverters.get(ccurr);
            if (list == null)
            {
              list = new ArrayList();
              currencyConverters.put(ccurr, list);
            }
            if (!list.contains(lt)) list.add(lt);
          }
        }
      }
      return lt;
    }
  }

  // A snapshot copy; later changes to the directory don't affect it.
  public static List<LiveTicker> getAllLoaded()
  {
    List<LiveTicker> tickers = null;
    synchronized(directory)
    {
      tickers = new ArrayList(directory.values());
    }
    return tickers;
  }

  // The setters run while the directory lock is held, so their listeners are called under it.
  public static void clearPositions()
  {
    synchronized(directory)
    {
      for(LiveTicker lt : (Collection<LiveTicker>)directory.values())
      {
        lt.setPosition(0);
        lt.setAvgPrice(0);
        lt.setMarketValue(0);
        lt.setRealizedPnL(0);
        lt.setUnrealizedPnL(0);
      }
    }
  }

  // Works on a snapshot, so the directory isn't locked during registration. Every loaded ticker
  // registers level 1 whether or not it has listeners, and level 2 is registered again for those
  // with depth listeners.
  public static void registerAll()
  {
    for(LiveTicker lt : (List<LiveTicker>)getAllLoaded())
    {
      lt.registerLevel1();
      if (lt.isLevel2()) lt.registerLevel2();
    }
  }

  private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  public String toString() { return "Underlying: " + getUnderlying() + " Symbol: " + getSymbolDisplay() + " Desc: " + instrument.getDescription(); }

  // Exchange decides when both are set and differ, otherwise the symbol; a null argument compares
  // as smaller.
  public int compareTo(LiveTicker lt)
  {
    if (lt == null) return 1;
    if (lt == this) return 0;
    String exchg = getExchangeSymbol(), ltExchg = lt.getExchangeSymbol();
    if (!isBlank(exchg) && !isBlank(ltExchg) && !equal(exchg, ltExchg))
      return exchg.compareTo(ltExchg);
    return getSymbol().compareTo(lt.getSymbol());
  }

  // Each overload stamps propertyTime for the name and then delegates to ObservableBean; update,
  // recordTick and the setters fire through these.
  public void firePropertyChange(String prop, double oldVal, double newVal)
  {
    setLastUpdate(prop);
    super.firePropertyChange(prop, oldVal, newVal);
  }

  public void firePropertyChange(String prop, float oldVal, float newVal)
  {
    setLastUpdate(prop);
    super.firePropertyChange(prop, oldVal, newVal);
  }

  public void firePropertyChange(String prop, boolean oldVal, boolean newVal)
  {
    setLastUpdate(prop);
    super.firePropertyChange(prop, oldVal, newVal);
  }

  public void firePropertyChange(String prop, Object oldVal, Object newVal)
  {
    setLastUpdate(prop);
    super.firePropertyChange(prop, oldVal, newVal);
  }

  private BrokerRegistry domListeners = new BrokerRegistry();

  // The one DepthListener registered on behalf of all SDK DOM listeners; it passes each book to
  // them in turn. A throw ends this loop and is caught and printed by notifyBookUpdate.
  private DepthListener domDispatcher = book ->
  {
    for(DOMListener l : (List<DOMListener>)domListeners.getAll())
      l.update(book);
  };

  private BrokerRegistry sdkTickListeners = new BrokerRegistry();

  // The one TickListener registered on behalf of all SDK tick operations; a throw ends this loop
  // and is printed by recordTick's per-listener catch.
  private TickListener tickDispatcher = tick ->
  {
    for(TickOperation l : (List<TickOperation>)sdkTickListeners.getAll())
      l.onTick(tick);
  };

  // Keyed by custom column or gauge id: the live property per id, and the list of its subscribers,
  // whose map is the lock during subscribe and unsubscribe.
  private Map customPropertyMap = new HashMap();
  private Map customPropertyListeners = new HashMap();

  // The listener an option places on its underlying's ticker; set by registerLevel1 and removed
  // from the underlying by destroyTicker.
  private PropertyChangeListener rootListener;

  // Tick type to property name for update; several types share a name, such as call and put volume
  // with dayVolume and call and put open interest with openInterest.
  private static Map typeMap = new HashMap();
  private static Set unmappedProperties = Collections.synchronizedSet(new HashSet()); // Used to detect unmapped property requests

  static
  {
    typeMap.put(TickType.ASK_PRICE, F_ASK_PRICE);
    typeMap.put(TickType.ASK_SIZE, F_ASK_SIZE);
    typeMap.put(TickType.BID_PRICE, F_BID_PRICE);
    typeMap.put(TickType.BID_SIZE, F_BID_SIZE);
    typeMap.put(TickType.SPREAD, F_SPREAD);
    typeMap.put(TickType.LAST_PRICE, F_LAST_PRICE);
    typeMap.put(TickType.LAST_SIZE, F_LAST_SIZE);
    typeMap.put(TickType.LAST_TIMESTAMP, F_LAST_TIMESTAMP);
    typeMap.put(TickType.VOLUME, F_VOLUME);
    typeMap.put(TickType.YESTERDAY_VOLUME, F_YESTERDAY_VOLUME);
    typeMap.put(TickType.HIGH, F_HIGH);
    typeMap.put(TickType.LOW, F_LOW);
    typeMap.put(TickType.CLOSE, F_CLOSE);
    typeMap.put(TickType.OPEN, F_OPEN);
    typeMap.put(TickType.SHORTABLE, F_SHORTABLE);
    typeMap.put(TickType.AVG_VOLUME, F_AVG_VOLUME);
    typeMap.put(TickType.LOW_13_WEEK, F_LOW_13_WEEK);
    typeMap.put(TickType.HIGH_13_WEEK, F_HIGH_13_WEEK);
    typeMap.put(TickType.LOW_26_WEEK, F_LOW_26_WEEK);
    typeMap.put(TickType.HIGH_26_WEEK, F_HIGH_26_WEEK);
    typeMap.put(TickType.LOW_52_WEEK, F_LOW_52_WEEK);
    typeMap.put(TickType.HIGH_52_WEEK, F_HIGH_52_WEEK);
    typeMap.put(TickType.LOW_CAL_YEAR, F_LOW_CALENDAR_YEAR);
    typeMap.put(TickType.HIGH_CAL_YEAR, F_HIGH_CALENDAR_YEAR);
    typeMap.put(TickType.HIGH_LIFE, F_HIGH_LIFE);
    typeMap.put(TickType.LOW_LIFE, F_LOW_LIFE);
    typeMap.put(TickType.LOW_52_WEEK_DATE, F_LOW_52_WEEK_DATE);
    typeMap.put(TickType.HIGH_52_WEEK_DATE, F_HIGH_52_WEEK_DATE);
    typeMap.put(TickType.LOW_CAL_YEAR_DATE, F_LOW_YEAR_DATE);
    typeMap.put(TickType.HIGH_CAL_YEAR_DATE, F_HIGH_YEAR_DATE);
    typeMap.put(TickType.PE, F_PE);
    typeMap.put(TickType.PRICE_TO_BOOK_RATIO, F_PRICE_TO_BOOK_RATIO);
    typeMap.put(TickType.DIVIDEND_AMT, F_DIVIDEND_AMOUNT);
    typeMap.put(TickType.DIVIDEND_YIELD, F_DIVIDEND_YIELD);
    typeMap.put(TickType.DIVIDEND_RATE, F_DIVIDEND_RATE);
    typeMap.put(TickType.DIVIDEND_PAY_DATE, F_DIVIDEND_PAY_DATE);
    typeMap.put(TickType.DIVIDEND_EX_DATE, F_EX_DIVIDEND_DATE);
    typeMap.put(TickType.HALTED, F_HALTED);
    typeMap.put(TickType.BID_EXCHANGE, F_BID_EXCHANGE);
    typeMap.put(TickType.ASK_EXCHANGE, F_ASK_EXCHANGE);
    typeMap.put(TickType.OPEN_INTEREST, F_OPEN_INTEREST);
    typeMap.put(TickType.HISTORICAL_VOLATILITY, F_HISTORICAL_VOL);
    typeMap.put(TickType.IMPLIED_VOLATILITY, F_IMPLIED_VOL);
    typeMap.put(TickType.TIME_VALUE, F_TIME_VALUE);
    typeMap.put(TickType.THEORETICAL_VALUE, F_THEORETICAL_VALUE);
    typeMap.put(TickType.THEORETICAL_PRICE, F_THEORETICAL_PRICE);
    typeMap.put(TickType.INTRINSIC_VALUE, F_INTRINSIC_VALUE);
    typeMap.put(TickType.DAYS_TO_EXPIRE, F_DAYS_TO_EXPIRE);
    typeMap.put(TickType.BETA, F_BETA);
    typeMap.put(TickType.DELTA, F_DELTA);
    typeMap.put(TickType.GAMMA, F_GAMMA);
    typeMap.put(TickType.THETA, F_THETA);
    typeMap.put(TickType.VEGA, F_VEGA);
    typeMap.put(TickType.RHO, F_RHO);
    typeMap.put(TickType.BID_IMPLIED_VOLATILITY, F_BID_IMPLIED_VOL);
    typeMap.put(TickType.BID_TIME_VALUE, F_BID_TIME_VALUE);
    typeMap.put(TickType.BID_BETA, F_BID_BETA);
    typeMap.put(TickType.BID_DELTA, F_BID_DELTA);
    typeMap.put(TickType.BID_GAMMA, F_BID_GAMMA);
    typeMap.put(TickType.BID_THETA, F_BID_THETA);
    typeMap.put(TickType.BID_VEGA, F_BID_VEGA);
    typeMap.put(TickType.BID_RHO, F_BID_RHO);
    typeMap.put(TickType.ASK_IMPLIED_VOLATILITY, F_ASK_IMPLIED_VOL);
    typeMap.put(TickType.ASK_TIME_VALUE, F_ASK_TIME_VALUE);
    typeMap.put(TickType.ASK_BETA, F_ASK_BETA);
    typeMap.put(TickType.ASK_DELTA, F_ASK_DELTA);
    typeMap.put(TickType.ASK_GAMMA, F_ASK_GAMMA);
    typeMap.put(TickType.ASK_THETA, F_ASK_THETA);
    typeMap.put(TickType.ASK_VEGA, F_ASK_VEGA);
    typeMap.put(TickType.ASK_RHO, F_ASK_RHO);
    typeMap.put(TickType.CALL_OPEN_INTEREST, F_OPEN_INTEREST);
    typeMap.put(TickType.PUT_OPEN_INTEREST, F_OPEN_INTEREST);
    typeMap.put(TickType.CALL_VOLUME, F_VOLUME);
    typeMap.put(TickType.PUT_VOLUME, F_VOLUME);

    typeMap.put(TickType.SHORT_INTEREST, F_SHORT_INTEREST);
    typeMap.put(TickType.EPS, F_EPS);
    typeMap.put(TickType.EPS_DATE, F_EPS_DATE);
    typeMap.put(TickType.EPS_DILUTED, F_EPS_DILUTED);
    typeMap.put(TickType.EPS_DILUTED_DATE, F_EPS_DILUTED_DATE);
    typeMap.put(TickType.NEXT_YEAR_EPS, F_NEXT_YEAR_EPS);
    typeMap.put(TickType.EPS_GROWTH_5_YEAR, F_EPS_GROWTH_5_YEAR);
    typeMap.put(TickType.PERCENT_HELD, F_PERCENT_HELD);
    typeMap.put(TickType.LEAPS, F_LEAPS);
    typeMap.put(TickType.CURRENT_ASSETS, F_CURRENT_ASSETS);
    typeMap.put(TickType.CURRENT_LIABILITIES, F_CURRENT_LIABILITIES);
    typeMap.put(TickType.BALANCE_SHEET_DATE, F_BALANCE_SHEET_DATE);
    typeMap.put(TickType.LONG_TERM_DEBT, F_LONG_TERM_DEBT);
    typeMap.put(TickType.COMMON_SHARES_OUTSTANDING, F_COMMON_SHARES_OUTSTANDING);
    typeMap.put(TickType.YEAR_END_CLOSE, F_YEAR_END_CLOSE);
    typeMap.put(TickType.MARKET_CAP, F_MARKET_CAP);
    typeMap.put(TickType.YIELD_7_DAY, F_YIELD_7_DAY);
    typeMap.put(TickType.AVG_MATURITY_DAYS, F_AVG_MATURITY_DAYS);
    typeMap.put(TickType.NET_ASSET_VALUE, F_NET_ASSET_VALUE);
    typeMap.put(TickType.NET_ASSET_VALUE2, F_NET_ASSET_VALUE2);
    typeMap.put(TickType.PERCENT_OFF_AVG_VOLUME, F_PERCENT_OFF_AVG_VOLUME);
    typeMap.put(TickType.SETTLE, F_SETTLE);
    typeMap.put(TickType.SETTLEMENT_DATE, F_SETTLEMENT_DATE);
    typeMap.put(TickType.LIMIT_UP_PRICE, F_LIMIT_UP_PRICE);
    typeMap.put(TickType.LIMIT_DOWN_PRICE, F_LIMIT_DOWN_PRICE);
    typeMap.put(TickType.DEALABLE, F_DEALABLE);
    typeMap.put(TickType.DOMAIN, F_DOMAIN);
    typeMap.put(TickType.ROLL_B, F_ROLL_BUY);
    typeMap.put(TickType.ROLL_S, F_ROLL_SELL);
    typeMap.put(TickType.MMR, F_MMR);
    // Supply and last exchange use literal names, the same ones getProperty and format answer to.
    typeMap.put(TickType.SUPPLY, "supply");
    typeMap.put(TickType.LAST_EXCHANGE, "lastExchange");
  }

  // Zero volume shows blank; otherwise the instrument-aware quantity format is used.
  private String formatVolume(float volume)
  {
    if (volume == 0) return "";
    return BarSizeUtil.formatQuantity(volume, instrument);
  }

  // Zero shows blank; the application's default time zone is used, not the instrument zone from
  // getTimeZone.
  private static String formatTime(long time)
  {
    if (time == 0) return "";
    return BarSizeUtil.formatTime(time, AppSettings.getDefaultTimeZone());
  }
}
