/*
 * Plots the in-phase and quadrature components of Ehlers' Hilbert transform of the input, which
 * defaults to the bar midpoint. Each bar is handed to an EhlersHilbert helper that writes every
 * intermediate step into the series under keys prefixed "HilbertTransform:". This study then
 * copies the helper's I1 and Q1 values into its own two lines.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Hilbert transform: the in-phase and quadrature components of the input (see
 * EhlersHilbert).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HILBERT_TRANSFORM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_HILBERT_TRANSFORM",
    label="LBL_HILBERT",
    desc="DESC_HILBERT_TRANSFORM",
    overlay=false,
    studyOverlay=true)
public class HilbertTransform extends StudyBase
{
  enum Values { INPHASE, QUADRATURE }

  /**
   * The prefix names the keys the helper stores, while ICyclePeriod gives its own helper a
   * different prefix.
   */
  private final EhlersHilbert hilbert = new EhlersHilbert("HilbertTransform");

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    label(Inputs.INPUT);
    line(Values.INPHASE, "INPHASE");
    line(Values.QUADRATURE, "QUADRATURE");
    middle(0);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(50); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    // compute returns false until the input has this bar's value and the three before it, and the
    // bar is then left incomplete.
    if (!hilbert.compute(s, index, input(Inputs.INPUT))) return;
    s.setDouble(index, Values.INPHASE, hilbert.get(s, index, "I1"));
    s.setDouble(index, Values.QUADRATURE, hilbert.get(s, index, "Q1"));
    s.setComplete(index);
  }
}
