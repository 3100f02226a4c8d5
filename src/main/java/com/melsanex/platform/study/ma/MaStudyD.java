package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;

/** Moving Average: the input averaged over the period by the method chosen in the settings. */
@StudyHeader(
    namespace="com.melsanex",
    id="MA",
    rb="com.melsanex.platform.study.nls.strings",
    name="TITLE_MA",
    label="LBL_MA",
    desc="DESC_MA",
    menu="MENU_MOVING_AVERAGE",
    overlay=true,
    signals = true,
    studyOverlay=true,
    helpLink = "http://www.charting.example/studies/moving_average.htm")
public class MaStudyD extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_MA");
    super.initialize(defaults);
    // The method joins the inputs, after the input, and the label.
    getSettingsDescriptor().getTabs().get(0).getGroups().get(0).addRow(new MAMethodDescriptor(Inputs.METHOD, get("METHOD"), Enums.MAMethod.SMA));
    getRuntimeDescriptor().setLabelSettings(Inputs.INPUT, Inputs.METHOD, Inputs.PERIOD);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    maMethod = getSettings().getMAMethod(Inputs.METHOD);
    super.calculate(index, ctx);
  }
}
