/*
 * Copies the chosen input of each bar into VALUE so it is drawn as a single line. Subclasses that
 * carry their own header reuse this code unchanged.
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
 * The input of each bar drawn as a line under the label of the study's header (also
 * GeneralStudyF, GeneralStudyL and Wallaby).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_GENERAL_STUDY_A",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_GENERAL_STUDY_A",
    label="LBL_GENERAL_STUDY_A",
    desc="DESC_GENERAL_STUDY_A",
    studyOverlay=true)
public class GeneralStudyA extends StudyBase
{
  enum Values { VALUE }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    label(Inputs.INPUT);
    // The line's name comes from getHeader().label() rather than a fixed key, so it follows
    // whichever header the study reports.
    line(Values.VALUE, getHeader().label());
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double v = series.getDouble(index, input(Inputs.INPUT));
    // A bar without a value for the input is left unset and incomplete.
    if (v == null) return;
    series.setDouble(index, Values.VALUE, v);
    series.setComplete(index);
  }
}
