/*
 * Computes, for each bar on its own, the volume times the distance of the chosen input price from
 * the bar's high-low midpoint, and stores it under VACOSC in the data series. initialize declares
 * the input, the path and indicator, and a zero guide with shading above and below it against the
 * path, and exports the value. calculate reads only the current bar, so it needs no earlier
 * values, and the study produces no signals.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ShadeDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

@StudyHeader(
    namespace="com.melsanex",
    id="ID_VACOSC",
    rb="com.melsanex.platform.study.nls.strings2",
    label="LBL_VACOSC",
    name="NAME_VOLUME_ACCUMULATION_OSCILLATOR",
    desc="DESC_VACOSC",
    menu="MENU_MARC_CHAIKIN",
    helpLink="http://www.melsanex.com/studies/volume_accumulation_oscillator.htm",
    requiresVolume = true,
    signals = false,
    overlay = false,
    studyOverlay = true)
public class VolumeAccOscillator extends Study
{
  enum Values { VACOSC };
  
  @Override
  public void initialize(Defaults defaults)
  {
    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);
    
    var grp = new SettingGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
    tab.addGroup(grp);

    grp = new SettingGroup(get("PATH_INDICATOR"));
    grp.addRow(new PathDescriptor("line", get("LBL_VACOSC"), defaults.getLineColor(), 1.0f, null, true, false, true));
    grp.addRow(new IndicatorDescriptor("ind", get("INDICATOR"), defaults.getLineColor(), null, false, true, true));
    tab.addGroup(grp);
    
    grp = new SettingGroup(get("GUIDE"));
    // The guide defaults to 0, so the shading separates bars whose input lies above the midpoint
    // from those below it.
    var guide = new GuideDescriptor("middleGuide", get("MIDDLE_GUIDE"), 0.0, -999.0, 999.0, 1.0, true);
    guide.setDash(new float[] {3, 3});
    grp.addRow(guide);
    tab.addGroup(grp);
    
    grp = new SettingGroup(get("SHADING"));
    grp.addRow(new ShadeDescriptor("topFill", get("TOP_FILL"), "middleGuide", "line", Enums.ShadeType.ABOVE, defaults.getTopFillColor(), true, true));
    grp.addRow(new ShadeDescriptor("bottomFill", get("BOTTOM_FILL"), "middleGuide", "line", Enums.ShadeType.BELOW, defaults.getBottomFillColor(), true, true));
    tab.addGroup(grp);
    
    var desc = new RuntimeDescriptor();
    desc.setLabelSettings("input");
    desc.exportValue(new ValueDescriptor(Values.VACOSC, get("LBL_VACOSC"), new String[] {"input"}));
    desc.declarePath(Values.VACOSC, "line");
    desc.declareIndicator(Values.VACOSC, "ind");
    desc.setRangeKeys(Values.VACOSC);
    setRuntimeDescriptor(desc);
    
    // The minimum is fixed at 20 bars whatever the settings, although calculate itself looks at no
    // earlier bar.
    setMinBars(20);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    var input = getSettings().getInput("input", Enums.BarInput.CLOSE);
    var series = ctx.getDataSeries();
    // This defaults to 0 when the input value is absent, which makes the result the negative of
    // volume times the midpoint.
    var value = series.getDouble(index, input, 0);

    double high = series.getHigh(index);
    double low = series.getLow(index);
    // For example, volume 1000, high 12, low 10 and close 11.5 give a midpoint of 11 and a value
    // of 1000 * 0.5 = 500; a close of 10.5 would give -500, and a close at the midpoint gives 0.
    double vacOsc = series.getVolume(index) * (value - (high + low) / 2);

    series.setDouble(index, Values.VACOSC, vacOsc);
    series.setComplete(index);
  }
}
