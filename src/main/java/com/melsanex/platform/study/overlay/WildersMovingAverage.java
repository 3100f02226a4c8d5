/*
 * Computes Wilder's moving average of a chosen bar input and plots it as a single line with an
 * indicator. initialize declares the input and period settings along with the single WILD value,
 * path and indicator. onLoad sets the warm-up to the period. calculate then fills WILD bar by bar,
 * and each value depends on the one stored for the bar before.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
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
  id="ID_WILDMA",
  rb = "com.melsanex.platform.study.nls.strings2",
  name="NAME_WILDER_MOVING_AVERAGE",
  label="LBL_WILDMA",
  desc="DESC_WILDMA",
  menu="MENU_MOVING_AVERAGE",
  helpLink = "http://www.trading-platform.example/studies/wilders_moving_average.htm",
  requiresVolume=false,
  overlay=true,
  studyOverlay=true,
  signals=false
  )
public class WildersMovingAverage extends Study
{
	enum Values { WILD }

  @Override
  public void initialize(Defaults defaults) {

    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);
    
    var grp = new SettingGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
    // The period runs from 1 to 999 with a default of 22; it also sets the smoothing weight in
    // calculate.
    grp.addRow(new IntegerDescriptor("period", get("PERIOD"), 22, 1, 999, 1));
    tab.addGroup(grp);

    grp = new SettingGroup(get("PATH_INDICATOR"));
    var path = new PathDescriptor("line",get("PATH"), defaults.getLineColor(), 1.0f, null, true, true, true);
    grp.addRow(path);

    var ind = new IndicatorDescriptor("ind", get("IND"), defaults.getLineColor(), null, false, true, true);
    grp.addRow(ind);
    tab.addGroup(grp);

    var desc = new RuntimeDescriptor();
    desc.setLabelSettings(new String[] { "input", "period" });
    desc.exportValue(new ValueDescriptor(Values.WILD, get("LBL_WILDMA"), new String[] { "input", "period" }));
    desc.declarePath(Values.WILD, "line");
    desc.declareIndicator(Values.WILD, "ind");
    desc.setRangeKeys(new Object[] { Values.WILD });
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults) {
  	var settings = getSettings();
  	setMinBars(settings.getInteger("period"));
  }

  @Override
  protected void calculate(int index, DataContext ctx) {
  	int period = getSettings().getInteger("period");

  	// Bars before the period are skipped without writing WILD, so at index == period the previous
  	// value is null and the seed branch runs.
  	if (index < period) return;
  	var inputId = getSettings().getInput("input", Enums.BarInput.CLOSE);
  	var series = ctx.getDataSeries();

  	// Weight given to the newest input: period 22 gives about 0.0455, and period 1 gives 1, so the
  	// average then equals the input.
  	double alpha = 1.0 / (double)period;

    // Wilder's smoothing; the first value is the simple moving average
    Double prev = series.getDouble(index - 1, Values.WILD);
    // Recursive step: with a previous value of 100, an input of 111 and a period of 22, the result
    // is 111/22 + 100*21/22 = 100.5. A missing input reads as 0.0.
    double wild = prev == null ? series.sma(index, period, inputId) : series.getDouble(index, inputId, 0.0) * alpha + prev * (1.0 - alpha);
    series.setDouble(index, Values.WILD, wild);
    series.setComplete(index);
  }
}
