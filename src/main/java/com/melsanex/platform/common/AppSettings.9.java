package com.melsanex.platform.common;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.EWRatioInfo;
import com.melsanex.platform.databean.EWRatioSet;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.sdk.common.Enums$BarData;
import com.melsanex.platform.sdk.common.Enums$PriceBarType;
import app.ui.fonts.UIUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Application-wide settings are held in static fields with static accessors, so there is one value
 * of each per JVM, shared by every chart and window. Nothing here is synchronized.
 */
public class AppSettings implements Commandable {
	// Keys
	public static final String CONNECTION_KEY = "connection";
	public static final String MID_KEY = "mid";
	public static final String TRIAL_EXPIRES_KEY = "trialExpires";

	private static boolean orderButtons = true;
	private static boolean orderLines = true;
	private static boolean filledLines = true;
	private static boolean filledOrders = true;

	private static Enums$Align alertAlign = Enums$Align.RIGHT;
	private static boolean alertButtons = true;
	private static boolean alertButtons2 = true;
	private static boolean alertLabels = true;
	private static boolean alertShowAlert = true;
	private static boolean alertDisableWindow = false;
	private static boolean alertPlaySound = true;
	private static boolean alertUsePresetSound = true;
	private static boolean alertSendEmail = false;

	private static int hRenkoReverseInterval = 8;
	private static int pfInterval = 5;
	private static int pfReverseInterval = 3;
	/**
	 * 24 * 60 = 1440, the same value describeMWInstrument returns for daily bars.
	 */
	private static int pfSourceInterval = 24 * 60;

	private static boolean rangeAllowGaps = false;

	private static boolean restartTickBarsDaily = true;
	/**
	 * Zero until setMinBars is called; setMinBars stores any value without a range check.
	 */
	private static int minBars = 0;

	private static Enums$Tool defaultTool = Enums$Tool.DRAG_TOOL;
	private static boolean revertTool = true;

	private static Enums$ChartShade chartShade = Enums$ChartShade.NONE;
	private static boolean calendarDays = false;
	private static boolean grid = false;
	private static boolean gridDash = true;
	private static boolean majorTimes = true;
	private static boolean tradeVisible = false;
	private static boolean showOrders = true;
	private static boolean showHolidays = false;
	private static boolean domVisible = false;
	private static boolean groupStudies = false;
	private static boolean rangeOutline = true;
	private static boolean symbolWatermarkEnabled = false;
	private static boolean showSessionBreaks = true;
	private static boolean showTimeZone = true;
	private static boolean showExtendedHours = true;
	private static boolean showPremarket = false;
	private static boolean showPostmarket = true;

	private static int axisWidth = 35;
	private static float barWidthRatio = 1;

	private static Enums$BarScheme barScheme = Enums$BarScheme.NORMAL;
	private static Enums$BarType barType = Enums$BarType.CANDLESTICK;
	private static Enums$BarData barDataField = Enums$BarData.MIDPOINT;

	private static boolean showHeikin = true;
	private static boolean showRenko = false;
	private static boolean showKagi = false;
	private static boolean showLineBreak = true;
	private static boolean showAutoScale = true;
	private static boolean showLogScale = true;
	private static boolean showPercentScale = false;
	private static boolean showInvertedScale = true;
	private static boolean showGapBars = false;
	private static boolean showVolumeProfile = false;
	private static boolean showTimeMarkers = false;

	/**
	 * Returned only through describeMWInstrument, and only for null instruments or ones with
	 * intraday data.
	 */
	private static int barSize = 15;

	private static int maxLabelWidth = 90;
	private static int maxLabelHeight = 50;

	private static boolean showDrawings = true;
	private static boolean showIndicators = true;
	private static boolean showDataWindow = false;
	private static boolean showOrderPanel = false;
	private static boolean showStrategyPanel = false;

	/**
	 * Backs getTitleFontSize, isTitleFontSizeDefault and setTitleFontSize. Null means no explicit
	 * size, so the size is taken from the theme.
	 */
	private static Integer defaultLineWidth = null;
	private static boolean showToolbarLabels = false;

	private static boolean showPositions = true;
	private static boolean showSideBySide = true;
	private static int gridRows = 5;
	private static int gridColumns = 5;
	private static int gridSpacing = 6;
	/**
	 * Read and written through getZoomFactor and setZoomFactor.
	 */
	private static double opacity = .75;

	private static boolean showTakeProfit = true;

	private static boolean enableAnimation = false;
	private static boolean enableSmoothing = true;
	private static boolean enableZoom = false;
	private static boolean enablePan = false;
	private static boolean enableRotate = false;
	private static boolean enableSnap = false;
	private static boolean enableHover = true;
	private static boolean enableSelection = false;
	private static boolean enableDrag = false;
	private static boolean altColorsFlag = true;
	private static boolean enableUndo = false;
	private static boolean enableRedo = true;
	private static boolean enableKeyboard = true;
	private static int tickBufferSize = 2000;
	private static boolean enableMouseWheel = true;

	/**
	 * Read and written through getReplayMaxBars and setReplayMaxBars.
	 */
	private static int maxEvents = 25000;
	/**
	 * Read and written through getReplayMinBars and setReplayMinBars.
	 */
	private static int eventTimeout = 15000;
	private static boolean enableReplay = false;
	private static Enums$ClickShortcut ctrlClickShortcut = Enums$ClickShortcut.PRICE_GUIDE;
	private static Enums$ClickShortcut ctrlAltClickShortcut = Enums$ClickShortcut.TIME_GUIDE;
	private static Enums$ClickShortcut shiftClickShortcut = Enums$ClickShortcut.TEXT;

	/**
	 * Null means follow the JVM default zone. getTimeZone resolves it on every call, so it picks
	 * up changes to the default, and isTimeZoneNull tells an explicit zone apart from the
	 * fallback.
	 */
	private static TimeZone chartTimeZone = null;

	private static int tradeColumns = 2;

	private static boolean sdkAutoLoad = true;

	private static boolean showFooter = true;
	private static boolean showSummary = true;
	private static boolean showDetails = true;

	private static String defaultTemplate;
	private static boolean showHidden = false;

	private static Enums$TemplateTitle templateTitle = Enums$TemplateTitle.NAME_ONLY;

	private static boolean elliottLineWidthFlag = true;
	private static Enums$Layout layout = Enums$Layout.HORIZONTAL;
	private static boolean showIcons = true;
	private static boolean elliottAnalyzeDecomposeAll = false;
	private static boolean elliottAnalyzeConfirmDelete = false;
	private static boolean elliottAnalyzeShowWaves = true;
	private static boolean elliottAnalyzeShowLabels = true;

	private static boolean elliottStackLabels = false;
	private static Enums$WaveLabelLocation waveLabelLocation = Enums$WaveLabelLocation.TOP_BOTTOM;
	private static boolean showAxisLabels = false;
	private static Color waveBorderColor = null;
	/**
	 * Null until setDashArray is called; getStroke passes it on as is.
	 */
	private static float[] waveDashPattern = null;
	private static float waveStrokeWidth = 1.0f;
	/**
	 * Cache for getStroke. Null means it must be rebuilt from waveStrokeWidth and waveDashPattern.
	 */
	private static Stroke waveStroke = null;
	private static float[] lineDashes = null;

	private static Enums$DataFormat dataFormat = Enums$DataFormat.CSV1;
	private static Enums$Speed animationSpeed = Enums$Speed.MEDIUM;

	private static Enums$WatermarkDisplay watermarkDisplay = Enums$WatermarkDisplay.ALL;
	private static Image watermarkImage = null;

	/**
	 * All four insets start at zero, so charts get no extra margin unless the insets are changed.
	 */
	private static Insets chartInsets = new Insets(0, 0, 0, 0);
	private static Enums$EmailProtocol emailProtocol = null;

	/**
	 * A single instance is created when the class loads and shared by every caller; it has no
	 * setter here.
	 */
	private static ReplaySettings replaySettings = new ReplaySettings();

	private static Enums$TIF defaultTif = null;
	private static Enums$OrderExpiry defaultExpiry = null;

	/**
	 * The stored flag is returned only while holidays are permitted. The user's choice is kept
	 * when permission is off, so it comes back once permission returns.
	 */
	public static boolean isShowHolidays() {
		return ActionPermissions.allowsHolidays() && showHolidays;
	}

	public static void setShowHolidays(boolean flag) {
		showHolidays = flag;
	}

	/**
	 * Same gating as holidays: both the DOM permission and the stored flag must be true.
	 */
	public static boolean isDomVisible() {
		return ActionPermissions.allowsDom() && domVisible;
	}

	public static void setDomVisible(boolean flag) {
		domVisible = flag;
	}

	public static boolean isRevertTool() {
		return revertTool;
	}

	public static void setRevertTool(boolean flag) {
		revertTool = flag;
	}

	public static Enums$Tool getTool() {
		return defaultTool;
	}

	public static void setTool(Enums$Tool tool) {
		// Null falls back to DRAG_TOOL. Since the initial value is also non-null, getTool never
		// returns null.
		defaultTool = tool != null ? tool : Enums$Tool.DRAG_TOOL;
	}

	public static Enums$ChartShade getChartShade() {
		return chartShade;
	}

	/**
	 * Unlike the bar type setters, this stores null as given.
	 */
	public static void setChartShade(Enums$ChartShade shade) {
		chartShade = shade;
	}

	public static boolean isGroupStudies() {
		return groupStudies;
	}

	public static void setGroupStudies(boolean flag) {
		groupStudies = flag;
	}

	public static boolean isRangeOutline() {
		return rangeOutline;
	}

	public static void setRangeOutline(boolean flag) {
		rangeOutline = flag;
	}

	public static boolean isShowPercentScale() {
		return showPercentScale;
	}

	public static void setShowPercentScale(boolean flag) {
		showPercentScale = flag;
	}

	public static boolean isEnableSmoothing() {
		return enableSmoothing;
	}

	public static void setEnableSmoothing(boolean flag) {
		enableSmoothing = flag;
	}

	public static boolean isEnableAnimation() {
		return enableAnimation;
	}

	public static void setEnableAnimation(boolean flag) {
		enableAnimation = flag;
	}

	public static boolean isEnableZoom() {
		return enableZoom;
	}

	public static void setEnableZoom(boolean flag) {
		enableZoom = flag;
	}

	public static boolean isEnablePan() {
		return enablePan;
	}

	public static void setEnablePan(boolean flag) {
		enablePan = flag;
	}

	public static boolean isEnableRotate() {
		return enableRotate;
	}

	public static void setEnableRotate(boolean flag) {
		enableRotate = flag;
	}

	public static boolean isEnableSnap() {
		return enableSnap;
	}

	public static void setEnableSnap(boolean flag) {
		enableSnap = flag;
	}

	public static boolean isEnableHover() {
		return enableHover;
	}

	public static void setEnableHover(boolean flag) {
		enableHover = flag;
	}

	public static boolean isEnableSelection() {
		return enableSelection;
	}

	public static void setEnableSelection(boolean flag) {
		enableSelection = flag;
	}

	public static boolean isEnableDrag() {
		return enableDrag;
	}

	public static void setEnableDrag(boolean flag) {
		enableDrag = flag;
	}

	public static Enums$ClickShortcut getClickShortcutPrice() {
		return ctrlClickShortcut;
	}

	public static void setClickShortcutPrice(Enums$ClickShortcut shortcut) {
		ctrlClickShortcut = shortcut;
	}

	public static Enums$ClickShortcut getClickShortcutTime() {
		return ctrlAltClickShortcut;
	}

	public static void setClickShortcutTime(Enums$ClickShortcut shortcut) {
		ctrlAltClickShortcut = shortcut;
	}

	public static Enums$ClickShortcut getClickShortcutText() {
		return shiftClickShortcut;
	}

	public static void setClickShortcutText(Enums$ClickShortcut shortcut) {
		shiftClickShortcut = shortcut;
	}

	/**
	 * This never returns null; an unset zone falls back to TimeZone.getDefault().
	 */
	public static TimeZone getTimeZone() {
		return chartTimeZone == null ? TimeZone.getDefault() : chartTimeZone;
	}

	public static void setTimeZone(TimeZone tz) {
		chartTimeZone = tz;
	}

	public static boolean isTimeZoneNull() {
		return chartTimeZone == null;
	}

	public static int getReplayMaxBars() {
		return maxEvents;
	}

	public static void setReplayMaxBars(int m) {
		maxEvents = m;
	}

	public static int getReplayMinBars() {
		return eventTimeout;
	}

	public static void setReplayMinBars(int m) {
		eventTimeout = m;
	}

	public static boolean isEnableReplay() {
		return enableReplay;
	}

	public static void setEnableReplay(boolean flag) {
		enableReplay = flag;
	}

	public static boolean isSdkAutoLoad() {
		return sdkAutoLoad;
	}

	public static void setSdkAutoLoad(boolean flag) {
		sdkAutoLoad = flag;
	}

	public static boolean isShowHeikin() {
		return showHeikin;
	}

	public static void setShowHeikin(boolean flag) {
		showHeikin = flag;
	}

	public static boolean isShowRenko() {
		return showRenko;
	}

	public static void setShowRenko(boolean flag) {
		showRenko = flag;
	}

	public static boolean isShowKagi() {
		return showKagi;
	}

	public static void setShowKagi(boolean flag) {
		showKagi = flag;
	}

	public static boolean isShowLineBreak() {
		return showLineBreak;
	}

	public static void setShowLineBreak(boolean flag) {
		showLineBreak = flag;
	}

	public static boolean isShowAutoScale() {
		return showAutoScale;
	}

	public static void setShowAutoScale(boolean flag) {
		showAutoScale = flag;
	}

	public static boolean isShowLogScale() {
		return showLogScale;
	}

	public static void setShowLogScale(boolean flag) {
		showLogScale = flag;
	}

	public static boolean isShowInvertedScale() {
		return showInvertedScale;
	}

	public static void setShowInvertedScale(boolean flag) {
		showInvertedScale = flag;
	}

	public static boolean isShowGapBars() {
		return showGapBars;
	}

	public static void setShowGapBars(boolean flag) {
		showGapBars = flag;
	}

	public static boolean isShowVolumeProfile() {
		return showVolumeProfile;
	}

	public static void setShowVolumeProfile(boolean flag) {
		showVolumeProfile = flag;
	}

	public static boolean isShowTimeMarkers() {
		return showTimeMarkers;
	}

	public static void setShowTimeMarkers(boolean flag) {
		showTimeMarkers = flag;
	}

	public static float getBarWidth() {
		return barWidthRatio;
	}

	public static void setBarWidth(float ratio) {
		barWidthRatio = ratio;
	}

	public static Enums$BarType getBarType() {
		return barType;
	}

	public static void setBarType(Enums$BarType type) {
		// Null is ignored and the previous type stays. Because the initial value is non-null,
		// barType never becomes null through this setter.
		if (type != null)
			barType = type;
	}

	/**
	 * This maps the chosen bar type to its price bar type, falling back to CANDLESTICK when no
	 * type is set.
	 */
	public static Enums$PriceBarType getPriceBarType() {
		if (barType == null)
			return Enums$PriceBarType.CANDLESTICK;
		return barType.getPriceBarType();
	}

	public static Enums$BarScheme getBarScheme() {
		// Without the BAR_SCHEMES feature, callers always see NORMAL. The stored scheme is left
		// untouched so it reappears when the feature is enabled.
		if (ActionPermissions.isEnabled(Enums$Feature.BAR_SCHEMES)) return barScheme;
		return Enums$BarScheme.NORMAL;
	}

	public static void setBarScheme(Enums$BarScheme scheme) {
		// Null is ignored and the previous scheme stays.
		if (scheme != null) barScheme = scheme;
	}

	public static Enums$BarData getBarData() {
		return barDataField;
	}

	public static void setBarData(Enums$BarData data) {
		// Null is ignored and the previous bar data field stays.
		if (data != null) barDataField = data;
	}

	// Instruments without intraday data always use daily bars
	public static int describeMWInstrument(MWInstrument inst) {
		if (inst == null || inst.hasIntradayData()) return barSize;
		return 24 * 60;
	}

	public static void setBarSize(int barSize) {
		// The parameter shadows the field, so the class name is needed to reach the static field.
		AppSettings.barSize = barSize;
	}

	public static int getMinBars() {
		return minBars;
	}

	public static void setMinBars(int m) {
		minBars = m;
	}

	public static int getMaxLabelWidth() {
		return maxLabelWidth;
	}

	public static void setMaxLabelWidth(int w) {
		maxLabelWidth = w;
	}

	public static int getMaxLabelHeight() {
		return maxLabelHeight;
	}

	public static void setMaxLabelHeight(int w) {
		maxLabelHeight = w;
	}

	public static int getGridSpacing() {
		return gridSpacing;
	}

	public static void setGridSpacing(int m) {
		gridSpacing = m;
	}

	public static double getZoomFactor() {
		return opacity;
	}

	public static void setZoomFactor(double p) {
		opacity = p;
	}

	public static int getGridRows() {
		return gridRows;
	}

	public static void setGridRows(int m) {
		gridRows = m;
	}

	public static int getGridColumns() {
		return gridColumns;
	}

	public static void setGridColumns(int m) {
		gridColumns = m;
	}

	public static boolean isDrawingsShown() {
		return showDrawings;
	}

	public static void setDrawingsShown(boolean flag) {
		showDrawings = flag;
	}

	public static boolean isIndicatorsShown() {
		return showIndicators;
	}

	public static void setIndicatorsShown(boolean flag) {
		showIndicators = flag;
	}

	public static boolean isDataWindowShown() {
		return showDataWindow;
	}

	public static void setDataWindowShown(boolean flag) {
		showDataWindow = flag;
	}

	public static boolean isOrderPanelShown() {
		return showOrderPanel;
	}

	public static void setOrderPanelShown(boolean flag) {
		showOrderPanel = flag;
	}

	public static boolean isToolbarLabelsShown() {
		return showToolbarLabels;
	}

	public static void setToolbarLabelsShown(boolean flag) {
		showToolbarLabels = flag;
	}

	public static boolean isStrategyPanelShown() {
		return showStrategyPanel;
	}

	public static void setStrategyPanelShown(boolean flag) {
		showStrategyPanel = flag;
	}

	// Without an explicit value the default depends on the current theme
	public static int getTitleFontSize() {
		if (defaultLineWidth == null) {
			if (ChartTheme.getTheme() == null) return 25;
			return ChartTheme.getTheme().isDark() ? 40 : 25;
		}
		return defaultLineWidth;
	}

	/**
	 * True until an explicit size different from the one in effect is stored.
	 */
	public static boolean isTitleFontSizeDefault() {
		return defaultLineWidth == null;
	}

	public static void setTitleFontSize(int size) {
		// Setting the size that is already in effect is a no-op, so choosing the theme default
		// keeps the field null and the size keeps following the theme. For example, with a dark
		// theme and no stored size, setTitleFontSize(40) stores nothing, and after a switch to a
		// light theme the getter returns 25.
		if (size == getTitleFontSize()) return;
		defaultLineWidth = size;
	}

	public static boolean isAltColorsFlag() {
		return altColorsFlag;
	}

	public static void setAltColorsFlag(boolean flag) {
		altColorsFlag = flag;
	}

	public static boolean isUndoEnabled() {
		return enableUndo;
	}

	public static void setUndoEnabled(boolean flag) {
		enableUndo = flag;
	}

	public static boolean isRedoEnabled() {
		return enableRedo;
	}

	public static void setRedoEnabled(boolean flag) {
		enableRedo = flag;
	}

	public static boolean isKeyboardEnabled() {
		return enableKeyboard;
	}

	public static void setKeyboardEnabled(boolean flag) {
		enableKeyboard = flag;
	}

	public static boolean isMouseWheelEnabled() {
		return enableMouseWheel;
	}

	public static void setMouseWheelEnabled(boolean flag) {
		enableMouseWheel = flag;
	}

	public static int getTickBufferSize() {
		return tickBufferSize;
	}

	public static void setTickBufferSize(int m) {
		tickBufferSize = m;
	}

	public static int getTradeColumns() {
		return tradeColumns;
	}

	public static void setTradeColumns(int m) {
		tradeColumns = m;
	}

	public static boolean isLineWidthFlag() {
		return elliottLineWidthFlag;
	}

	public static void setLineWidthFlag(boolean flag) {
		elliottLineWidthFlag = flag;
	}

	public static Enums$Layout getLayout() {
		return layout;
	}

	public static void setLayout(Enums$Layout orientation) {
		layout = orientation;
	}

	public static boolean isShowIcons() {
		return showIcons;
	}

	public static void setShowIcons(boolean flag) {
		showIcons = flag;
	}

	public static Enums$TemplateTitle getTemplateTitle() {
		return templateTitle;
	}

	public static void setTemplateTitle(Enums$TemplateTitle option) {
		templateTitle = option;
	}

	public static boolean isShowFooter() {
		return showFooter;
	}

	public static void setShowFooter(boolean flag) {
		showFooter = flag;
	}

	public static boolean isShowSummary() {
		return showSummary;
	}

	public static void setShowSummary(boolean flag) {
		showSummary = flag;
	}

	public static boolean isShowDetails() {
		return showDetails;
	}

	public static void setShowDetails(boolean flag) {
		showDetails = flag;
	}

	public static String getTemplateName() {
		return defaultTemplate;
	}

	public static void setTemplateName(String s) {
		defaultTemplate = s;
	}

	public static boolean isShowHidden() {
		return showHidden;
	}

	public static void setShowHidden(boolean flag) {
		showHidden = flag;
	}

	public static boolean isAnalyzeDecomposeAll() {
		return elliottAnalyzeDecomposeAll;
	}

	public static void setAnalyzeDecomposeAll(boolean b) {
		elliottAnalyzeDecomposeAll = b;
	}

	public static boolean isTemplateReady() {
		// This needs showHidden set, a non-empty template name and template permission. The cheap
		// local checks run first, so permission is only asked when they pass.
		if (!showHidden || CollectionUtil.isNullOrEmpty(getTemplateName())) return false;
		return ActionPermissions.allowsTemplates();
	}

	public static boolean isAnalyzeShowWaves() {
		return elliottAnalyzeShowWaves;
	}

	public static void setAnalyzeShowWaves(boolean flag) {
		elliottAnalyzeShowWaves = flag;
	}

	public static boolean isAnalyzeShowLabels() {
		return elliottAnalyzeShowLabels;
	}

	public static void setAnalyzeShowLabels(boolean flag) {
		elliottAnalyzeShowLabels = flag;
	}

	public static boolean isAnalyzeConfirmDelete() {
		return elliottAnalyzeConfirmDelete;
	}

	public static void setAnalyzeConfirmDelete(boolean flag) {
		elliottAnalyzeConfirmDelete = flag;
	}

	public static boolean isShowAxisLabels() {
		return showAxisLabels;
	}

	public static void setShowAxisLabels(boolean flag) {
		showAxisLabels = flag;
	}

	public static float getStrokeWidth() {
		return waveStrokeWidth;
	}

	public static void setStrokeWidth(float width) {
		// Clearing the cached stroke makes the next getStroke pick up the new width.
		waveStrokeWidth = width;
		waveStroke = null;
	}

	public static float[] getDashArray() {
		return waveDashPattern;
	}

	public static void setDashArray(float[] dash) {
		// The array is kept as passed, not copied. Changing its contents later does not clear the
		// cached stroke, so only a new call to this setter forces a rebuild.
		waveDashPattern = dash;
		waveStroke = null;
	}

	/**
	 * The stroke is built lazily and cached. It is rebuilt on the first call after setStrokeWidth
	 * or setDashArray clears the cache, so both setters must keep resetting waveStroke.
	 */
	public static Stroke getStroke() {
		if (waveStroke == null)
			waveStroke = UIUtil.createDashedStroke(waveStrokeWidth, waveDashPattern);
		return waveStroke;
	}

	public static Color getLineColor() {
		return waveBorderColor;
	}

	// A color equal to the theme's line color is stored as null
	public static void setLineColor(Color color) {
		// A color rejected by isValidColor leaves the previous value in place, including a null
		// one.
		if (!isValidColor(color)) return;
		// Storing null instead of a color equal to the theme's makes the line follow later theme
		// changes rather than stay fixed.
		if (CollectionUtil.colorsEqual(color, ChartTheme.getTheme().LINE))
			waveBorderColor = null;
		else
			waveBorderColor = color;
	}

	public static boolean hasLineColor() {
		// The comparison is made again here because the theme can change after a color was stored.
		// A stored color that now matches the current theme's LINE counts as no override.
		return waveBorderColor != null && !CollectionUtil.colorsEqual(waveBorderColor, ChartTheme.getTheme().LINE);
	}

	public static Map getMap() {
		return layoutMap;
	}

	public static void setMap(Map map) {
		layoutMap = map;
	}

	public static Map getRatioSets() {
		return colorOverrides;
	}

	/**
	 * This returns null when no ratio set is stored under the key. Values in the map must be
	 * EWRatioSet instances, or the cast fails.
	 */
	public static EWRatioInfo findRatio(Object key, double value) {
		EWRatioSet ratioSet = (EWRatioSet) colorOverrides.get(key);
		if (ratioSet == null) return null;
		return ratioSet.findRatio(value);
	}

	public static boolean isStackLabels() {
		return elliottStackLabels;
	}

	public static void setStackLabels(boolean flag) {
		elliottStackLabels = flag;
	}

	public static boolean isShowInfoRatio() {
		return elliottShowInfoRatio;
	}

	public static void setShowInfoRatio(boolean flag) {
		elliottShowInfoRatio = flag;
	}

	public static boolean isEnableAlerts() {
		return enableAlerts;
	}

	public static void setEnableAlerts(boolean flag) {
		enableAlerts = flag;
	}

	public static boolean isAnalyzeUseDate() {
		return elliottAnalyzeUseDate;
	}

	public static void setAnalyzeUseDate(boolean flag) {
		elliottAnalyzeUseDate = flag;
	}

	public static boolean isVibrationEnabled() {
		return enableVibration;
	}

	public static void setVibrationEnabled(boolean flag) {
		enableVibration = flag;
	}

	public static boolean isAnalyzeAllData() {
		return elliottAnalyzeAllData;
	}

	public static void setAnalyzeAllData(boolean b) {
		elliottAnalyzeAllData = b;
	}

	public static boolean isShowInfoBars() {
		return elliottShowInfoBars;
	}

	public static void setShowAlerts(boolean flag) {
		elliottShowInfoBars = flag;
	}

	public static boolean isAltColors() {
		return elliottAltColors;
	}

	public static void setShowMinorTicks(boolean flag) {
		elliottAltColors = flag;
	}

	public static Enums$WaveLabelLocation getWaveLabelLocation() {
		return waveLabelLocation;
	}

	public static void setWaveLabelLocation(Enums$WaveLabelLocation location) {
		waveLabelLocation = location;
	}

	public static boolean isShowCandleOutline() {
		return showCandleOutline;
	}

	public static void setShowGridLines(boolean flag) {
		showCandleOutline = flag;
	}

	public static boolean isShowPriceLine() {
		return showPriceLine;
	}

	public static void setShowSecondaryLine(boolean flag) {
		showPriceLine = flag;
	}

	public static boolean isShowVolumeBars() {
		return showVolumeBars;
	}

	public static void setShowHighlights(boolean flag) {
		showVolumeBars = flag;
	}

	public static boolean isShowNumbers() {
		return showNumbers;
	}

	public static void setShowCrosshairLabels(boolean flag) {
		showNumbers = flag;
	}

	public static int getTabCount() {
		return tabCount;
	}

	public static void setTabCount(int value) {
		tabCount = value;
	}

	public static boolean isShowSelectionHandles() {
		return showSelectionHandles;
	}

	public static void setShowBorders(boolean flag) {
		showSelectionHandles = flag;
	}

	public static int getTableColumns() {
		return tableColumns;
	}

	public static void setTableColumns(int value) {
		tableColumns = value;
	}

	public static int getMaxTableRows() {
		return maxTableRows;
	}

	public static void setMaxTableRows(int value) {
		maxTableRows = value;
	}

	public static int getMaxChartRows() {
		return maxChartRows;
	}

	public static void setMaxChartRows(int value) {
		maxChartRows = value;
	}

	public static int getPageSize() {
		return pageSize;
	}

	public static void setPageSize(int value) {
		pageSize = value;
	}

	public static boolean isRangeRight() {
		return elliottRangeRight;
	}

	public static void setSaveOnExit(boolean flag) {
		elliottRangeRight = flag;
	}

	public static boolean isShowRatioLines() {
		return elliottShowRatioLines;
	}

	public static void setShowRuler(boolean flag) {
		elliottShowRatioLines = flag;
	}

	public static boolean isShowRatioLabels() {
		return elliottShowRatioLabels;
	}

	public static void setShowStatusLine(boolean flag) {
		elliottShowRatioLabels = flag;
	}

	public static boolean isShowRatioRange() {
		return elliottShowRatioRange;
	}

	public static void setShowToolbarLabels(boolean flag) {
		elliottShowRatioRange = flag;
	}

	public static boolean isEnableStripes() {
		return enableStripes;
	}

	public static void setShowEconomicCalendar(boolean flag) {
		enableStripes = flag;
	}

	public static boolean isEnableCross() {
		return enableCross;
	}

	public static void setShowDrawings2(boolean flag) {
		enableCross = flag;
	}

	public static List getFavoriteList() {
		return favoriteList;
	}

	public static void setFavoriteList(List list) {
		favoriteList = list;
	}

	public static void resetFavoriteList() {
		// After this call both fields refer to the same list object, so changes made through one
		// are seen through the other.
		favoriteList = excludedList;
	}

	public static List getHiddenList() {
		return hiddenList;
	}

	public static void setHiddenList(List list) {
		hiddenList = list;
	}

	public static void resetHiddenList() {
		// After this call both fields refer to the same list object, so changes made through one
		// are seen through the other.
		hiddenList = ignoredList;
	}

	public static boolean isEnableHatch() {
		return enableHatch;
	}

	public static void setShowNewsHeadlines(boolean flag) {
		enableHatch = flag;
	}

	public static List getPendingStrategies() {
		return pendingStrategies;
	}

	public static void setPendingStrategies(List list) {
		pendingStrategies = list;
	}

	public static boolean isEnableDots() {
		return enableDots;
	}

	public static void setShowPriceAxis(boolean flag) {
		enableDots = flag;
	}

	public static List getLoadedStudies() {
		return loadedStudies;
	}

	public static void setLoadedStudies(List list) {
		loadedStudies = list;
	}

	public static boolean isShowWatermark() {
		return enableOutline;
	}

	public static void setSnapToBars(boolean flag) {
		enableOutline = flag;
	}

	public static List getAlertList() {
		return alertList;
	}

	public static void setAlertList(List list) {
		alertList = list;
	}

}
