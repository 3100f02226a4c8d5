package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive Laguerre Filter (John Ehlers): the Laguerre filter whose weight alpha is the median
 * over five bars of where the filter's error, |x - filter[1]|, stands in its range over the
 * period.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_LAGUERRE_FILTER_ADAPTIVE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_LAGUERRE_FILTER_ADAPTIVE",
    label="LBL_LAGUERRE_FILTER_ADAPTIVE",
    desc="DESC_LAGUERRE_FILTER_ADAPTIVE",
    helpLink="http://www.trading-platform.example/studies/adaptive_laguerre_filter.htm",
    overlay=true,
    studyOverlay=true)
public class LaguerreFilterAdaptive extends StudyBase
{
  enum Values { DIFF, RATIO, L0, L1, L2, L3, FILTER }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    integer(Inputs.PERIOD, "PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.FILTER, "LBL_LAGUERRE_FILTER_ADAPTIVE");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Double price = series.getDouble(index, input(Inputs.INPUT));
    if (price == null) return;
    int period = integer(Inputs.PERIOD);
    double diff = Math.abs(price - series.getDouble(index - 1, Values.FILTER, price));
    series.setDouble(index, Values.DIFF, diff);
    double hh = series.highest(index, period, Values.DIFF), ll = series.lowest(index, period, Values.DIFF);
    // Until the period is full (or while the error is flat) the ratio stays at the one before.
    double ratio = index >= period && hh > ll ? (diff - ll) / (hh - ll) : series.getDouble(index - 1, Values.RATIO, 0);
    series.setDouble(index, Values.RATIO, ratio);
    List<Double> last = new ArrayList<>();
    for(int i = Math.max(0, index - 4); i <= index; i++) last.add(series.getDouble(i, Values.RATIO));
    last.sort(null);
    int n = last.size();
    double alpha = n % 2 == 1 ? last.get(n / 2) : (last.get(n / 2 - 1) + last.get(n / 2)) / 2;
    series.setDouble(index, Values.FILTER, LaguerreFilter.laguerre(series, index, price, alpha, Values.L0, Values.L1, Values.L2, Values.L3));
    series.setComplete(index);
  }
}
