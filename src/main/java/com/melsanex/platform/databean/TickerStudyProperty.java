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
import selsarix.StudyRunner;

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
   * it are imported (its "bars" property).
   */
  protected void follow(Supplier<StudyConfig> study, Supplier<String> valueKey)
  {
    setValue(studyValue(ticker, study.get(), valueKey.get()));
    AtomicBoolean pending = new AtomicBoolean();
    priceListener = e -> {
      if (!pending.getAndSet(true)) CommonContext.addTask(() -> { pending.set(false); setValue(studyValue(ticker, study.get(), valueKey.get())); });
    };
    ticker.addPropertyChangeListener("lastPrice", priceListener);
    ticker.addPropertyChangeListener("bars", priceListener);
  }

  /**
   * The last value of a study's output (by its key's name) over the stored bars of the ticker's
   * instrument, in the config's bar size (daily when it names none); null when it has none.
   */
  static Object studyValue(LiveTicker ticker, StudyConfig config, String valueKey)
  {
    Study study = config == null || valueKey == null ? null : StudyFactory.createStudy2(config);
    if (study == null || study.getRuntimeDescriptor() == null) return null;
    Object key = null;
    for (Object o : study.getRuntimeDescriptor().getExportedValues())
      if (valueKey.equals(((ValueDescriptor) o).getKeyAsString())) key = ((ValueDescriptor) o).getKey();
    if (key == null) return null;
    BarSize barSize = config.getBarSize() != null ? config.getBarSize() : BarSize.getBarSize(1440);
    SeriesPlayer player = new SeriesPlayer(ticker.getInstrument());
    player.setBarSize(barSize);
    player.setBarType(BarType.CANDLESTICK);
    List<Bar> bars = player.load(0, ServiceHome.getCurrentTime(), Math.max(500, study.getMinBars() + 10));
    if (bars.isEmpty()) return null;
    DataSeriesImpl data = new DataSeriesImpl(bars, barSize, BarData.PRICE, BarType.CANDLESTICK, ticker);
    data.startIndex(0);
    data.setEndIndex(bars.size() - 1);
    StudyRunner runner = new StudyRunner(data, player, study, new StudyEntry(study, config).getConfig());
    runner.setEnabled(false);
    study.clearState();
    study.onNewDataSeries(runner);
    return data.getValue(bars.size() - 1, key);
  }

  public void destroy()
  {
    if (priceListener != null) ticker.removePropertyChangeListener("lastPrice", priceListener);
    if (priceListener != null) ticker.removePropertyChangeListener("bars", priceListener);
    value = null;
  }

  protected final LiveTicker ticker;
  private final String id;
  private final List<FormatRule> rules;
  private Object value;
  private PropertyChangeListener priceListener;
}
