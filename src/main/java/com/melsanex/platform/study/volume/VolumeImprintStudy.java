/*
 * Builds a chart overlay that replays tick data into per-bar volume imprints, with an optional
 * summary profile over a chosen span and an optional totals figure. initialize declares the
 * settings tabs and the rules that enable or disable settings. calculateValues hands the work to
 * computeValues, which replays ticks from a bar boundary through a BarTickHandler, reads the bars
 * map afterwards and rebuilds every figure. onTick then feeds live ticks into currentBar and the
 * summary profile, except while the calculating flag marks a replay in progress. onDataSeriesMoved
 * rebuilds only the summary from bars already held, and clearState drops all of this shared state.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.BooleanDescriptor;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DiscreteDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.EnabledDependency;
import com.melsanex.platform.sdk.common.desc.FontDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the study as an overlay that needs volume and bar updates; name, desc and the menu
 * values are given as keys into the rb bundle rather than as display text.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="VIMPRINT", // unique ID to distinguish it from other studies
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_VOLUME_IMPRINT",
    desc="DESC_VOLUME_IMPRINT",
    menu="MENU_OVERLAY",
    menu2="MENU_VOLUME",
    overlay=true,
    requiresVolume=true,
    requiresBarUpdates=true,
    helpLink="http://help.example/studies/volume_footprint.htm"
)
public class VolumeImprintStudy extends Study
{
  /**
   * Setting keys: each string is the name under which a descriptor below stores its value and
   * under which getSettings() reads it back, so the descriptor and every reader must use the same
   * constant.
   */
  protected static final String keyType = "type";
  protected static final String keyFont = "font";
  protected static final String keyTickInterval = "tickInterval";
  protected static final String keyImprintCount = "imprintCount";
  protected static final String keyShowAll = "showAll";
  protected static final String keyRthData = "rthData";

  protected static final String keyShowOC = "showOC";
  protected static final String keyShowBidAskVol = "showBidAskVol";
  protected static final String keyBaFilt = "baFilt";
  protected static final String keyBaFiltEnabled = "baFiltEnabled";
  protected static final String keyImbalancePer = "imbalancePer";
  protected static final String keyImbDelta1 = "imbDelta1";
  protected static final String keyImbDelta1Enabled = "imbDelta1Enabled";
  protected static final String keyImbalancePer2 = "imbalancePer2";
  protected static final String keyImbDelta2 = "imbDelta2";
  protected static final String keyImbDelta2Enabled = "imbDelta2Enabled";
  protected static final String keyImbalancePer3 = "imbalancePer3";
  protected static final String keyImbDelta3 = "imbDelta3";
  protected static final String keyImbDelta3Enabled = "imbDelta3Enabled";

  protected static final String keyAskFont = "askFont";
  protected static final String keyBidFont = "bidBont";
  protected static final String keyAskFont2 = "askFont2";
  protected static final String keyBidFont2 = "bidBont2";
  protected static final String keyAskFont3 = "askFont3";
  protected static final String keyBidFont3 = "bidBont3";

  protected static final String keyImbSLine1 = "imbSLine1";
  protected static final String keyImbRLine1 = "imbRLine1";
  protected static final String keyImbSLine2 = "imbSLine2";
  protected static final String keyImbRLine2 = "imbRLine2";
  protected static final String keyImbSLine3 = "imbSLine3";
  protected static final String keyImbRLine3 = "imbRLine3";

  protected static final String keyVpSide = "vpSide";
  protected static final String keyVpVolume = "vpVolume";
  protected static final String keyShowBidAsk = "showBidAsk";
  protected static final String keyVpBarColor = "vpBarColor";
  protected static final String keyVpBidColor = "vpBidColor";
  protected static final String keyVpAskColor = "vpAskColor";
  protected static final String keyVpPocColor = "vpPOCColor";
  protected static final String keyShowVpRange = "showVPRange";
  protected static final String keyVpPerRange = "vpPerRange";
  protected static final String keyVpRangeBarColor = "vpRangeBarColor";
  protected static final String keyVpRangeFill = "vpRangeFill";
  protected static final String keyVpRangeLine = "vpRangeLine";

  protected static final String keyLineFont = "lineFont";
  protected static final String keyShowFill = "showFill";
  protected static final String keyBidColor = "bidColor";
  protected static final String keyAskColor = "askColor";
  protected static final String keyShowTotals = "showTotals";
  protected static final String keyShowVolume = "showVolume";
  protected static final String keyShowDelta = "showDelta";
  protected static final String keyShowDeltaDay = "showDeltaDay";
  protected static final String keyShowDeltaChange = "showDeltaChange";
  protected static final String keyShowMinDelta = "showMinDelta";
  protected static final String keyShowMaxDelta = "showMaxDelta";
  protected static final String keyShowDeltaPer = "showDeltaPer";
  protected static final String keyShowAvap = "showAVAP";
  protected static final String keyTotalFont = "totalFont";
  protected static final String keyPosColor = "posColor";
  protected static final String keyNegColor = "negColor";

  /**
   * Option values for the discrete choices (type, profile side, summary type and span), not
   * setting keys. getSummaryStart and getSummaryEnd use the span values as case labels, which
   * works only while these stay compile-time string constants.
   */
  protected static final String keyRight = "RIGHT";
  protected static final String keyLeft = "LEFT";
  protected static final String keyVolume = "volume";
  protected static final String keyProfile = "profile";
  protected static final String keyBidAsk = "bidAsk";
  protected static final String keyDelta = "delta";
  protected static final String keyLadder = "ladder";
  protected static final String keyPocBox = "pocBox";
  protected static final String keyNakedPoc = "nakedPOC";
  protected static final String keyBidBox = "bidBox";
  protected static final String keyAskBox = "askBox";
  protected static final String keyAbsLevel = "absLevel";

  protected static final String keyPdFont = "pdFont";
  protected static final String keyNdFont = "ndFont";
  protected static final String keyVolFont = "volFont";
  protected static final String keyBaPerFont = "baPerFont";

  protected static final String keyBidHistColor = "bidHistColor";
  protected static final String keyAskHistColor = "askHistColor";
  protected static final String keyPocLColor = "pocLColor";
  protected static final String keyValueLColor = "valueLColor";
  protected static final String keyValueRangeL = "valueRangeL";

  protected static final String keyShowSummary = "showSummary";
  protected static final String keySummaryType = "summaryType";
  protected static final String keySummaryWidth = "summaryWidth";
  protected static final String keySummarySpan = "summarySpan";

  protected static final String keyVisibleBars = "visibleBars";
  protected static final String keyDay = "day";
  protected static final String keyWeek = "week";
  protected static final String keyMonth = "month";

  /**
   * ImprintBar objects built during a replay. A HashMap keeps no order, so computeValues and
   * onDataSeriesMoved copy its values and sort them by start time before use.
   */
  Map bars = new HashMap();
  /**
   * Figures for the bars now drawn; starts as an empty list and is replaced by the list that
   * computeValues builds.
   */
  List barFigures = Collections.emptyList();
  /**
   * Bar that live ticks go into; computeValues sets it to null before each replay, and onTick
   * drops ticks while it is null.
   */
  ImprintBar currentBar;
  private SummaryProfile summaryProfile;
  private ImprintBarFigure summaryFigure;
  /**
   * The three imbalance levels, rebuilt by every computeValues run and kept in descending ratio
   * order.
   */
  List imbalances;
  /**
   * True only while computeValues runs its tick replay, so onTick does not add live ticks to bars
   * the replay is still building.
   */
  private boolean calculating = false;

  @Override
  public void initialize(Defaults defaults)
  {
    // Default font used as the base for most font settings. The imbalance fonts grow one point per
    // level: with a 12 point default, f1 is 12 point bold, f2 is 13 and f3 is 14.
    Font deff = defaults.getFont();
    // SETTINGS
    SettingsDescriptor sd = new SettingsDescriptor();
    // The descriptor is registered first; the tabs added below go into this same descriptor
    // object.
    setSettingsDescriptor(sd);

    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);

    // Each choice pairs a label from get() with the option value that is stored and later compared
    // against the key constants.
    List typeList = new ArrayList();
    typeList.add(new NVP(get("LBL_PROFILE"), keyProfile));
    typeList.add(new NVP(get("LBL_BID_ASK"), keyBidAsk));
    typeList.add(new NVP(get("LBL_LADDER"), keyLadder));
    typeList.add(new NVP(get("LBL_DELTA"), keyDelta));
    typeList.add(new NVP(get("LBL_VOLUME"), keyVolume));

    List leftRight = new ArrayList();
    leftRight.add(new NVP(get("LBL_LEFT"), keyLeft));
    leftRight.add(new NVP(get("LBL_RIGHT"), keyRight));

    List sumType = new ArrayList();
    sumType.add(new NVP(get("LBL_PROFILE"), keyProfile));
    sumType.add(new NVP(get("LBL_LADDER"), keyLadder));

    List span = new ArrayList();
    span.add(new NVP(get("LBL_VISIBLE_BARS"), keyVisibleBars));
    span.add(new NVP(get("LBL_DAY"), keyDay));
    span.add(new NVP(get("LBL_WEEK"), keyWeek));
    span.add(new NVP(get("LBL_MONTH"), keyMonth));

    SettingGroup grp = new SettingGroup("");
    tab.addGroup(grp);
    // Type spans three grid columns; tick interval ranges 1 to 999999, and imprint count 1 to 9999
    // with a default of 20 shares its row with Show All.
    grp.addRow(withGridWidth(new DiscreteDescriptor(keyType, get("LBL_TYPE"), getDefaultType(), typeList), 3));
    grp.addRow(new IntegerDescriptor(keyTickInterval, get("LBL_TICK_INTERVAL"), 1, 1, 999999, 1));
    grp.addRow(new IntegerDescriptor(keyImprintCount, get("LBL_IMPRINT_COUNT"), 20, 1, 9999, 1), new BooleanDescriptor(keyShowAll, get("LBL_SHOW_ALL"), false, false));
    grp.addRow(new BooleanDescriptor(keyRthData, get("LBL_RTH_DATA"), false));

    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    grp.addRow(new BooleanDescriptor(keyShowOC, get("LBL_SHOW_OC"), true));
    grp.addRow(new BooleanDescriptor(keyShowBidAskVol, get("LBL_SHOW_BID_ASK_VOL"), false));
    grp.addRow(new FontDescriptor(keyFont, get("LBL_FONT"), deff, defaults.getTextColor(), true));
    grp.addRow(new BooleanDescriptor(keyShowFill, get("LBL_SHOW_FILL"), true));
    grp.addRow(new ColorDescriptor(keyBidColor, get("LBL_BID_COLOR"), Util.getAlphaFill(defaults.getBarDownColor(), 160)));
    grp.addRow(new ColorDescriptor(keyAskColor, get("LBL_ASK_COLOR"), Util.getAlphaFill(defaults.getBarUpColor(), 160)));
    grp.addRow(new PathDescriptor(keyPocBox, get("LBL_POC_OUTLINE"), defaults.getYellowLine(), 1, null, true, false, true));
    grp.addRow(new PathDescriptor(keyNakedPoc, get("LBL_NAKED_POC"), defaults.getYellowLine(), 1, null, false, false, true));
    grp.addRow(new FontDescriptor(keyLineFont, get("LBL_LINE_FONT"), deff, null, false, false, true));
    // Bid/ask filter threshold (default 100) sits on one row with its own enable flag, which the
    // dependency further down ties it to.
    grp.addRow(new IntegerDescriptor(keyBaFilt, get("LBL_BID_ASK_FILTER"), 100, 1, 999999, 1), new BooleanDescriptor(keyBaFiltEnabled, get("LBL_ENABLED"), false, false));

    tab = new SettingTab(get("TAB_IMBALANCE"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    // Each level's font derives from the previous one, so a larger ratio level is drawn in a
    // larger font.
    Font f1 = deff.deriveFont(Font.BOLD);
    Font f2 = f1.deriveFont(f1.getSize2D() + 1F);
    Font f3 = f2.deriveFont(f2.getSize2D() + 1F);
    // Each imbalance level has a percentage (200, 300, 400 by default) that computeValues divides
    // by 100 into a ratio, a delta filter with its own enable flag, ask and bid fonts, and two
    // line paths.
    grp.addRow(new IntegerDescriptor(keyImbalancePer, get("LBL_IMBALANCE_PER"), 200, 1, 9999, 1),
        new IntegerDescriptor(keyImbDelta1, get("LBL_IMB_DELTA_FILTER"), 100, 1, 9999, 1),
        new BooleanDescriptor(keyImbDelta1Enabled, get("LBL_ENABLED"), false, false));
    grp.addRow(withGridWidth(new FontDescriptor(keyAskFont, get("LBL_ASK_FONT"), f1, defaults.getGreenLine(), true, false, true), 4));
    grp.addRow(withGridWidth(new FontDescriptor(keyBidFont, get("LBL_BID_FONT"), f1, defaults.getRedLine(), true, false, true), 4));
    grp.addRow(new PathDescriptor(keyImbRLine1, get("LBL_IMB_RLINE1"), defaults.getRedLine(), 2, null, false, false, true));
    grp.addRow(new PathDescriptor(keyImbSLine1, get("LBL_IMB_SLINE1"), defaults.getGreenLine(), 2, null, false, false, true));

    grp.addRow(new IntegerDescriptor(keyImbalancePer2, get("LBL_IMBALANCE_PER2"), 300, 1, 9999, 1),
        new IntegerDescriptor(keyImbDelta2, get("LBL_IMB_DELTA_FILTER2"), 100, 1, 9999, 1),
        new BooleanDescriptor(keyImbDelta2Enabled, get("LBL_ENABLED"), false, false));
    grp.addRow(withGridWidth(new FontDescriptor(keyAskFont2, get("LBL_ASK_FONT2"), f2, defaults.getGreenLine(), true, false, true), 4));
    grp.addRow(withGridWidth(new FontDescriptor(keyBidFont2, get("LBL_BID_FONT2"), f2, defaults.getRedLine(), true, false, true), 4));
    grp.addRow(new PathDescriptor(keyImbRLine2, get("LBL_IMB_RLINE2"), defaults.getRedLine(), 2, null, false, false, true));
    grp.addRow(new PathDescriptor(keyImbSLine2, get("LBL_IMB_SLINE2"), defaults.getGreenLine(), 2, null, false, false, true));

    grp.addRow(new IntegerDescriptor(keyImbalancePer3, get("LBL_IMBALANCE_PER3"), 400, 1, 9999, 1),
        new IntegerDescriptor(keyImbDelta3, get("LBL_IMB_DELTA_FILTER3"), 100, 1, 9999, 1),
        new BooleanDescriptor(keyImbDelta3Enabled, get("LBL_ENABLED"), false, false));
    grp.addRow(withGridWidth(new FontDescriptor(keyAskFont3, get("LBL_ASK_FONT3"), f3, defaults.getGreenLine(), true, false, true), 4));
    grp.addRow(withGridWidth(new FontDescriptor(keyBidFont3, get("LBL_BID_FONT3"), f3, defaults.getRedLine(), true, false, true), 4));
    grp.addRow(new PathDescriptor(keyImbRLine3, get("LBL_IMB_RLINE3"), defaults.getRedLine(), 2, null, false, false, true));
    grp.addRow(new PathDescriptor(keyImbSLine3, get("LBL_IMB_SLINE3"), defaults.getGreenLine(), 2, null, false, false, true));

    // Absorption level defaults to 3; a dependency below enables it only while the bid or the ask
    // outline is on.
    grp.addRow(new IntegerDescriptor(keyAbsLevel, get("LBL_ABSORPTION_LEVEL"), 3, 1, 9999, 1));
    grp.addRow(new PathDescriptor(keyBidBox, get("LBL_BID_OUTLINE"), defaults.getRedLine(), 1, null, true, false, true));
    grp.addRow(new PathDescriptor(keyAskBox, get("LBL_ASK_OUTLINE"), defaults.getGreenLine(), 1, null, true, false, true));

    tab = new SettingTab(get("LBL_VOLUME_PROFILE"));
    sd.addTab(tab);

    grp = new SettingGroup(get("LBL_DISPLAY"));
    tab.addGroup(grp);
    // The profile side defaults to left; the options are the keyLeft and keyRight values.
    grp.addRow(new DiscreteDescriptor(keyVpSide, get("LBL_VP_SIDE"), keyLeft, leftRight));
    grp.addRow(new ColorDescriptor(keyVpBarColor, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getBlue(), 160)));
    grp.addRow(new ColorDescriptor(keyVpPocColor, get("LBL_POC_BAR_COLOR"), Util.getAlphaFill(defaults.getOrange(), 160), true, true));
    grp.addRow(new BooleanDescriptor(keyShowBidAsk, get("LBL_SHOW_BID_ASK"), true));
    grp.addRow(new ColorDescriptor(keyVpBidColor, get("LBL_BID_COLOR"), defaults.getRed()));
    grp.addRow(new ColorDescriptor(keyVpAskColor, get("LBL_ASK_COLOR"), defaults.getGreen()));
    grp.addRow(new FontDescriptor(keyVpVolume, get("LBL_VOLUME_TOTALS"), deff, defaults.getLineColor(), false, false, true));

    grp = new SettingGroup(get("LBL_VALUE_AREA"));
    tab.addGroup(grp);
    grp.addRow(new BooleanDescriptor(keyShowVpRange, get("LBL_SHOW_VALUE_AREA"), false));
    // Value area percentage runs from 1 to 100 in steps of 0.1, default 70.
    grp.addRow(new DoubleDescriptor(keyVpPerRange, get("LBL_PERCENT_RANGE"), 70D, 1D, 100D, 0.1D));
    grp.addRow(new ColorDescriptor(keyVpRangeBarColor, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getGrey(), 160), true, true));
    // The range line is dashed with a 3 on, 3 off pattern.
    grp.addRow(new PathDescriptor(keyVpRangeLine, get("LBL_RANGE_LINE"), defaults.getLineColor(), 1, new float[] { 3, 3 }, true, false, true));
    grp.addRow(new ColorDescriptor(keyVpRangeFill, get("LBL_RANGE_FILL"), Util.getAlphaFill(defaults.getGrey()), true, true));

    tab = new SettingTab(get("TAB_LADDER"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    grp.addRow(new ColorDescriptor(keyBidHistColor, get("LBL_BID_HIST_COLOR"), Util.getAlphaFill(defaults.getGrey(), 160), true, true));
    grp.addRow(new ColorDescriptor(keyAskHistColor, get("LBL_ASK_HIST_COLOR"), Util.getAlphaFill(defaults.getBlue(), 160), true, true));
    grp.addRow(new ColorDescriptor(keyPocLColor, get("LBL_POC_LADDER_COLOR"), Util.getAlphaFill(defaults.getYellow(), 160), true, true));
    grp.addRow(new ColorDescriptor(keyValueLColor, get("LBL_VALUE_LADDER_COLOR"), Util.getAlphaFill(defaults.getGrey(), 160), true, true));
    // Ladder value range uses the same 70 percent default and 1 to 100 range as the profile value
    // area.
    grp.addRow(new DoubleDescriptor(keyValueRangeL, get("LBL_PERCENT_RANGE"), 70D, 1D, 100D, 0.1D));

    tab = new SettingTab(get("TAB_SUMMARY"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    // Summary is off by default; when on, its span also decides how far back getMinStartTime asks
    // for data.
    grp.addRow(new BooleanDescriptor(keyShowSummary, get("LBL_SHOW_SUMMARY"), false));
    grp.addRow(new DiscreteDescriptor(keySummaryType, get("LBL_TYPE"), keyProfile, sumType));
    grp.addRow(new IntegerDescriptor(keySummaryWidth, get("LBL_SUMMARY_WIDTH"), 150, 1, 999, 1));
    grp.addRow(new DiscreteDescriptor(keySummarySpan, get("LBL_SUMMARY_SPAN"), keyVisibleBars, span));

    tab = new SettingTab(get("TAB_CANDLE_TOTALS"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    // Candle total fonts are one point above the default font, except the bid/ask percent font,
    // which is one point below.
    grp.addRow(new FontDescriptor(keyPdFont, get("LBL_POS_DELTA_FONT"), deff.deriveFont(deff.getSize2D() + 1F), defaults.getGreenLine(), true, false, true));
    grp.addRow(new FontDescriptor(keyNdFont, get("LBL_NEG_DELTA_FONT"), deff.deriveFont(deff.getSize2D() + 1F), defaults.getRedLine(), true, false, true));
    grp.addRow(new FontDescriptor(keyVolFont, get("LBL_VOL_FONT"), deff.deriveFont(deff.getSize2D() + 1F), defaults.getLineColor(), true, false, true));
    grp.addRow(new FontDescriptor(keyBaPerFont, get("LBL_BID_ASK_PER_FONT"), deff.deriveFont(deff.getSize2D() - 1F), defaults.getLineColor(), true, false, true));

    tab = new SettingTab(get("TAB_TOTALS"));
    sd.addTab(tab);

    grp = new SettingGroup("");
    tab.addGroup(grp);
    grp.addRow(new BooleanDescriptor(keyShowTotals, get("LBL_SHOW_TOTALS"), false));
    grp.addRow(new BooleanDescriptor(keyShowVolume, get("LBL_SHOW_VOLUME"), true));
    grp.addRow(new BooleanDescriptor(keyShowDelta, get("LBL_SHOW_DELTA"), true));
    grp.addRow(new BooleanDescriptor(keyShowDeltaChange, get("LBL_SHOW_DELTA_CHANGE"), true));
    grp.addRow(new BooleanDescriptor(keyShowMinDelta, get("LBL_SHOW_MIN_DELTA"), false));
    grp.addRow(new BooleanDescriptor(keyShowMaxDelta, get("LBL_SHOW_MAX_DELTA"), false));
    grp.addRow(new BooleanDescriptor(keyShowDeltaPer, get("LBL_SHOW_DELTA_PER"), false));
    grp.addRow(new BooleanDescriptor(keyShowAvap, get("LBL_SHOW_AVAP"), false));
    grp.addRow(new FontDescriptor(keyTotalFont, get("LBL_FONT"), defaults.getFont()));
    grp.addRow(new ColorDescriptor(keyPosColor, get("LBL_POSITIVE_COLOR"), Util.getAlphaFill(defaults.getBarUpColor(), 160), true, true));
    grp.addRow(new ColorDescriptor(keyNegColor, get("LBL_NEGATIVE_COLOR"), Util.getAlphaFill(defaults.getBarDownColor(), 160), true, true));

    // The leading false reverses the rule: imprint count is enabled only while Show All is off,
    // matching computeValues, which ignores the count when Show All is set.
    EnabledDependency dep = new EnabledDependency(false, keyShowAll, new String[] { keyImprintCount });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyShowVpRange, new String[] { keyVpRangeBarColor, keyVpPerRange, keyVpRangeLine, keyVpRangeFill });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyShowBidAsk, new String[] { keyVpBidColor, keyVpAskColor });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyShowFill, new String[] { keyBidColor, keyAskColor });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyBidBox, new String[] { keyAbsLevel });
    // Or-compare with a second source, so the absorption level is enabled when either the bid
    // outline or the ask outline is on.
    dep.setOrCompare(true);
    dep.setSource2(keyAskBox);
    sd.addDependency(dep);
    dep = new EnabledDependency(keyShowTotals, new String[] { keyShowVolume, keyShowDelta, keyShowDeltaDay, keyShowDeltaChange, keyShowMinDelta, keyShowMaxDelta, keyShowDeltaPer, keyShowAvap, keyTotalFont, keyPosColor, keyNegColor });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyValueLColor, new String[] { keyValueRangeL });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyShowSummary, new String[] { keySummaryType, keySummaryWidth, keySummarySpan });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyBaFiltEnabled, new String[] { keyBaFilt });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyImbDelta1Enabled, new String[] { keyImbDelta1 });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyImbDelta2Enabled, new String[] { keyImbDelta2 });
    sd.addDependency(dep);
    dep = new EnabledDependency(keyImbDelta3Enabled, new String[] { keyImbDelta3 });
    sd.addDependency(dep);

    // Type, tick interval and the RTH flag form the study's identity settings; the label shows
    // type and tick interval after the VI prefix.
    RuntimeDescriptor desc = new RuntimeDescriptor();
    setRuntimeDescriptor(desc);
    desc.setIDSettings(keyType, keyTickInterval, keyRthData);
    desc.setLabelSettings(keyType, keyTickInterval);
    desc.setLabelPrefix("VI");
  }

  /**
   * Default for the Type choice; a subclass can override it to start in another mode.
   */
  protected String getDefaultType()
  {
    return keyProfile;
  }

  /**
   * Sets the grid width and returns the same descriptor so the call can be nested inside addRow.
   */
  private SettingDescriptor withGridWidth(SettingDescriptor sd, int width)
  {
    sd.setGridWidth(width);
    return sd;
  }

  /**
   * Asks for earlier history only when a summary with a calendar span is on; for span week it
   * returns the instrument's start of the current week so data reaches back that far. With the
   * summary off or span visible bars it defers to the base class.
   */
  @Override
  public Long getMinStartTime(DataContext ctx)
  {
    Settings s = getSettings();
    String span = s.getString(keySummarySpan, keyVisibleBars);
    if (!s.getBoolean(keyShowSummary, false) || Util.compare(span, keyVisibleBars))
      return super.getMinStartTime();
    return getSummaryStart(ctx);
  }

  /**
   * Maps the span option to a start time: visible bars use the series' visible start, while day,
   * week and month use the instrument calendar at the context's current time with the RTH setting.
   * Any other span value falls back to the start of the day.
   */
  private long getSummaryStart(DataContext ctx)
  {
    Settings s = getSettings();
    String span = s.getString(keySummarySpan, keyVisibleBars);
    Instrument instr = ctx.getInstrument();
    boolean rth = getSettings().getBoolean(keyRthData, false);
    switch (span)
    {
      case keyVisibleBars:
        return ctx.getDataSeries().getVisibleStartTime();
      case keyDay:
        return instr.getStartOfDay(ctx.getCurrentTime(), rth);
      case keyWeek:
        return instr.getStartOfWeek(ctx.getCurrentTime(), rth);
      case keyMonth:
        return instr.getStartOfMonth(ctx.getCurrentTime(), rth);
    }
    return instr.getStartOfDay(ctx.getCurrentTime(), rth);
  }

  /**
   * Mirror of getSummaryStart that returns the matching end time, so both ends of a span come from
   * the same span option and RTH flag.
   */
  private long getSummaryEnd(DataContext ctx)
  {
    Settings s = getSettings();
    String span = s.getString(keySummarySpan, keyVisibleBars);
    Instrument instr = ctx.getInstrument();
    boolean rth = getSettings().getBoolean(keyRthData, false);
    switch (span)
    {
      case keyVisibleBars:
        return ctx.getDataSeries().getVisibleEndTime();
      case keyDay:
        return instr.getEndOfDay(ctx.getCurrentTime(), rth);
      case keyWeek:
        return instr.getEndOfWeek(ctx.getCurrentTime(), rth);
      case keyMonth:
        return instr.getEndOfMonth(ctx.getCurrentTime(), rth);
    }
    return instr.getEndOfDay(ctx.getCurrentTime(), rth);
  }

  /** Resets all computed bars, the summary and the figures. */
  @Override
  public void clearState()
  {
    // The base state resets first, then figures are removed, then the map and references that
    // computeValues and onTick read are dropped.
    super.clearState();
    clearFigures();
    bars.clear();
    currentBar = null;
    summaryProfile = null;
    summaryFigure = null;
    barFigures.clear();
  }

  /** This is called when new tick data is received */
  @Override
  public void onTick(final DataContext ctx, Tick tick)
  {
    // Ticks are skipped while a replay runs and when they fall outside trading hours for the
    // chosen RTH setting.
    Settings s = getSettings();
    Instrument instru = ctx.getInstrument();
    boolean rth = s.getBoolean(keyRthData, false);
    if (calculating || !instru.isInsideTradingHours(tick.getTime(), rth))
      return;

    DataSeries series = ctx.getDataSeries();
    BarSize barSize = series.getBarSize();

    // Reading the field once means the null check and the calls below see the same bar even if
    // computeValues resets the field meanwhile.
    ImprintBar bar = currentBar;
    if (bar == null)
      return;

    // A tick is taken while the bar has not ended by the context's current time, or when the bar
    // starts at the series start time.
    if (bar.getEndTime() > ctx.getCurrentTime() || bar.getStartTime() == series.getStartTime())
    {
      bar.addTick(tick);
      // For bars without a fixed size, the end time follows the last tick, so the bar stretches as
      // ticks arrive.
      if (!barSize.isFixedSize())
        bar.setEndTime(tick.getTime());

      // The summary takes the tick only while its end time is still after the current time; once a
      // day span has ended, later ticks no longer change it.
      if (summaryProfile != null && summaryProfile.getEndTime() > ctx.getCurrentTime())
        summaryProfile.addTick(tick);
    }
  }

  /**
   * Rebuilds only the summary, because a visible-bars span moves with the view. It reuses the bars
   * already in the map without replaying ticks.
   */
  @Override
  public void onDataSeriesMoved(DataContext ctx)
  {
    super.onDataSeriesMoved(ctx);
    if (!getSettings().getBoolean(keyShowSummary, false))
      return;

    SummaryProfile profile = new SummaryProfile(getSummaryStart(ctx), getSummaryEnd(ctx), ctx.getInstrument(), getSettings().getInteger(keyTickInterval, 1));
    List<ImprintBar> l = new ArrayList<ImprintBar>(bars.values());
    l.sort((b1, b2) -> { return Long.compare(b1.getStartTime(), b2.getStartTime()); });
    profile.addBars(l);
    this.summaryProfile = profile;
    // The old summary figure is removed before the new one is added, so only one summary is drawn.
    removeFigure(summaryFigure);
    summaryFigure = createBarFigure(summaryProfile);
    addFigure(summaryFigure);
  }

  /**
   * Empty series are skipped; otherwise the work goes to Util.schedule, so the tick replay in
   * computeValues does not run inside this call.
   */
  @Override
  protected void calculateValues(DataContext ctx)
  {
    if (ctx.getDataSeries().size() == 0)
      return;
    Util.schedule(() ->
    {
      computeValues(ctx);
    });
  }

  private void computeValues(DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Settings sd = getSettings();
    // Checked again because the scheduled task runs later, when the series may differ from what
    // calculateValues saw.
    if (series.size() == 0)
      return;

    // Percentages become ratios, so 200 gives 2.0. Sorting by descending ratio puts the defaults
    // in the order 4.0, 3.0, 2.0, with the strictest level first.
    List<ImbalanceLevel> l = new ArrayList<>();
    l.add(new ImbalanceLevel(this, sd.getFont(keyBidFont), sd.getFont(keyAskFont), sd.getPath(keyImbSLine1), sd.getPath(keyImbRLine1), (double) sd.getInteger(keyImbalancePer, 200) / 100, sd.getInteger(keyImbDelta1, 100), sd.getBoolean(keyImbDelta1Enabled, false)));
    l.add(new ImbalanceLevel(this, sd.getFont(keyBidFont2), sd.getFont(keyAskFont2), sd.getPath(keyImbSLine2), sd.getPath(keyImbRLine2), (double) sd.getInteger(keyImbalancePer2, 300) / 100, sd.getInteger(keyImbDelta2, 100), sd.getBoolean(keyImbDelta2Enabled, false)));
    l.add(new ImbalanceLevel(this, sd.getFont(keyBidFont3), sd.getFont(keyAskFont3), sd.getPath(keyImbSLine3), sd.getPath(keyImbRLine3), (double) sd.getInteger(keyImbalancePer3, 400) / 100, sd.getInteger(keyImbDelta3, 100), sd.getBoolean(keyImbDelta3Enabled, false)));
    l.sort((b1, b2) -> { return Double.compare(b2.ratio, b1.ratio); });
    imbalances = l;

    int tick = sd.getInteger(keyTickInterval, 1);
    Instrument instru = ctx.getInstrument();
    boolean rth = getSettings().getBoolean(keyRthData, false);
    int barCount = sd.getInteger(keyImprintCount, 10);
    boolean showAll = sd.getBoolean(keyShowAll, false);
    boolean summary = sd.getBoolean(keyShowSummary, false);
    long summaryStart = getSummaryStart(ctx);

    // Starts one bar before the last barCount bars: with 100 bars and a count of 20, startIndex is
    // 79. Show All starts at 0, and a count larger than the series clamps to 0.
    int startIndex = showAll ? 0 : series.size() - barCount - 1;
    if (startIndex < 0)
      startIndex = 0;
    // With a summary on, steps back until a bar ends at or before the summary start so the replay
    // covers the whole span; if bars 70 to 79 end after that start and bar 69 ends before it,
    // startIndex becomes 69.
    if (!showAll && summary)
    {
      for (int index = startIndex; index >= 0; index--)
      {
        if (series.getEndTime(index) <= summaryStart)
          break;
        startIndex--;
      }
    }

    // now make sure that we start on a bar close
    int index = startIndex;
    // Looks for the first complete bar from startIndex; if none is found before the last bar,
    // index stays at startIndex.
    for (int i = startIndex; i < series.size() - 1; i++)
    {
      if (series.isComplete(i))
      {
        // The replay begins at the bar that follows the first complete bar, which is always
        // within the series.
        index = i + 1;
        break;
      }
    }

    // The flag stays set for the whole replay so onTick ignores live ticks, and currentBar is
    // cleared so onTick drops ticks until a bar is set again.
    calculating = true;
    currentBar = null;
    // Replays from the start of bar index to five minutes past the current time (5 * 60 * 1000 =
    // 300000 ms). The tick query uses the context's RTH flag and the handler gets the RTH setting.
    instru.forEachTick(Util.getStartOfBar(series.getStartTime(index), series.getEndTime(index), instru, series.getBarSize(), rth), ctx.getCurrentTime() + 5 * 60 * 1000L, ctx.isRTH(), new BarTickHandler(this, index, series, rth));
    calculating = false;

    List<ImprintBar> barList = new ArrayList<ImprintBar>(bars.values());
    barList.sort((b1, b2) -> { return Long.compare(b1.getStartTime(), b2.getStartTime()); });

    // The summary is built from every replayed bar before trimming, so it can cover more bars than
    // are drawn.
    if (summary)
    {
      SummaryProfile profile = new SummaryProfile(getSummaryStart(ctx), getSummaryEnd(ctx), instru, tick);
      profile.addBars(barList);
      this.summaryProfile = profile;
    }
    else
      this.summaryProfile = null;

    // Keeps only the newest barCount bars: with 25 bars and a count of 20, elements 5 to 24
    // remain.
    if (!showAll && barList.size() > barCount)
      barList = barList.subList(barList.size() - barCount, barList.size());

    // Links each bar to the one before it in start order; the first kept bar gets null even when
    // older bars exist in the map.
    ImprintBar prevBar = null;
    List<ImprintBarFigure> pfList = new ArrayList<>();
    for (ImprintBar bar : barList)
    {
      bar.setPrevious(prevBar);
      prevBar = bar;
      pfList.add(createBarFigure(bar));
    }

    // Figure changes are grouped between begin and end; clearFigures also drops the previous
    // summary and totals figures before they are rebuilt.
    beginFigureUpdate();
    clearFigures();
    // The totals figure is anchored at the end time of the newest kept bar and is added only when
    // at least one bar exists.
    if (!Util.isEmpty(barList) && sd.getBoolean(keyShowTotals, false))
    {
      ImprintBar bar = barList.get(barList.size() - 1);
      addFigure(new TotalsFigure(this, bar.getEndTime()));
    }

    if (summary)
    {
      summaryFigure = createBarFigure(summaryProfile);
      addFigure(summaryFigure);
    }

    // The new list replaces the old one only after the figures are rebuilt, and each figure is
    // then added in start order.
    barFigures = pfList;
    for (ImprintBarFigure pf : pfList)
      addFigure(pf);
    endFigureUpdate();
  }

  /** Returns white, black or the default line color so that labels contrast with the provided color */
  Color getLabelColor(Color c, DrawContext ctx)
  {
    // Sums red, green and blue (0 to 765): below 200 counts as dark and gets white, above 360
    // counts as light and gets black. For example, (100,100,100) sums to 300 and keeps the default
    // line color.
    Color best = ctx.getDefaults().getLineColor();
    if (c == null)
      return best;
    int val = c.getBlue() + c.getRed() + c.getGreen();
    if (val < 200)
      return Color.WHITE;
    if (val > 360)
      return Color.BLACK;
    return best;
  }

  /** Override this to customize the bar figure */
  protected ImprintBarFigure createBarFigure(ImprintBar bar)
  {
    return new ImprintBarFigure(this, bar);
  }
}
