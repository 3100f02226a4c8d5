/*
 * Configures RatioShape with Kind.TIME_RANGE and the FIB_TIME ratio set, the same set
 * FibRatioTimeline uses, under the ADV_FIBONACCI feature with flag true.
 */
package fibonacci;

/** A time range projected at Fibonacci ratios from a third point. */
public class Drawable extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass identical arguments, so a change to one belongs in the other.
   */
  public Drawable(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
  public Drawable(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_TIME, true); }
}
