package com.melsanex.platform.premium_study.hurst;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Hurst Future Lines of Demarcation (J. M. Hurst): for each cycle of the nominal model, the input
 * drawn half the cycle's length ahead; where price crosses a cycle's FLD, the next move is
 * projected. The cycle lengths default to the nominal model of the Hurst settings (hurst.json).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_HURST_FLD",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_HURST_FLD",
    label="LBL_HURST_FLD",
    desc="DESC_HURST_FLD",
    helpLink="http://www.trading-platform.example/studies/hurst_fld.htm",
    overlay=true,
    studyOverlay=true)
public class HurstStudyK extends StudyBase
{
  enum Values { FLD1, FLD2, FLD3, FLD4 }

  /** Hurst's nominal model in bars: each cycle about twice the one before. */
  private static int[] nominalCycles = { 10, 20, 40, 80 };

  public static int[] getNominalCycles() { return nominalCycles.clone(); }

  /** Sets the cycle lengths new studies start from (the Hurst settings hand them on when loaded). */
  public static void setNominalCycles(int[] cycles) { if (cycles != null && cycles.length == 4) nominalCycles = cycles.clone(); }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    Values[] keys = Values.values();
    for(int k = 0; k < keys.length; k++) integer("cycle" + (k + 1), "CYCLE" + (k + 1), nominalCycles[k]);
    label(Inputs.INPUT, "cycle1", "cycle2", "cycle3", "cycle4");
    for(Values v : keys) line(v, v.name());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double v = series.getDouble(index, input(Inputs.INPUT));
    if (v == null) return;
    Values[] keys = Values.values();
    for(int k = 0; k < keys.length; k++)
      series.setDouble(index + integer("cycle" + (k + 1)) / 2, keys[k], v);
    series.setComplete(index);
  }
}
