/*
 * Computes Ease of Movement in two stages. A raw value per bar goes into the RAW series, then the
 * chosen moving average method smooths RAW over the period into EMV. The raw stage needs the
 * previous bar's high and low, so RAW starts at bar 1.
 */
package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Arms' Ease of Movement: the move of the bar midpoint from the previous one divided by the box
 * ratio (the volume in hundred millions over the bar's range), averaged over the period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_EASE_OF_MOVEMENT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_EASE_OF_MOVEMENT",
    label="LBL_EMV",
    desc="DESC_EASE_OF_MOVEMENT",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class EaseOfMovement extends StudyBase
{
  enum Values { EMV, RAW }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    method(Inputs.METHOD, "METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.PERIOD);
    line(Values.EMV, "LBL_EMV");
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    // Bar 0 has no previous midpoint to measure the move from.
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double h = s.getHigh(index), l = s.getLow(index), v = s.getVolume(index);
    double move = (h + l) / 2 - (s.getHigh(index - 1) + s.getLow(index - 1)) / 2;
    // The box ratio is volume / 100,000,000 / range. Zero volume or a flat bar stores 0 instead of
    // dividing by zero. Example: a midpoint rise of 0.5, volume 200,000,000 and range 2 give a box
    // ratio of 1 and a raw value of 0.5.
    s.setDouble(index, Values.RAW, v == 0 || h == l ? 0 : move / (v / 100000000 / (h - l)));
    // The average reads RAW up to this index and is null until enough raw values exist.
    Double emv = ma(s, method(Inputs.METHOD), index, integer(Inputs.PERIOD), Values.RAW);
    if (emv == null) return;
    s.setDouble(index, Values.EMV, emv);
    s.setComplete(index);
  }
}
