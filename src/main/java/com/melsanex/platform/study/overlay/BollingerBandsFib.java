/*
 * Draws seven lines: the simple average of the chosen input, plus three bands above and three
 * below it. The bands are spaced by fixed ratios of the average true range over the same period. A
 * bar needs both the average and the ATR, and without them it is left empty and not completed.
 */
package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bollinger Bands Fibonacci Ratios: the simple moving average of the input with three bands on
 * each side at 1.618, 2.618 and 4.236 times the average true range.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BOLLINGER_BANDS_FIB",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BOLLINGER_BANDS_FIB",
    label="LBL_BOLLINGER_BANDS_FIB",
    desc="DESC_BOLLINGER_BANDS_FIB",
    helpLink="http://www.trading-platform.example/studies/bollinger_bands_fibonacci_ratios.htm",
    overlay=true,
    studyOverlay=true)
public class BollingerBandsFib extends StudyBase
{
  enum Values { TOP3, TOP2, TOP1, MID, BOTTOM1, BOTTOM2, BOTTOM3 }

  /**
   * The ratios run from innermost to outermost, so index i pairs with TOP(i+1) and BOTTOM(i+1) in
   * calculate.
   */
  static final double[] RATIOS = { 1.618, 2.618, 4.236 };

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.TOP3, "TOP3");
    line(Values.TOP2, "TOP2");
    line(Values.TOP1, "TOP1");
    line(Values.MID, "MIDDLE");
    line(Values.BOTTOM1, "BOTTOM1");
    line(Values.BOTTOM2, "BOTTOM2");
    line(Values.BOTTOM3, "BOTTOM3");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    Double ma = series.sma(index, period, input(Inputs.INPUT));
    // The ATR reuses the average's period, as there is no separate ATR setting.
    Double atr = series.atr(index, period);
    if (ma == null || atr == null) return;
    series.setDouble(index, Values.MID, ma);
    // Both arrays list the bands from inner to outer to line up with RATIOS. Example: average 50
    // and ATR 2 put TOP1 at 53.236, TOP2 at 55.236, TOP3 at 58.472 and BOTTOM1 at 46.764.
    Values[] top = { Values.TOP1, Values.TOP2, Values.TOP3 }, bottom = { Values.BOTTOM1, Values.BOTTOM2, Values.BOTTOM3 };
    for(int i = 0; i < RATIOS.length; i++)
    {
      series.setDouble(index, top[i], ma + RATIOS[i] * atr);
      series.setDouble(index, bottom[i], ma - RATIOS[i] * atr);
    }
    series.setComplete(index);
  }
}
