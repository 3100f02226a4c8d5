package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' Alligator: the jaw, teeth and lips, smoothed moving averages (Wilder's) of the
 * bar midpoint over 13, 8 and 5 bars, moved 8, 5 and 3 bars forward.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ALLIGATOR",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ALLIGATOR",
    label="LBL_ALLIGATOR",
    desc="DESC_ALLIGATOR",
    menu="MENU_BILL_WILLIAMS",
    overlay=true,
    studyOverlay=true)
public class Alligator extends StudyBase
{
  enum Values { JAW, TEETH, LIPS }

  final static String JAW_PERIOD = "jawPeriod", JAW_SHIFT = "jawShift", TEETH_PERIOD = "teethPeriod",
      TEETH_SHIFT = "teethShift", LIPS_PERIOD = "lipsPeriod", LIPS_SHIFT = "lipsShift";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    lines(this);
    label(Inputs.INPUT, JAW_PERIOD, TEETH_PERIOD, LIPS_PERIOD);
    line(Values.JAW, "JAW", defaults.getBlue());
    line(Values.TEETH, "TEETH", defaults.getRed());
    line(Values.LIPS, "LIPS", defaults.getGreen());
  }

  /** The period and shift settings of the three lines. */
  static void lines(StudyBase study)
  {
    study.integer(JAW_PERIOD, "JAW_PERIOD", 13);
    study.integer(JAW_SHIFT, "JAW_SHIFT", 8, 0, 999);
    study.integer(TEETH_PERIOD, "TEETH_PERIOD", 8);
    study.integer(TEETH_SHIFT, "TEETH_SHIFT", 5, 0, 999);
    study.integer(LIPS_PERIOD, "LIPS_PERIOD", 5);
    study.integer(LIPS_SHIFT, "LIPS_SHIFT", 3, 0, 999);
  }

  /**
   * The jaw, teeth and lips at the bar, from the study's settings; null until all three have
   * values.
   */
  static double[] lines(StudyBase study, DataSeries series, int index)
  {
    Object input = study.getSettings().getInput(Inputs.INPUT, Enums.BarInput.MIDPOINT);
    Double jaw = line(series, index, study.getSettings().getInteger(JAW_PERIOD), study.getSettings().getInteger(JAW_SHIFT), input);
    Double teeth = line(series, index, study.getSettings().getInteger(TEETH_PERIOD), study.getSettings().getInteger(TEETH_SHIFT), input);
    Double lips = line(series, index, study.getSettings().getInteger(LIPS_PERIOD), study.getSettings().getInteger(LIPS_SHIFT), input);
    return jaw == null || teeth == null || lips == null ? null : new double[] { jaw, teeth, lips };
  }

  /** The smoothed average shift bars back, which is what the line shows at the bar. */
  static Double line(DataSeries series, int index, int period, int shift, Object input)
  {
    return index - shift < 0 ? null : series.smma(index - shift, period, input);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    double[] v = lines(this, series, index);
    if (v == null) return;
    series.setDouble(index, Values.JAW, v[0]);
    series.setDouble(index, Values.TEETH, v[1]);
    series.setDouble(index, Values.LIPS, v[2]);
    series.setComplete(index);
  }
}
