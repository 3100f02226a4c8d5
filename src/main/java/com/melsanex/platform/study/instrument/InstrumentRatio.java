/*
 * Divides the chart instrument's input by the other instrument's input at the same bar, using
 * Spread.pair to read both. For example, 50 against 25 plots 2. A bar stays empty while no
 * instrument is chosen, while either value is missing, or when the divisor is 0.
 */
package com.melsanex.platform.study.instrument;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Instrument Ratio: the chart instrument's input divided by that of another instrument, bar by
 * bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_INSTRUMENT_RATIO",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_INSTRUMENT_RATIO",
    label="LBL_INSTRUMENT_RATIO",
    desc="DESC_INSTRUMENT_RATIO",
    helpLink="http://www.trading-platform.example/studies/instrument_ratio.htm",
    multipleInstrument=true,
    studyOverlay=true)
public class InstrumentRatio extends StudyBase
{
  enum Values { RATIO }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    // The key "instrument" must match the one Spread.pair looks up.
    inputs.addRow(new InstrumentDescriptor("instrument", get("INSTRUMENT"), null));
    // Spread.pair reads this setting and uses close when the value is not a bar input.
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label("instrument", Inputs.INPUT);
    line(Values.RATIO, "LBL_INSTRUMENT_RATIO");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    double[] pair = Spread.pair(this, ctx.getDataSeries(), index);
    // Skipping a zero divisor avoids an infinite or NaN ratio.
    if (pair == null || pair[1] == 0) return;
    ctx.getDataSeries().setDouble(index, Values.RATIO, pair[0] / pair[1]);
    ctx.getDataSeries().setComplete(index, ctx.getDataSeries().isBarComplete(index));
  }
}
