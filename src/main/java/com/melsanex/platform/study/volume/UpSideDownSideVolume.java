/*
 * Defines a study that, once enough bars exist, stores the result of Calculations.upDownVolume for
 * each bar over the configured period and input. It then compares that value with the previous
 * bar's stored value to detect a crossing of the middle guide. initialize declares the settings
 * and the exported values, signals, path and indicator, keyed by the Values and Signals enums.
 * onLoad sets the minimum bar count from the period, and calculate writes the UDVOL value and both
 * boolean signal flags into the shared data series. On a crossing it adds a marker at the guide
 * level when that marker is enabled, and raises the matching signal with the input price.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ShadeDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.general.Calculations;

@StudyHeader(
    namespace="com.melsanex",
    id="ID_USDSV",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_UPSIDE_DOWNSIDE_VOLUME",
    label="LBL_USDSV",
    desc="DESC_USDSV",
    helpLink="http://www.melsanex.com/studies/upside_dnside_volume.htm",
    requiresVolume = true,
    signals = true,
    overlay = false,
    studyOverlay = true)
public class UpSideDownSideVolume extends Study
{
  /**
   * These are the keys under which the computed value is stored in the data series; UDVOL is also
   * the key for the path, indicator and range declared in initialize.
   */
  enum Values { UDVOL };
  /**
   * SELL and BUY are stored as per-bar booleans as well as declared as signals, so each computed
   * bar records both flags, true or false.
   */
  enum Signals { SELL, BUY };
  
  @Override
  public void initialize(Defaults defaults)
  {
    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);
    
    var grp = new SettingGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
    // The period defaults to 50 and is limited to 1..999, which bounds the look-back passed to
    // Calculations.upDownVolume.
    grp.addRow(new IntegerDescriptor("period", get("PERIOD"), 50, 1, 999, 1));
    tab.addGroup(grp);
    
    grp = new SettingGroup(get("PATH_INDICATOR"));
    grp.addRow(new PathDescriptor("line", get("LBL_USDSV"), defaults.getLineColor(), 1.0f, null, true, false, true));
    grp.addRow(new IndicatorDescriptor("ind", get("IND"), defaults.getLineColor(), null, false, true, true));
    tab.addGroup(grp);

    grp = new SettingGroup(get("GUIDE"));
    // The guide defaults to 1.0 within -999.1..999.1, and its value is the crossing level used in
    // calculate.
    var guide = new GuideDescriptor("middleGuide", get("MIDDLE_GUIDE"), 1.0, -999.1, 999.1, 0.1, true);
    guide.setDash(new float[] {3, 3});
    grp.addRow(guide);
    tab.addGroup(grp);

    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);
    grp = new SettingGroup(get("SHADING"));
    // The shades refer to the guide and the path by their keys "middleGuide" and "line", so
    // renaming either descriptor key needs the same change here.
    grp.addRow(new ShadeDescriptor("topFill", get("TOP_FILL"), "middleGuide", "line", Enums.ShadeType.ABOVE, defaults.getTopFillColor(), true, true));
    grp.addRow(new ShadeDescriptor("bottomFill", get("BOTTOM_FILL"), "middleGuide", "line", Enums.ShadeType.BELOW, defaults.getBottomFillColor(), true, true));
    tab.addGroup(grp);
    
    grp = new SettingGroup(get("MARKERS"));
    tab.addGroup(grp);
    grp.addRow(new MarkerDescriptor("upMarker", get("UP_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getGreen(), defaults.getLineColor(), true, true));
    grp.addRow(new MarkerDescriptor("downMarker", get("DOWN_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getRed(), defaults.getLineColor(), true, true));

    var desc = new RuntimeDescriptor();
    desc.setLabelSettings("input", "period");
    desc.exportValue(new ValueDescriptor(Values.UDVOL, get("LBL_USDSV"), new String[] {"input", "period"}));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));

    desc.declareSignal(Signals.SELL, get("SELL"));
    desc.declareSignal(Signals.BUY, get("BUY"));

    desc.declarePath(Values.UDVOL, "line");
    desc.declareIndicator(Values.UDVOL, "ind");
    desc.setRangeKeys(Values.UDVOL);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    // With the default period of 50, this requests 51 bars.
    setMinBars(getSettings().getInteger("period") + 1);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = getSettings().getInteger("period");
    // Bars 0 through period are skipped without storing anything; with period 50, the first
    // computed bar is 51.
    if (index < period + 1) return;

    var input = getSettings().getInput("input", Enums.BarInput.CLOSE);
    var series = ctx.getDataSeries();
    // This is the price of the chosen input, or 0 if it is absent; it is used only in signal
    // messages and as the signal value, not in the calculation.
    var value = series.getDouble(index, input, 0);
    var udvol = Calculations.upDownVolume(series, index, period, input);
    series.setDouble(index, Values.UDVOL, udvol);

    // The guide is read on each bar, so a changed guide setting takes effect on recalculation.
    var guide = getSettings().getGuide("middleGuide").getValue();
    // The guide is used as the default on the first computed bar, because the bar before it was skipped.
    // As both comparisons are strict, the first computed bar never counts as a crossing.
    var prev = series.getDouble(index-1, Values.UDVOL, guide);

    // Crossing above the guide gives a sell signal, crossing below a buy signal
    boolean st = (udvol > guide && prev < guide);
    // Both flags need strict inequalities on opposite sides, so at most one is true: for guide
    // 1.0, prev 0.8 and udvol 1.3 only st is true, while udvol equal to 1.0 sets neither.
    boolean lt = (udvol < guide && prev > guide);
    
    series.setBoolean(index, Signals.SELL, st);
    series.setBoolean(index, Signals.BUY, lt);

    if (st) {
      // The marker sits at the guide level at the bar's start time, not at the UDVOL value.
      Coordinate coord = new Coordinate(series.getStartTime(index), guide);
      MarkerInfo marker = getSettings().getMarker("downMarker");
      String msg = get("SELL_PRICE_USDSV", Util.round(value, 2), Util.round(udvol, 3));
      if (marker.isEnabled()) {
        addFigure(new Marker(coord, Enums.Position.TOP, marker, msg));
      }
      // The signal is raised whether or not the marker is enabled.
      ctx.signal(index, Signals.SELL, msg, value);
    }
    if (lt) {
      Coordinate coord = new Coordinate(series.getStartTime(index), guide);
      MarkerInfo marker = getSettings().getMarker("upMarker");
      String msg = get("BUY_PRICE_USDSV", Util.round(value, 2), Util.round(udvol, 3));
      if (marker.isEnabled()) {
        addFigure(new Marker(coord, Enums.Position.BOTTOM, marker, msg));
      }
      ctx.signal(index, Signals.BUY, msg, value);
    }
    // A bar is marked complete only after its value and both flags are stored, so the skipped
    // early bars are never marked.
    series.setComplete(index);
  }
}
