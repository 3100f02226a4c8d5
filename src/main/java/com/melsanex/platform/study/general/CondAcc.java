/*
 * Plots a running total that steps by a fixed increment on bars whose range clears the previous
 * bar's range. initialize builds the settings, the "line" path, the "ind" indicator and fills tied
 * to that path, and exports the single COND_ACC value. calculateValues reads the three settings
 * and walks the series from bar 1 to its end, storing the total on each bar. The three key
 * constants tie the settings rows to the label settings and the exported value, so they must stay
 * in step.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.ShadeType;
import com.melsanex.platform.sdk.common.desc.BooleanDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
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
    id="ID_CONDACC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CONDITIONAL_ACCUMULATOR",
    label="LBL_CA",
    desc="DESC_CONDACC",
    helpLink="http://www.studyhelp.example/studies/conditional_accumulator.htm",
    overlay=false,
    signals=false,
    studyOverlay=true)
public class CondAcc extends Study
{
    /**
     * The one output series. It is exported, drawn on the "line" path and "ind" indicator, and
     * used as the range key.
     */
    enum Values { COND_ACC };

    /**
     * Selects the mode. true adds the increment when a bar's low is at or above the prior high.
     * false subtracts it when a bar's high is at or below the prior low.
     */
    protected final static String LOW_PREV_HIGH_KEY = "LowPHigh";
    protected final static String INCREMENT_KEY = "Increment";
    protected final static String START_VAL_KEY = "StartVal";

    @Override
    public void initialize(Defaults defaults)
    {
        SettingsDescriptor sd = new SettingsDescriptor();
        setSettingsDescriptor(sd);

        // Tabs
        SettingTab tab = new SettingTab(get("TAB_GENERAL"));
        sd.addTab(tab);

        // Set up inputs
        SettingGroup inputs = new SettingGroup(get("INPUTS"));
        tab.addGroup(inputs);
        inputs.addRow(new BooleanDescriptor(LOW_PREV_HIGH_KEY, get("LOW_PREV_HIGH"), true));
        inputs.addRow(new DoubleDescriptor(INCREMENT_KEY, get("INCREMENT"), 1, 1, 10, 0.1));
        inputs.addRow(new DoubleDescriptor(START_VAL_KEY, get("START_VAL"), 0, 0, 5, 1));


        // Set up indicator path and fills
        SettingGroup green = new SettingGroup(get("PATH_INDICATOR"));
        tab.addGroup(green);
        green.addRow(new PathDescriptor("line", get("PATH"), defaults.getLineColor(), 1.0f, null, true, true, true));
        green.addRow(new IndicatorDescriptor("ind", get("INDICATOR"), defaults.getLineColor(), null, false, true, true));

        SettingGroup shading = new SettingGroup(get("SHADING"));
        tab.addGroup(shading);
        // Both fills name the "line" path by its key, so renaming that key means changing it in
        // declarePath too.
        shading.addRow(new ShadeDescriptor("topFill", get("TOP_FILL"), "line", 0, ShadeType.ABOVE, defaults.getTopFillColor(), true, true));
        shading.addRow(new ShadeDescriptor("bottomFill", get("BOTTOM_FILL"), "line", 0, ShadeType.BELOW, defaults.getBottomFillColor(), true, true));


        // Set up settings and indicator configuration
        RuntimeDescriptor desc = new RuntimeDescriptor();
        desc.setLabelSettings(LOW_PREV_HIGH_KEY, INCREMENT_KEY, START_VAL_KEY);
        // Declare the output variables
        desc.exportValue(new ValueDescriptor(Values.COND_ACC, get("LBL_CA"), new String[] { LOW_PREV_HIGH_KEY, INCREMENT_KEY, START_VAL_KEY }));
        desc.declarePath(Values.COND_ACC, "line");
        desc.declareIndicator(Values.COND_ACC, "ind");
        desc.setRangeKeys(Values.COND_ACC);
        setRuntimeDescriptor(desc);
    }

    @Override
    public void onLoad(Defaults defaults)
    {
        setMinBars(20);
    }

    @Override
    protected void calculateValues(DataContext ctx)
    {
        boolean lowPrevHigh = getSettings().getBoolean(LOW_PREV_HIGH_KEY);
        double increment = getSettings().getDouble(INCREMENT_KEY);
        double startVal = getSettings().getDouble(START_VAL_KEY);

        DataSeries series = ctx.getDataSeries();
        int index = 0;
        int prevIndex = 0;
        int end = series.getEndIndex();
        // v carries the total from bar to bar and is never reset inside the loop, so each bar's
        // output includes every earlier step on top of the start value.
        double prevClose = 0, up = 0, dn = 0, v = startVal;

        // Starts at 1 because each bar is compared with the bar before it, so bar 0 never receives
        // a value. The loop runs through getEndIndex().
        for (int i = 1; i <= end; i++)
        {
            // With increment 1 and start 0, a bar whose low of 105 is at or above the prior high
            // of 104 raises the total to 1. A later bar with low 99 under a prior high of 100
            // leaves it at 1. Equal prices count as a step.
            if (lowPrevHigh)
            {
                double prevHigh = series.getHigh(i-1);
                double low2 = series.getLow(i);
                if (low2 >= prevHigh)
                    v += increment;
            }
            else
            {
                // For a step down, the whole bar must sit at or below the prior low. Overlapping
                // bars leave the total unchanged.
                double prevLow = series.getLow(i-1);
                double high2 = series.getHigh(i);
                if (high2 <= prevLow)
                    v -= increment;
            }
            // The total is stored on every bar from 1 on, changed or not, and the bar is marked
            // complete after its value is set.
            series.setDouble(i, Values.COND_ACC, v);
            series.setComplete(i);
        }
    }
}
