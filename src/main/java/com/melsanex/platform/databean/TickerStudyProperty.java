package com.melsanex.platform.databean;

import app.config.StudyConfig;
import app.selsarix.DataSeriesImpl;
import app.selsarix.StudyFactory;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import scan.StudyEntry;
import selsarix.ScanDataContext;

/**
 * A property of a ticker that is not a quote field but worked out for a custom column or a gauge.
 * LiveTicker makes one when the first subscriber asks for its id, initializes it off the FX thread
 * and destroys it when the last subscriber leaves. A new value is fired as a property change of the
 * ticker under the property's id.
 */
public abstract class TickerStudyProperty
{
  protected TickerStudyProperty(LiveTicker ticker, String id, List<FormatRule> rules)
  {
    this.ticker = ticker;
    this.id = id;
    this.rules = rules != null ? rules : new ArrayList<>();
  }

  /** Works out the first value and starts following the ticker. */
  public abstract void initialize();

  public String getId() { return id; }
  public Object getValue() { return value; }

  /** Sets a new value and fires it as the ticker's property. */
  protected void setValue(Object v)
  {
    Object old = value;
    value = v;
    ticker.firePropertyChange(id, old, v);
  }

  /** The value as shown: a number in the instrument's price format, other values as text. */
  public String getFormattedValue()
  {
    if (value == null) return "";
    if (value instanceof Number) return ticker.getInstrument().formatValue(((Number) value).doubleValue());
    return value.toString();
  }

  /** The first of the rules (as they are now) the value meets, or null. */
  public FormatRule getApplicableRule()
  {
    if (!(value instanceof Number)) return null;
    double v = ((Number) value).doubleValue();
    for (FormatRule r : rules) if (r.matches(v)) return r;
    return null;
  }

  /**
   * Sets the value to the study output's and works it out again (with the study as it is then),
   * off the FX thread and one at a time, whenever the ticker's last price changes or new bars of
   * it are imported (its "bars" property, after which the bars are read again).
   */
  protected void follow(Supplier<StudyConfig> study, Supplier<String> valueKey)
  {
    AtomicBoolean pending = new AtomicBoolean();
    priceListener = e -> {
      if ("bars".equals(e.getPropertyName())) stale = true;
      if (!pending.getAndSet(true)) CommonContext.addTask(() -> { synchronized (this) { pending.set(false); if (priceListener != null) setValue(studyValue(study.get(), valueKey.get())); } });
    };
    ticker.addPropertyChangeListener("lastPrice", priceListener);
    ticker.addPropertyChangeListener("bars", priceListener);
    // the first value after the listeners: a price that comes while it is worked out is worked out again after it
    synchronized (this) { setValue(studyValue(study.get(), valueKey.get())); }
  }

  /**
   * The last value of a study's output (by its key's name) over the bars of the ticker's instrument,
   * in the config's bar size (daily when it names none), the bar still forming at the ticker's last
   * price and worked out as the study updates on bars; null when it has none. The bars are read once,
   * and again in another bar size, after an import, or when the time is past the last bar read.
   */
  Object studyValue(StudyConfig config, String valueKey)
  {
    Study study = config == null || valueKey == null ? null : StudyFactory.createStudy2(config);
    if (study == null || study.getRuntimeDescriptor() == null) return null;
    Object key = null;
    for (Object o : study.getRuntimeDescriptor().getExportedValues())
      if (valueKey.equals(((ValueDescriptor) o).getKeyAsString())) key = ((ValueDescriptor) o).getKey();
    if (key == null) return null;
    BarSize barSize = config.getBarSize() != null ? config.getBarSize() : BarSize.getBarSize(1440);
    long now = ServiceHome.getCurrentTime();
    Bar last = player == null ? null : player.getLastBar();
    if (stale || !barSize.equals(player.getBarSize()) || last == null || now >= last.getEndTime())
    {
      stale = false;
      if (player == null) player = new SeriesPlayer(ticker.getInstrument());
      player.setBarSize(barSize);
      player.setBarType(BarType.CANDLESTICK);
      player.load(0, now, Math.max(500, study.getMinBars() + 10));
    }
    List<Bar> bars = player.getBarList();
    if (bars.isEmpty()) return null;
    last = bars.get(bars.size() - 1);
    float price = ticker.getLastPrice();
    if (price > 0 && now < last.getEndTime())
    {
      last.setClose(price);
      last.setHigh(Math.max(last.getHigh(), price));
      last.setLow(Math.min(last.getLow(), price));
    }
    study.setSettings(study.getSettings().clone());
    study.getSettings().setBarUpdates(true);
    DataSeriesImpl data = new DataSeriesImpl(bars, barSize, BarData.PRICE, BarType.CANDLESTICK, ticker);
    data.startIndex(0);
    data.setEndIndex(bars.size() - 1);
    ScanDataContext runner = new ScanDataContext(data, player, study, new StudyEntry(study, config).getConfig());
    runner.setEnabled(false);
    study.clearState();
    study.onNewDataSeries(runner);
    return data.getValue(bars.size() - 1, key);
  }

  public synchronized void destroy()
  {
    if (priceListener != null) ticker.removePropertyChangeListener("lastPrice", priceListener);
    if (priceListener != null) ticker.removePropertyChangeListener("bars", priceListener);
    priceListener = null;
    if (player != null) player.destroy();
    player = null;
    value = null;
  }

  protected final LiveTicker ticker;
  private final String id;
  private final List<FormatRule> rules;
  private Object value;
  private PropertyChangeListener priceListener;
  /** The bars read, and whether they are to be read again */
  private SeriesPlayer player;
  private volatile boolean stale = true;
}
