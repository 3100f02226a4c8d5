/*
 * Plots each bar's close minus its open as bars around zero. The value depends only on the current
 * bar, so every bar is stored and completed with no warm-up. Subclasses can pass their own column
 * key to the constructor and still reuse initialize and calculate.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/** Open-close histogram: the close less the open of each bar, drawn as bars (also OpenCloseDelta). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OC_HISTOGRAM",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OC_HISTOGRAM",
    label="LBL_OC_HISTOGRAM",
    desc="DESC_OC_HISTOGRAM",
    studyOverlay=true)
public class OcHistogram extends StudyBase
{
  enum Values { OC }

  /** The key of the bars. */
  private final Object key;

  public OcHistogram() { this(Values.OC); }

  /**
   * Both initialize and calculate use this key, so the declared bars and the stored values always
   * share one column.
   */
  protected OcHistogram(Object key) { this.key = key; }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(key, getHeader().label());
    middle(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    // For example, an open of 100.5 and a close of 101.25 give 0.75, and a bar that closes below
    // its open gives a negative value.
    double oc = series.getClose(index) - series.getOpen(index);
    series.setDouble(index, key, oc);
    color(series, index, key, oc);
    series.setComplete(index);
  }
}
