package com.melsanex.platform.study.astrological;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Moon Phases: marks the bars in which a new moon or a full moon falls, reckoned from the new
 * moon of 6 January 2000, 18:14 UTC, in synodic months of 29.530588853 days (the full moon half a
 * month after each new moon).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MOON_PHASES",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MOON_PHASES",
    label="LBL_MOON_PHASES",
    desc="DESC_MOON_PHASES",
    helpLink="http://www.trading-platform.example/studies/moon_phases.htm",
    overlay=true,
    studyOverlay=true)
public class MoonPhases extends StudyBase
{
  enum Values { NEW_MOON, FULL_MOON }

  /** A new moon, 2000-01-06 18:14 UTC, in milliseconds. */
  static final long NEW_MOON_2000 = 947182440000L;
  /** The mean synodic month in milliseconds. */
  static final double SYNODIC_MONTH = 29.530588853 * 86400000L;

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    tab.addGroup(get("MARKERS")).addRow(
        new MarkerDescriptor("newMoon", get("NEW_MOON"), Enums.MarkerType.CIRCLE, Enums.Size.SMALL, defaults.getGrey(), defaults.getLineColor(), true, true),
        new MarkerDescriptor("fullMoon", get("FULL_MOON"), Enums.MarkerType.CIRCLE, Enums.Size.SMALL, defaults.getYellow(), defaults.getLineColor(), true, true));
    desc.exportValue(new ValueDescriptor(Values.NEW_MOON, Enums.ValueType.BOOLEAN, get("NEW_MOON"), null));
    desc.exportValue(new ValueDescriptor(Values.FULL_MOON, Enums.ValueType.BOOLEAN, get("FULL_MOON"), null));
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  /** Whether a moon of the phase (0 new, 0.5 full) falls from start to before end. */
  static boolean falls(long start, long end, double phase)
  {
    double first = NEW_MOON_2000 + phase * SYNODIC_MONTH;
    double next = first + Math.ceil((start - first) / SYNODIC_MONTH) * SYNODIC_MONTH;
    return next < end;
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    long start = series.getStartTime(index), end = series.getEndTime(index);
    boolean newMoon = falls(start, end, 0), fullMoon = falls(start, end, 0.5);
    series.setBoolean(index, Values.NEW_MOON, newMoon);
    series.setBoolean(index, Values.FULL_MOON, fullMoon);
    if (newMoon) mark(series, index, "newMoon", get("NEW_MOON"));
    if (fullMoon) mark(series, index, "fullMoon", get("FULL_MOON"));
    series.setComplete(index);
  }

  private void mark(DataSeries series, int index, String key, String text)
  {
    MarkerInfo marker = getSettings().getMarker(key);
    if (marker.isEnabled()) addFigure(new Marker(new Coordinate(series.getStartTime(index), series.getHigh(index)), Enums.Position.TOP, marker, text));
  }
}
