/*
 * A RatioShape of kind SOURCE_TIME_RANGE under the ADV_FIBONACCI feature, spaced by the FIB_TIME
 * ratio set where the other Fibonacci shapes here take FIB_RETRACE.
 */
package fibonacci;

/** Fibonacci ratios of the time between two points. */
public class FibSourceTimeRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public FibSourceTimeRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.SOURCE_TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
  /**
   * Same feature, kind, ratios and flag as the DrawableArea constructor; keep the two in step.
   */
  public FibSourceTimeRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.SOURCE_TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
}
