/*
 * Computes, for each bar, the average net volume in millions over a trailing window, where up bars
 * (close above open) add their volume and down bars subtract it. The result is drawn as bars
 * colored against an adjustable guide line. initialize builds the settings and declares the single
 * exported value, onLoad sets the minimum bar count from the period, and calculate fills in one
 * bar index at a time.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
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

@StudyHeader(
    namespace="com.melsanex",
    id="ID_TFSVO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TFS_VOLUME_OSCILLATOR",
    label="LBL_TFSVO",
    desc="DESC_TFSVO",
    helpLink="http://docs.example/studies/tfs_volume_oscillator.htm",
    signals=false,
    overlay=false,
    requiresVolume=true,
    studyOverlay=true
)
public class TFSVolumeOscillator extends Study
{
    /**
     * The only output key: it is stored per bar, exported with the period in its label, drawn as
     * bars and an indicator, and used for the plot range.
     */
    enum Values { TFSVO }

    @Override
    public void initialize(Defaults defaults) {
        var sd = new SettingsDescriptor();
        var tab = new SettingTab(get("TAB_GENERAL"));
        sd.addTab(tab);
        setSettingsDescriptor(sd);

        var grp = new SettingGroup(get("INPUT"));
        // Period defaults to 7 and is limited to 1 through 999 in steps of 1.
        grp.addRow(new IntegerDescriptor("period", get("PERIOD"), 7, 1, 999, 1));
        tab.addGroup(grp);

        grp = new SettingGroup(get("COLORS"));
        grp.addRow(new ColorDescriptor("upColor", get("LBL_UP_COLOR"), defaults.getGreen()));
        grp.addRow(new ColorDescriptor("downColor", get("LBL_DOWN_COLOR"), defaults.getRed()));
        grp.addRow(new IndicatorDescriptor("ind", get("IND"), defaults.getLineColor(), null, false, true, true));
        tab.addGroup(grp);
        
        grp = new SettingGroup(get("GUIDE"));
        // Guide value (default 0) is the threshold calculate compares each result against to pick
        // the bar color.
        var gd = new GuideDescriptor("middleGuide", get("MIDDLE_GUIDE"), 0, -9999.1, 9999.1, .1, true);
        gd.setDash(new float[] { 3, 3 });
        grp.addRow(gd);
        tab.addGroup(grp);

        var desc = new RuntimeDescriptor();
        desc.setLabelSettings("input", "period");
        desc.exportValue(new ValueDescriptor(Values.TFSVO, get("LBL_TFSVO"), new String[] {"period"}));
        desc.declareBars(Values.TFSVO);
        desc.declareIndicator(Values.TFSVO, "ind");
        desc.setRangeKeys(Values.TFSVO);
        setRuntimeDescriptor(desc);
    }

    @Override
    public void onLoad(Defaults defaults)
    {
        // The minimum bar count equals the period, so a full window of history is required.
        setMinBars(getSettings().getInteger("period"));
    }

    @Override
    protected void calculate(int index, DataContext ctx) {
        var period = getSettings().getInteger("period");
        // Earlier indexes get no value; the first computed index is period, and it sums bars 1
        // through period.
        if (index < period) return;
        DataSeries series = ctx.getDataSeries();

        double sumUp = 0;
        double sumDown = 0;
        double sum = 0;

        // Volume (in millions) of up bars minus volume of down bars over the period
        for(int i = index-(period-1); i <= index; i++) {
            double close = series.getDouble(i, Enums.BarInput.CLOSE, 0);
            double open = series.getDouble(i, Enums.BarInput.OPEN, 0);
            double volume = series.getVolume(i) / 1000000d;
            // A bar whose close equals its open adds nothing to the sum.
            if (close < open) sum -= volume;
            if (close > open) sum += volume;
        }

        // The divisor is always period, including flat bars. For example, volumes of 2M up, 1M
        // down and 3M flat give (2 - 1) / 3 ≈ 0.333.
        double tfsvo = (sum)/period;
        series.setDouble(index, Values.TFSVO, tfsvo);

        double guide = getSettings().getGuide("middleGuide").getValue();
        Color upColor = getSettings().getColor("upColor");
        Color downColor = getSettings().getColor("downColor");
        // Only a value strictly above the guide gets the up color; a value equal to the guide gets
        // the down color.
        if (tfsvo > guide) series.setBarColor(index, Values.TFSVO, upColor);
        else series.setBarColor(index, Values.TFSVO, downColor);

        // The bar is marked complete only after its value and color are set.
        series.setComplete(index);
    }
}
