package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import bars.CountdownBar;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.InstrumentHome;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickData;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;

/**
 * The bar data of a chart: the bars of its instrument and bar size loaded from the stored history,
 * the window of them shown (start and end index), and bar replay. In replay the bars after the
 * replay time are held back and played in again tick by tick: each bar gives its open, its high
 * and low (in the order the bar moved) and its close (a bar of a count of ticks or volume, or a range
 * bar, the trades it was made of), and a bar is closed when its last tick has been played. While no
 * replay plays, the chart's bars follow the trades of its ticker (tick).
 */
public class SeriesPlayer implements TickListener
{
  private static final List<SeriesPlayer> players = new CopyOnWriteArrayList<>();
  private static final SeriesPlayer DEFAULT = new SeriesPlayer(null);

  private MWInstrument instrument;
  private BarSize barSize = BarSize.getBarSize(15);
  private BarType barType;
  private BarData barData = BarData.PRICE;
  private boolean regularHoursOnly = false;
  private List<Bar> bars = new ArrayList<>();
  private int startIndex = 0, endIndex = 0, visibleBars = 100;
  private int minBars = 0, maxBars = Integer.MAX_VALUE, preloadBars = 0, requiredBarsBack = 0;
  private Long requiredStartTime, minStartTime;
  private long endTime = 0, loadStart = 0;
  private DataModelListener listener;
  private volatile boolean loading = false, ready = false, stopRequested = false, destroyed = false;
  private List pendingRequests = new CopyOnWriteArrayList();
  /** The trades that come while a load runs wait here for its bars */
  private List<Tick2> held;
  /** The time a live load's bars are read up to: the service's answer holds the trades before it, the chart takes those from it on */
  private volatile long cut;
  /** The bars loaded end before the present (Go To Date): a past range takes no live trade */
  private volatile boolean past;
  /** The time of the last trade handed to the chart (0 before any): a bar ends live at the first trade past it */
  private volatile long lastTrade;
  private PercentChangeBar percentChangeBar;
  private long percentChangeTime = 0;
  private Bar percentChangeBase;
  private boolean autoLoad = true, simulated = false;
  private List instruments = new ArrayList(), subscriptions = new ArrayList();
  private Map<MWInstrument, List<Bar>> otherBars = new HashMap<>();
  private Map<Integer, List<Bar>> sizeBars = new HashMap<>();
  private Set requiredBarSizes = new HashSet();
  private Map requiredBars = new HashMap(), intervals = new HashMap();

  // Replay
  private boolean replay = false, active = false;
  private ReplaySettings replaySettings;
  private long replayTime = 0, runFrom = 0;
  private List<Bar> future = new ArrayList<>();
  private List<Tick2> ticks = new ArrayList<>();
  private int tickIndex = 0;
  /** The index in future of the bar each tick plays in */
  private List<Integer> barOf = new ArrayList<>();
  private Tick2 currentTick, lastTick;
  private Bar currentBar;
  /** Set on the thread that hands a replayed tick to its chart: a trade the chart records then in the ticker is the replay's */
  private static final ThreadLocal<Boolean> replaying = new ThreadLocal<>();

  public SeriesPlayer(MWInstrument instrument)
  {
    this.instrument = instrument;
    if (instrument != null) players.add(this);
  }

  /** The player all replay controls stop together. */
  public static SeriesPlayer getInstance() { return DEFAULT; }

  /** Stops every player's loads and replays. */
  public void stop()
  {
    for (SeriesPlayer p : players) {
      p.stopRequested = true;
      p.active = false;
    }
  }

  public void cancel() { stopRequested = true; }

  public void destroy()
  {
    destroyed = true;
    stopRequested = true;
    listener = null;
    players.remove(this);
    if (getTicker() != null) getTicker().removeTickListener(this);
    synchronized (this) {
      bars = new ArrayList<>();
      future = new ArrayList<>();
      ticks = new ArrayList<>();
    }
  }

  // ---------- Settings ---------- //

  public MWInstrument getInstrument() { return instrument; }
  public MWInstrument getMWInstrument() { return instrument; }
  /** The live ticker of the chart's instrument (the one ticker of the instrument, as studies and orders see it). */
  public Ticker getTicker()
  {
    return instrument == null ? null : com.melsanex.platform.databean.LiveTicker.get(instrument);
  }

  /** The live ticker of another instrument, for a study on it. */
  public Ticker toTicker(MWInstrument other)
  {
    if (other == null) return getTicker();
    return com.melsanex.platform.databean.LiveTicker.get(other);
  }

  private Object tickEvent, connectionListener;

  /** The start of the test or replay: the bars before it are history. */
  public long getStartTime()
  {
    if (loadStart > 0) return loadStart;
    if (minStartTime != null) return minStartTime;
    synchronized (this) {
      return bars.isEmpty() ? 0 : bars.get(0).getStartTime();
    }
  }

  /** What plays the bars to a back-tested strategy; the player holds it while the test runs. */
  public void setTickEvent(Object e) { tickEvent = e; }
  public void removeTickEvent(Object e) { if (tickEvent == e) tickEvent = null; }
  public Object getTickEvent() { return tickEvent; }
  /** The simulated broker of a back test. */
  public void setConnectionListener(Object l) { connectionListener = l; }
  public Object getConnectionListener() { return connectionListener; }
  /** The data source the played ticks came from (that of the first tick; 0 with none). */
  public synchronized int getSourceId() { return ticks.isEmpty() ? 0 : ticks.get(0).getSourceId(); }

  public BarSize getBarSize() { return barSize; }
  public void setBarSize(BarSize barSize) { if (barSize != null) this.barSize = barSize; }
  public BarType getBarType() { return barType; }
  public void setBarType(BarType type) { barType = type; }
  public BarData getBarData() { return barData; }
  public void setBarData(BarData data) { if (data != null) barData = data; }
  public boolean isRegularHoursOnly() { return regularHoursOnly; }
  public void setRegularHoursOnly(boolean b) { regularHoursOnly = b; }
  public boolean isRthOnly() { return regularHoursOnly; }
  public void setRthOnly(boolean b) { regularHoursOnly = b; }

  public int getMinBars() { return minBars; }
  public void setMinBars(int n) { minBars = Math.max(0, n); }
  public void setMaxBars(int n) { maxBars = n <= 0 ? Integer.MAX_VALUE : n; }
  public void setPreloadBars(int n) { preloadBars = n; }
  public int getRequiredBarsBack() { return requiredBarsBack; }
  public void setRequiredBarsBack(int n) { requiredBarsBack = n; }
  public Long getRequiredStartTime() { return requiredStartTime; }
  public void setRequiredStartTime(Long t) { requiredStartTime = t; }
  public void setMinStartTime(Long t) { minStartTime = t; }
  /** Sets the other bar sizes to load with their bar counts; true when that changed what is needed. */
  public boolean setRequiredBarSizes(Set sizes, Map barsBySize)
  {
    Set s = sizes == null ? new HashSet() : sizes;
    Map m = barsBySize == null ? new HashMap() : barsBySize;
    boolean changed = !s.equals(requiredBarSizes) || !m.equals(requiredBars);
    requiredBarSizes = s;
    requiredBars = m;
    return changed;
  }
  public void setIntervals(Set<Integer> sizes, Map<Integer, Integer> counts) { setRequiredBarSizes(sizes, counts); }
  public void addSeriesInterval(int minutes, int count) { requiredBarSizes.add(minutes); requiredBars.put(minutes, count); }
  /** Sets the other instruments to load; true when they differ from the ones loaded. */
  public boolean setInstruments(List l)
  {
    List n = l == null ? new ArrayList() : new ArrayList(l);
    boolean changed = !new HashSet(n).equals(new HashSet(instruments));
    instruments = n;
    return changed;
  }
  public void addInstrument(MWInstrument i) { if (i != null && !instruments.contains(i)) instruments.add(i); }
  public boolean hasInstrument(MWInstrument i) { return i != null && (i.equals(instrument) || instruments.contains(i)); }
  public void setSubscriptions(List l) { subscriptions = l == null ? new ArrayList() : l; }
  public void setAutoLoad(boolean b) { autoLoad = b; }
  public void setSimulated(boolean b) { simulated = b; }
  public void setEndTime(long t) { endTime = t; }
  public void setReady(boolean b) { ready = b; }
  public boolean isDataReady() { return ready && !loading; }
  /** The chart that shows the bars; from then on they take the trades of the ticker, as Time & Sales does. */
  public void setListener(DataModelListener l)
  {
    listener = l;
    if (l != null && getTicker() != null) getTicker().addTickListener(this);
  }

  // ---------- Bars ---------- //

  public synchronized List<Bar> getBars() { return bars; }
  public synchronized List<Bar> getBarList() { return new ArrayList<>(bars); }
  public synchronized int getLoadedBars() { return bars.size(); }
  public synchronized boolean hasData() { return !bars.isEmpty(); }
  public synchronized Bar getFirstBar() { return bars.isEmpty() ? null : bars.get(0); }
  public synchronized Bar getLastBar() { return bars.isEmpty() ? null : bars.get(bars.size() - 1); }
  public Bar getCurrentBar() { return currentBar != null ? currentBar : getLastBar(); }

  public long getEndTime()
  {
    Bar b = getLastBar();
    return b == null ? endTime : b.getEndTime();
  }

  /** The bars of the instrument: the chart's, or those loaded of another instrument (null when none are). */
  private synchronized List<Bar> barsOf(MWInstrument instr)
  {
    return instr == null || instr.equals(instrument) ? bars : otherBars.get(instr);
  }

  /** The bar of the instrument that holds the time, or null. */
  public synchronized Bar findBar(MWInstrument instr, long time)
  {
    List<Bar> l = barsOf(instr);
    int i = l == null ? -1 : indexOf(l, time);
    return i < 0 ? null : l.get(i);
  }

  public Bar findBarAt(MWInstrument instr, long time) { return findBar(instr, time); }
  public Bar getBarAt(MWInstrument instr, long time) { return findBar(instr, time); }
  public synchronized Bar getBar(MWInstrument instr) { List<Bar> l = barsOf(instr); return l == null || l.isEmpty() ? null : l.get(l.size() - 1); }

  /** The bars of a bar size: the chart's, or the stored ones of another size over the chart's bars (read once a load). */
  public List<Bar> getBarsFor(BarSize bs)
  {
    if (bs == null || bs.equals(barSize)) return getBarList();
    List<Bar> l;
    synchronized (this) { l = sizeBars.get(bs.getIntervalMinutes()); }
    if (l == null) {
      l = readSize(bs.getIntervalMinutes());
      synchronized (this) { sizeBars.put(bs.getIntervalMinutes(), l); }
    }
    return new ArrayList<>(l);
  }

  /**
   * The stored bars of another bar size from the chart's first bar to its last, with the bars the
   * studies asked for of that size before them; in replay, none that ends after the bar played.
   */
  private List<Bar> readSize(int minutes)
  {
    Bar first = getFirstBar(), last = getLastBar();
    List<Bar> l = new ArrayList<>();
    if (instrument == null || first == null) return l;
    DataRequest req = new DataRequest(this, instrument, minutes, regularHoursOnly);
    Object n = requiredBars.get(minutes);
    List r = new ArrayList();
    try {
      r.addAll(InstrumentHome.getDataByCount(req, first.getStartTime() - 1, n instanceof Integer ? Math.max(1, (Integer)n) : 1));
      r.addAll(InstrumentHome.getData(req, first.getStartTime(), last.getEndTime()));
    }
    catch (Exception ex) {
      return l;
    }
    for (Object o : r)
      if (o instanceof Bar && (l.isEmpty() || ((Bar)o).getStartTime() > l.get(l.size() - 1).getStartTime())
          && (!replay || ((Bar)o).getEndTime() <= last.getEndTime())) l.add((Bar)o);
    return l;
  }
  public List<Bar> getBars(MWInstrument instr) { return getBarsFor(instr); }
  public Bar getBar(MWInstrument instr, long time) { return findBar(instr, time); }
  /** The price of the bars studies read when they take one value per bar. */
  public com.melsanex.platform.sdk.common.Enums.BarInput getBarInput() { return com.melsanex.platform.sdk.common.Enums.BarInput.CLOSE; }
  public synchronized List<Bar> getBarsFor(MWInstrument instr) { List<Bar> l = barsOf(instr); return l == null ? Collections.emptyList() : new ArrayList<>(l); }
  /** The ticker studies read the instrument under the key from */
  public Ticker getSourceFor(String key) { return instrument != null && instrument.getKey().equals(key) ? getTicker() : toTicker(MWInstrument.getByKey(key)); }
  /** The ticker studies read the player's instrument from */
  public Ticker getInstrumentSource() { return getTicker(); }

  /** The index of the bar holding the time, -1 when none does. */
  public synchronized int indexOf(long time) { return indexOf(bars, time); }

  private static int indexOf(List<Bar> bars, long time)
  {
    int lo = 0, hi = bars.size() - 1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      Bar b = bars.get(mid);
      if (time < b.getStartTime()) hi = mid - 1;
      else if (time >= b.getEndTime() && mid < bars.size() - 1) lo = mid + 1;
      else return time < b.getEndTime() || mid == bars.size() - 1 ? mid : -1;
    }
    return -1;
  }

  // ---------- Shown window ---------- //

  public int getStartIndex() { return startIndex; }
  public int getEndIndex() { return endIndex; }
  public synchronized void setStartIndex(int i) { startIndex = Math.max(0, i); }
  public synchronized void setEndIndex(int i) { endIndex = Math.max(0, i); }
  public int getVisibleBars() { return visibleBars; }
  public int getVisibleCount() { return Math.max(1, endIndex - startIndex); }
  public int getTotalPixels() { return visibleBars; }

  /** Shows the given number of bars ending where the shown ones end (at the last one when none are shown). */
  public synchronized void setVisibleBars(int n)
  {
    visibleBars = Math.max(1, n);
    if (endIndex <= 0) endIndex = bars.size();
    startIndex = Math.max(0, endIndex - visibleBars);
  }

  public synchronized boolean isAtLatest() { return endIndex >= bars.size(); }

  /** The first bar before which a scroll found no bars (a drag's next steps read none again, the service waited on each) */
  private volatile Bar noneBefore;

  /**
   * Moves the window by a number of bars (negative towards older bars) and tells the listener to
   * show them; returns the bars moved.
   */
  public int scroll(int nbars, int y)
  {
    int moved, s, e;
    // Scrolled past the first bar: the stored bars before it are loaded in front, unless a scroll found none before it
    Bar first = startIndex + nbars < 0 && getFirstBar() != noneBefore ? getFirstBar() : null;
    // None may be there: a service's error (IB's 162) is no error to show; a service's bars from the first one on are there already
    List<Bar> older = first == null ? Collections.emptyList() : read(0, first.getStartTime() - 1, Math.max(visibleBars, -nbars), false, null);
    older.removeIf(b -> b.getStartTime() >= first.getStartTime());
    if (first != null && older.isEmpty()) noneBefore = first;
    synchronized (this) {
      if (!older.isEmpty() && first == getFirstBar()) {
        List<Bar> l = new ArrayList<>(older);
        l.addAll(bars);
        for (int i = 1; i <= older.size(); i++) l.get(i).setPrevious(l.get(i - 1));
        bars = l;
        sizeBars = new HashMap<>();
        startIndex += older.size();
        endIndex += older.size();
      }
      int n = bars.size();
      // The window keeps the width the chart shows (setVisibleBars, which ends it at endIndex, then keeps its start)
      int w = Math.max(visibleBars, endIndex - startIndex);
      int ns = Math.max(0, Math.min(Math.max(0, n - 1), startIndex + nbars));
      moved = ns - startIndex;
      startIndex = s = ns;
      endIndex = e = startIndex + w;
    }
    DataModelListener l = listener;
    if (moved != 0 && l != null) l.dataLoaded(s, e, true);
    return moved;
  }

  /** Goes back to the latest bars. */
  public void revert()
  {
    synchronized (this) { endIndex = bars.size(); }
    setVisibleBars(visibleBars);
  }

  public void clear()
  {
    synchronized (this) {
      bars = new ArrayList<>();
      startIndex = endIndex = 0;
      currentBar = null;
    }
    DataModelListener l = listener;
    if (l != null) l.dataCleared();
  }

  // ---------- Loading ---------- //

  public boolean isLoading() { return loading; }
  public boolean isLoadingInstrument() { return loading && bars.isEmpty(); }
  public boolean isStopRequested() { return stopRequested; }
  public List getPendingRequests() { return pendingRequests; }

  private DataRequest request() { return request(instrument); }

  private DataRequest request(MWInstrument instr)
  {
    return new DataRequest(this, instr, barSize == null ? 15 : barSize.getIntervalMinutes(), regularHoursOnly);
  }

  /**
   * Reads the bars that start from the start up to (not at) the end now. From no start time, the
   * count (when above zero) keeps the last ones; from a start time, it is the number of bars before
   * it kept as history (a back test's minimum bars), and the start is where the test begins. In
   * replay, the bars not played yet stay out, and a load up to the time the run has reached reads the trades at it too (as
   * loadReplayNow shows a bar whose last tick is at that time).
   */
  public List<Bar> load(long start, long end, int count)
  {
    if (instrument == null) return Collections.emptyList();
    stopRequested = false;
    loadStart = Math.max(0, start);
    long split = playedUntil();
    long now = ServiceHome.getCurrentTime(), to = Math.min(replay && end == getCurrentTime() ? end : end - 1, split - 1);
    AbstractService svc = ServiceHome.getHistoricalService(instrument);
    // A load of a service's bars up to now reads up to the next whole second, where every service's answer can end
    // (Rithmic's and GDF's are in seconds), once it has passed on the service's clock (OEC ends its answer at the
    // minute's start for an end ahead of it): the answer holds the trades before it, the chart takes those from it on live
    boolean live = to >= now - 1000 && svc != null && svc.isConnected2();
    if (live) {
      to = Math.min(split - 1, (now / 1000 + 1) * 1000);
      for (long t, until = System.currentTimeMillis() + 2000; (t = ServiceHome.getCurrentTime()) <= to && System.currentTimeMillis() < until; )
        try { Thread.sleep(Math.min(to + 1 - t, 1000)); } catch (InterruptedException ex) { break; }
    }
    List<Bar> l = read(start, to, count);
    // The trades the chart takes after its bars are those from the end of the bars it shows; in replay, the bars played are
    // kept as they are when the bars are set (advance plays under the same lock), a tick played during the read too
    synchronized (this) {
      // A service may answer more than the range (IB's whole days, to two hours past the end): a range load keeps the range
      if (count <= 0 && start > 0) l.removeIf(b -> b.getStartTime() < start || b.getStartTime() >= end);
      l = keepPlayed(l, split);
      if (count > 0 && start <= 0 && l.size() > count) l = new ArrayList<>(l.subList(l.size() - count, l.size()));
      if (maxBars < l.size()) l = new ArrayList<>(l.subList(l.size() - maxBars, l.size()));
      setData(l);
      cut = live ? to : 0;
    }
    loadOthers(l.isEmpty() ? start : l.get(0).getStartTime(), Math.min(end - 1, split - 1));
    return l;
  }

  /** Loads the bars of the other instruments (those studies read) over the same times. */
  private void loadOthers(long from, long to)
  {
    Map<MWInstrument, List<Bar>> m = new HashMap<>();
    for (Object o : instruments) {
      MWInstrument i = (MWInstrument)o;
      if (i == null || i.equals(instrument)) continue;
      List<Bar> l = new ArrayList<>();
      try {
        for (Object b : InstrumentHome.getData(request(i), Math.max(0, from), to)) if (b instanceof Bar) l.add((Bar)b);
      }
      catch (Exception ex) {
        continue;
      }
      m.put(i, l);
    }
    synchronized (this) { otherBars = m; }
  }

  private List<Bar> read(long start, long end, int count) { return read(start, end, count, true, null); }

  /**
   * The stored bars between the times (and count bars before the start when there is one); an error is shown when told.
   * Bars made of trades put the trades each was made of in the map, when one is given.
   */
  private List<Bar> read(long start, long end, int count, boolean report, Map<Bar, List<Tick2>> trades)
  {
    List<Bar> l = new ArrayList<>();
    try {
      // Bars made of trades are made of the instrument's ticks, stored or the service's, as its live trades make them
      // (with a count, from the first stored tick, or a day back at a service)
      if (ofTrades()) {
        AbstractService svc = ServiceHome.getHistoricalService(instrument);
        for (Object o : InstrumentHome.getTicks(request(), count <= 0 ? start : svc != null && svc.isConnected2() ? end - 86_400_000L : 0, end)) {
          Bar last = l.isEmpty() ? null : l.get(l.size() - 1);
          List<Bar> made = build(last, (Tick2)o);
          for (Bar b : made) if (b != last) l.add(b);
          if (trades != null) trades.computeIfAbsent(made.get(0), k -> new ArrayList<>()).add((Tick2)o);
        }
        return l;
      }
      List r = count > 0 && start <= 0 ? InstrumentHome.getDataByCount(request(), end, count) : InstrumentHome.getData(request(), start, end);
      if (count > 0 && start > 0) {
        List before = new ArrayList();
        // From the first bar on there are none before; a service may answer that with an error (IB's 162)
        try {
          for (Object o : InstrumentHome.getDataByCount(request(), start - 1, count))
            if (o instanceof Bar && ((Bar)o).getStartTime() < start) before.add(o);
        }
        catch (MWException ex) {}
        before.addAll(r);
        r = before;
      }
      // A bar no trade has gone past since the chart took trades forms yet: the next trade closes it, as it does without the load
      long now = lastTrade > 0 ? lastTrade : ServiceHome.getCurrentTime();
      for (Object o : r) {
        if (!(o instanceof Bar)) continue;
        Bar b = (Bar)o;
        // A stored bar whose time is over is complete
        b.setClosed(b.getEndTime() <= now);
        l.add(b);
      }
    }
    catch (Exception ex) {
      DataModelListener lis = listener;
      if (lis != null && report) lis.loadingError("TITLE_NO_DATA", ex.getMessage());
    }
    return l;
  }

  /** In replay, the start of the bar playing now (or next), where loads stop; no limit otherwise. */
  private synchronized long playedUntil()
  {
    int k = tickIndex < barOf.size() ? barOf.get(tickIndex) : future.size();
    return !replay || k >= future.size() ? Long.MAX_VALUE : future.get(k).getStartTime();
  }

  /**
   * In replay, the bars read from the one playing at the split on are left out; those played from the split on are there as far
   * as they have played (the one playing then, and any a tick played since opened).
   */
  private synchronized List<Bar> keepPlayed(List<Bar> l, long split)
  {
    if (split == Long.MAX_VALUE) return l;
    List<Bar> r = new ArrayList<>();
    for (Bar b : l) if (b.getStartTime() < split) r.add(b);
    for (Bar b : bars) if (b.getStartTime() >= split) r.add(b);
    return r;
  }

  private void setData(List<Bar> l)
  {
    // Each bar knows the one before it (Heikin-Ashi opens and the trend colours read it)
    for (int i = 1; i < l.size(); i++) l.get(i).setPrevious(l.get(i - 1));
    synchronized (this) {
      bars = l;
      sizeBars = new HashMap<>();
      endIndex = bars.size();
      startIndex = Math.max(0, endIndex - visibleBars);
      if (!replay) currentBar = null;
      ready = true;
    }
    updatePercentChange();
  }

  /** Loads in the background, tells the listener, then runs the callback on the FX thread. */
  private void loadInBackground(long start, long end, int count, Callback2 cb)
  {
    loading = true;
    Object req = new Object();
    pendingRequests.add(req);
    // A load that ends at the end of the bars shown (more bars before them) leaves them as live or past as they were
    Bar last = getLastBar();
    if (last == null || end != last.getEndTime()) past = end < ServiceHome.getCurrentTime() - barSize.getSizeMillis();
    synchronized (this) {
      if (held == null) held = new ArrayList<>();
    }
    DataModelListener l = listener;
    if (l != null) l.loadingStarted();
    Thread t = new Thread(() -> {
      boolean ok = false;
      try {
        List<Bar> loaded = load(start, end, count);
        ok = !loaded.isEmpty();
      }
      finally {
        loading = false;
        pendingRequests.remove(req);
        boolean success = ok;
        runLater(() -> {
          List<Tick2> trades = null;
          synchronized (SeriesPlayer.this) {
            if (pendingRequests.isEmpty()) {
              trades = held;
              held = null;
            }
          }
          DataModelListener lis = listener;
          if (lis != null && !destroyed) {
            lis.dataLoaded(startIndex, endIndex, success);
            lis.loadingEnd();
          }
          if (trades != null) for (Tick2 x : trades) if (x.getTime() >= cut) trade(x);
          if (cb != null) cb.loadingEnd();
        });
      }
    }, "SeriesPlayer load");
    t.setDaemon(true);
    t.start();
  }

  private static void runLater(Runnable r)
  {
    try {
      if (Platform.isFxApplicationThread()) r.run();
      else Platform.runLater(r);
    }
    catch (IllegalStateException ex) {
      r.run();
    }
  }

  private long now() { return endTime > 0 ? endTime : ServiceHome.getCurrentTime(); }

  public void loadBars(int count, Callback2 cb) { loadInBackground(0, now(), Math.max(count, minBars), cb); }
  public void loadBetween(long start, long end, int count, Callback2 cb) { loadInBackground(start, end, 0, cb); }
  public void loadFrom(long start, long end, int count, Callback2 cb) { loadInBackground(start, end, count, cb); }
  /** The bars that start in the range: from the start up to (not at) the end. In a run, the bars it has reached, those of the range shown, and the rest to play. */
  public void loadRange(long start, long end, Callback2 cb)
  {
    if (!replay) {
      loadInBackground(start, end, 0, cb);
      return;
    }
    loadReplay(getCurrentTime(), 0, () -> {
      synchronized (this) {
        for (startIndex = 0; startIndex < bars.size() && bars.get(startIndex).getStartTime() < start; startIndex++);
        for (endIndex = startIndex; endIndex < bars.size() && bars.get(endIndex).getStartTime() < end; endIndex++);
      }
      if (cb != null) cb.loadingEnd();
    });
  }
  public void loadTo(long end, int count, Callback2 cb) { loadInBackground(0, end, Math.max(count, minBars), cb); }
  public void loadUntil(long end, int count, Callback2 cb) { loadTo(end, count, cb); }
  /** The minimum bars' number of days up to the end (CompositeGraph.loadDays sets it; count is the chart's preload). */
  public void loadDays(long end, int count, Callback2 cb) { loadInBackground(end - Math.max(1, minBars) * 86_400_000L, end, 0, cb); }
  public void loadAsync(long time, int count, Callback2 cb) { loadReplay(time, count, cb); }

  /** Prepares a back test's loads (load) of the bars that its TickEvent plays once the stream starts. */
  public void prepare() { stopRequested = false; }
  /** The back test's loaded bars are played from here on; loading them again would move the range and its start under the test. */
  public void startStream() {}

  // ---------- Percent change ---------- //

  public PercentChangeBar getPercentChangeBar() { return percentChangeBar; }
  public long getSpecificBarTime() { return percentChangeTime; }

  public void setPercentChange(PercentChangeBar bar, long time)
  {
    percentChangeBar = bar;
    percentChangeTime = time;
    updatePercentChange();
  }

  public void resetPercentChange()
  {
    percentChangeBase = null;
    updatePercentChange();
  }

  /** The bar percent changes are measured from. */
  public synchronized void updatePercentChange()
  {
    if (bars.isEmpty() || percentChangeBar == null) {
      percentChangeBase = null;
      return;
    }
    switch (percentChangeBar) {
      case LAST_BAR: percentChangeBase = bars.get(bars.size() - 1); break;
      case SPECIFIC_BAR:
        int i = indexOf(percentChangeTime);
        percentChangeBase = bars.get(i < 0 ? 0 : i);
        break;
      default: percentChangeBase = bars.get(Math.min(startIndex, bars.size() - 1)); break;
    }
  }

  public Bar getPercentChangeBase() { return percentChangeBase; }

  // ---------- Replay ---------- //

  public void applySettings(ReplaySettings s) { replaySettings = s; }
  public void setReplaySettings(ReplaySettings s) { replaySettings = s; }
  public ReplaySettings getReplaySettings() { return replaySettings; }
  public boolean isReplay() { return replay; }
  public void setReplay(boolean b) { replay = b; }
  public boolean isActive() { return active; }

  public void setActive(boolean b)
  {
    active = b;
    replay = b;
    stopRequested = false;
    if (!b) endReplay();
  }

  public boolean isPlaying() { return active && !isFinished(); }
  /** The replay's clock: the time replay has reached (a chart that loads during the run loads up to it) */
  public long getReplayTime() { return getCurrentTime(); }

  /** The time replay has reached. */
  public long getCurrentTime() { return currentTick != null ? currentTick.getTime() : replayTime; }
  public long getLastTime() { return lastTick != null ? lastTick.getTime() : replayTime; }

  public Tick2 getCurrentTick() { return currentTick; }
  public Tick2 getTick() { return currentTick; }
  public Tick2 getLastTick() { return currentTick; }

  /**
   * In replay, whether no other replaying chart of the instrument shows smaller bars: its ticks are the prices of the replayed time.
   * A chart of a count of ticks or volume, or of range bars, replays the trades themselves, finer than bars of any time.
   * Of charts alike the first opened counts, so each trade reaches the instrument once.
   */
  public boolean isFinestReplay()
  {
    for (SeriesPlayer p : players)
      if (p.active && p.replay && p.getTicker() == getTicker() && (p.replayedMillis() < replayedMillis() || p.replayedMillis() == replayedMillis() && players.indexOf(p) < players.indexOf(this))) return false;
    return true;
  }

  /** A played tick is the instrument's replayed trade: of its finest replaying chart, a chart of trades' from the run's time when it was loaded (its bar begun before it plays the earlier ones too). */
  public boolean isReplayedTrade(Tick2 t) { return isFinestReplay() && (!replaysTrades() || t.getTime() >= runFrom); }

  private long replayedMillis() { return replaysTrades() ? 0 : barSize.getSizeMillis(); }

  /** Bars of a count of ticks or volume, or range bars: their replay plays the trades they were made of (not Renko bricks, several of which one trade may make) */
  private boolean replaysTrades() { return ofTrades() && !barSize.isRenko(); }

  public synchronized Tick2 getNextTick() { return tickIndex < ticks.size() ? ticks.get(tickIndex) : null; }
  public synchronized boolean isFinished() { return tickIndex >= ticks.size(); }

  /** A run's start: the last trade before the replay time, one still to play of a bar made of trades that began before it, else the last shown bar's close at its end. */
  public synchronized Tick2 getStartTick()
  {
    Tick2 t = null;
    for (int i = tickIndex; replaysTrades() && i < ticks.size() && ticks.get(i).getTime() < replayTime; i++) t = ticks.get(i);
    if (t != null) return TickFactory.create(t.getPrice(), 0, t.getTime());
    Bar last = getLastBar();
    return last == null ? null : TickFactory.create(last.getClose(), 0, last.getEndTime() - 1);
  }

  /** Loads the bars up to the replay time to show, and those after it to play. */
  public void loadReplay(long time, int count, Callback2 cb)
  {
    replayTime = time;
    replay = true;
    loading = true;
    DataModelListener l = listener;
    if (l != null) l.loadingStarted();
    Thread t = new Thread(() -> {
      boolean ok = false;
      try {
        ok = loadReplayNow(time, count);
      }
      finally {
        loading = false;
        boolean success = ok;
        runLater(() -> {
          DataModelListener lis = listener;
          if (lis != null && !destroyed) {
            lis.dataLoaded(startIndex, endIndex, success);
            lis.loadingEnd();
          }
          if (cb != null) cb.loadingEnd();
        });
      }
    }, "SeriesPlayer replay load");
    t.setDaemon(true);
    t.start();
  }

  public void loadReplay(long time, boolean background, int count, int ahead)
  {
    if (background) loadReplay(time, count, null);
    else loadReplayNow(time, count);
  }

  /**
   * Splits the stored bars at the time: those ended by then are shown, the others (one that closes after it too) are played.
   * A bar whose last tick is at the time has ended (a run's time after a bar played is that bar's close, its end less 1 ms).
   */
  public boolean loadReplayNow(long time, int count)
  {
    replayTime = time;
    replay = true;
    loadStart = 0;
    // A run's trades at its start time are still to play; at a reload during it (at the trade played last), played
    runFrom = currentTick != null && currentTick.getTime() == time ? time + 1 : time;
    Map<Bar, List<Tick2>> trades = replaysTrades() ? new java.util.IdentityHashMap<>() : null;
    List<Bar> all = read(0, now(), 0, true, trades);
    List<Bar> past = new ArrayList<>(), after = new ArrayList<>();
    for (Bar b : all) (b.getEndTime() <= time + 1 ? past : after).add(b);
    if (count > 0 && past.size() > count) past = new ArrayList<>(past.subList(past.size() - count, past.size()));
    setData(past);
    setFuture(after, trades);
    return !past.isEmpty() || !after.isEmpty();
  }

  /** The bars still to be played, replacing those not played yet: the trades of those the map holds, the others' ticksOf. */
  public synchronized void setFuture(List<Bar> after, Map<Bar, List<Tick2>> trades)
  {
    future = new ArrayList<>(after);
    ticks = new ArrayList<>();
    List<Integer> of = new ArrayList<>();
    for (int i = 0; i < future.size(); i++) {
      Bar b = future.get(i);
      List<Tick2> l = trades != null && trades.containsKey(b) ? trades.get(b) : ticksOf(b);
      ticks.addAll(l);
      for (Tick2 t : l) of.add(i);
    }
    barOf = of;
    tickIndex = 0;
    currentTick = null;
    lastTick = null;
    currentBar = null;
  }

  public void prepareReplay() { setActive(true); }

  /** A replaying chart's reload is done (its graphs have taken the bars loaded): the run goes on from them. */
  public void finishReplay() {}

  /** Puts the bars not yet played back, so the chart shows all the stored bars again. */
  private synchronized void endReplay()
  {
    List<Bar> rest = new ArrayList<>();
    for (Bar b : future) if (currentBar == null || b.getStartTime() > currentBar.getStartTime()) rest.add(b);
    bars.addAll(rest);
    sizeBars = new HashMap<>();
    future = new ArrayList<>();
    ticks = new ArrayList<>();
    barOf = new ArrayList<>();
    tickIndex = 0;
    replay = false;
    endIndex = bars.size();
  }

  /** The open, the extremes in the order the bar made them, and the close, spread over the bar. */
  static List<Tick2> ticksOf(Bar b)
  {
    long s = b.getStartTime(), e = Math.max(s + 4, b.getEndTime());
    long step = (e - s) / 4;
    boolean up = b.getClose() >= b.getOpen();
    float first = up ? b.getLow() : b.getHigh(), second = up ? b.getHigh() : b.getLow();
    int vol = (int)(b.getVolume() / 4);
    List<Tick2> l = new ArrayList<>(4);
    l.add(TickFactory.create(b.getOpen(), vol, s));
    l.add(TickFactory.create(first, vol, s + step));
    l.add(TickFactory.create(second, vol, s + 2 * step));
    l.add(TickFactory.create(b.getClose(), (int)b.getVolume() - 3 * vol, e - 1));
    return l;
  }

  /**
   * Plays the next tick: the first tick of a bar opens it, the others update it, and the last one
   * closes it. Returns true when the tick closed a bar.
   */
  public boolean advance()
  {
    // A load asked before (a study added, a scroll back) reads the bars up to the one playing when it began, by the count the chart
    // had then: the tick waits for its bars, as a bar it opened would push the first of them out (their studies computed anew)
    while (!pendingRequests.isEmpty())
      try { Thread.sleep(5); } catch (InterruptedException ex) { break; }
    Tick2 t;
    Bar src;
    boolean opens, closes;
    synchronized (this) {
      if (tickIndex >= ticks.size()) return false;
      t = ticks.get(tickIndex);
      int k = barOf.get(tickIndex);
      src = future.get(k);
      opens = tickIndex == 0 || barOf.get(tickIndex - 1) != k;
      closes = tickIndex + 1 == ticks.size() || barOf.get(tickIndex + 1) != k;
      tickIndex++;
      lastTick = currentTick;
      currentTick = t;
      if (opens) openBar(src.getStartTime()).setEndTime(src.getEndTime());
      addTick(t);
      if (closes) currentBar.setClosed(true);
    }
    DataModelListener l = listener;
    if (l != null) {
      // The played tick is the replay account's market before the chart hears of it, as a live trade is the broker's, so an order placed
      // at the bar's events (a strategy's at its cross) fills at it (the player's own: the ticker's recorded copy takes its bid and ask).
      // The instrument's finest replaying chart sets it, and a coarser one's close past it (the replay steps the selected chart first;
      // the close is the price at its time, the other ticks of a bar are its prices spread over it)
      Tick2 replayed = ServiceHome.getReplayedTick(getTicker());
      if ((isReplayedTrade(t) || replayed == null || closes && t.getTime() > replayed.getTime()) && getTicker() instanceof com.melsanex.platform.databean.LiveTicker) ServiceHome.setReplayedTick((com.melsanex.platform.databean.LiveTicker)getTicker(), t);
      if (opens) l.onBarOpen(currentBar);
      else l.onBarUpdate(currentBar);
      replaying.set(true);
      try { l.onTick(new TickData(t, currentBar)); }
      finally { replaying.remove(); }
      if (closes) l.onBarClose(currentBar);
    }
    return closes;
  }

  /** Opens a bar at the start after the last one; the shown bars stay at the latest. */
  private synchronized Bar openBar(long start)
  {
    // A bar that ends after a count of ticks or of volume counts down to its end
    return openBar(barSize.isTick() || barSize.isConstantVolume() ? new CountdownBar(barSize, start) : new Bar(barSize, start));
  }

  private synchronized Bar openBar(Bar b)
  {
    currentBar = b;
    if (!bars.isEmpty()) currentBar.setPrevious(bars.get(bars.size() - 1));
    bars.add(currentBar);
    sizeBars = new HashMap<>();
    if (endIndex >= bars.size() - 1) {
      endIndex = bars.size();
      startIndex = Math.max(0, endIndex - visibleBars);
    }
    return currentBar;
  }

  /** The tick goes into the current bar: its high, low, close and volume, and the count of a bar that counts down. */
  private void addTick(Tick2 t)
  {
    currentBar.update(t, null);
    if (currentBar instanceof CountdownBar) ((CountdownBar)currentBar).addElapsed(barSize.isTick() ? 1 : t.getVolume());
  }

  /**
   * A trade of the chart's ticker while no replay plays (a replay takes the chart over and gives it back; the
   * ticks a replay of another chart records in the ticker are no trades):
   * one in the last bar's period updates it; one past it closes that bar and opens the next, as a replay
   * hands them to the chart. A bar of a count of ticks or volume closes once its count is reached. The chart
   * takes them on the FX thread, not on the feed's, whose replies (to a strategy's orders) must not wait on it.
   */
  public void tick(Tick tick)
  {
    if (replaying.get() != null) return;
    synchronized (this) {
      if (held != null) {
        held.add((Tick2)tick);
        return;
      }
    }
    runLater(() -> take((Tick2)tick));
  }

  /**
   * A trade handed on to the FX thread before a load began waits with it; one from before the end of the live bars
   * loaded is in them (TrueData's polled feed hands a trade on up to a poll after it was made)
   */
  private void take(Tick2 t)
  {
    synchronized (this) {
      if (held != null) {
        held.add(t);
        return;
      }
    }
    if (t.getTime() >= cut) trade(t);
  }

  private void trade(Tick2 t)
  {
    DataModelListener l = listener;
    Bar last = getLastBar(), bar;
    long time = t.getTime(), size = barSize.getSizeMillis();
    boolean built = ofTrades();
    lastTrade = time;
    // A chart of a past range takes none, nor one with no bars yet, unless they are made of trades
    if (replay || past || l == null || last == null && !built || !built && !barSize.isFixedSize()) return;
    if (built) {
      boolean done = last == null || last.isComplete();
      List<Bar> made;
      synchronized (this) {
        made = build(last, t);
        for (Bar b : made) if (b != last) openBar(b);
      }
      if (!done && made.get(0) != last) l.onBarClose(last);
      for (Bar b : made) {
        if (b == last) l.onBarUpdate(b);
        else l.onBarOpen(b);
        if (b == made.get(0)) l.onTick(new TickData(t, b));
        if (b.isComplete()) l.onBarClose(b);
      }
      return;
    }
    boolean open = time >= last.getEndTime();
    if (open && !last.isComplete()) {
      last.setClosed(true);
      l.onBarClose(last);
    }
    synchronized (this) {
      bar = currentBar = open ? openBar(last.getStartTime() + (time - last.getStartTime()) / size * size) : last;
      addTick(t);
    }
    if (open) l.onBarOpen(bar);
    else l.onBarUpdate(bar);
    l.onTick(new TickData(t, bar));
  }

  /** Bars of a count of ticks or volume, of a range, or Renko bricks: made of trades (build), the history's ticks, then the live trades */
  private boolean ofTrades() { return barSize.isTick() || barSize.isConstantVolume() || barSize.isRange() || barSize.isRenko(); }

  /**
   * A trade into bars made of trades after the last one (null before the first), as the history's ticks and the live trades
   * make them: returns the bar it went into, the last or one it opened (after a bar of a count of ticks or volume that was
   * full, after a Renko brick, and where it would take a range bar past its range of ticks), then any more bricks it laid.
   * A Renko chart's last bar takes the trades since the last brick (it is no brick itself, its outline projects from that
   * brick) until the price is a brick past that brick (or the first trade's price), where it is laid as the next brick of
   * its count of ticks high, and one more for each further brick the price moved.
   */
  private List<Bar> build(Bar last, Tick2 t)
  {
    List<Bar> made = new ArrayList<>();
    float p = t.getPrice();
    double tick = barSize.isIntervalPoints() ? instrument.getPointSize() : instrument.getMinTick();
    int n = barSize.getInterval();
    Bar bar = last;
    if (last == null || last.isComplete() || last.getBarSize() != barSize || barSize.isRange() && Math.round((Math.max(last.getHigh(), p) - Math.min(last.getLow(), p)) / tick) > n) {
      if (last != null) last.setClosed(true);
      bar = barSize.isTick() || barSize.isConstantVolume() ? new CountdownBar(barSize, t.getTime()) : new Bar(barSize, t.getTime());
      bar.setPrevious(last);
      bar.setPrimary(!barSize.isRenko());
    }
    made.add(bar);
    bar.update(t, null);
    if (bar instanceof CountdownBar) {
      ((CountdownBar)bar).addElapsed(barSize.isTick() ? 1 : t.getVolume());
      if (((CountdownBar)bar).getElapsed() >= n) bar.setClosed(true);
    }
    Bar brick = bar.getPrevious();
    float top = brick == null ? bar.getOpen() : Math.max(brick.getOpen(), brick.getClose()), bottom = brick == null ? bar.getOpen() : Math.min(brick.getOpen(), brick.getClose());
    for (Bar b = bar; barSize.isRenko() && (Math.round((p - top) / tick) >= n || Math.round((bottom - p) / tick) >= n); b = null) {
      if (b == null) {
        made.add(b = new Bar(barSize, t.getTime()));
        b.setPrevious(made.get(made.size() - 2));
      }
      float o = p > top ? top : bottom, c = instrument.round(p > top ? top + n * tick : bottom - n * tick);
      b.setOpen(o);
      b.setClose(c);
      b.setHigh(top = Math.max(o, c));
      b.setLow(bottom = Math.min(o, c));
      b.setPrimary(true);
      b.setClosed(true);
    }
    return made;
  }

  /** Tells the listener the shown bars changed after a step of replay. */
  public void updateState()
  {
    DataModelListener l = listener;
    if (l != null && currentBar != null) l.onBarUpdate(currentBar);
  }

  /** The replay session of the bars: the bar size and regular hours flag they were played with. */
  /** The sessions the bars are built on (trading hours); null for the instrument's own. */
  public Object getSessionInfo() { return sessionInfo; }
  public void setSessionInfo(Object info) { sessionInfo = info; }
  private Object sessionInfo;

  /** Takes the bar size, prices and hours to load from the chart's data settings. */
  public void setDataSettings(com.melsanex.platform.databean.DataSettings ds)
  {
    if (ds == null) return;
    setBarSize(ds.getBarSize());
    setBarData(ds.getBarData());
    setRegularHoursOnly(ds.isRTHData());
  }
  public Object getSessionTimes() { return getSessionInfo(); }
}
