/*
 * Copies the open, high, low and close of a chosen second instrument at each chart bar index into
 * four exported values. It then draws them as a price bar in the study's own panel. The bar takes
 * the up color when close is above open, and the down color otherwise. The panel's range follows
 * the copied highs and lows. A bar counts as complete only when the chart bar is.
 */
package com.melsanex.platform.study.instrument;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PriceData;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.PriceBarDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.awt.Color;

/**
 * Instrument Graph: the bars of another instrument, lined up with the chart's bars, in a panel of
 * their own; up bars (close above open) in the up color and the others in the down color.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_INSTRUMENT_GRAPH",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_INSTRUMENT_GRAPH",
    label="LBL_INSTRUMENT_GRAPH",
    desc="DESC_INSTRUMENT_GRAPH",
    helpLink="http://www.trading-platform.example/studies/instrument_graph.htm",
    multipleInstrument=true,
    studyOverlay=true)
public class InstrumentGraph extends StudyBase
{
  enum Values { OPEN, HIGH, LOW, CLOSE, PRICE_BAR }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    // The instrument setting has no default. Calculate does nothing until one is chosen.
    inputs.addRow(new InstrumentDescriptor("instrument", get("INSTRUMENT"), null));
    label("instrument");
    colors(false);
    tab.addGroup(get("BARS")).addRow(new PriceBarDescriptor("priceBar", get("LBL_PRICE_BAR"), null, Enums.BarInput.CLOSE, true, false));
    export(Values.OPEN, "OPEN");
    export(Values.HIGH, "HIGH");
    export(Values.LOW, "LOW");
    export(Values.CLOSE, "CLOSE");
    desc.declarePriceBar(Values.PRICE_BAR, "priceBar");
    // Scaling on HIGH and LOW keeps each drawn bar's full range inside the panel.
    desc.setRangeKeys(Values.HIGH, Values.LOW);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Instrument other = getSettings().getInstrument("instrument");
    if (other == null) return;
    Double o = series.getDouble(index, Enums.BarInput.OPEN, other), h = series.getDouble(index, Enums.BarInput.HIGH, other);
    Double l = series.getDouble(index, Enums.BarInput.LOW, other), c = series.getDouble(index, Enums.BarInput.CLOSE, other);
    // All four prices must be present, so a partial bar is never stored or drawn.
    if (o == null || h == null || l == null || c == null) return;
    series.setDouble(index, Values.OPEN, o);
    series.setDouble(index, Values.HIGH, h);
    series.setDouble(index, Values.LOW, l);
    series.setDouble(index, Values.CLOSE, c);
    // A close equal to the open, such as 10 and 10, gets the down color.
    Color color = getSettings().getColor(c > o ? UP_COLOR : DOWN_COLOR);
    // PriceData takes floats, so the drawn prices lose double precision. The exported values keep
    // it.
    series.setValue(index, Values.PRICE_BAR, new PriceData(o.floatValue(), h.floatValue(), l.floatValue(), c.floatValue(), color));
    // Passing the bar's completeness makes the live bar recalculate until it closes.
    series.setComplete(index, series.isBarComplete(index));
  }
}
