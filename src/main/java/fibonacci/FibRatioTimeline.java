/*
 * Configures RatioShape with Kind.RATIO_TIMELINE and the FIB_TIME ratio set under ADV_FIBONACCI
 * with flag true; FibTimeTool creates it between two clicks.
 */
package fibonacci;

/** Time lines at Fibonacci ratios of a time span. */
public class FibRatioTimeline extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * FibTimeTool builds the shape through this area constructor; the settings constructor must pass
   * identical values.
   */
  public FibRatioTimeline(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
  public FibRatioTimeline(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
}
