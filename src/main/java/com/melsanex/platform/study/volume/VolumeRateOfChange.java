/*
 * Computes a volume rate of change for each bar by comparing its volume with the volume a set
 * number of bars earlier, then colors the bar, raises signals and places markers when the value
 * crosses zero. initialize builds the settings tabs and declares the exported value, the two
 * boolean signals and how the value is plotted. onLoad sets the minimum bar count from the period.
 * calculate runs per bar index, reads the settings under the keys declared in initialize, and
 * depends on the value already stored for the previous bar.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.sdk.study.StudyHeader;

@StudyHeader(
    namespace="com.melsanex",
    id="ID_VOL_ROC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_VOLUME_RATE_OF_CHANGE",
    label="LBL_VOL_ROC",
    desc="DESC_VOL_ROC",
    helpLink="http://docs.example/studies/volume_rate_of_change.htm",
    requiresVolume=true,
    signals=true,
    overlay=false,
    studyOverlay=true)
public class VolumeRateOfChange extends Study
{
  /**
   * Setting keys shared by initialize, onLoad and calculate; they must match exactly wherever they
   * are used.
   */
  final static String INPUT = "input", PERIOD = "period", UP_COLOR="upColor", DOWN_COLOR = "downColor", IND="ind";
  final static String UP_MARKER = "upMarker", DOWN_MARKER = "downMarker";
  final static String INPUTS="INPUTS", GUIDE="GUIDE", MIDDLE_GUIDE="middleGuide", COLORS="COLORS";

  // Enums for each value stored by this study.
  enum Values { VOL_ROC }
  /**
   * SELL fires when the value rises through zero and BUY when it falls through zero.
   */
  enum Signals { SELL, BUY }

  @Override
  public void initialize(Defaults defaults)
  {
    var sd = new SettingsDescriptor();
    var tab = new SettingTab(get("TAB_GENERAL"));
    sd.addTab(tab);
    setSettingsDescriptor(sd);

    var grp = new SettingGroup(get(INPUTS));
    grp.addRow(new InputDescriptor(INPUT, get("INPUT"), Enums.BarInput.CLOSE));
    // Period defaults to 14, from 1 to 999 in steps of 1; a minimum of 1 keeps index-1 at zero or
    // above once index reaches the period.
    grp.addRow(new IntegerDescriptor(PERIOD, get("PERIOD"), 14, 1, 999, 1));
    tab.addGroup(grp);

    grp = new SettingGroup(get(COLORS));
    grp.addRow(new ColorDescriptor(UP_COLOR, get("LBL_UP_COLOR"), defaults.getGreen()));
    grp.addRow(new ColorDescriptor(DOWN_COLOR, get("LBL_DOWN_COLOR"), defaults.getRed()));
    grp.addRow(new IndicatorDescriptor(IND, get("IND"), defaults.getLineColor(), null, false, true, true));
    tab.addGroup(grp);

    tab = new SettingTab(get("TAB_DISPLAY"));
    sd.addTab(tab);

    // Add a guide
    grp = new SettingGroup(get(GUIDE));
    // Defaults to 0.0, from -9999.1 to 9999.1 in steps of 0.1, drawn with 3-unit dashes and gaps;
    // calculate uses it only as the bar color threshold, never for signals.
    var ref = new GuideDescriptor(MIDDLE_GUIDE, get("MIDDLE_GUIDE"), 0.0, -9999.1, 9999.1, 0.1, true);
    ref.setDash(new float[] {3f, 3f});
    grp.addRow(ref);
    tab.addGroup(grp);

    grp = new SettingGroup(get("MARKERS"));
    grp.addRow(new MarkerDescriptor(UP_MARKER, get("UP_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getGreen(), defaults.getLineColor(), true, true));
    grp.addRow(new MarkerDescriptor(DOWN_MARKER, get("DOWN_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getRed(), defaults.getLineColor(), true, true));
    tab.addGroup(grp);

    var desc = new RuntimeDescriptor();
    desc.setLabelSettings(PERIOD);
    desc.exportValue(new ValueDescriptor(Values.VOL_ROC, get("LBL_VOL_ROC"), new String[] {INPUT, PERIOD}));

    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.declareSignal(Signals.SELL, get("SELL"));
    desc.declareSignal(Signals.BUY, get("BUY"));

    desc.declareBars(Values.VOL_ROC);
    desc.declareIndicator(Values.VOL_ROC, IND);
    desc.setRangeKeys(Values.VOL_ROC);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    var settings = getSettings();
    // Matches the early return in calculate for indexes below the period.
    setMinBars(settings.getInteger(PERIOD));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    var settings = getSettings();
    var period = settings.getInteger(PERIOD);

    // A bar below index period has no bar period steps back, so it gets no value, color, signal or
    // complete mark.
    if (index < period) return;

    var series = ctx.getDataSeries();
    double current = series.getDouble(index, settings.getInput(INPUT, Enums.BarInput.CLOSE), 0.0); // Input value of the bar, used in the signal message and signal
    double vol = series.getVolume(index);
    double previousVol = series.getVolume(index-period); // Volume n periods ago

    double value = 0;
    // The value is only set if both volumes are non-zero.
    if  (previousVol != 0 && vol != 0) {
      // Example: vol 1500 and previousVol 500 give 100*1000/2000 = 50, and swapping them gives
      // -50. For two positive volumes the result lies strictly between -100 and 100; a zero in
      // either volume leaves it at 0 and avoids dividing by zero.
      value = 100*(vol - previousVol)/(vol + previousVol); // Calculate value
    }
    series.setDouble(index, Values.VOL_ROC, value); // Store value in data series

    // A value exactly equal to the guide gets the down color, since the up color needs a strictly
    // greater value.
    double mid = settings.getGuide(MIDDLE_GUIDE).getValue(); // Get the guide value from settings
    var upColor = settings.getColor(UP_COLOR);
    var downColor = settings.getColor(DOWN_COLOR);

    // Set the bar color for this Value.
    if (value > mid)
         series.setBarColor(index, Values.VOL_ROC, upColor);
    else series.setBarColor(index, Values.VOL_ROC, downColor);

    // Falls back to 0 when the previous bar holds no value, as at index == period whose
    // predecessor was skipped, so that bar cannot signal.
    double previousValue = series.getDouble(index-1, Values.VOL_ROC, 0);

    boolean sell, buy;
    // Both tests are strict, so a value of exactly 0, including one caused by a zero volume, gives
    // no signal and also keeps the next bar from seeing a crossing.
    sell = value > 0 && previousValue < 0; // The value crossing above and below 0 will trigger signals
    buy = value < 0 && previousValue > 0;

    series.setBoolean(index, Signals.SELL, sell);
    series.setBoolean(index, Signals.BUY, buy);

    // Sell markers sit above the value at the bar's start time and buy markers below it; a marker
    // is added only when enabled, but ctx.signal is raised either way.
    if (sell) {
      var c = new Coordinate(series.getStartTime(index), value); // Set the marker location at the indicator value
      var markerInfo = settings.getMarker(DOWN_MARKER);
      // The input is rounded to 2 decimals and the indicator to 3 for the message text.
      var msg = get("SELL_CLOSE_VOL_ROC", Util.round(current, 2), Util.round(value, 3)); // We will use the same message for both the marker tooltip and the alert message.
      if (markerInfo.isEnabled()) addFigure(new Marker(c, Enums.Position.TOP, markerInfo, msg));
      ctx.signal(index, Signals.SELL, msg, current);
    }
    if (buy) {
      var c = new Coordinate(series.getStartTime(index), value); // Set the marker location at the indicator value
      var markerInfo = settings.getMarker(UP_MARKER);
      var msg = get("BUY_CLOSE_VOL_ROC", Util.round(current, 2), Util.round(value, 3)); // We will use the same message for both the marker tooltip and the alert message.
      if (markerInfo.isEnabled()) addFigure(new Marker(c, Enums.Position.BOTTOM, markerInfo, msg));
      ctx.signal(index, Signals.BUY, msg, current);
    }

    // Runs only after the value, color and signals are stored for this bar.
    series.setComplete(index);
  }
}
