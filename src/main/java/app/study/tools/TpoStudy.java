/*
 * Draws a time price opportunity overlay from tick data. initialize declares the settings tabs,
 * their enable dependencies and the runtime label. calculateValues decides when to schedule
 * rebuildProfiles, which replays the instrument's ticks from a chosen bar of the timeframe series
 * through a TickVisitor and then replaces the figures with one VolumeProfileFigure per profile.
 * Between rebuilds, onTick feeds live ticks into currentProfile and currentVolumeProfile. The two
 * profile maps, the current-profile fields and the updating flag are the shared state; updating is
 * raised during the replay so onTick ignores live ticks while it runs, and clearState resets all
 * of it.
 */
package app.study.tools;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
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
import com.melsanex.platform.sdk.common.desc.TimeFrameDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.volume.ImprintBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@StudyHeader(
    namespace = "com.melsanex",
    id = "TPO",
    rb = "com.melsanex.platform.study.nls.strings",
    name = "TITLE_TPO",
    desc = "DESC_TPO",
    menu = "MENU_OVERLAY",
    menu2 = "MENU_VOLUME",
    overlay = true,
    requiresVolume = true,
    requiresBarUpdates = true,
    helpLink = "http://www.charting.example/studies/time_price_opportunity.htm")
public class TpoStudy extends Study
{
  /**
   * Keys under which each setting is stored; the descriptors below register them and the
   * calculation methods read them back through getSettings.
   */
  final static String TIMEFRAME = "timeframe", WIDTH="width", TPO_COUNT = "tpoCount", SHOW_ALL = "showAll", RTH_DATA = "rthData", ALIGN = "align";
  final static String CELL_GRADIENT = "cellGradient", BAR_COLOR="barColor", POC_COLOR = "pocColor", POC_TYPE = "pocType";
  final static String SUB_INTERVAL = "subInterval", TICK_INTERVAL = "tickInterval", LETTER_FONT = "letterFont", CLOSE_MARKER = "closeMarker", OPEN_MARKER = "openMarker";
  final static String OPEN_RANGE = "openRange", OR_ENABLED = "orEnabled", OR_COLOR="orColor";
  final static String IB_RANGE = "ibRange", IBR_ENABLED = "ibrEnabled", IBR_COLOR = "ibrColor";
  final static String IBR_EXT1 = "ibrExt1", IBR_TOP1 = "ibrTop1", IBR_BOTTOM1 = "ibrBottom1";
  final static String IBR_EXT2 = "ibrExt2", IBR_TOP2 = "ibrTop2", IBR_BOTTOM2 = "ibrBottom2";
  final static String IBR_EXT3 = "ibrExt3", IBR_TOP3 = "ibrTop3", IBR_BOTTOM3 = "ibrBottom3";
  final static String IBR_EXT4 = "ibrExt4", IBR_TOP4 = "ibrTop4", IBR_BOTTOM4 = "ibrBottom4";
  final static String ROW_TOTALS = "rowTotals", MID_LINE="midLine", POC_LINE = "pocLine",  VP_POC_LINE = "vpPocLine", HIGH_LINE = "highLine", LOW_LINE = "lowLine", LINE_FONT = "lineFont";
  final static String SHOW_RANGE = "showRange", PER_RANGE = "perRange", RANGE_TYPE = "rangeType", RANGE_BAR_COLOR = "rangeBarColor", RANGE_FILL = "rangeFill", RANGE_LINE = "rangeLine";
  /**
   * Option values for the discrete settings: VOLUME and TIME are the choices for the POC type and
   * the value area range type, LEFT and RIGHT for the volume profile side.
   */
  final static String VOLUME_VALUE = "VOLUME", TIME_VALUE = "TIME", RIGHT_VALUE = "RIGHT", LEFT_VALUE = "LEFT";
  // Volume profile
  final static String SHOW_VP = "showVP", VP_SIDE = "vpSide", VP_VOLUME = "vpVolume", VP_WIDTH = "vpWidth", VP_BAR_COLOR = "vpBarColor", SHOW_BID_ASK = "showBidAsk",
    VP_BID_COLOR = "vpBidColor", VP_ASK_COLOR = "vpAskColor", VP_POC_COLOR="vpPOCColor";
  final static String SHOW_VP_RANGE = "showVPRange", VP_PER_RANGE = "vpPerRange", VP_RANGE_BAR_COLOR = "vpRangeBarColor", VP_RANGE_FILL = "vpRangeFill", VP_RANGE_LINE = "vpRangeLine";
  // Sessions
  final static String SESSION1="s1", SESSION1_COLOR="s1Color", SESSION2="s2", SESSION2_COLOR="s2Color", SESSION3="s3", SESSION3_COLOR="s3Color";

  @Override
  public void initialize(Defaults defaults)
  {
    // The descriptor is set on the study first, and the remaining tabs and dependencies are then
    // added to this same sd object.
    SettingsDescriptor sd = new SettingsDescriptor();
    SettingTab tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);


    // Shared by the POC type and value area range type settings, so both offer the same volume or
    // time choice.
    List<NVP> pocOptions = new ArrayList();
    pocOptions.add(new NVP(get("LBL_VOLUME"), VOLUME_VALUE));
    pocOptions.add(new NVP(get("LBL_TIME"), TIME_VALUE));

    List<NVP> sideOptions = new ArrayList();
    sideOptions.add(new NVP(get("LBL_LEFT"), LEFT_VALUE));
    sideOptions.add(new NVP(get("LBL_RIGHT"), RIGHT_VALUE));

    // General
    SettingGroup group = new SettingGroup("");
    group.addRow(withGridWidth(new BarSizeDescriptor(TIMEFRAME, get("LBL_TIMEFRAME"), BarSize.getBarSize(1440)), 2));
    group.addRow(new IntegerDescriptor(TICK_INTERVAL, get("LBL_TICK_INTERVAL"), 1, 1, 999999, 1));
    // Defaults to 30 and accepts 1 to 9999, but rebuildProfiles refuses to build when this is
    // larger than the timeframe's interval minutes.
    group.addRow(new IntegerDescriptor(SUB_INTERVAL, get("LBL_SUB_INTERVAL"), 30, 1, 9999, 1));
    // Defaults to 3 and is read by rebuildProfiles both to pick the first bar to replay and to
    // trim the drawn list, unless show all is set.
    group.addRow(new IntegerDescriptor(TPO_COUNT, get("LBL_TPO_COUNT"), 3, 1, 9999, 1), new BooleanDescriptor(SHOW_ALL, get("LBL_SHOW_ALL"), false, false));
    group.addRow(new BooleanDescriptor(RTH_DATA, get("LBL_RTH_DATA"), false));
    tab.addGroup(group);

    // Display
    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);

    group = new SettingGroup("");
    tab.addGroup(group);
    group.addRow(new BooleanDescriptor(CELL_GRADIENT, get("LBL_CELL_GRADIENT"), true));
    group.addRow(withGridWidth(new ColorDescriptor(BAR_COLOR, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getBlue(), 160)),3));
    group.addRow(new DiscreteDescriptor(POC_TYPE, get("LBL_TPO_POC"), TIME_VALUE, pocOptions),
        withGridWidth(new ColorDescriptor(POC_COLOR, "", Util.getAlphaFill(defaults.getOrange(), 160), true, true), 3));
    group.addRow(new IntegerDescriptor(WIDTH, get("LBL_CELL_WIDTH"), 10, 1, 9999, 1));
    group.addRow(withGridWidth(new FontDescriptor(LETTER_FONT, get("LBL_LETTERS"), defaults.getFont(), defaults.getLineColor(), true, false, true), 4));
    group.addRow(withGridWidth(new ColorDescriptor(OPEN_MARKER, get("LBL_OPEN_MARKER"), defaults.getBlue(), true, true), 3));
    group.addRow(withGridWidth(new ColorDescriptor(CLOSE_MARKER, get("LBL_CLOSE_MARKER"), defaults.getRed(), true, true), 3));
    group.addRow(withGridWidth(new FontDescriptor(ROW_TOTALS, get("LBL_ROW_TOTALS"), defaults.getFont(), defaults.getLineColor(), true, false, true), 4));

    // Lines
    group.addRow(withGridWidth(new FontDescriptor(LINE_FONT, get("LBL_LINE_FONT"), defaults.getFont(), null, false, true, true), 4));
    group.addRow(withGridWidth(new PathDescriptor(MID_LINE, get("LBL_MIDPOINT"),
        defaults.getRedLine(), 1.0f,  null, false, false, true), 4));
    group.addRow(withGridWidth(new PathDescriptor(POC_LINE, get("LBL_POC_LINE"),
        defaults.getGreenLine(), 1.0f,  null, false, false, true), 4));
    group.addRow(withGridWidth(new PathDescriptor(HIGH_LINE, get("LBL_HIGH_LINE"),
        defaults.getBlueLine(), 1.0f,  null, false, false, true), 4));
    group.addRow(withGridWidth(new PathDescriptor(LOW_LINE, get("LBL_LOW_LINE"),
        defaults.getBlueLine(), 1.0f,  null, false, false, true), 4));

    // IBR
    tab = new SettingTab(get("TAB_IBR"));
    sd.addTab(tab);
    group = new SettingGroup("");
    tab.addGroup(group);
    group.addRow(new IntegerDescriptor(OPEN_RANGE, get("LBL_OPEN_RANGE"), 5, 1, 99, 1),
        new ColorDescriptor(OR_COLOR, "", defaults.getGreen()), new BooleanDescriptor(OR_ENABLED, get("LBL_ENABLED"), true, false));
    group.addRow(new IntegerDescriptor(IB_RANGE, get("LBL_IBR_RANGE"), 2, 1, 99, 1),
        new ColorDescriptor(IBR_COLOR, "", defaults.getYellow()), new BooleanDescriptor(IBR_ENABLED, get("LBL_ENABLED"), true, false));

    // Section 1
    group.addRow(new IntegerDescriptor(IBR_EXT1, get("LBL_IBR_EXT1"), 50, 1, 9999, 1));
    group.addRow(new PathDescriptor(IBR_TOP1, get("LBR_IBR_TOP1"), defaults.getGreenLine(), 1.0f, null, false, false, true));
    group.addRow(new PathDescriptor(IBR_BOTTOM1, get("LBR_IBR_BOT1"), defaults.getRedLine(), 1.0f, null, false, false, true));

    // Section 2
    group.addRow(new IntegerDescriptor(IBR_EXT2, get("LBL_IBR_EXT2"), 100, 1, 9999, 1));
    group.addRow(new PathDescriptor(IBR_TOP2, get("LBR_IBR_TOP2"), defaults.getGreenLine(), 1.0f, null, false, false, true));
    group.addRow(new PathDescriptor(IBR_BOTTOM2, get("LBR_IBR_BOT2"), defaults.getRedLine(), 1.0f, null, false, false, true));

    // Section 3
    group.addRow(new IntegerDescriptor(IBR_EXT3, get("LBL_IBR_EXT3"), 200, 1, 9999, 1));
    group.addRow(new PathDescriptor(IBR_TOP3, get("LBR_IBR_TOP3"), defaults.getGreenLine(), 1.0f, null, false, false, true));
    group.addRow(new PathDescriptor(IBR_BOTTOM3, get("LBR_IBR_BOT3"), defaults.getRedLine(), 1.0f, null, false, false, true));

    // Section 4
    group.addRow(new IntegerDescriptor(IBR_EXT4, get("LBL_IBR_EXT4"), 300, 1, 9999, 1));
    group.addRow(new PathDescriptor(IBR_TOP4, get("LBR_IBR_TOP4"), defaults.getGreenLine(), 1.0f, null, false, false, true));
    group.addRow(new PathDescriptor(IBR_BOTTOM4, get("LBR_IBR_BOT4"), defaults.getRedLine(), 1.0f, null, false, false, true));


    // Value area
    tab = new SettingTab(get("LBL_TPO_VALUE_AREA"));
    sd.addTab(tab);

    group = new SettingGroup("");
    tab.addGroup(group);
    group.addRow(new BooleanDescriptor(SHOW_RANGE, get("LBL_SHOW_VALUE_AREA"), false));
    group.addRow(new DoubleDescriptor(PER_RANGE, get("LBL_PERCENT_RANGE"), 70.0, 1.0, 100.0, 0.1));
    group.addRow(new DiscreteDescriptor(RANGE_TYPE, get("LBL_RANGE_TYPE"), TIME_VALUE, pocOptions));
    group.addRow(new ColorDescriptor(RANGE_BAR_COLOR, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getGrey(), 160), true, true));
    group.addRow(new PathDescriptor(RANGE_LINE, get("LBL_RANGE_LINE"), defaults.getLineColor(), 1.0f, new float[] {3,3}, true, false, true));
    group.addRow(new ColorDescriptor(RANGE_FILL, get("LBL_RANGE_FILL"), Util.getAlphaFill((defaults.getGrey())), true, true));

    // Volume profile
    tab = new SettingTab(get("LBL_TPO_VOLUME_PROFILE"));
    sd.addTab(tab);
    group = new SettingGroup("");
    group.addRow(new BooleanDescriptor(SHOW_VP, get("LBL_SHOW_VP"), false));
    tab.addGroup(group);

    group = new SettingGroup(get("LBL_DISPLAY"));
    tab.addGroup(group);
    group.addRow(new DiscreteDescriptor(VP_SIDE, get("LBL_VP_SIDE"), LEFT_VALUE, sideOptions));
    group.addRow(new IntegerDescriptor(VP_WIDTH, get("LBL_VP_WIDTH"), 100, 1, 999, 1));
    group.addRow(new ColorDescriptor(VP_BAR_COLOR, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getBlue(), 160)));
    group.addRow(new ColorDescriptor(VP_POC_COLOR, get("LBL_POC_BAR_COLOR"), Util.getAlphaFill(defaults.getOrange(), 160), true, true));
    group.addRow(new PathDescriptor(VP_POC_LINE, get("LBL_POC_LINE"), defaults.getGreenLine(), 1.0f,  null, false, false, true));
    group.addRow(new BooleanDescriptor(SHOW_BID_ASK, get("LBL_SHOW_BID_ASK"), true));
    group.addRow(new ColorDescriptor(VP_BID_COLOR, get("LBL_BID_COLOR"), defaults.getRed()));
    group.addRow(new ColorDescriptor(VP_ASK_COLOR, get("LBL_ASK_COLOR"), defaults.getGreen()));
    group.addRow(new FontDescriptor(VP_VOLUME, get("LBL_VOLUME_TOTALS"), defaults.getFont(), defaults.getLineColor(), true, false, true));

    // Volume value area
    group = new SettingGroup(get("LBL_VALUE_AREA"));
    tab.addGroup(group);
    group.addRow(new BooleanDescriptor(SHOW_VP_RANGE, get("LBL_SHOW_VALUE_AREA"), false));
    group.addRow(new DoubleDescriptor(VP_PER_RANGE, get("LBL_PERCENT_RANGE"), 70.0, 1.0, 100.0, 0.1));
    group.addRow(new ColorDescriptor(VP_RANGE_BAR_COLOR, get("LBL_BAR_COLOR"), Util.getAlphaFill(defaults.getGrey(), 160), true, true));
    group.addRow(new PathDescriptor(VP_RANGE_LINE, get("LBL_RANGE_LINE"), defaults.getLineColor(), 1.0f, new float[] {3,3}, true, false, true));
    group.addRow(new ColorDescriptor(VP_RANGE_FILL, get("LBL_RANGE_FILL"), Util.getAlphaFill((defaults.getGrey())), true, true));

    // Sessions
    tab = new SettingTab(get("LBL_TPO_SESSIONS"));
    sd.addTab(tab);
    group = new SettingGroup(get("LBL_TPO_SESSION_COLORS"));
    tab.addGroup(group);

    // Session bounds are given in milliseconds: 1000*60*60*9 is 32,400,000, which is 9 hours.
    // Session 3 runs from 17 hours to 9 hours, so its end is earlier than its start and the range
    // crosses the 24-hour mark.
    group.addRow(new TimeFrameDescriptor(SESSION1, get("LBL_TPO_SESSION1"), 1000*60*60*9, 1000*60*60*13, true, false),
        new ColorDescriptor(SESSION1_COLOR, "", defaults.getRed(), false, true));
    group.addRow(new TimeFrameDescriptor(SESSION2, get("LBL_TPO_SESSION2"), 1000*60*60*13, 1000*60*60*17, true, false),
      new ColorDescriptor(SESSION2_COLOR, "", defaults.getBlue(), false, true));
    group.addRow(new TimeFrameDescriptor(SESSION3, get("LBL_TPO_SESSION3"), 1000*60*60*17, 1000*60*60*9, true, false),
      new ColorDescriptor(SESSION3_COLOR, "", defaults.getYellow(), false, true));

    // Enable/disable dependencies
    sd.addDependency(new EnabledDependency(false, SHOW_ALL, TPO_COUNT));
    // The value area fields are enabled only while the show value area checkbox is on.
    sd.addDependency(new EnabledDependency(SHOW_RANGE, PER_RANGE, RANGE_LINE, RANGE_FILL, RANGE_TYPE));
    sd.addDependency(new EnabledDependency(IBR_ENABLED, IB_RANGE, IBR_COLOR));
    sd.addDependency(new EnabledDependency(SHOW_VP, VP_SIDE, VP_WIDTH, VP_BAR_COLOR, VP_POC_COLOR, SHOW_BID_ASK, SHOW_VP_RANGE, VP_VOLUME));

    // Volume value area fields need two sources, their own checkbox and SHOW_VP as the second
    // source, so hiding the volume profile also disables them.
    EnabledDependency dep = new EnabledDependency(SHOW_VP_RANGE, VP_RANGE_BAR_COLOR, VP_PER_RANGE, VP_RANGE_LINE, VP_RANGE_FILL);
    dep.setSource2(SHOW_VP);
    sd.addDependency(dep);
    dep = new EnabledDependency(SHOW_BID_ASK, VP_BID_COLOR, VP_ASK_COLOR);
    dep.setSource2(SHOW_VP);
    sd.addDependency(dep);
    sd.addDependency(new EnabledDependency(SESSION1_COLOR, SESSION1));
    sd.addDependency(new EnabledDependency(SESSION2_COLOR, SESSION2));
    sd.addDependency(new EnabledDependency(SESSION3_COLOR, SESSION3));
    sd.addDependency(new EnabledDependency(OR_ENABLED, OR_COLOR, OPEN_RANGE));
    sd.addDependency(new EnabledDependency(IBR_ENABLED, IB_RANGE, IBR_COLOR));
    
    // Each extension amount stays editable as long as its top or bottom line is enabled.
    dep = new EnabledDependency(IBR_TOP1, IBR_EXT1);
    dep.setSource2(IBR_BOTTOM1);
    dep.setOrCompare(true); // enabled if either source is enabled
    sd.addDependency(dep);

    dep = new EnabledDependency(IBR_TOP2, IBR_EXT2);
    dep.setSource2(IBR_BOTTOM2);
    dep.setOrCompare(true);
    sd.addDependency(dep);

    dep = new EnabledDependency(IBR_TOP3, IBR_EXT3);
    dep.setSource2(IBR_BOTTOM3);
    dep.setOrCompare(true);
    sd.addDependency(dep);

    dep = new EnabledDependency(IBR_TOP4, IBR_EXT4);
    dep.setSource2(IBR_BOTTOM4);
    dep.setOrCompare(true);
    sd.addDependency(dep);

    // Runtime
    RuntimeDescriptor desc = new RuntimeDescriptor();
    // The ID includes RTH_DATA but the label does not, so two instances that differ only in RTH
    // mode get distinct IDs and the same label text.
    desc.setIDSettings(TIMEFRAME, SUB_INTERVAL, TICK_INTERVAL, RTH_DATA);
    desc.setLabelSettings(TIMEFRAME, SUB_INTERVAL, TICK_INTERVAL);
    desc.setLabelPrefix("TPO");
    setRuntimeDescriptor(desc);
  }

  /**
   * Returns the same descriptor it was given, so a grid width can be set inline inside an addRow
   * call.
   */
  private SettingDescriptor withGridWidth(SettingDescriptor sd, int width)
  {
    sd.setGridWidth(width);
    return sd;
  }

  @Override
  public void clearState()
  {
    // Resets the replay guard so onTick can accept ticks again after the state is cleared, then
    // clears both maps and the current profiles so the next rebuild starts from nothing.
    updating = false;
    super.clearState();
    profiles.clear();
    volumeProfiles.clear();
    currentProfile = null;
    currentVolumeProfile = null;
  }

  @Override
  public void onTick(DataContext ctx, Tick tick)
  {
    Settings s = getSettings();
    Instrument instr = ctx.getInstrument();
    boolean rth = s.getBoolean(RTH_DATA, false);
    TpoProfile profile = currentProfile;
    ImprintBar volumeProfile = currentVolumeProfile;
    // Live ticks are dropped when no profile exists yet, while a replay is running, or when the
    // tick falls outside trading hours for the chosen RTH mode.
    if (profile == null || updating || !instr.isInsideTradingHours(tick.getTime(), rth)) return;
    DataSeries series = ctx.getDataSeries(s.getBarSize(TIMEFRAME));
    BarSize barSize = series.getBarSize();
    // Any other tick is ignored here and only enters a profile when the next rebuild replays it.
    if (profile.getEndTime() > ctx.getCurrentTime() || profile.getStartTime() == series.getStartTime()) // profile still open or starting with the series
    {
      profile.addTick(tick);
      // For bar sizes that are not fixed size, the profile's end is moved forward to each tick's
      // time.
      if (!barSize.isFixedSize())
        profile.extendTo(tick.getTime());
      // The volume profile is optional; when it is null only the TPO profile receives the tick.
      if (volumeProfile != null)
        volumeProfile.addTick(tick);
    }
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    Settings s = getSettings();
    BarSize barSize = s.getBarSize(TIMEFRAME);
    DataSeries series = ctx.getDataSeries(barSize);
    // With no bars in the timeframe series there is nothing to build.
    if (series.size() == 0) return;
    // A rebuild is scheduled when the timeframe matches the chart's bar size, when no profile has
    // been built yet, or when the current profile's end time has passed. It is deferred through
    // Util.schedule rather than run inside this call.
    if (barSize.equals(ctx.getChartBarSize()) || currentProfile == null || currentProfile.getEndTime() <= ctx.getCurrentTime())
      Util.schedule(() -> rebuildProfiles(ctx));
  }

  protected void rebuildProfiles(DataContext ctx)
  {
    Settings s = getSettings();
    BarSize barSize = s.getBarSize(TIMEFRAME);
    int subInterval = s.getInteger(SUB_INTERVAL, 30);
    Instrument instr = ctx.getInstrument();
    // The timeframe must hold at least one sub-interval: a 60 minute sub-interval with a 30 minute
    // timeframe logs this warning and stops, while 30 with 1440 passes.
    if (subInterval > barSize.getIntervalMinutes())
    {
      warning("TPOStudy::calculateValues() sub interval is larger than the time frame! sub: " + subInterval + " tf: " + barSize.getIntervalMinutes());
      return; // Sub-interval cannot be larger than the time frame!
    }
    DataSeries series = ctx.getDataSeries(barSize);
    if (series.size() == 0) return;

    DataSeries baseSeries = ctx.getDataSeries();
    // When the chart's own bars are longer than the profile timeframe, the rebuild stops without
    // drawing.
    if (baseSeries.getBarSize().getIntervalMinutes() > barSize.getIntervalMinutes()) return;

    int count = Util.toInt(s.getValue(TPO_COUNT));
    boolean showAll = s.getBoolean(SHOW_ALL, false);

    // Start with enough bars to show the running profile
    int start = showAll ? 0 : series.size()-count-1;
    if (start < 0) start = 0;

    // Skip bars that end before the first chart bar
    int minStart = start;
    int idx = start;
    long currTime = ctx.getDataSeries().getStartTime(0);
    // Moves start past every bar whose end time is before the start of the chart's first bar, so
    // no ticks are replayed for bars the chart cannot show.
    while (idx < series.size() && series.getEndTime(idx) < currTime) {
      start = idx + 1;
      idx++;
    }
    
    // Only go back to the last completed bar
    idx = series.size() - 1;
    // Searches back from the newest bar to minStart for the latest completed bar. If one is found,
    // start becomes the bar after it, replacing the value set above and clamped to the last index.
    // Example: with 10 bars where bar 9 is still open and bar 8 is complete, start becomes min(9,
    // 9) = 9. If none is complete, start keeps its earlier value.
    while (idx >= minStart) {
      if (series.isComplete(idx)) {
        start = Math.min(idx + 1, series.size() - 1);
        break;
      }
      idx--;
    }

    // The flag stays raised for the whole replay so onTick does not add the same live ticks a
    // second time; the volume profile field is cleared before the replay begins.
    updating = true;
    currentVolumeProfile = null;
    boolean rth = s.getBoolean(RTH_DATA, false);
    // Replays ticks from the start of bar start, as computed for this instrument, bar size and RTH
    // mode, up to the current time plus 300,000 milliseconds, which is five minutes. Each tick
    // goes to the TickVisitor, which receives this study, the start index, the series and the RTH
    // flag.
    instr.forEachTick(Util.getStartOfBar(series.getStartTime(start), series.getEndTime(start), instr, series.getBarSize(), rth),
        ctx.getCurrentTime()+300000, rth, new TickVisitor(this, start, series, rth));
    updating = false;
    // Profiles are put in start time order so trimming keeps the newest ones: with 5 profiles and
    // a count of 3, subList keeps indexes 2 to 4.
    List<TpoProfile> list = new ArrayList(profiles.values());
    list.sort((p1, p2) -> Long.compare(p1.getStartTime(), p2.getStartTime()));
    if (!showAll && list.size() > count)
      list = list.subList(list.size()-count, list.size());
    // Old figures are cleared and new ones added within one begin and end figure update.
    beginFigureUpdate();
    clearFigures();
    for (TpoProfile profile : list)
      addFigure(new VolumeProfileFigure(this, profile, (ImprintBar) volumeProfiles.get(profile.getStartTime())));
    endFigureUpdate();
  }

  /**
   * Raw maps declared as HashMap<Long, TpoProfile> and HashMap<Long, ImprintBar>. rebuildProfiles
   * looks up the volume map by profile start time. Both keep their entries across rebuilds until
   * clearState clears them.
   */
  Map profiles = new HashMap<Long, TpoProfile>();
  Map volumeProfiles = new HashMap<Long, ImprintBar>();
  /**
   * onTick adds live ticks to this profile, and calculateValues compares its end time with the
   * current time to decide whether to rebuild.
   */
  TpoProfile currentProfile;
  ImprintBar currentVolumeProfile;
  /**
   * True only while rebuildProfiles replays ticks; onTick returns early while it is set.
   */
  private boolean updating = false;
}
