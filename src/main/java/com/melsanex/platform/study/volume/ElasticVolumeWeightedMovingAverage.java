/*
 * Computes an elastic volume-weighted moving average of a chosen bar input and draws it as a line
 * over the price chart. initialize declares the settings and exports the single EVWMA value with
 * its path and indicator. onLoad uses the period as the minimum bar count. calculate runs per bar,
 * keeping raw volume in a working series so it can average it, then blends the current input with
 * the previous bar's EVWMA.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

@StudyHeader(
    namespace="com.melsanex",
    id="ID_EVWMA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELASTIC_VOLUME_WEIGHTED_MA",
    label="LBL_EVWMA",
    desc="DESC_EVWMA",
    menu="MENU_VOLUME_BASED",
    helpLink="http://www.trading-platform.example/studies/elastic_volume_weighted_moving_average.htm",
    requiresVolume = true,
    signals=false,
    overlay=true,
    studyOverlay=true)
public class ElasticVolumeWeightedMovingAverage extends Study
{
  /**
   * Settings key for the multiplier, shared by its descriptor, the label and value settings, and
   * calculate.
   */
  final static String multiplierKey = "Mult";

  @Override
  public void initialize(Defaults defaults)
  {
    SettingsDescriptor sd = new SettingsDescriptor();
    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);

    SettingGroup grp = new SettingGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor(Inputs.INPUT, get("INPUT"), Enums.BarInput.CLOSE));
    grp.addRow(new MAMethodDescriptor(Inputs.METHOD, get("METHOD"), Enums.MAMethod.SMA));
    // Default period is 40, range 1 to 999; it sets both the volume-average length and, through
    // onLoad, the minimum bar count.
    grp.addRow(new IntegerDescriptor(Inputs.PERIOD, get("PERIOD"), 40, 1, 999, 1));
    // Default multiplier is 20.0; calculate scales average volume by it to get the divisor M.
    grp.addRow(new DoubleDescriptor(multiplierKey, get("MULTIPLER"), 20.0, 1.0, 999.9, 0.1));
    tab.addGroup(grp);

    grp = new SettingGroup(get("PATH_INDICATOR"));
    grp.addRow(new PathDescriptor(Inputs.LINE, get("LBL_EVWMA"), defaults.getLineColor(), 1, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(Inputs.IND, get("IND"), defaults.getLineColor(), null, false, true, true));
    tab.addGroup(grp);

    RuntimeDescriptor desc = new RuntimeDescriptor();
    desc.setLabelSettings(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD, multiplierKey);
    desc.exportValue(new ValueDescriptor(Values.EVWMA, get("LBL_EVWMA"), new String[] {Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD, multiplierKey}));
    desc.declarePath(Values.EVWMA, Inputs.LINE);
    desc.declareIndicator(Values.EVWMA, Inputs.IND);
    desc.setRangeKeys(Values.EVWMA);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    // Reads the saved period, so a changed period updates the minimum bar count on the next load.
    setMinBars(getSettings().getInteger(Inputs.PERIOD));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = getSettings().getInteger(Inputs.PERIOD);
    double volume = series.getVolume(index);
    // Written on every bar before the guard below, so series.ma finds earlier volumes in VOLUME
    // when the first EVWMA bar is reached.
    series.setDouble(index, Values.VOLUME, volume);
    // With the default period of 40, the first EVWMA is computed at index 41.
    if (index <= period) return; // not enough bars for the volume average yet

    Object input = getSettings().getInput(Inputs.INPUT, Enums.BarInput.CLOSE);
    Enums.MAMethod method = getSettings().getMAMethod(Inputs.METHOD);
    double mult = getSettings().getDouble(multiplierKey);
    double inputVal = series.getDouble(index, input, 0d);
    Double ma = series.ma(method, index, period, Values.VOLUME);
    // A bar with no volume average gets no EVWMA and is not marked complete.
    if (ma == null) return;
    double m = mult*ma;
    // A zero divisor skips the bar, leaving it incomplete.
    if(m == 0) return;

    // Formula: EVWMA = (V * MV + (M - V) * PEVWMA)/M
    double evwma = (volume*inputVal + (m - volume)*series.getDouble(index-1, Values.EVWMA, inputVal)) / m;
    // With volume 100, input 50, average volume 10 and multiplier 20, M is 200, and a previous
    // EVWMA of 48 gives (5000 + 100*48) / 200 = 49; on the first computed bar the previous value
    // falls back to the current input.
    series.setDouble(index, Values.EVWMA, evwma);
    series.setComplete(index);
  }

  /**
   * VOLUME is working storage only; just EVWMA is exported, drawn and used for the range.
   */
  enum Values { EVWMA, VOLUME }

  private interface Inputs
  {
    final static String INPUT = "input", METHOD = "method", PERIOD = "period", LINE = "line", IND = "ind";
  }
}
