package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Blau's SMI Ergodic Indicator: the True Strength Index of the close (one bar momentum smoothed by
 * a 20 then a 5 bar EMA, over its absolute value smoothed alike) and a 5 bar EMA signal line.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SMI_ERGODIC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SMI_ERGODIC",
    label="LBL_SMI_ERGODIC",
    desc="DESC_SMI_ERGODIC",
    studyOverlay=true)
public class SmiErgodicIndicator extends StudyBase
{
  enum Values { SMI, SIGNAL, M0, A0, M1, A1, M2, A2 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "LONG_PERIOD", 20);
    integer("period2", "SHORT_PERIOD", 5);
    integer("period3", "SIGNAL_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.SMI, "LBL_SMI_ERGODIC");
    line(Values.SIGNAL, "SIGNAL");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    if (ErgodicTrueStrengthIndex.tsi(this, series, index, Values.SMI, Values.SIGNAL, Values.M0, Values.A0, Values.M1, Values.A1, Values.M2, Values.A2) != null)
      series.setComplete(index);
  }
}
