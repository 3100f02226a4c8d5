/*
 * Compares each bar's range with the ranges of the period minus one bars before it and stores the
 * result as an exported boolean under CONTRACTION. When the marker setting is enabled, each bar
 * that qualifies gets a marker at its high, positioned TOP.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * New Market Paradigm Contraction: marks the bars whose range (high less low) is the narrowest of
 * the period bars ending at them, where the market contracts before it expands.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NMP_CONTRACTION",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NMP_CONTRACTION",
    label="LBL_NMP_CONTRACTION",
    desc="DESC_NMP_CONTRACTION",
    helpLink="http://www.trading-platform.example/studies/nmp_contraction.htm",
    overlay=true,
    studyOverlay=true)
public class NewMarketParadigmContraction extends StudyBase
{
  enum Values { CONTRACTION }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "PERIOD", 7);
    label(Inputs.PERIOD);
    tab.addGroup(get("MARKERS")).addRow(new MarkerDescriptor("marker", get("MARKER"), Enums.MarkerType.DIAMOND, Enums.Size.VERY_SMALL, defaults.getYellow(), defaults.getLineColor(), true, true));
    desc.exportValue(new ValueDescriptor(Values.CONTRACTION, Enums.ValueType.BOOLEAN, get("CONTRACTION"), null));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    // A bar needs period - 1 bars before it, so the first period - 1 bars get no value.
    if (index < period - 1) return;
    DataSeries series = ctx.getDataSeries();
    double range = series.getHigh(index) - series.getLow(index);
    boolean narrowest = true;
    // Ties count against the bar: any earlier range equal to or below it clears narrowest. With
    // period 7, earlier ranges 2, 3, 4, 5, 6, 3 before a range of 2 give false because of the
    // first 2.
    for(int i = index - period + 1; i < index; i++)
      if (series.getHigh(i) - series.getLow(i) <= range) narrowest = false;
    series.setBoolean(index, Values.CONTRACTION, narrowest);
    // The boolean is stored even when false. Only the figure depends on the marker setting.
    MarkerInfo marker = getSettings().getMarker("marker");
    if (narrowest && marker.isEnabled())
      addFigure(new Marker(new Coordinate(series.getStartTime(index), series.getHigh(index)), Enums.Position.TOP, marker, get("CONTRACTION")));
    series.setComplete(index);
  }
}
