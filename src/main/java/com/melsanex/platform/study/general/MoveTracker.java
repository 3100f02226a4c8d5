package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Move tracker: the size of the current move, the change of the input since the bar where it last
 * turned direction, drawn as bars (up while rising, down while falling).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MOVE_TRACKER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MOVE_TRACKER",
    label="LBL_MOVE_TRACKER",
    desc="DESC_MOVE_TRACKER",
    studyOverlay=true)
public class MoveTracker extends StudyBase
{
  enum Values { MOVE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    bars(Values.MOVE, "LBL_MOVE_TRACKER");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    if (v == null || prev == null) return;
    double change = v - prev, move = change;
    Double last = series.getDouble(index - 1, Values.MOVE);
    // a change the same way as the move so far (or none) extends it; one the other way starts anew
    if (last != null && (change == 0 || Math.signum(change) == Math.signum(last))) move = last + change;
    series.setDouble(index, Values.MOVE, move);
    color(series, index, Values.MOVE, move);
    series.setComplete(index);
  }
}
