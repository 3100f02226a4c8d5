/*
 * Computes the Herrick Payoff Index from midpoint change, volume, close change and open prices,
 * and draws it as coloured bars in a separate panel. initialize declares a point-value setting, up
 * and down colours and a dashed middle guide, and exports one bar value, HPIC. calculate runs per
 * bar and reads the previous bar, storing an intermediate K for every bar from index 1. It derives
 * HPIC from index 2 using the previous bar's stored K, so bars must be calculated in ascending
 * order.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.awt.Color;

/**
 * Herrick Payoff Index - A study showing the HPI as a bar chart in a seperate panel.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HPI",
    rb="com.melsanex.platform.study.nls.strings2",
    label="LBL_HPI",
    name="NAME_HERRICK_PAYOFF_INDEX",
    desc="DESC_HPI",
    menu="MENU_VOLUME_BASED",
    helpLink="http://www.trading-platform.example/studies/herrick_payoff_index.htm",
    requiresVolume = true,
    signals=false,
    overlay=false,
    studyOverlay=true)
public class HerrickPayoffIndex extends Study
{
  @Override
  public void initialize(Defaults defaults)
  {
    SettingsDescriptor sd = new SettingsDescriptor();
    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);
    SettingGroup grp = new SettingGroup(get("INPUTS"));
    // The setting stored under the PERIOD key is shown as the point value, default 100, range 1 to
    // 9999; calculate uses it only as a multiplier on K.
    grp.addRow(new IntegerDescriptor(Inputs.PERIOD, get("POINT_VALUE"), 100, 1, 9999, 1));
    tab.addGroup(grp);

    grp = new SettingGroup(get("COLORS"));
    grp.addRow(new ColorDescriptor(Inputs.UP_COLOR, get("LBL_UP_COLOR"), defaults.getGreen()));
    grp.addRow(new ColorDescriptor(Inputs.DOWN_COLOR, get("LBL_DOWN_COLOR"), defaults.getRed()));
    grp.addRow(new IndicatorDescriptor(Inputs.IND, get("IND"), defaults.getLineColor(), null, false, true, true));
    tab.addGroup(grp);

    grp = new SettingGroup(get("GUIDE"));
    // The guide defaults to 0 and sets the threshold between up and down bar colours.
    GuideDescriptor guide = new GuideDescriptor(Inputs.MIDDLE_GUIDE, get("MIDDLE_GUIDE"), 0, -999.1, 999.1, 0.1, true);
    guide.setDash(new float[] {3, 3});
    grp.addRow(guide);
    tab.addGroup(grp);

    RuntimeDescriptor desc = new RuntimeDescriptor();
    desc.setLabelSettings(Inputs.PERIOD);
    desc.exportValue(new ValueDescriptor(Values.HPIC, get("HPIC"), new String[] {Inputs.PERIOD}));
    desc.declareBars(Values.HPIC);
    desc.declareIndicator(Values.HPIC, Inputs.IND);
    desc.setRangeKeys(Values.HPIC);
    setRuntimeDescriptor(desc);
    // Fixed at 20 bars, independent of the point-value setting.
    setMinBars(20);
  }

  @Override
	protected void calculate(int index, DataContext ctx)
  {
    // Skip first bar as denominator of curr metric requires prior bar data
    if (index < 1) return;

    int period = getSettings().getInteger(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    double o = series.getOpen(index), pO = series.getOpen(index - 1);
    double h = series.getHigh(index), l = series.getLow(index), c = series.getClose(index);
    long vol = series.getVolume(index);

    double pH = series.getHigh(index - 1), pL = series.getLow(index - 1), pC = series.getClose(index - 1);
    // Midpoints are (high + low) / 2, and pcDelta is the unsigned close-to-close change.
    double tP = (h + l) / 2.0d, pTP = (pH + pL) / 2.0d, pcDelta = Math.abs(c - pC);
    double min = Math.min(o, pO);
    // For example, high 12 and low 10 give a midpoint of 11, and a previous high 11 and low 9 give
    // 10; with point value 100 and volume 1000, K starts at 1 * 100 * 1000 = 100000.
    double k = (tP - pTP) * period * vol;
    // The adjustment lowers K when the midpoint fell and raises it otherwise; continuing the
    // example, closes 11 and 10 with opens 10 and 9 give 100000 * (1 + 1/2/9) ≈ 105555.6.
    k = tP < pTP ? k * (1 - (pcDelta / 2.0d / min)) : k * (1 + (pcDelta / 2.0d / min));
    // K is stored from index 1 so that the next bar can read it as the prior K.
    series.setDouble(index, Values.K, k);

    // Skip second bar since the prior K is needed
    if (index < 2) return; 
    // Falls back to 0 if the previous bar holds no K.
    double pK = series.getDouble(index - 1, Values.K, 0);
    double hpic = pK + (k - pK);  //HPIC = K(-1) + [K - K(-1)]
    series.setDouble(index, Values.HPIC, hpic);

    double middeGuide = getSettings().getGuide(Inputs.MIDDLE_GUIDE).getValue();
    Color upClr = getSettings().getColor(Inputs.UP_COLOR);
    Color downClr = getSettings().getColor(Inputs.DOWN_COLOR);
    // A value equal to the guide is coloured with the down colour.
    if (hpic > middeGuide)
      series.setBarColor(index, Values.HPIC, upClr);
    else series.setBarColor(index, Values.HPIC, downClr);
    
    // Only bars that received an HPIC value are marked complete.
    series.setComplete(index);
  }

  /**
   * K is internal working storage; only HPIC is exported and drawn as bars.
   */
  private enum Values { HPIC, K }

  private interface Inputs
  { 
    static final String PERIOD = "period", UP_COLOR = "upColor", DOWN_COLOR = "downColor", 
      MIDDLE_GUIDE = "middleGuide", IND = "ind";
  }
}
