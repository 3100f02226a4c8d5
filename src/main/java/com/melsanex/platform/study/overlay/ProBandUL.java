/*
 * Draws projection bands on a price chart and flags bars that break out of them. For each bar,
 * linear regressions of the highs and of the lows over the period give a per-bar slope. Each of
 * the previous period bars' high and low is projected forward by that slope. The largest projected
 * high becomes the upper band and the smallest projected low the lower band. initialize declares
 * the settings and how values, signals, paths and indicators are exported; onLoad sets the warm-up
 * from the period; calculate fills bands, signals and markers bar by bar.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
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
import com.melsanex.platform.study.general.LinearRegression;

/** Projection Bands Study
    Overlay version - for Price Charts */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PBUL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PROJECTION_BAND_UL",
    label="LBL_PBUL",
    desc="DESC_PBUL",
    helpLink="http://www.charting-vendor.example/studies/projection_band_ul.htm",
    signals=true,
    overlay=true,
    studyOverlay=true)
public class ProBandUL extends Study
{
  /**
   * PL holds the lower band and PU the upper band for each bar; the Signals constants key both the
   * per-bar boolean values and the raised signals.
   */
  enum Values { PL, PU };
  enum Signals {SELL, BUY};

  @Override
  public void initialize(Defaults defaults)
  {
    SettingsDescriptor sd = new SettingsDescriptor();
    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);

    setSettingsDescriptor(sd);

    SettingGroup inputs = new SettingGroup(get("INPUTS"));
    inputs.addRow(new IntegerDescriptor("period", get("PERIOD"), 14, 1, 999, 1));
    tab.addGroup(inputs);

    SettingGroup paths = new SettingGroup(get("PATHS"));
    // The keys "line" and "line2" are bound to PU and PL by declarePath below, so renaming one
    // means renaming the other too.
    paths.addRow(new PathDescriptor("line", get("TOP"), defaults.getRed(), 1.0f, null, true, true, true));
    paths.addRow(new PathDescriptor("line2", get("BOTTOM"), defaults.getGreen(), 1.0f, null, true, true, true));
    tab.addGroup(paths);

    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);

    SettingGroup inds = new SettingGroup(get("INDICATORS"));
    // "ind" and "ind2" are bound to PU and PL by declareIndicator below.
    inds.addRow(new IndicatorDescriptor("ind", get("TOP"), defaults.getRed(), null, false, true, true));
    inds.addRow(new IndicatorDescriptor("ind2", get("BOTTOM"), defaults.getGreen(), null, false, true, true));
    tab.addGroup(inds);

    SettingGroup markers = new SettingGroup(get("MARKERS"));
    markers.addRow(new MarkerDescriptor("upMarker", get("UP_MARKER"),
        Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getGreen(), defaults.getLineColor(), true, true));
    markers.addRow(new MarkerDescriptor("downMarker", get("DOWN_MARKER"),
        Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getRed(), defaults.getLineColor(), true, true));
    tab.addGroup(markers);

    RuntimeDescriptor desc = new RuntimeDescriptor();
    desc.setLabelSettings("period");
    // Both bands list "period" as the setting that describes them, matching setLabelSettings
    // above.
    desc.exportValue(new ValueDescriptor(Values.PL, get("PL"), new String[] {"period"}));
    desc.exportValue(new ValueDescriptor(Values.PU, get("PU"), new String[] {"period"}));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.declareSignal(Signals.SELL, get("SELL"));
    desc.declareSignal(Signals.BUY, get("BUY"));
    desc.declarePath(Values.PU, "line");
    desc.declarePath(Values.PL, "line2");
    desc.declareIndicator(Values.PU, "ind");
    desc.declareIndicator(Values.PL, "ind2");
    desc.setRangeKeys(Values.PU, Values.PL);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    // Matches the early return in calculate, which skips bars before the period is filled.
    this.setMinBars(getSettings().getInteger("period"));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = getSettings().getInteger("period");
    // The loop reads bars back to index - period, so the index must be at least period; with
    // period 14 and index 14 it reads bars 0 to 13.
    if (index < period) return;
    DataSeries series = ctx.getDataSeries();

    // x counts bars from the oldest in the window, so the oldest bar gets no slope added and the
    // newest gets (period - 1) times the slope.
    int x = 0;

    double result1 = 0;
    // Starting at Double.MAX_VALUE lets the first projected low replace it.
    double result2 = Double.MAX_VALUE;

    // element 1 of the regression result is used as the per-bar slope
    double sd1 = LinearRegression.calculate(series, index, period, Enums.BarInput.HIGH, 0)[1];
    double sd2 = LinearRegression.calculate(series, index, period, Enums.BarInput.LOW, 0)[1];

    // j - 1 shifts the window one bar back, so the current bar's own high and low are not part of
    // the bands they are tested against.
    for (int j = index - period + 1; j <= index; j++)
    {
      double result = series.getDouble(j - 1, Enums.BarInput.HIGH, 0);
      double  b = result + sd1 * x;

      double result0 = series.getDouble(j - 1, Enums.BarInput.LOW, 0);
      double a = result0 + sd2 * x;

      if (b > result1)
        result1 = b;

      if (a < result2)
        result2 = a;
      x++;
    }

    // The bands are stored before the signal checks so each bar keeps its values whether or not a
    // signal fires.
    series.setDouble(index, Values.PL, result2);
    series.setDouble(index, Values.PU, result1);
    double high = series.getHigh(index);
    double low  = series.getLow(index);
    // Comparisons are strict, so a bar that only touches a band raises nothing; both signals can
    // fire on the same bar.
    boolean sell = (high > result1);
    boolean buy = (low < result2);
    series.setBoolean(index, Signals.SELL, sell);
    series.setBoolean(index, Signals.BUY, buy);

    if (sell) {
      Coordinate cord = new Coordinate(series.getStartTime(index), high);
      MarkerInfo marker = getSettings().getMarker("downMarker");
      String msg = get("SELL_PBUB_HIGH", high);
      // The marker is drawn only when enabled in settings, but the signal below is raised either
      // way.
      if (marker.isEnabled()) addFigure(new Marker(cord, Enums.Position.TOP, marker, msg));
      ctx.signal(index, Signals.SELL, msg, high);
    }
    if (buy) {
      Coordinate cord = new Coordinate(series.getStartTime(index), low);
      MarkerInfo marker = getSettings().getMarker("upMarker");
      String msg = get("BUY_PBLB_LOW", low);
      if (marker.isEnabled()) addFigure(new Marker(cord, Enums.Position.BOTTOM, marker, msg));
      ctx.signal(index, Signals.BUY, msg, low);
    }
    // Marked complete only after both bands and both signal flags are written for this index.
    series.setComplete(index);
  }
}
