package patterns;

import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.ui.draw.CompositeGraph;

/** Finds the best AB=CD pattern in the bars on a click. */
public class AutoAbcdTool extends AutoPatternTool
{
  public AutoAbcdTool(CompositeGraph chart) { super(chart, GartleyPattern.ABCD, GartleyPattern.ALT_ABCD); }
}
