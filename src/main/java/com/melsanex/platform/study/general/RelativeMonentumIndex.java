/*
 * Computes a momentum RSI in two stages. Each bar's change against the bar period2 bars back is
 * split into a rise and a fall, stored under the hidden UP and DOWN keys. Both are then averaged
 * over the period with the method chosen at construction, and RMI is the averaged rise as a
 * percent of the two averages' sum. The public constructor picks SMMA; subclasses such as
 * RelativeMomentumAlternative pass another method through the package constructor.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Altman's Relative Momentum Index: an RSI of the momentum over the second period rather than of the change from the bar before, its rises and falls smoothed by Wilder's average. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_RMI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_RMI",
    label="LBL_RMI",
    desc="DESC_RMI",
    studyOverlay=true)
public class RelativeMonentumIndex extends StudyBase
{
  enum Values { RMI, UP, DOWN }

  /** How the rises and falls are averaged. */
  private final Enums.MAMethod method;

  public RelativeMonentumIndex() { this(Enums.MAMethod.SMMA); }

  /**
   * Lets a subclass swap the averaging method while keeping the same inputs, lines and arithmetic.
   */
  RelativeMonentumIndex(Enums.MAMethod method) { this.method = method; }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    integer("period2", "MOMENTUM_PERIOD", 5);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(Values.RMI, getHeader().label());
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = integer(Inputs.PERIOD);
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    // Momentum is taken against the bar period2 back, not the bar before; if either value is null
    // the bar is skipped and UP and DOWN stay unset.
    Double v = series.getDouble(index, input), prev = series.getDouble(index - integer("period2"), input);
    if (v == null || prev == null) return;
    // At most one of UP and DOWN is non-zero on a bar: v = 105 and prev = 100 give UP = 5 and DOWN
    // = 0.
    series.setDouble(index, Values.UP, Math.max(v - prev, 0));
    series.setDouble(index, Values.DOWN, Math.max(prev - v, 0));
    Double up = ma(series, method, index, period, Values.UP), down = ma(series, method, index, period, Values.DOWN);
    if (up == null || down == null) return;
    // When both averages are 0 (no momentum over the period) the index is set to the neutral 50
    // instead of dividing by zero. For example, up 3 and down 1 give 100 * 3 / 4 = 75.
    series.setDouble(index, Values.RMI, up + down == 0 ? 50 : 100 * up / (up + down));
    series.setComplete(index);
  }
}
