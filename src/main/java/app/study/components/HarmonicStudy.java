/*
 * Scans a chart's bars for harmonic price patterns, chooses one ranked match and draws it as
 * labels, lines, shaded triangles and ratio lines. The platform-facing methods are initialize,
 * which builds the settings and runtime descriptors, getMinBars and getMinStartTime, which say how
 * much data to load, and calculateValues, which does the work on each run. calculateValues finds a
 * start bar, builds PatternSettings through PatternFactory, gets candidates from findPatterns,
 * picks one by the analysis rank and hands it to drawPattern, which sends it on to one of three
 * type-specific drawers built on the shared ratio and zone helpers. currentPattern and the last-*
 * fields carry state from one run to the next so that a drawn pattern is kept or replaced by a
 * score rule; clearState resets that state.
 */
package app.study.components;

import com.melsanex.platform.common.AppSettings;
import app.pattern.PatternFactory;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;
import app.selsarix.DataSeriesImpl;
import harmonic.PatternBase;
import harmonic.PatternScanner;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.common.style.FontSettings;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.GartleyScanPattern;
import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.Position;
import com.melsanex.platform.sdk.common.Enums.StackPolicy;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.desc.BooleanDescriptor;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DateTimeDescriptor;
import com.melsanex.platform.sdk.common.desc.DiscreteDescriptor;
import com.melsanex.platform.sdk.common.desc.EnabledDependency;
import com.melsanex.platform.sdk.common.desc.FontDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.draw.Label;
import com.melsanex.platform.sdk.draw.Line;
import com.melsanex.platform.sdk.draw.Polygon;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.ui.draw.Anchor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

@StudyHeader(
namespace="com.melsanex",
id="HARMONIC",
rb="com.melsanex.platform.study.nls.strings",
name="TITLE_HARMONIC",
desc="DESC_HARMONIC",
menu="MENU_OVERLAY",
supportsBarUpdates=false,
overlay=true)
public class HarmonicStudy extends Study {

	/**
	 * Setting keys, shared by the descriptors built in initialize and by every getSettings()
	 * lookup in the calculation and drawing methods.
	 */
	static final String PATTERN_SETTING = "pattern";
	static final String ANALYSIS_SETTING = "analysis";
	static final String START_TIME_SETTING = "startTime";
	static final String USE_START_TIME_SETTING = "useStartTime";
	static final String BARS_SETTING = "bars";
	static final String ALL_AVAILABLE_SETTING = "allAvailable";
	static final String LINES_SETTING = "lines";
	static final String REGIONS_SETTING = "regions";
	static final String TYPE_FONT_SETTING = "typeFont";
	static final String LABEL_FONT_SETTING = "labelFont";
	static final String RATIO_FONT_SETTING = "ratioFont";
	static final String RATIO_LINES_SETTING = "ratioLines";
	static final String RANGE1_SETTING = "range1";
	static final String RANGE2_SETTING = "range2";
	static final String RANGE3_SETTING = "range3";
	
	/**
	 * Pattern drawn by the previous run; it is kept across runs so that a new candidate replaces
	 * it only under the score rule in calculateValues.
	 */
	private PatternBase currentPattern; 
	/**
	 * Settings in force at the last completed calculation; hasSettingsChanged compares them with
	 * the current ones.
	 */
	private Long lastStartTime;
	private boolean lastUseStartTime;
	
	@Override
	public void initialize(Defaults defaults) {
		SettingsDescriptor sd = new SettingsDescriptor();
		setSettingsDescriptor(sd);
		
		SettingTab tab = new SettingTab(get("TAB_GENERAL"));
		sd.addTab(tab);
		SettingGroup group = new SettingGroup(get("LBL_INPUTS"));

		List<NVP> options = new ArrayList<>();
		// Each choice shows the enum's toString text but stores name(), which is what
		// GartleyScanPattern.valueOf parses back in calculateValues and hasSettingsChanged.
		for(GartleyScanPattern pattern : GartleyScanPattern.values()) options.add(new NVP(pattern.toString(), pattern.name()));
		group.addRow(new DiscreteDescriptor(PATTERN_SETTING, get("LBL_PATTERN"), GartleyScanPattern.XABCD.name(), options));
		
		options = new ArrayList<>();
		options.add(new NVP(get("LBL_PRIMARY"),"PRIMARY"));
		options.add(new NVP(get("LBL_SECONDARY"),"SECONDARY"));
		options.add(new NVP(get("LBL_TERTIARY"),"TERTIARY"));
		options.add(new NVP(get("LBL_QUATERNARY"),"QUATERNARY"));
		// These stored strings are compared in calculateValues to pick the candidate at index 0,
		// 1, 2 or 3.
		group.addRow(new DiscreteDescriptor(ANALYSIS_SETTING, get("LBL_ANALYSIS"), "PRIMARY", options));
		
		// The default start is the current time minus 1,209,600,000 ms, that is 14 days earlier.
		DateTimeDescriptor sdd = new DateTimeDescriptor(START_TIME_SETTING, get("LBL_START_TIME"), System.currentTimeMillis() - 1209600000L, false);
		sdd.setSupportsDisable(false);
		group.addRow(sdd, new BooleanDescriptor(USE_START_TIME_SETTING, get("LBL_USE_DATE"), false, false));
			
		group.addRow(new IntegerDescriptor(BARS_SETTING, get("LBL_BARS"), 250, 50, 99999, 1),
					 new BooleanDescriptor(ALL_AVAILABLE_SETTING, get("LBL_USE_ALL_AVAILABLE_DATA"), false, false, 3));
		tab.addGroup(group);
		
		// These dependencies tie which of the start time, bar count and all-available inputs can
		// be edited to the state of the two checkboxes.
		sd.addDependency(new EnabledDependency(USE_START_TIME_SETTING, START_TIME_SETTING));
		sd.addDependency(new EnabledDependency(false, USE_START_TIME_SETTING, BARS_SETTING, ALL_AVAILABLE_SETTING));
		sd.addDependency(new EnabledDependency(false, ALL_AVAILABLE_SETTING, BARS_SETTING));
		
		tab = new SettingTab(get("TAB_DISPLAY"));
		sd.addTab(tab);
		group = new SettingGroup(get("LBL_DISPLAY"));
		tab.addGroup(group);
		FontDescriptor font = new FontDescriptor(TYPE_FONT_SETTING, get("LBL_TYPE_FONT"), AppSettings.getDefaultFont(), defaults.getTextColor(), true, false, true);
		group.addRow(font);
		font = new FontDescriptor(LABEL_FONT_SETTING, get("LBL_LABEL_FONT"), AppSettings.getDefaultFont(), AppSettings.getDefaultLabelColor(), true);
		group.addRow(font);
		PathDescriptor pd = new PathDescriptor(LINES_SETTING, get("LBL_LINES"), defaults.getLineColor(), 1f, null, true, false, false, true);
		pd.setSupportsShadeType(false);
		pd.setSupportsShowPoints(false);
		group.addRow(pd);
		
		ChartTheme theme = ChartTheme.getTheme();
		Color regionFillColor = AppSettings.getDefaultRegionColor();
		// Where the application has no default region colour, the theme's colour is used; the
		// ratio colours below fall back the same way.
		if(regionFillColor == null) regionFillColor = theme.GARTLEY_REGION;
		ColorDescriptor cd = new ColorDescriptor(REGIONS_SETTING, get("LBL_REGIONS"), regionFillColor);
		cd.setSupportsDisable(true);
		group.addRow(cd);
		font = new FontDescriptor(RATIO_FONT_SETTING, get("LBL_SHOW_RATIOS"), FontSettings.getRatioLabelFont(), defaults.getTextColor(), true, false, true);
		group.addRow(font);
		pd = new PathDescriptor(RATIO_LINES_SETTING, get("LBL_RATIO_LINES"), defaults.getLineColor(), 1f, new float[] {3f,3f}, true, false, false, true);
		pd.setSupportsShadeType(false);
		pd.setSupportsShowPoints(false);
		group.addRow(pd);
		
		Color c1 = AppSettings.getDefaultRatioColor1();
		if(c1 == null) c1 = theme.GARTLEY_RATIO1;
		Color c2 = AppSettings.getDefaultRatioColor2();
		if(c2 == null) c2 = theme.GARTLEY_RATIO2;
		Color c3 = AppSettings.getDefaultRatioColor3();
		if(c3 == null) c3 = theme.GARTLEY_RATIO3;
		
		cd = new ColorDescriptor(RANGE1_SETTING, get("LBL_RANGE1"), c1);
		cd.setSupportsDisable(true);
		group.addRow(cd);
		cd = new ColorDescriptor(RANGE2_SETTING, get("LBL_RANGE2"), c2);
		cd.setSupportsDisable(true);
		group.addRow(cd);
		cd = new ColorDescriptor(RANGE3_SETTING, get("LBL_RANGE3"), c3);
		cd.setSupportsDisable(true);
		group.addRow(cd);
		
		RuntimeDescriptor runtime = new RuntimeDescriptor();
		setRuntimeDescriptor(runtime);
		runtime.setTopInsetPixels(35);
		runtime.setBottomInsetPixels(35);
		// The pattern and analysis values are named as the settings shown in the study's label.
		runtime.setLabelSettings(PATTERN_SETTING, ANALYSIS_SETTING);
	}	
	
	@Override
	public int getMinBars() { return getSettings().getInteger(BARS_SETTING); }
	
	@Override
	public Long getMinStartTime() {
		// The start time takes precedence over all-available data; Long.MIN_VALUE sets no lower
		// time limit, and null requests no start time at all.
		if (getSettings().getBoolean(USE_START_TIME_SETTING)) return getSettings().getLong(START_TIME_SETTING);
		if(getSettings().getBoolean(ALL_AVAILABLE_SETTING)) return Long.MIN_VALUE;
		return null;
	}
	
	@Override
	public void clearState() {
		// With currentPattern null, the next calculateValues run takes its best candidate outright
		// instead of applying the score rule.
		currentPattern = null;
		lastStartTime = null;
		lastUseStartTime = false;
		lastBars = 0;
		lastAllAvailable = false;
		lastBarSize = null;
		super.clearState();
	}
	
	@Override
	protected void calculateValues(DataContext ctx) {
		GartleyScanPattern pattern = GartleyScanPattern.valueOf(getSettings().getString(PATTERN_SETTING));
		DataSeriesImpl series = (DataSeriesImpl)ctx.getDataSeries();
		List<Bar> bars = series.getBars();
		// With no bars, it returns before any figure is cleared or any last-* field is updated.
		if (CollectionUtil.isEmpty(bars)) return;
		
		Long startTime = getSettings().getLong(START_TIME_SETTING);
		boolean useStartTime = getSettings().getBoolean(USE_START_TIME_SETTING);
		int bars2 = getSettings().getInteger(BARS_SETTING);
		boolean allAvailable = getSettings().getBoolean(ALL_AVAILABLE_SETTING);
		MWInstrument inst = ((Ticker)series.getInstrument()).getInstrument();
		BarSize size = ctx.getDataSeries().getBarSize();
		// Checked before the last-* fields are overwritten at the end of this method, so it
		// compares against the previous completed run.
		boolean barsChanged = hasSettingsChanged(size);
		
		Object detector = null;
		BarData cd = series.getBarData();
		BarType barType = BarType.OHLC;
		
		if(allAvailable) CollectionUtil.logger.warning("Harmonic::calculateValues() using all data: " + inst.getKey() + " " + size + " bars: " + series.size());
		// Find bar index of start bar
		int barIdx = 0;
		// Leaves barIdx at the last bar that starts before the start time. For bar start times 10,
		// 20, 30 and a start time of 25, barIdx ends at 1; if the first bar is not earlier, barIdx
		// stays 0.
		if(useStartTime) {
			for(int i = 0; i < bars.size(); i++) {
				if(bars.get(i).getStartTime() < startTime) barIdx = i;
				else break;
			}
		}
		// Find index of bar that matches bars count
		else if(!allAvailable && bars2 >= 50) barIdx = series.size() - bars2 - 1;
		// At least 50 bars must follow the start bar. With 1000 bars the highest allowed index is
		// 950, so an index of 960 clears the chart and returns without recording settings.
		if(barIdx > bars.size() - 50) {
			clearFigures();
			return;
		}
		// A count larger than the series gives a negative index, for example 200 - 250 - 1 = -51,
		// which is pulled up to the first bar.
		if(barIdx < 0) barIdx = 0;
		Bar startBar = bars.get(barIdx);
		
		// When no pattern is held or the settings changed, the proposed pattern replaces the
		// current one without comparing scores.
		boolean continuous = (currentPattern == null || barsChanged);
		PatternSettings settings = PatternFactory.create(inst, bars, startBar.getStartTime(), ctx.getCurrentTime(), cd, barType);
		// The early return leaves currentPattern and the last-* fields unchanged.
		if (settings == null) {
			CollectionUtil.logger.warning("HarmonicStudy::calculateValues() unable to create data context! Check to make sure start time is valid.");
			clearFigures();
			return;
		}
		PatternBase proposedPattern = null;
		List<PatternBase> patterns = findPatterns(settings, pattern);
		// A rank beyond the list length gives no candidate; for example TERTIARY with two patterns
		// found sets proposedPattern to null and clears the drawing.
		if(!CollectionUtil.isEmpty(patterns)) {
			String analysis = getSettings().getString(ANALYSIS_SETTING);
			proposedPattern = patterns.get(0);
			if(CollectionUtil.areEqual(analysis, "SECONDARY")) {
				if(patterns.size() > 1) proposedPattern = patterns.get(1);
				else proposedPattern = null;
			}
			else if(CollectionUtil.areEqual(analysis, "TERTIARY")) {
				if(patterns.size() > 2) proposedPattern = patterns.get(2);
				else proposedPattern = null;
			}
			else if(CollectionUtil.areEqual(analysis, "QUATERNARY")) {
				if(patterns.size() > 3) proposedPattern = patterns.get(3);
				else proposedPattern = null;
			}
		}
		if(proposedPattern == null) {
			currentPattern = null;
			clearFigures();
		}
		else {
			if (continuous) currentPattern = proposedPattern;
			else if (currentPattern.getScore() < .75D && proposedPattern.getScore() - currentPattern.getScore() >= .22D) {
				currentPattern = proposedPattern;
			}
			
			clearFigures();
			// Draws currentPattern, which may still be the earlier pattern rather than the
			// proposed one.
			drawPattern(currentPattern, ctx);
			// finish() is called on the proposed pattern's swing points, whether or not that
			// pattern was the one drawn.
			for(SwingPoint2 pt : proposedPattern.getSwingPoints()) pt.finish();
		}
		// Reached only when the scan and candidate choice complete, so the early returns above
		// leave the previous values for the next comparison.
		lastUseStartTime = useStartTime;
		lastStartTime = startTime;
		lastBars = bars2;
		lastAllAvailable = allAvailable;
		lastBarSize = size;
		lastPattern = pattern;
	}
	
	// True when the settings or the bar size differ from those of the previous calculation
	private boolean hasSettingsChanged(BarSize size) {
		GartleyScanPattern pattern = GartleyScanPattern.valueOf(getSettings().getString(PATTERN_SETTING));
		if(lastPattern != pattern) return true;
		if(lastUseStartTime != getSettings().getBoolean(USE_START_TIME_SETTING)) return true;
		if(lastAllAvailable != getSettings().getBoolean(ALL_AVAILABLE_SETTING)) return true;
		if(lastBars != getSettings().getInteger(BARS_SETTING)) return true;
		if(lastBarSize != size) return true;
		Long startTime = getSettings().getLong(START_TIME_SETTING);
		// When both start times are null the settings count as unchanged, and when only the
		// remembered one is null they count as changed.
		if(lastStartTime == null && startTime == null) return false;
		if(lastStartTime == null) return true;
		if(lastStartTime.longValue() != startTime.longValue()) return true;
		return false;
	}

	/**
	 * Adds one point label per anchor, then connecting lines, two shaded triangles for XABCD
	 * types, type-specific ratios and the type name; the labels list keeps anchor order, so the
	 * drawers below index it by anchor position.
	 */
	private void drawPattern(PatternBase match,  DataContext ctx) {
		Anchor last = null;
		FontInfo fi = getSettings().getFont(LABEL_FONT_SETTING);
		List<Anchor> anchors = match.getAnchors();
		List<PointLabel> labels = new ArrayList<>();
		FontInfo labelFont = getSettings().getFont(TYPE_FONT_SETTING);
		
		for(int i = 0; i < anchors.size(); i++) {
			Anchor anchor = anchors.get(i);
			PointLabel pl = new PointLabel(match, match.getPoint(i), fi);
			double price = ctx.getInstrument().round(anchor.getPrice());
			pl.setLocation(anchor.getTime(), price);
			// A label goes above its point when the price rose from the previous anchor. The first
			// anchor has no predecessor, so it goes below only when its price equals the low of
			// the bar at its time.
			boolean up = true;
			if(last != null) up = last.getPrice() < anchor.getPrice();
			else {
				int idx = ctx.getDataSeries().findIndex(anchor.getTime());
				if(idx >= 0 && anchor.getPrice() == ctx.getDataSeries().getLow(idx)) up = false;
			}
			pl.setPosition(up ? Position.TOP : Position.BOTTOM);
			pl.setStackPolicy(up ? StackPolicy.ABOVE : StackPolicy.BELOW);
			addFigure(pl);
			labels.add(pl);
			last = anchor;
		}
		PathInfo pi = getSettings().getPath(LINES_SETTING);
		if(pi.isEnabled()) {
			// Joins each anchor to the next; n anchors give n - 1 lines.
			last = anchors.get(0);
			for(int i = 1; i < anchors.size(); i++) {
				Anchor anchor = anchors.get(i);
				Line line = new Line(new Coordinate(last.getTime(), last.getPrice()), new Coordinate(anchor.getTime(), anchor.getPrice()));
				line.setColor(pi.getColor());
				line.setStroke(pi.getStroke());
				addFigure(line);
				last = anchor;
			}
		}
		// Fill regions
		ColorInfo fillColor = getSettings().getColorInfo(REGIONS_SETTING);
		// Shades the triangles through anchors 0-1-2 and 2-3-4, so this branch needs at least five
		// anchors.
		if(fillColor != null && fillColor.isEnabled() && match.getType().isXABCD()) {
			Polygon polygon = new Polygon(anchors.get(0).getCoordinate(), anchors.get(1).getCoordinate(), anchors.get(2).getCoordinate());
			polygon.setShowOutline(false);
			polygon.setFillColor(fillColor.getColor());
			polygon.setShowFill(true);
			addFigure(polygon);
			
			polygon = new Polygon(anchors.get(2).getCoordinate(), anchors.get(3).getCoordinate(), anchors.get(4).getCoordinate());
			polygon.setShowOutline(false);
			polygon.setFillColor(fillColor.getColor());
			polygon.setShowFill(true);
			addFigure(polygon);
		}
		
		// Draw type specific additional ratios
		if(match.getType().isXABCD()) drawXabcdPattern(match, labels, ctx);
		else if(match.getType() == GartleyPattern.FIVE_O) drawFiveOPattern(match, labels, ctx);
		else drawAbcdPattern(match, labels, ctx);
		// Draw the type name
		if(labelFont.isEnabled()) {
			Anchor anchor = anchors.get(1);
			Anchor anchor2 = anchors.get(2);
			// The type name sits at anchor 2 and goes above it when anchor 2 is higher than anchor
			// 1.
			boolean up = anchor.getPrice() < anchor2.getPrice();
			Label pl = new Label(match.getType().toString(), labelFont.getFont(), labelFont.getColor(), null);
			pl.setLocation(anchor2.getTime(), ctx.getInstrument().round(anchor2.getPrice()));
			pl.setPosition(up ? Position.TOP : Position.BOTTOM);
			pl.setStackPolicy(up ? StackPolicy.ABOVE : StackPolicy.BELOW);
			pl.setShowLine(false);
			pl.setOffset(0);
			pl.setOffsetPixels(0);
			addFigure(pl);
		}
	}
	
	/**
	 * Uses anchors 1 to 4 and the labels at indices 3 to 5, so the match needs at least six
	 * anchors; anchor 0 takes no part in the ratios.
	 */
	private void drawFiveOPattern(PatternBase match, List<PointLabel> points, DataContext ctx) {
		List<Anchor> anchors = match.getAnchors();
		Anchor a1 = anchors.get(1), a2 = anchors.get(2), a3 = anchors.get(3), a4 = anchors.get(4);
		PointLabel p3 = points.get(3), p4 = points.get(4), p5 = points.get(5);
		// The legs are price distances between consecutive anchors, and each ratio divides a leg
		// by the one before it.
		double xa = Math.abs(a1.getPrice() - a2.getPrice());
		double ab = Math.abs(a2.getPrice() - a3.getPrice());
		double bc = Math.abs(a4.getPrice() - a3.getPrice());
		double abRatio = ab / xa;
		double bcRatio = bc / ab;
		if(abRatio < 1.444) addRetracementRatio(1.13, "XA", a1, a2, p3, ctx);
		else addRetracementRatio(1.618, "XA", a1, a2, p3, ctx);
		// 1.929 is the midpoint of 1.618 and 2.24, so the guide closer to the measured ratio is
		// drawn.
		if(bcRatio < 1.929) addRetracementRatio(1.618, "AB", a2, a3, p4, ctx);
		else addRetracementRatio(2.24, "AB", a2, a3, p4, ctx);
		addRetracementRatio(.5, "BC", a3, a4, p5, ctx);
		fillRetracementZone(1.13, 1.618, a1, a2, a3, getSettings().getColorInfo(RANGE1_SETTING));
		fillRetracementZone(1.618, 2.24, a2, a3, a4, getSettings().getColorInfo(RANGE2_SETTING));			
	}
	
	/**
	 * Handles ABCD and every other type that is neither XABCD nor FIVE_O; it uses four anchors and
	 * the labels at indices 2 and 3.
	 */
	private void drawAbcdPattern(PatternBase match, List<PointLabel> points, DataContext ctx) {
		List<Anchor> anchors = match.getAnchors();
		Anchor a0 = anchors.get(0), a1 = anchors.get(1), a2 = anchors.get(2), a3 = anchors.get(3);
		PointLabel p3 = points.get(2), p4 = points.get(3);
		ColorInfo fillColor = getSettings().getColorInfo(RANGE1_SETTING);
		double abLeg = Math.abs(a0.getPrice() - a1.getPrice());
		if(match.getType() == GartleyPattern.ABCD) {
			double bcLeg = Math.abs(a2.getPrice() - a1.getPrice());
			// A BC/AB ratio under 0.71 selects the 0.618/1.618 pair of guides, and any higher
			// ratio selects 0.786/1.27.
			if(bcLeg / abLeg < .71) {
				addRetracementRatio(.618, "AB", a0, a1, p3, ctx);
				addRetracementRatio(1.618, "BC", a1, a2, p4, ctx);
			}
			else {
				addRetracementRatio(.786, "AB", a0, a1, p3, ctx);
				addRetracementRatio(1.27, "BC", a1, a2, p4, ctx);
			}
			fillRetracementZone(.618, .786, a0, a1, a2, fillColor);
			fillColor = getSettings().getColorInfo(RANGE2_SETTING);
			fillRetracementZone(1.27, 1.618, a1, a2, a3, fillColor);
		}
		else {
			// Compares the CD leg with the AB leg. For example AB = 10 and CD = 13 give 1.3, which
			// falls between 1.130 and 1.444 and draws the 1.27 projection.
			double planeLeg = Math.abs(a3.getPrice() - a2.getPrice());
			double d = planeLeg / abLeg;
			if(d < 1.130) {
				addProjectionRatio(1.0, "AB", a0, a1, a2, p4, ctx);
			}
			else if (d < 1.444) {
				addProjectionRatio(1.27, "AB", a0, a1, a2, p4, ctx);
			}
			else {
				addProjectionRatio(1.618, "AB", a0, a1, a2, p4, ctx);
			}
			if(fillColor.isEnabled()) {
				// Shades from C to the prices one and 1.618 AB legs beyond C at D's time. A = 100,
				// B = 110, C = 104 give y1 = 104 + 10 = 114 and y2 = 104 + 16.18 = 120.18.
				double y1 = a2.getPrice() - (a0.getPrice() - a1.getPrice());
				double y2 = a2.getPrice() - (1.618 * (a0.getPrice() - a1.getPrice()));
				Polygon polygon = new Polygon(a2.getCoordinate(), new Coordinate(a3.getTime(), y1), new Coordinate(a3.getTime(), y2));
				polygon.setFillColor(fillColor.getColor());
				polygon.setShowOutline(false);
				addFigure(polygon);
			}
		}
	}
	
	private void drawXabcdPattern(PatternBase match, List<PointLabel> points, DataContext ctx) {
		List<Anchor> anchors = match.getAnchors();
		// Anchors 0 to 4 are X, A, B, C, D in order; labels 2, 3 and 4 sit at B, C and D and
		// receive the ratio texts.
		Anchor a0 = anchors.get(0), a1 = anchors.get(1), a2 = anchors.get(2), a3 = anchors.get(3), a4 = anchors.get(4);
		PointLabel p3 = points.get(2), p4 = points.get(3), p5 = points.get(4);
		double xa = Math.abs(a0.getPrice() - a1.getPrice());
		double xd = Math.abs(a0.getPrice() - a3.getPrice());
		double ad = Math.abs(a1.getPrice() - a4.getPrice());
		
		double ab = Math.abs(a1.getPrice() - a2.getPrice());
		double bc = Math.abs(a3.getPrice() - a2.getPrice());
		double cd = Math.abs(a4.getPrice() - a3.getPrice());
		// Each ratio divides a leg by the earlier leg it is measured against, for example abRatio
		// = AB/XA. xdRatio uses the distance from X to anchor 3.
		double abRatio = ab / xa, bcRatio = bc / ab, adRatio = ad / xa, cdRatio = cd / bc, xdRatio = xd / xa;
		ColorInfo fillColor = getSettings().getColorInfo(RANGE1_SETTING);
		ColorInfo fillColor2 = getSettings().getColorInfo(RANGE2_SETTING);
		ColorInfo fillColor3 = getSettings().getColorInfo(RANGE3_SETTING);
		
		switch (match.getType()) {
			case GARTLEY:
				addRetracementRatio(.618, "XA", a0, a1, p3, ctx);
				// Both XA guides go to the same label; its text is rewritten by the second call,
				// but both ratio lines are added.
				addRetracementRatio(.786, "XA", a0, a1, p3, ctx);
				// The 0.635 threshold lies just above 0.634, the midpoint of 0.382 and 0.886, so
				// the guide pair nearer the measured BC ratio is chosen; the other cases use the
				// same threshold.
				if(bcRatio < .635) {
					addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
					addRetracementRatio(1.618, "BC", a2, a3, p5, ctx);
				}
				else {
					addRetracementRatio(1.27, "BC", a2, a3, p5, ctx);
					addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
				}
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor);
				fillRetracementZone(1.27, 1.618, a2, a3, a4, fillColor2);
				break;
				
			case BUTTERFLY:
				addRetracementRatio(.786, "XA", a0, a1, p3, ctx);
				if(bcRatio < .635) {
					addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
					addRetracementRatio(2.618, "BC", a2, a3, p5, ctx);
				}
				else {
					addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
					addRetracementRatio(1.618, "BC", a2, a3, p5, ctx);
				}
				// 1.444 is the midpoint of 1.27 and 1.618. These XA guides are drawn at the D
				// label.
				if(adRatio < 1.444) addRetracementRatio(1.27, "XA", a0, a1, p5, ctx);
				else addRetracementRatio(1.618, "XA", a0, a1, p5, ctx);
				fillRetracementZone(1.27, 1.618, a0, a1, a4, fillColor); 
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor2);
				fillRetracementZone(1.618, 2.618, a2, a3, a4, fillColor3);
				break;
				
			case CYPHER:
				if(abRatio > .5) addRetracementRatio(.618, "XA", a0, a1, p3, ctx);
				else addRetracementRatio(.382, "XA", a0, a1, p3, ctx);
				// Projects XA from X itself and picks 1.414 when the X-to-C distance is over 1.35
				// XA.
				if(xdRatio > 1.35) addProjectionRatio(1.414, "XA", a0, a1, a0, p4, ctx);
				else addProjectionRatio(1.272, "XA", a0, a1, a0, p4, ctx);
				// Retraces the whole X-to-C swing, with the guide at the D label.
				addRetracementRatio(.786, "XC", a0, a3, p5, ctx);
				fillRetracementZone(.386, .618, a0, a1, a2, fillColor);
				fillProjectionZone(1.272, 1.414, a0, a1, a3, fillColor2);
				break;
				
			case SHARK:
				if(cdRatio < 2) addRetracementRatio(1.618, "BC", a2, a3, p5, ctx);
				else addRetracementRatio(2.24, "BC", a2, a3, p5, ctx);
				if(bcRatio < 1.4) addRetracementRatio(1.13, "AB", a1, a2, p4, ctx);
				else addRetracementRatio(1.618, "AB", a1, a2, p4, ctx);
				if(adRatio < 1) addRetracementRatio(.886, "XA", a0, a1, p5, ctx);
				else addRetracementRatio(1.13, "XA", a0, a1, p5, ctx);
				
				fillRetracementZone(.886, 1.13, a0, a1, a4, fillColor);
				fillRetracementZone(1.13, 1.618, a1, a2, a3, fillColor2);
				fillRetracementZone(1.618, 2.24, a2, a3, a4, fillColor3);
				break;
				
			case CRAB:
				if(abRatio < .5) addRetracementRatio(.382, "XA", a0, a1, p3, ctx);
				else addRetracementRatio(.618, "XA", a0, a1, p3, ctx);
				addRetracementRatio(1.618, "XA", a0, a1, p5, ctx);
				if(bcRatio < .635) addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
				else addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
				// Picks the nearest of four BC extensions; each threshold lies close to the
				// midpoint of its two neighbours, for example 2.423 between 2.24 and 2.618.
				if(cdRatio < 2.423) addRetracementRatio(2.24, "BC", a2, a3, p5, ctx);
				else if(cdRatio < 2.88) addRetracementRatio(2.618, "BC", a2, a3, p5, ctx);
				else if(cdRatio < 3.38) addRetracementRatio(3.14, "BC", a2, a3, p5, ctx);
				else addRetracementRatio(3.618, "BC", a2, a3, p5, ctx);
				fillRetracementZone(.382, .618, a0, a1, a2, fillColor);
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor2);
				fillRetracementZone(2.24, 3.618, a2, a3, a4, fillColor3);
				break;
				
			case DEEP_CRAB:
				addRetracementRatio(.886, "XA", a0, a1, p3, ctx);
				addRetracementRatio(1.618, "XA", a0, a1, p5, ctx);
				if(bcRatio < .635) addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
				else addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
				if(cdRatio < 2.88) addRetracementRatio(2.618, "BC", a2, a3, p5, ctx);
				else addRetracementRatio(3.618, "BC", a2, a3, p5, ctx);
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor);
				fillRetracementZone(2.618, 3.618, a2, a3, a4, fillColor2);
				break;
				
			case BAT:
				// An AB retracement of XA under 0.444 selects the 0.382 guide, otherwise 0.5.
				if(abRatio < .444) addRetracementRatio(.382, "XA", a0, a1, p3, ctx);
				else addRetracementRatio(.5, "XA", a0, a1, p3, ctx);
				addRetracementRatio(.886, "XA", a0, a1, p5, ctx);
				if(bcRatio < .635) {
					addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
					addRetracementRatio(1.618, "BC", a2, a3, p5, ctx);
				}
				else {
					addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
					addRetracementRatio(2.618, "BC", a2, a3, p5, ctx);
				}
				fillRetracementZone(.382, .5, a0, a1, a2, fillColor);
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor2);
				fillRetracementZone(1.618, 2.618, a2, a3, a4, fillColor3);
				break;
				
			case ALT_BAT:
				addRetracementRatio(.382, "XA", a0, a1, p3, ctx);
				addRetracementRatio(1.13, "XA", a0, a1, p5, ctx);
				if(bcRatio < .635) {
					addRetracementRatio(.382, "AB", a1, a2, p4, ctx);
					addRetracementRatio(3.618, "BC", a2, a3, p5, ctx);
				}
				else {
					addRetracementRatio(.886, "AB", a1, a2, p4, ctx);
					addRetracementRatio(2, "BC", a2, a3, p5, ctx);
				}
				fillRetracementZone(.382, .886, a1, a2, a3, fillColor);
				fillRetracementZone(2, 3.618, a2, a3, a4, fillColor2);
				break;
		}
	}
	
	/**
	 * Shows the measured ratio rather than retVal as the label text. The line runs from start to
	 * retVal of the start-to-next leg, measured back from next, at the label's time. With start =
	 * 100, next = 120 and retVal = 0.618, y2 = 120 - 12.36 = 107.64.
	 */
	protected void addRetracementRatio(double retVal, String preText, Anchor start, Anchor next, PointLabel pl, DataContext ctx) {
		FontInfo fi = getSettings().getFont(RATIO_FONT_SETTING);
		if(fi.isEnabled()) {
			double leg = Math.abs(next.getPrice() - start.getPrice());
			// Distance from the label's value to next divided by the leg; a B label 12 away from A
			// on a 20-point XA leg measures 0.6.
			double ratio = Math.abs((pl.getValue() - next.getPrice())) / leg;
			pl.setText(CollectionUtil.formatRatio(ratio, 1) + " " + preText, fi);
		}
		PathInfo info = getSettings().getPath(RATIO_LINES_SETTING);
		// Text and line are switched by separate settings, so either can appear without the other.
		if(info.isEnabled()) {
			double y2 = (next.getPrice() - (retVal * (next.getPrice() - start.getPrice())));
			addFigure(new RatioLine(start.getCoordinate(), new Coordinate(pl.getTime(), y2), retVal + preText, ctx.getInstrument().format(y2), info, fi));
		}
	}
	
	/**
	 * Extends the start-to-next leg from plane rather than retracing it. A = 100, B = 110, C = 104
	 * and retVal = 1.27 put the line end at 104 + 12.7 = 116.7.
	 */
	protected void addProjectionRatio(double retVal, String preText, Anchor start, Anchor next, Anchor plane, PointLabel pl, DataContext ctx) {
		FontInfo fi = getSettings().getFont(RATIO_FONT_SETTING);
		if(fi.isEnabled()) {
			double leg = Math.abs(start.getPrice() - next.getPrice());
			// Measures the label's distance from plane, not from next, against the start-to-next
			// leg.
			double ratio = Math.abs((pl.getValue() - plane.getPrice())) / leg;
			pl.setText(CollectionUtil.formatRatio(ratio, 1) + " " + preText, fi);
		}
		PathInfo info = getSettings().getPath(RATIO_LINES_SETTING);
		if(info.isEnabled()) {
			double y2 = (plane.getPrice() + (retVal * (next.getPrice() - start.getPrice())));
			addFigure(new RatioLine(plane.getCoordinate(), new Coordinate(pl.getTime(), y2), retVal + preText, ctx.getInstrument().format(y2), info, fi));
		}
	}
	
	/**
	 * Shades the triangle from start to the two retracement prices at plane's time. start = 100,
	 * next = 120, 0.382 and 0.886 give 112.36 and 102.28.
	 */
	protected void fillRetracementZone(double retLow, double retHigh, Anchor start, Anchor next, Anchor plane, ColorInfo fillColor) {
		if(!fillColor.isEnabled()) return;
		double y1 = next.getPrice() - (retLow * (next.getPrice() - start.getPrice()));
		double y2 = next.getPrice() - (retHigh * (next.getPrice() - start.getPrice()));
		Polygon polygon = new Polygon(start.getCoordinate(), new Coordinate(plane.getTime(), y1), new Coordinate(plane.getTime(), y2));
		polygon.setFillColor(fillColor.getColor());
		polygon.setShowOutline(false);
		addFigure(polygon);
	}
	
	/**
	 * Measures outward from start instead of back from next. X = 100, A = 120, 1.272 and 1.414
	 * give 125.44 and 128.28.
	 */
	protected void fillProjectionZone(double size1, double size2, Anchor start, Anchor next, Anchor plane, ColorInfo fillColor) {
		if(!fillColor.isEnabled()) return;
		double y1 = start.getPrice() + (size1 * (next.getPrice() - start.getPrice()));
		double y2 = start.getPrice() + (size2 * (next.getPrice() - start.getPrice()));
		Polygon polygon = new Polygon(start.getCoordinate(), new Coordinate(plane.getTime(), y1), new Coordinate(plane.getTime(), y2));
		polygon.setFillColor(fillColor.getColor());
		polygon.setShowOutline(false);
		addFigure(polygon);
	}
	
	/**
	 * A single pattern type returns the scanner's list as it is; XABCD merges eight scans and
	 * orders the result.
	 */
	private List<PatternBase> findPatterns(PatternSettings settings, GartleyScanPattern pattern) {
		if(pattern != GartleyScanPattern.XABCD) {
			switch (pattern) {
				case GARTLEY:
					// The third scan argument is 4 for the XABCD types, 3 for the two ABCD types
					// and 5 for FIVE_O.
					return PatternScanner.scan(settings, GartleyPattern.GARTLEY, 4); 
				case BUTTERFLY:
					return PatternScanner.scan(settings, GartleyPattern.BUTTERFLY, 4);
				case SHARK:
					return PatternScanner.scan(settings, GartleyPattern.SHARK, 4);
				case CYPHER:
					return PatternScanner.scan(settings, GartleyPattern.CYPHER, 4);
				case CRAB:
					return PatternScanner.scan(settings, GartleyPattern.CRAB, 4);
				case DEEP_CRAB:
					return PatternScanner.scan(settings, GartleyPattern.DEEP_CRAB, 4);
				case BAT:
					return PatternScanner.scan(settings, GartleyPattern.BAT, 4);
				case ALT_BAT:
					return PatternScanner.scan(settings, GartleyPattern.ALT_BAT, 4);
				case ABCD:
					return PatternScanner.scan(settings, GartleyPattern.ABCD, 3);
				case ALT_ABCD:
					return PatternScanner.scan(settings, GartleyPattern.ALT_ABCD, 3);
				case FIVE_O:
					return PatternScanner.scan(settings, GartleyPattern.FIVE_O, 5);
				default:
					return null;
			}
		}
		// ABCD, ALT_ABCD and FIVE_O are not part of the combined XABCD scan.
		List<PatternBase> patterns = new ArrayList<>();
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.GARTLEY, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.BUTTERFLY, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.SHARK, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.CYPHER, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.CRAB, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.DEEP_CRAB, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.BAT, 4));
		patterns.addAll(PatternScanner.scan(settings, GartleyPattern.ALT_BAT, 4));

		// A leading shark that scores less than 0.1 above the next pattern gets its limit lowered by a tenth of its range
		CollectionUtil.sort(patterns);
		if(patterns.size() > 1 && patterns.get(0).getType() == GartleyPattern.SHARK) {
			PatternBase p1 = patterns.get(0), p2 = patterns.get(1);
			// The limit is adjusted after an initial sort, and only for a leading shark whose lead is
			// under 0.1. For example, scores 0.80 and 0.75 with a range of 20 lower the limit by
			// 2.
			if(p1.getScore() - p2.getScore() < .1D) p1.setLimit(p1.getLimit() - (.1D * p1.getRange()));
		}
		// Sorts again after the limit change so that the returned order is recomputed with the new
		// limit.
		CollectionUtil.sort(patterns);
		return patterns;
	}
	
	/**
	 * Remembered settings read by hasSettingsChanged; lastPattern starts null, so the first
	 * comparison reports a change.
	 */
	private int lastBars = 0;
	private boolean lastAllAvailable;
	private BarSize lastBarSize;
	private GartleyScanPattern lastPattern;
}
