package app.chart.tools;

import com.melsanex.platform.common.AppSettings;

/** The tooltip of the product label on the price graph: the program's name and version. */
public class LabelTooltip extends ChartTooltip
{
  @Override
  protected String getText() { return AppSettings.getProductName() + " " + com.melsanex.platform.common.EditionInfo.getVersionString(); }
}
