/*
 * Copies each bar's open interest into the OI line as a double, formatted with K/M suffixes, one
 * bar per call of calculate.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** The open interest of each bar. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OPEN_INTEREST",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OPEN_INTEREST",
    label="LBL_OI",
    desc="DESC_OPEN_INTEREST",
    menu="MENU_VOLUME_BASED",
    overlay=false,
    studyOverlay=true)
public class OpenInterest extends StudyBase
{
  enum Values { OI }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.OI, "LBL_OI");
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    s.setDouble(index, Values.OI, (double)s.getOpenInterest(index));
    // Only a bar that is itself complete is marked complete, so the bar still forming keeps
    // getting its value rewritten.
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
