package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Smart Money Index on bars: the previous value less the opening move (open less the previous
 * close, the crowd's trading) plus the move from the open to the close (the late, informed
 * trading), starting from 0.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SMART_MONEY_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SMART_MONEY_INDEX",
    label="LBL_SMI",
    desc="DESC_SMART_MONEY_INDEX",
    overlay=false,
    studyOverlay=true)
public class SmartMoneyIndex extends StudyBase
{
  enum Values { SMI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.SMI, "LBL_SMI");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    if (index < 1) return;
    DataSeries s = ctx.getDataSeries();
    double o = s.getOpen(index);
    s.setDouble(index, Values.SMI, s.getDouble(index - 1, Values.SMI, 0) - (o - s.getClose(index - 1)) + (s.getClose(index) - o));
    s.setComplete(index);
  }
}
