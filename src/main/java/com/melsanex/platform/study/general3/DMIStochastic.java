/*
 * Computes a DMI oscillator: the smoothed positive directional movement minus the smoothed
 * negative directional movement, each taken as a percent of smoothed true range. It then builds a
 * stochastic of that oscillator, smoothed twice, and a moving average of a chosen price input that
 * is drawn on the price plot. initialize splits these across the price plot, the default plot (the
 * oscillator with bars and guides) and a second plot for the stochastic. calculate fills the
 * stages in order at each index and returns as soon as one stage lacks enough history or data, so
 * later stages depend on values stored by earlier ones at this and previous indexes.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.awt.Color;

@StudyHeader(
		namespace = "com.melsanex",
		id = "DMI_STOCHASTIC",
		rb = "com.melsanex.platform.study.nls.strings2",
		name = "NAME_DMI_STOCHASTIC",
		desc = "DESC_DMI_STOCH",
		label = "LBL_DMIST",
		helpLink = "http://www.study-docs.example/studies/dmi_stochastic.htm",
		overlay = false,
		studyOverlay = true
		)
public class DMIStochastic extends Study
{
	/**
	 * PDM, NDM, TR, FAST_K and SLOW_K are working series that later stages smooth or average. Only
	 * DMI_OSC, DMI_STOCH and MA are exported.
	 */
	enum Values { DMI_OSC, DMI_STOCH, FAST_K, SLOW_K, PDM, NDM, TR, MA }

	enum Signals { BUY, SELL }

	/**
	 * onLoad and calculate read the literal "Period5", so this value and those lookups must stay
	 * identical.
	 */
	static final String maPeriodKey = "Period5";
	
	static final String dmiOscPathKey = "dmiOscPath";
	static final String dmiOscIndicatorKey = "dmiOscInd";
	static final String dmiStochPathKey = "dmiStochPath";
	static final String dmiStochIndicatorKey = "dmiStochInd";
	static final String maPathKey = "maPath";
	static final String maIndicatorKey = "maInd";
	static final String dmiStochTopGuideKey = "dmiStochTopG";
	static final String dmiStochMiddleGuideKey = "dmiStochMidG";
	static final String dmiStochBottomGuideKey = "dmiStochBottG";
	static final String upColorKey = "upColor";
	static final String downColorKey = "downColor";
	static final String dmiStochPlotKey = "dmiStochPlot";
	
	@Override
	public void initialize(Defaults defaults) {		
		var sd = new SettingsDescriptor();
		var tab = new SettingTab(get("TAB_GENERAL"));
		sd.addTab(tab);
		setSettingsDescriptor(sd);
		
		var grp = new SettingGroup(get("INPUTS"));
		grp.addRow(new InputDescriptor("input", get("INPUT"), Enums.BarInput.CLOSE));
		grp.addRow(new IntegerDescriptor("period", get("DMI_PERIOD"), 10, 1, 9999, 1));
		grp.addRow(new IntegerDescriptor("period2", get("DMI_STOCH_FAST_K_PERIOD"), 10, 1, 9999, 1));
		grp.addRow(new IntegerDescriptor("period3", get("DMI_STOCH_SLOW_K_PERIOD"), 3, 1, 9999, 1));
		grp.addRow(new IntegerDescriptor("period4", get("DMI_STOCH_SMOOTH_PERIOD"), 3, 1, 9999, 1));
		grp.addRow(new MAMethodDescriptor("method", get("STOCHASTIC_METHOD"), Enums.MAMethod.SMA));
		grp.addRow(new IntegerDescriptor(maPeriodKey, get("MA_PERIOD"), 50, 1, 9999, 1));
		grp.addRow(new MAMethodDescriptor("method2", get("MA_METHOD"), Enums.MAMethod.SMA));
		tab.addGroup(grp);
		
		var tabColor = new SettingTab(get("COLORS"));
		sd.addTab(tabColor);

		var pathAndInd = new SettingGroup(get("DMI_OSCILLATOR_PATH_AND_INDICATOR"));
		pathAndInd.addRow(new PathDescriptor(dmiOscPathKey, get("DMI_OSCILLATOR_PATH"), defaults.getBlue(), 1.0f, null, true, true, true));
		pathAndInd.addRow(new IndicatorDescriptor(dmiOscIndicatorKey, get("DMI_OSCILLATOR_INDICATOR"), defaults.getBlue(), Color.WHITE, false, true, true));
		tabColor.addGroup(pathAndInd);
		
		pathAndInd = new SettingGroup(get("DMI_STOCHASTIC_PATH_AND_INDICATOR"));
		pathAndInd.addRow(new PathDescriptor(dmiStochPathKey, get("DMI_STOCHASTIC_PATH"), defaults.getBlue(), 1.0f, null, true, true, true));
		pathAndInd.addRow(new IndicatorDescriptor(dmiStochIndicatorKey, get("DMI_STOCHASTIC_INDICATOR"), defaults.getBlue(), Color.WHITE, false, true, true));
		tabColor.addGroup(pathAndInd);
		
		pathAndInd = new SettingGroup(get("MA_PATH_AND_INDICATOR"));
		pathAndInd.addRow(new PathDescriptor(maPathKey, get("MA_PATH"), defaults.getBlue(), 1.0f, null, true, true, true));
		pathAndInd.addRow(new IndicatorDescriptor(maIndicatorKey, get("MA_INDICATOR"), defaults.getBlue(), Color.WHITE, false, true, true));
		tabColor.addGroup(pathAndInd);

		grp = new SettingGroup(get("DMI_OSC_BAR_COLORS"));
		grp.addRow(new ColorDescriptor(upColorKey, get("UP_COLOR"), defaults.getBlue()));
		grp.addRow(new ColorDescriptor(downColorKey, get("DOWN_COLOR"), defaults.getRed()));
		tabColor.addGroup(grp);
		
		var tabGuides = new SettingTab(get("GUIDES"));
		sd.addTab(tabGuides);

		grp = new SettingGroup(get("DMI_OSCILLATOR_GUIDES"));
		GuideDescriptor gd = new GuideDescriptor("topGuide", get("DMI_OSC_TOP_GUIDE"), 20, 0, 999, 1, true);
		gd.setLineColor(defaults.getRed());
		grp.addRow(gd);
		gd = new GuideDescriptor("middleGuide", get("DMI_OSC_MIDDLE_GUIDE"), 0, -999, 999, 1, true);
		gd.setDash(new float[] {3, 3});
		grp.addRow(gd);
		gd = new GuideDescriptor("bottomGuide", get("DMI_OSC_BOTTOM_GUIDE"), -20, -999, 0, 1, true);
		gd.setLineColor(defaults.getGreen());
		grp.addRow(gd);
		tabGuides.addGroup(grp);

		grp = new SettingGroup(get("DMI_STOCHASTIC_GUIDES"));
		gd = new GuideDescriptor(dmiStochTopGuideKey, get("DMI_STOCH_TOP_GUIDE"), 90, 0, 999.1, 0.1, true);
		gd.setLineColor(defaults.getRed());
		grp.addRow(gd);
		gd = new GuideDescriptor(dmiStochMiddleGuideKey, get("DMI_STOCH_MIDDLE_GUIDE"), 50, 0, 999.1, 0.1, true);
		gd.setDash(new float[] {3, 3});
		grp.addRow(gd);
		gd = new GuideDescriptor(dmiStochBottomGuideKey, get("DMI_STOCH_BOTTOM_GUIDE"), 10, 0, 999.1, 0.1, true);
		gd.setLineColor(defaults.getGreen());
		grp.addRow(gd);
		tabGuides.addGroup(grp);
		
		var desc = new RuntimeDescriptor();
		desc.exportValue(new ValueDescriptor(Values.DMI_OSC, get("DMI_OSC"), new String[] {"input", "period"}));
		desc.exportValue(new ValueDescriptor(Values.DMI_STOCH, get("DMI_STOCH"), new String[] {"period2", "period3", "period4", "method"}));
		desc.exportValue(new ValueDescriptor(Values.MA, get("MA"), new String[] {maPeriodKey, "method2"}));

		// The moving average goes on the price plot because it is computed from the price input
		// rather than from the oscillator.
		desc.getPricePlot().setLabelSettings("input", maPeriodKey);
		desc.getPricePlot().setLabelPrefix(get("MA"));
		desc.getPricePlot().declarePath(Values.MA, maPathKey);
		desc.getPricePlot().declareIndicator(Values.MA, maIndicatorKey);
		
		desc.setLabelSettings("input", "period");
		desc.setLabelPrefix(get("DMI_OSC"));
		desc.setTabName(get("DMI_OSC"));
		desc.declarePath(Values.DMI_OSC, dmiOscPathKey);
		// The oscillator is drawn both as a path and as bars; bars get their up or down colour in
		// calculate.
		desc.declareBars(Values.DMI_OSC);
		desc.declareIndicator(Values.DMI_OSC, dmiOscIndicatorKey);
		desc.getDefaultPlot().declareGuide("topGuide");
		desc.getDefaultPlot().declareGuide("middleGuide");
		desc.getDefaultPlot().declareGuide("bottomGuide");
		desc.setRangeKeys(new Object[] {Values.DMI_OSC });
		
		// The stochastic has its own plot, tab, guides and range keys, so it scales independently
		// of the oscillator.
		Plot dmiStochPlot = new Plot();
		desc.addPlot(dmiStochPlotKey, dmiStochPlot);
		dmiStochPlot.setLabelSettings("input", "period2", "period3", "period4");
		dmiStochPlot.setLabelPrefix(get("DMI_STOCH"));
		dmiStochPlot.setTabName(get("DMI_STOCH"));
		dmiStochPlot.declarePath(Values.DMI_STOCH, dmiStochPathKey);
		dmiStochPlot.declareIndicator(Values.DMI_STOCH, dmiStochIndicatorKey);
		dmiStochPlot.declareGuide(dmiStochTopGuideKey);
		dmiStochPlot.declareGuide(dmiStochMiddleGuideKey);
		dmiStochPlot.declareGuide(dmiStochBottomGuideKey);
		dmiStochPlot.setRangeKeys(new Object[] { Values.DMI_STOCH });
		
		setRuntimeDescriptor(desc);
	}

	@Override
	public void onLoad(Defaults defaults) {
		int roc = getSettings().getInteger("period");
		int fastKPeriod = getSettings().getInteger("period2");
		int slowKPeriod = getSettings().getInteger("period3");
		int smoothPeriod = getSettings().getInteger("period4");
		int maPeriod = getSettings().getInteger("Period5");
		// The warm-up is the largest of the five periods; with the defaults 10, 10, 3, 3 and 50 it
		// is 50, set by the MA period.
		int minBars = Math.max(Math.max(Math.max(Math.max(roc, fastKPeriod), slowKPeriod), smoothPeriod), maPeriod);
		setMinBars(minBars);
	}

	@Override
	protected void calculate(int index, DataContext ctx) {
		if (index < getSettings().getInteger("period")) return;

		int roc = getSettings().getInteger("period");
		int fastKPeriod = getSettings().getInteger("period2");
		int slowKPeriod = getSettings().getInteger("period3");
		int smoothPeriod = getSettings().getInteger("period4");
		int maPeriod = getSettings().getInteger("Period5");
		int maxPeriod = Math.max(Math.max(Math.max(Math.max(roc, fastKPeriod), slowKPeriod), smoothPeriod), maPeriod);
		// Because this maximum includes the MA period, even the oscillator stays empty until that
		// many bars exist: index 50 with the defaults.
		if (index < maxPeriod) return;

		var input = getSettings().getInput("input");
		Enums.MAMethod fastKMethod = getSettings().getMAMethod("method");
		// The setting "method" drives both stochastic smoothings, while "method2" is used only for
		// the price moving average.
		Enums.MAMethod fastKMethod2 = getSettings().getMAMethod("method2");
		var upColor = getSettings().getColor(upColorKey);
		var downColor = getSettings().getColor(downColorKey);
		var series = ctx.getDataSeries();
		
		Float pdm = series.getPositiveDM(index);
		Float ndm = series.getNegativeDM(index);
		Float tr = series.getTrueRange(index);
		if (pdm == null || ndm == null || tr == null) return;
		// These are stored before smoothing because smma works on named series values, not on the
		// local variables.
		series.setFloat(index, Values.PDM, pdm);
		series.setFloat(index, Values.NDM, ndm);
		series.setFloat(index, Values.TR, tr);

		Double pdm2 = series.smma(index, roc, Values.PDM);
		Double ndm2 = series.smma(index, roc, Values.NDM);
		Double tr2 = series.smma(index, roc, Values.TR);
		if (pdm2 == null || ndm2 == null || tr2 == null) return;
		
		// Example: smoothed +DM 3, smoothed -DM 1 and smoothed TR 10 give 30 - 10 = 20, which
		// touches the default top guide of 20.
		double roc1 = (pdm2 / tr2) * 100 - (ndm2 / tr2) * 100;
		series.setDouble(index, Values.DMI_OSC, roc1);
		
		// Calculate the DMI Stochastic
		if (index < maxPeriod + fastKPeriod) return;

		double dmiOsc = roc1;
		// A bar is coloured up only when the oscillator is strictly above the middle guide, which
		// defaults to 0.
		var color = dmiOsc > getSettings().getGuide("middleGuide").getValue() ? upColor : downColor;
		series.setBarColor(index, Values.DMI_OSC, color);
		double lowest = series.lowest(index, fastKPeriod, Values.DMI_OSC);
		double highest = series.highest(index, fastKPeriod, Values.DMI_OSC);
		// A flat window has no range, so the previous fast K is carried forward.
		Double tempK = highest == lowest ? series.getDouble(index - 1, Values.FAST_K) : Double.valueOf((dmiOsc - lowest) / (highest - lowest) * 100);
		if (tempK == null) return;
		series.setDouble(index, Values.FAST_K, tempK);
		
		if (index < maxPeriod + fastKPeriod + slowKPeriod) return;
		// Slow K is the fast K averaged over slowKPeriod bars, so it also depends on earlier fast
		// K values having been stored.
		Double tempD = series.ma(fastKMethod, index, slowKPeriod, Values.FAST_K);
		if (tempD == null) return;
		series.setDouble(index, Values.SLOW_K, tempD);

		if (index < maxPeriod + fastKPeriod + slowKPeriod) return;
		// The final stochastic is slow K averaged again over the smoothing period with the same
		// method.
		Double tempSlowD = series.ma(fastKMethod, index, smoothPeriod, Values.SLOW_K);
		if (tempSlowD == null) return;
		series.setDouble(index, Values.DMI_STOCH, tempSlowD);
		
		// The price moving average is computed last, so any earlier return leaves MA empty at this
		// index as well.
		Double maval = series.ma(fastKMethod2, index, maPeriod, input);
		if (maval == null) return;
		series.setDouble(index, Values.MA, maval);
		// The index is marked complete only when every stage, including the moving average,
		// produced a value.
		series.setComplete(index);
	}
}
