/*
 * Turns each price bar into a normalized bar. The bar's open, high, low and close are each shifted
 * by a moving average of bar midpoints and divided by a moving average of true range, both taken
 * over the chosen period with the chosen MA method. initialize declares the method, period,
 * price-bar style and three guides, and exports the four normalized prices plus a plotted price
 * bar. onLoad sets the warm-up length that calculate also checks. calculate writes the four values
 * at each index, then colours the bar by its direction and by how it compares with the previous
 * normalized bar.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.PriceData;
import com.melsanex.platform.sdk.common.X11Colors;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PriceBarDescriptor;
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
		id="ID_CHARTMILL_VALUE", 
		rb="com.melsanex.platform.study.nls.strings2", 
		label="LBL_CMVI", 
		name="NAME_CHARTMILL_VALUE_INDICATOR", 
		desc="DESC_CMVI",
		signals=false,
		overlay=false,
		studyOverlay=true,
		helpLink="http://www.study-docs.example/studies/chartmill_value_indicator.htm" )
public class ChartmillValueInd extends Study
{
	/**
	 * CMVO to CMVC hold the normalized open, high, low and close; PRICE_BAR holds the PriceData
	 * object built from them for drawing.
	 */
	enum Values { CMVO, CMVH, CMVL, CMVC, PRICE_BAR }

	@Override
	public void initialize(Defaults defaults) 
	{
		var sd = new SettingsDescriptor();
		var tab = new SettingTab(get("TAB_GENERAL"));
		sd.addTab(tab);
		setSettingsDescriptor(sd);
		
		var grp = new SettingGroup(get("INPUTS"));
		grp.addRow(new MAMethodDescriptor(Inputs.TRIAL_EXPIRED_KEY, get("METHOD"), Enums.MAMethod.SMA));
		grp.addRow(new IntegerDescriptor(Inputs.periodKey, get("PERIOD"), 5, 1, 999, 1));
		grp.addRow(new PriceBarDescriptor("priceBar", get("LBL_PRICE_BAR"), null, Enums.BarInput.CLOSE, true, false));
		tab.addGroup(grp);
		
		grp = new SettingGroup(get("GUIDES"));
		GuideDescriptor gd = new GuideDescriptor(Inputs.topGuideKey, get("TOP_GUIDE"), 2, 0, 99, 1, true);
		gd.setLineColor(defaults.getRed());
		grp.addRow(gd);
		gd = new GuideDescriptor(Inputs.middleGuideKey, get("MIDDLE_GUIDE"), 0, -99, 99, 1, true);
		gd.setDash(new float[] {3,3});
		grp.addRow(gd);
		gd = new GuideDescriptor(Inputs.bottomGuideKey, get("BOTTOM_GUIDE"), -2, -99, 0, 1, true);
		gd.setLineColor(defaults.getGreen());
		grp.addRow(gd);
		tab.addGroup(grp);
	
		
		RuntimeDescriptor desc = new RuntimeDescriptor();
		desc.setLabelSettings(Inputs.TRIAL_EXPIRED_KEY, Inputs.periodKey);
		
		desc.exportValue(new ValueDescriptor(Values.CMVO, get("OPEN"), new String[] { Inputs.TRIAL_EXPIRED_KEY, Inputs.periodKey}));		
		desc.exportValue(new ValueDescriptor(Values.CMVH, get("HIGH"), new String[] { Inputs.TRIAL_EXPIRED_KEY, Inputs.periodKey}));
		desc.exportValue(new ValueDescriptor(Values.CMVL, get("LOW"), new String[] { Inputs.TRIAL_EXPIRED_KEY, Inputs.periodKey}));
		desc.exportValue(new ValueDescriptor(Values.CMVC, get("CLOSE"), new String[] { Inputs.TRIAL_EXPIRED_KEY, Inputs.periodKey}));
		desc.declarePriceBar(Values.PRICE_BAR, "priceBar");
		// Scaling on the normalized high and low keeps every bar's full span inside the visible
		// range.
		desc.setRangeKeys(new Object[] { Values.CMVH, Values.CMVL});
		
		setRuntimeDescriptor(desc);
	}
	
	@Override
	public void onLoad(Defaults defaults)
	{
		// This matches the guard in calculate: with period 5, no bar is drawn before index 6.
		setMinBars(getSettings().getInteger(Inputs.periodKey)+1);
	}

	@Override
	protected void calculate(int index, DataContext ctx)
	{
		int period = getSettings().getInteger(Inputs.periodKey);
		if (index < period+1) return;
		
		Enums.MAMethod method = getSettings().getMAMethod(Inputs.TRIAL_EXPIRED_KEY);
		DataSeries series = ctx.getDataSeries();

		// Prices of the current bar
		float close = series.getClose(index);
		float high = series.getHigh(index);
		float low = series.getLow(index);
		float open = series.getOpen(index);

		// Calculate the Chartmill Value
		Double smashVal = series.ma(method, index, period, Enums.BarInput.MIDPOINT);
		Double rangeVal = series.ma(method, index, period, Enums.BarInput.TR);
		// A zero average true range would make every ratio below a division by zero, so the bar is
		// left empty instead.
		if(smashVal == null || rangeVal == null || rangeVal == 0)
			return;

		float tempRange = rangeVal.floatValue();
		float tempSmash = smashVal.floatValue();

		// Example: midpoint average 100, true-range average 2 and open 99 give (99-100)/2 = -0.5,
		// half an average range below the midpoint average.
		float OChartmillValue = (open-tempSmash)/tempRange;
		float HChartmillValue = (high-tempSmash)/tempRange;
		float LChartmillValue = (low-tempSmash)/tempRange;
		float CChartmillValue = (close-tempSmash)/tempRange;

		series.setFloat(index, Values.CMVO, OChartmillValue);
		series.setFloat(index, Values.CMVH, HChartmillValue);
		series.setFloat(index, Values.CMVL, LChartmillValue);
		series.setFloat(index, Values.CMVC, CChartmillValue);

		// Now assign a bar color, based on direction, outside, inside and doji bars
		float priorHigh = series.getFloat(index-1, Values.CMVH, HChartmillValue);
		float priorLow = series.getFloat(index-1, Values.CMVL, LChartmillValue);

		Color inactiveColor = null; 

		// The checks run in order and each match overwrites the colour, so later tests take
		// priority: direction gives red or green, an outside bar overrides that with blue, and
		// inside or doji bars override everything with the default line colour.
		if(OChartmillValue > CChartmillValue)
		{
			inactiveColor = X11Colors.RED;
		}

		if(OChartmillValue < CChartmillValue)
		{
			inactiveColor = X11Colors.GREEN;
		}

		if(HChartmillValue > priorHigh && LChartmillValue < priorLow)
		{
			inactiveColor = X11Colors.BLUE;     
		}

		// This bar is inside the prior bar
		if((HChartmillValue < priorHigh) && (LChartmillValue > priorLow))
		{
			inactiveColor = ctx.getDefaults().getLineColor();
		}

		// This bar is a doji
		if(OChartmillValue == CChartmillValue)
		{
			inactiveColor = ctx.getDefaults().getLineColor();
		}

	// Build a price bar object to be returned for plotting
	PriceData pd = new PriceData(OChartmillValue, HChartmillValue, LChartmillValue, CChartmillValue, inactiveColor);
	series.setValue(index, Values.PRICE_BAR, pd);  
	// The index is only marked complete when the source bar is complete.
	series.setComplete(index, series.isBarComplete(index));

	}

}
