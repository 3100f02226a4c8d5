/*
 * Computes Elder's Force Index for each bar. The input's change from the previous bar times the
 * bar's volume is stored as FORCE, and an EMA of those stored FORCE values over the period becomes
 * the plotted EFI. FORCE must be written before the EMA is taken, because the EMA reads it back
 * from the series, including this bar's value.
 */
package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Elder's Force Index: the EMA over the period of the close's change times the volume. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ELDER_FORCE_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ELDER_FORCE_INDEX",
    label="LBL_EFI",
    desc="DESC_ELDER_FORCE_INDEX",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class ElderForceIndex extends StudyBase
{
  enum Values { EFI, FORCE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 13);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.EFI, "LBL_EFI");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = s.getDouble(index, input(Inputs.INPUT)), prev = s.getDouble(index - 1, input(Inputs.INPUT));
    // The first bar has no previous input, so it gets no FORCE; e.g. a close of 101 after 100 with
    // volume 500 gives FORCE 500.
    if (v == null || prev == null) return;
    s.setDouble(index, Values.FORCE, (v - prev) * s.getVolume(index));
    Double efi = ema(s, index, integer(Inputs.PERIOD), Values.FORCE);
    // While the EMA has no value the bar keeps no EFI and is not marked complete.
    if (efi == null) return;
    s.setDouble(index, Values.EFI, efi);
    s.setComplete(index);
  }
}
