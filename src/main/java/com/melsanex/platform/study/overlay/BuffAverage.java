/*
 * Computes two volume-weighted averages of a chosen bar input, one over a fast period and one over
 * a slow period, draws them as overlay lines, and signals when the fast one crosses the slow one.
 * initialize builds the settings tabs and a runtime descriptor that ties value keys to paths,
 * indicators and signals. onLoad sets the minimum bar count. calculate runs per bar and stores
 * input times volume in PRICE_VOL, then sums it back over each window. Crossings set boolean
 * values, add markers and fire context signals.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

@StudyHeader(
    namespace="com.melsanex",
    id="ID_BUFF_AV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BUFF_AVERAGES",
    label="LBL_BA",
    desc = "DESC_BUFF",
    menu = "MENU_MOVING_AVERAGE",
    helpLink = "http://help.example/studies/buff_averages.htm",
    requiresVolume = true,
    signals = true,
    overlay = true,
    studyOverlay = true)
public class BuffAverage extends Study
{
  /**
   * PRICE_VOL holds input times volume per bar and is the numerator for both averages; it has no
   * path, indicator or exported value.
   */
  enum Values { PRICE_VOL, FAST_BUFF, SLOW_BUFF }
  enum Signals { BUY, SELL }

  @Override
  public void initialize(Defaults defaults)
  {
    SettingsDescriptor sd = new SettingsDescriptor();

    // Input Tab
    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);

    SettingGroup inputs = new SettingGroup(get("INPUTS"));
    inputs.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
    // The keys period and period2 are read back by these exact strings in onLoad and calculate, so
    // renaming one here breaks those lookups.
    inputs.addRow(new IntegerDescriptor("period", get("FAST_PERIOD"), 5, 1, 999, 1));
    inputs.addRow(new IntegerDescriptor("period2", get("SLOW_PERIOD"), 20, 1, 999, 1));
    tab.addGroup(inputs);

    SettingGroup paths = new SettingGroup(get("PATHS"));
    paths.addRow(new PathDescriptor("line", get("FAST"), defaults.getLineColor(), 1.0f, null, true, true, true));
    paths.addRow(new PathDescriptor("line2", get("SLOW"), defaults.getRed(), 1.0f, null, true, true, true));
    tab.addGroup(paths);

    // Display Tab
    SettingTab tab2 = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab2);

    SettingGroup indicators = new SettingGroup(get("INDICATORS"));
    indicators.addRow(new IndicatorDescriptor("ind", get("FAST"), defaults.getLineColor(), null, false, true, true));
    indicators.addRow(new IndicatorDescriptor("ind2", get("SLOW"), defaults.getRed(), null, false, true, true));
    tab2.addGroup(indicators);

    SettingGroup markers = new SettingGroup(get("MARKERS"));
    markers.addRow(new MarkerDescriptor("upMarker", get("UP_MARKER"), Enums.MarkerType.TRIANGLE, 
        Enums.Size.VERY_SMALL, defaults.getGreen(), defaults.getLineColor(), true, true));
    markers.addRow(new MarkerDescriptor("downMarker", get("DOWN_MARKER"), Enums.MarkerType.TRIANGLE, 
        Enums.Size.VERY_SMALL, defaults.getRed(), defaults.getLineColor(), true, true));
    tab2.addGroup(markers);

    // Properties
    RuntimeDescriptor desc = new RuntimeDescriptor();
    // These three settings feed the study label.
    desc.setLabelSettings("input", "period", "period2");
    desc.exportValue(new ValueDescriptor(Values.FAST_BUFF, get("FBA"), new String[] { "input", "period" }));
    desc.exportValue(new ValueDescriptor(Values.SLOW_BUFF, get("SBA"), new String[] { "input", "period2" }));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.declareSignal(Signals.SELL, get("SELL"));
    desc.declareSignal(Signals.BUY, get("BUY"));

    desc.declarePath(Values.FAST_BUFF, "line");
    desc.declarePath(Values.SLOW_BUFF, "line2");
    desc.declareIndicator(Values.FAST_BUFF, "ind");
    desc.declareIndicator(Values.SLOW_BUFF, "ind2");
    // Only the two averages are range keys; PRICE_VOL is left out.
    desc.setRangeKeys(Values.FAST_BUFF, Values.SLOW_BUFF);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults) {
    // The larger period wins, e.g. fast 5 and slow 20 give 20 minimum bars.
    setMinBars(Math.max(getSettings().getInteger("period"),
        getSettings().getInteger("period2")));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    Object input = getSettings().getInput("input", Enums.BarInput.CLOSE);
    int fastPd = getSettings().getInteger("period");
    int slowPd = getSettings().getInteger("period2");

    DataSeries series = ctx.getDataSeries();
    // A missing input value reads as 0.0, which makes that bar's PRICE_VOL zero.
    double vol = series.getVolume(index), value = series.getDouble(index, input, 0.0);
    // PRICE_VOL is written before the early return so that warm-up bars still supply data to later
    // window sums.
    series.setDouble(index, Values.PRICE_VOL, value*vol);
    // With periods 5 and 20, bars 0 to 19 store only PRICE_VOL and averages start at bar 20.
    if (index < Math.max(fastPd, slowPd)) return;

    // The average is sum(price*vol)/sum(vol) over the window ending at index, e.g. close 10 with
    // volume 100 and close 12 with volume 300 give 4600/400 = 11.5.
    double volSum  = series.sum(index, fastPd, Values.PRICE_VOL);
    double sum  = series.sum(index, fastPd, Enums.BarInput.VOLUME);
    // A window with no volume stores 0 rather than dividing by zero, so the line drops to zero
    // there.
    double av = 0;
    if (sum > 0) av = volSum / sum; // in case of all zero volume bars
    series.setDouble(index, Values.FAST_BUFF, av);

    volSum  = series.sum(index, slowPd, Values.PRICE_VOL);
    sum  = series.sum(index, slowPd, Enums.BarInput.VOLUME);
    double slowAv = 0;
    if (sum > 0) slowAv = volSum / sum; // in case of all zero volume bars
    series.setDouble(index, Values.SLOW_BUFF, slowAv);

    // Both averages must be stored before these checks, since the checks read them back from the
    // series.
    boolean xOver  = this.crossedAbove(series, index, Values.FAST_BUFF, Values.SLOW_BUFF);
    boolean xUnder = this.crossedBelow(series, index, Values.FAST_BUFF, Values.SLOW_BUFF);
    // Both flags are written on every averaged bar, false when there is no crossing.
    series.setBoolean(index, Signals.SELL, xUnder);
    series.setBoolean(index, Signals.BUY, xOver);
    if (xUnder) {
      // The marker sits at the bar's start time at the fast average level, not at the price.
      Coordinate c = new Coordinate(series.getStartTime(index), av);
      MarkerInfo marker = getSettings().getMarker("downMarker");
      // The message rounds the price to 2 decimals and the fast average to 3.
      String msg = get("SELL_PRICE_FAST_BUFF", Util.round(value,2), Util.round(av,3));
      if (marker.isEnabled()) addFigure(new Marker(c, Enums.Position.TOP, marker, msg));
      // The signal is raised even when the marker is disabled, and it carries the input value.
      ctx.signal(index, Signals.SELL, msg, value);
    }

    if (xOver) {
      Coordinate c = new Coordinate(series.getStartTime(index), av);
      MarkerInfo marker = getSettings().getMarker("upMarker");
      String msg = get("BUY_PRICE_FAST_BUFF", Util.round(value,2), Util.round(av,3));
      // Buy markers go below the line and sell markers above it.
      if (marker.isEnabled()) addFigure(new Marker(c, Enums.Position.BOTTOM, marker, msg));
      ctx.signal(index, Signals.BUY, msg, value);
    }
    // Only bars that pass the warm-up check reach this line and are marked complete.
    series.setComplete(index);
  }
}
