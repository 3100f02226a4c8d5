package com.melsanex.platform.study.instrument;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Spread: the chart instrument's input less that of another instrument, bar by bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SPREAD",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_SPREAD",
    label="LBL_SPREAD",
    desc="DESC_SPREAD",
    helpLink="http://www.trading-platform.example/studies/spread.htm",
    multipleInstrument=true,
    studyOverlay=true)
public class Spread extends StudyBase
{
  enum Values { SPREAD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    inputs.addRow(new InstrumentDescriptor("instrument", get("INSTRUMENT"), null));
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label("instrument", Inputs.INPUT);
    line(Values.SPREAD, "LBL_SPREAD");
    middle(0);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    double[] pair = pair(this, ctx.getDataSeries(), index);
    if (pair == null) return;
    ctx.getDataSeries().setDouble(index, Values.SPREAD, pair[0] - pair[1]);
    ctx.getDataSeries().setComplete(index, ctx.getDataSeries().isBarComplete(index));
  }

  /**
   * The input (a bar input, close by default) of the chart instrument and of the instrument the
   * study names at the bar; null until an instrument is chosen or while either has no value.
   */
  static double[] pair(StudyBase study, DataSeries series, int index)
  {
    Instrument other = study.getSettings().getInstrument("instrument");
    Object in = study.getSettings().getInput(Inputs.INPUT, Enums.BarInput.CLOSE);
    Enums.BarInput input = in instanceof Enums.BarInput ? (Enums.BarInput)in : Enums.BarInput.CLOSE;
    if (other == null) return null;
    Double a = series.getDouble(index, input), b = series.getDouble(index, input, other);
    return a == null || b == null ? null : new double[] { a, b };
  }
}
