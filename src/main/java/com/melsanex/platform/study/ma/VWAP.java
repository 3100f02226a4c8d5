/*
 * Computes a volume-weighted average price that restarts at the start of each higher-timeframe bar
 * and plots it over the chart. initialize registers the input and timeframe settings, the line and
 * indicator styles, and exports one value, VWAP, tied to both. calculateValues reads the chart
 * series and a second series at the chosen timeframe, finds where a period begins, then walks the
 * chart bars. It keeps a running period start and higher-bar index that advance together whenever
 * a chart bar crosses the current higher bar's end.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.awt.Color;

@StudyHeader(
    namespace="com.melsanex",
    id="VWAP",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_VWAP",
    label="LBL_VWAP",
    desc="DESC_VWAP",
    menu="MENU_MOVING_AVERAGE",
    menu2="MENU_VOLUME",
    overlay=true,
    signals=true,
    requiresVolume=true,
    studyOverlay=true,
    helpLink="http://www.charting.example/studies/volume_weighted_average_price.htm")
public class VWAP extends Study
{
  enum Values { VWAP };

  @Override
  public void initialize(Defaults defaults)
  {
    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);

    var grp = new SettingGroup(get("LBL_INPUTS"));
    grp.addRow(new InputDescriptor("input", get("LBL_INPUT"), Enums.BarInput.TP));
    // The default timeframe is a linear bar of 60*24 minutes, so one day per period.
    grp.addRow(new BarSizeDescriptor("barSize", get("LBL_TIMEFRAME"), BarSize.getBarSize(Enums.BarSizeType.LINEAR, 60*24)));
    tab.addGroup(grp);

    grp = new SettingGroup(get("LBL_LINES"));
    grp.addRow(new PathDescriptor("line", get("LBL_LINE"), defaults.getBlue(), 1.0f, null, true, true, false));
    grp.addRow(new IndicatorDescriptor("ind", get("LBL_INDICATOR"), defaults.getBlue(), Color.WHITE, false, false, true));
    tab.addGroup(grp);

    var desc = new RuntimeDescriptor();
    desc.setLabelSettings("input", "barSize");
    desc.exportValue(new ValueDescriptor(Values.VWAP, get("LBL_VWAP"), new String[] {"input", "barSize"}));
    desc.declarePath(Values.VWAP, "line");
    desc.declareIndicator(Values.VWAP, "ind");
    desc.setRangeKeys(Values.VWAP);
    setRuntimeDescriptor(desc);
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    var series = ctx.getDataSeries();
    var vwSeries = ctx.getDataSeries(getSettings().getBarSize("barSize"));
    var input = getSettings().getInput("input");
    // Stops unless there are at least two higher bars and the chart interval is strictly shorter
    // than the higher interval.
    if (vwSeries.size()<2) return;
    if (series.getBarSize().getIntervalMinutes() >= vwSeries.getBarSize().getIntervalMinutes()) return;
    int startIndx = -1, hbar = -1;
    boolean updateBars = getSettings().isBarUpdates();
    // Find the first bar that opens a new period of the higher timeframe
    for(int i = 1; i < series.size(); i++)
    {
      // Unfinished bars are ignored here unless bar updates are on.
      if (!updateBars && !series.isBarComplete(i)) continue;
      var time = series.getStartTime(i);
      var prevTime = series.getStartTime(i-1);
      for(int j = 0; j < vwSeries.size(); j++)
      {
        var htfStart = vwSeries.getStartTime(j);
        var htfEnd = vwSeries.getEndTime(j);
        if (htfStart<=time && time<htfEnd)
        {
          // The previous bar starting before htfStart places bar i first in period j, so
          // accumulation can begin on a clean boundary.
          if (prevTime < htfStart)
          {
            hbar = j;
            startIndx = i;
            break;
          }
        }
      }
      if (hbar>=0) break;
    }
    if (startIndx < 0) startIndx = 0;
    // With no period start found, use the higher bar that holds the first chart bar.
    if (hbar < 0 && series.size() > 0)
    {
      var firstTime = series.getStartTime(0);
      for(int j = 0; j < vwSeries.size(); j++)
      {
        if (vwSeries.getStartTime(j) <= firstTime && firstTime < vwSeries.getEndTime(j))
        {
          hbar = j;
          break;
        }
      }
      if (hbar < 0) return;
    }
    int ctr = startIndx;
    for(int i = startIndx; i < series.size(); i++)
    {
      if (updateBars || series.isBarComplete(i))
      {
        var sTime = series.getStartTime(i);
        // hbar advances by one, so the next chart bar is compared with the following higher bar's
        // end.
        if (sTime >= vwSeries.getEndTime(hbar))
        {
          // A new period starts: restart the accumulation at this bar
          ctr = i;
          if (++hbar >= vwSeries.size()) break;
          // A one-bar period's VWAP is just that bar's input value.
          series.setDouble(i, Values.VWAP, series.getDouble(i, input));
          // Only closed bars are marked complete, so a live bar is recalculated on later calls.
          series.setComplete(i, series.isBarComplete(i));
          continue;
        }
        else if (series.isComplete(i)) continue;
        double tot = 0, tv = 0;
        // Sums input times volume and volume from the period start through bar i, skipping null or
        // NaN inputs; for TP 10 with volume 100 and TP 12 with volume 300 this gives 4600/400 =
        // 11.5.
        for(int k = ctr; k <= i; k++)
        {
          Double val = series.getDouble(k, input);
          if (val != null && !Double.isNaN(val))
          {
            tot += val * series.getVolume(k);
            tv += series.getVolume(k);
          }
        }
        // Zero total volume would divide by zero, so the loop stops and later bars stay unset.
        if (tv == 0) break;
        series.setDouble(i, Values.VWAP, tot / tv);
        series.setComplete(i, series.isBarComplete(i));
      }
    }
  }
}
