/*
 * Computes a chain of stored stages per bar: momentum over the first period under MOM, its one bar
 * change under K, an EMA of K as FK, and a simple average of FK as FSK. The next bar's K reads
 * this bar's MOM, so MOM is stored wherever it exists. Only FK and FSK are drawn.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Fast/slow kurtosis: the kurtosis (the one bar change of the momentum over the period), the fast
 * kurtosis (its EMA over 66 bars) and the fast/slow kurtosis (a 3 bar simple average of that).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FAST_SLOW_KURTOSIS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FAST_SLOW_KURTOSIS",
    label="LBL_FAST_SLOW_KURTOSIS",
    desc="DESC_FAST_SLOW_KURTOSIS",
    studyOverlay=true)
public class FastSlowKurtosis extends StudyBase
{
  enum Values { FK, FSK, MOM, K }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "MOMENTUM_PERIOD", 3);
    integer("period2", "FAST_PERIOD", 66);
    integer("period3", "SLOW_PERIOD", 3);
    label(Inputs.INPUT, Inputs.PERIOD, "period2", "period3");
    line(Values.FK, "FK");
    line(Values.FSK, "FSK");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // Example: a MOMENTUM_PERIOD of 3 compares the input with its value three bars earlier.
    Double v = series.getDouble(index, input), past = series.getDouble(index - integer(Inputs.PERIOD), input);
    if (v == null || past == null) return;
    // MOM is stored before the previous value is read, so the next bar has it even when this bar
    // stops below.
    series.setDouble(index, Values.MOM, v - past);
    Double prev = series.getDouble(index - 1, Values.MOM);
    // The first bar with a momentum has no previous MOM, so K starts one bar later.
    if (prev == null) return;
    // v - past is this bar's MOM; for example, a MOM of 4 after 1 gives a K of 3.
    series.setDouble(index, Values.K, v - past - prev);
    Double fk = ema(series, index, integer("period2"), Values.K);
    if (fk == null) return;
    series.setDouble(index, Values.FK, fk);
    // FSK averages the stored FK values over period3 bars, which defaults to 3.
    Double fsk = ma(series, Enums.MAMethod.SMA, index, integer("period3"), Values.FK);
    if (fsk == null) return;
    series.setDouble(index, Values.FSK, fsk);
    series.setComplete(index);
  }
}
