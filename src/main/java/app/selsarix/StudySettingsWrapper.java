/*
 * Wraps a base Settings and sends every write and nearly every read straight to it, so edits made
 * through this view are the saved settings' own. The one change is getValue: a value that is an
 * MWInstrument is turned into a ticker by the series player. That ticker is kept per instrument in
 * a map, so each instrument is converted at most once per wrapper. Without a series player the
 * instrument is returned unchanged. The descriptor is copied from the base at construction and is
 * also read from it on every call.
 */
package app.selsarix;

import java.awt.Color;
import java.io.File;

import com.melsanex.platform.sdk.common.*;

import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.HashMap;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.SeriesPlayer;

/**
 * A study's settings as the study sees them on a chart: every value is the saved settings' own,
 * except that an instrument setting is handed over as a ticker of the chart's data (so the study
 * can read its bars). Changes go to the saved settings.
 */
public class StudySettingsWrapper extends Settings
{
  /**
   * Never null: the constructor puts an empty Settings in place of a null base, so the delegating
   * methods need no checks.
   */
  private final Settings base;
  private final SeriesPlayer series;
  private final StudyWrapper wrapper;
  /**
   * Memo of instrument to ticker. It is keyed by instrument, not by setting key, so two settings
   * naming the same instrument share one ticker.
   */
  private final Map<MWInstrument, Object> tickers = new HashMap<>();

  public StudySettingsWrapper(Settings base, SeriesPlayer series, StudyWrapper wrapper)
  {
    this.base = base == null ? new Settings() : base;
    this.series = series;
    this.wrapper = wrapper;
    // Keeps the inherited descriptor field in step with the base for any code in Settings that
    // reads that field, rather than calling the getDescriptor override below.
    setDescriptor(this.base.getDescriptor());
  }

  /**
   * Returns the unwrapped settings, whose instrument values are plain MWInstruments rather than
   * tickers.
   */
  public Settings getBase() { return base; }

  @Override
  public Object getValue(String key)
  {
    // Only this method translates values. If toTicker returns null, computeIfAbsent stores nothing
    // and returns null, so the caller gets null and the next call tries the conversion again. For
    // example, a setting holding instrument X gives series.toTicker(X) on the first read, and the
    // same object on later reads.
    Object v = base.getValue(key);
    if (v instanceof MWInstrument && series != null)
      return tickers.computeIfAbsent((MWInstrument)v, i -> series.toTicker(i));
    return v;
  }

  /**
   * Every setter writes through to the base. If an instrument setting later names a different
   * instrument, the next read converts that one and adds it to the memo.
   */
  @Override public void setValue(String key, Object value) { base.setValue(key, value); }
  @Override public void setInteger(String key, Integer value) { base.setInteger(key, value); }
  @Override public void setLong(String key, Long value) { base.setLong(key, value); }
  @Override public void setDouble(String key, Double value) { base.setDouble(key, value); }
  @Override public void setBoolean(String key, Boolean value) { base.setBoolean(key, value); }
  @Override public void setString(String key, String value) { base.setString(key, value); }
  @Override public void setInput(String key, Object value) { base.setInput(key, value); }
  @Override public void setMAMethod(String key, Enums.MAMethod value) { base.setMAMethod(key, value); }
  @Override public void setBarSize(String key, BarSize value) { base.setBarSize(key, value); }
  @Override public void setColor(String key, ColorInfo value) { base.setColor(key, value); }
  @Override public void setColor(String key, Color value) { base.setColor(key, value); }
  @Override public void setPath(String key, PathInfo value) { base.setPath(key, value); }
  @Override public void setIndicator(String key, IndicatorInfo value) { base.setIndicator(key, value); }
  @Override public void setGuide(String key, GuideInfo value) { base.setGuide(key, value); }
  @Override public void setMarker(String key, MarkerInfo value) { base.setMarker(key, value); }
  @Override public void setShade(String key, ShadeInfo value) { base.setShade(key, value); }
  @Override public void setFont(String key, FontInfo value) { base.setFont(key, value); }
  @Override public void setPriceBar(String key, PriceBarInfo value) { base.setPriceBar(key, value); }
  @Override public void setBars(String key, BarInfo value) { base.setBars(key, value); }
  @Override public void setTimeFrame(String key, TimeFrame value) { base.setTimeFrame(key, value); }
  @Override public void setExitPoint(String key, ExitPoint value) { base.setExitPoint(key, value); }
  @Override public void setOrderType(String key, Enums.OrderType value) { base.setOrderType(key, value); }
  @Override public void setTIF(String key, Enums.TIF value) { base.setTIF(key, value); }
  @Override public void setInstrument(String key, Instrument value) { base.setInstrument(key, value); }
  @Override public void setFile(String key, File value) { base.setFile(key, value); }

  /**
   * These reads skip the translation in getValue, so the key sets and session list come exactly as
   * the base holds them.
   */
  @Override public SettingsDescriptor getDescriptor() { return base.getDescriptor(); }
  @Override public Set<String> getInputs() { return base.getInputs(); }
  @Override public Set<String> getMAMethods() { return base.getMAMethods(); }
  @Override public Set<String> getInstruments() { return base.getInstruments(); }
  @Override public Set<String> getValues() { return base.getValues(); }
  @Override public boolean isBarUpdates() { return base.isBarUpdates(); }
  @Override public List<TimeFrame> getSessions() { return base.getSessions(); }
  @Override public void addSession(TimeFrame tf) { base.addSession(tf); }
  @Override public int getTradeLots() { return base.getTradeLots(); }
  @Override public Enums.TIF getTimeInForce() { return base.getTimeInForce(); }
  @Override public Enums.PositionType getPositionType() { return base.getPositionType(); }
  @Override public boolean isEnterOnActivate() { return base.isEnterOnActivate(); }
  @Override public boolean isCloseOnDeactivate() { return base.isCloseOnDeactivate(); }
  @Override public boolean isEnterOnSessionStart() { return base.isEnterOnSessionStart(); }
  @Override public boolean isCloseOnSessionEnd() { return base.isCloseOnSessionEnd(); }
  @Override public TimeZone getTimeZone() { return base.getTimeZone(); }
}
