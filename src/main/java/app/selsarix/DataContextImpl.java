package app.selsarix;

import java.util.HashMap;
import java.util.Map;

import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

/**
 * The data context of a study on a chart: the chart's series of bars (and those of other bar
 * sizes the study asks for), the instrument, the current time, the chart's defaults, and where the
 * study's signals go. Updates come in batches (beginUpdate/endUpdate), during which the series'
 * value changes are held.
 */
public class DataContextImpl implements DataContext
{
  private StudyWrapper host;
  private SeriesPlayer player;
  private DataSeriesImpl main;
  private Map<BarSize, DataSeriesImpl> other = new HashMap<>();
  private int updating = 0;

  public DataContextImpl(StudyWrapper host) { this.host = host; }

  // ---------- The series ---------- //

  @Override
  public DataSeries getDataSeries() { return main != null ? main : host == null ? null : host.getMainSeries(); }

  @Override
  public DataSeries getDataSeries(BarSize barSize)
  {
    DataSeries m = getDataSeries();
    if (barSize == null || m == null || barSize.equals(m.getBarSize())) return m;
    DataSeriesImpl ds = other.get(barSize);
    if (ds == null && player != null && main != null) {
      ds = new DataSeriesImpl(player.getBarsFor(barSize), barSize, player.getBarData(), player.getBarType(), (Ticker)main.getInstrument());
      other.put(barSize, ds);
    }
    return ds;
  }

  public void setBarData(DataSeriesImpl series) { main = series; }

  public SeriesPlayer getSeriesPlayer() { return player; }
  public void setSeriesPlayer(SeriesPlayer p) { player = p; }

  /** The other bar sizes' series follow the chart's bars again. */
  public void syncBars()
  {
    if (player == null) return;
    for (Map.Entry<BarSize, DataSeriesImpl> e : other.entrySet())
      e.getValue().setBars(player.getBarsFor(e.getKey()), e.getKey());
  }

  /** The cached series of other bar sizes are dropped (the bar size changed). */
  public void invalidate()
  {
    for (DataSeriesImpl ds : other.values()) ds.destroy();
    other.clear();
  }

  /** The computed values are dropped; the series keep their bars. */
  public void reset()
  {
    for (DataSeriesImpl ds : other.values()) ds.reset();
  }

  /** The study's instrument changed: the series of other bar sizes are made again for it. */
  public void updateInstrument() { invalidate(); }

  // ---------- Batches ---------- //

  public void beginUpdate() { updating++; }
  /** The end of a batch: the value changes the series held are told to its listener. */
  public void endUpdate()
  {
    if (updating > 0) updating--;
    if (updating == 0 && main != null) main.flushUpdates();
  }
  public boolean isUpdating() { return updating > 0; }

  // ---------- Chart ---------- //

  @Override
  public BarSize getChartBarSize()
  {
    Graph g = host == null ? null : host.getGraph();
    if (g != null && g.getBarSize() != null) return g.getBarSize();
    DataSeries m = getDataSeries();
    return m == null ? null : m.getBarSize();
  }

  @Override
  public Instrument getInstrument()
  {
    InstrumentHolder h = host == null ? null : host.getInstrumentData();
    if (h != null && h.getTicker() != null) return h.getTicker();
    Graph g = host == null ? null : host.getGraph();
    return g == null ? null : g.getTicker();
  }

  /** The time of the chart now: the replayed tick's during a replay, else the ticker's last tick. */
  @Override
  public long getCurrentTime()
  {
    if (player != null && player.isActive()) return player.getCurrentTime();
    Instrument i = getInstrument();
    if (i instanceof Ticker) return ((Ticker)i).getCurrentTime();
    return System.currentTimeMillis();
  }

  @Override
  public boolean isRTH() { return player != null && player.isRegularHoursOnly(); }

  @Override
  public Defaults getDefaults() { return host == null || host.getStudyDefaults() == null ? new StudyDefaults() : host.getStudyDefaults(); }

  /** Only a signal of the newest bar goes to the strategy: those of past bars, computed again when the bars load, were no trades. */
  @Override
  public void signal(int index, Object signal, String message, Object value)
  {
    DataSeries m = getDataSeries();
    if (host != null && m != null && index == m.size() - 1) host.queueSignal(signal);
  }

  public void destroy()
  {
    invalidate();
    main = null;
    player = null;
    host = null;
  }
}
