/*
 * Configures RatioShape with Kind.BOX, the FIB_RETRACE ratio set, ADV_FIBONACCI and flag true;
 * FibGrid passes the same values except Kind.GRID.
 */
package fibonacci;

/** A box between two points with Fibonacci levels across it. */
public class FibBox extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors must keep these four values the same.
   */
  public FibBox(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BOX, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibBox(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BOX, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
