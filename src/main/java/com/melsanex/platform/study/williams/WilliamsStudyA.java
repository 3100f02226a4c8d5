package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Bill Williams' fractals: an up fractal is a bar whose high is above the highs of the two bars
 * on each side of it, a down fractal one whose low is below their lows. A fractal is known two bars
 * after its bar, and is then drawn as a point at that bar's high (low).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_FRACTALS",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_FRACTALS",
    label="LBL_FRACTALS",
    desc="DESC_FRACTALS",
    menu="MENU_BILL_WILLIAMS",
    overlay=true,
    studyOverlay=true)
public class WilliamsStudyA extends StudyBase
{
  enum Values { UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    points(Values.UP, "UP_FRACTAL", defaults.getGreen());
    points(Values.DOWN, "DOWN_FRACTAL", defaults.getRed());
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(5); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int mid = index - 2;
    if (mid < 2) return;
    DataSeries s = ctx.getDataSeries();
    boolean up = true, down = true;
    for(int i = mid - 2; i <= index; i++)
    {
      if (i == mid) continue;
      up &= s.getHigh(mid) > s.getHigh(i);
      down &= s.getLow(mid) < s.getLow(i);
    }
    s.setDouble(mid, Values.UP, up ? (double)s.getHigh(mid) : null);
    s.setDouble(mid, Values.DOWN, down ? (double)s.getLow(mid) : null);
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
