/*
 * Configures RatioShape with Kind.GRID, the FIB_RETRACE ratio set, ADV_FIBONACCI and flag true;
 * FibBox passes the same values except Kind.BOX.
 */
package fibonacci;

/** A box between two points with Fibonacci levels across and down it. */
public class FibGrid extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors must pass identical values; a change to one belongs in the other.
   */
  public FibGrid(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibGrid(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
