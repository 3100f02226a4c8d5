package app.chart.tools;

import com.melsanex.platform.common.BarSizeUtil;

/** The tooltip of the value label on the price graph: what the value shown is. */
public class ValueTooltip extends ChartTooltip
{
  @Override
  protected String getText() { return BarSizeUtil.getString("TIP_CHART_VALUE"); }
}
