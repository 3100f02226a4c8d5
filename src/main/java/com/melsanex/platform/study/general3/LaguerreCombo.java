/*
 * Plots two smoothings of the chosen input on the price panel: the Laguerre filter, built from the
 * four stages that LaguerreRSI.laguerre computes and stores under L0 to L3, and a four-bar FIR
 * filter of the raw input. Each bar must pass through laguerre first, since the stages read the
 * previous bar's stored values. Early bars can get the Laguerre line without the FIR line, and
 * only bars with both are marked complete.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Laguerre filter with the FIR filter it is compared with: the Laguerre filter is
 * (L0 + 2 L1 + 2 L2 + L3) / 6 of the stages (see LaguerreRSI), the FIR filter
 * (P + 2 P1 + 2 P2 + P3) / 6 of the input.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LAGUERRE_COMBO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LAGUERRE_COMBO",
    label="LBL_LAGUERRE_COMBO",
    desc="DESC_LAGUERRE_COMBO",
    overlay=true,
    studyOverlay=true)
public class LaguerreCombo extends StudyBase
{
  /**
   * Only LAGUERRE and FIR are drawn. L0 to L3 hold the stage values that the next bar reads back
   * as its previous stages.
   */
  enum Values { LAGUERRE, FIR, L0, L1, L2, L3 }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    // Gamma may run from 0 to 0.99. At 0 the first stage equals the input, and values nearer 0.99
    // weight the previous stages more.
    decimal(LaguerreRSI.GAMMA, "GAMMA", 0.8, 0, 0.99, 0.05);
    label(Inputs.INPUT, LaguerreRSI.GAMMA);
    line(Values.LAGUERRE, "LAGUERRE_FILTER");
    line(Values.FIR, "FIR_FILTER");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    double[] l = LaguerreRSI.laguerre(s, index, input, decimal(LaguerreRSI.GAMMA), Values.L0, Values.L1, Values.L2, Values.L3);
    // With no input at this bar nothing is stored. The next bar's missing previous stages then
    // fall back to its own input value.
    if (l == null) return;
    // For example, stages 10, 9, 8 and 7 give (10 + 18 + 16 + 7) / 6 = 8.5.
    s.setDouble(index, Values.LAGUERRE, (l[0] + 2 * l[1] + 2 * l[2] + l[3]) / 6);
    Double p1 = s.getDouble(index - 1, input), p2 = s.getDouble(index - 2, input), p3 = s.getDouble(index - 3, input);
    // The three earlier inputs are missing on the first three bars, so those bars keep only the
    // Laguerre value.
    if (p1 == null || p2 == null || p3 == null) return;
    // For example, inputs 12, 11, 10 and 9 (newest first) give (12 + 22 + 20 + 9) / 6 = 10.5.
    s.setDouble(index, Values.FIR, (s.getDouble(index, input) + 2 * p1 + 2 * p2 + p3) / 6);
    s.setComplete(index);
  }
}
