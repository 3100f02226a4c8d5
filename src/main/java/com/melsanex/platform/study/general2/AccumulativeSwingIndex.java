package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Wilder's Accumulative Swing Index: the running sum of the swing index, which weighs the close's
 * move from the previous close (with half the bar's own move and a quarter of the previous bar's)
 * by the largest move from the previous close, against the range R of Wilder's rules and the limit
 * move value.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ASI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ASI",
    label="LBL_ASI",
    desc="DESC_ASI",
    overlay=false,
    studyOverlay=true)
public class AccumulativeSwingIndex extends StudyBase
{
  enum Values { ASI, SI }

  final static String LIMIT = "limit";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    decimal(LIMIT, "LIMIT_MOVE", 3.0, 0.0001, 999999, 0.01);
    label(LIMIT);
    line(Values.ASI, "LBL_ASI");
    middle(0);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double c = s.getClose(index), o = s.getOpen(index), h = s.getHigh(index), l = s.getLow(index);
    double cy = s.getClose(index - 1), oy = s.getOpen(index - 1);
    double a = Math.abs(h - cy), b = Math.abs(l - cy), hl = h - l, d = Math.abs(cy - oy);
    double r = a >= b && a >= hl ? a - 0.5 * b + 0.25 * d : b >= a && b >= hl ? b - 0.5 * a + 0.25 * d : hl + 0.25 * d;
    double si = r == 0 ? 0 : 50 * (c - cy + 0.5 * (c - o) + 0.25 * (cy - oy)) / r * Math.max(a, b) / decimal(LIMIT);
    s.setDouble(index, Values.SI, si);
    s.setDouble(index, Values.ASI, s.getDouble(index - 1, Values.ASI, 0) + si);
    s.setComplete(index);
  }
}
