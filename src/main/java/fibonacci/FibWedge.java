/*
 * A RatioShape of kind WEDGE with the FIB_RETRACE ratio set, under the ADV_FIBONACCI feature.
 */
package fibonacci;

/** Fibonacci rays from a point towards two moves. */
public class FibWedge extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public FibWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.WEDGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Built from ComponentSettings and a Graph; it passes the same feature, kind, ratios and flag as
   * the DrawableArea constructor, so keep the two in step.
   */
  public FibWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.WEDGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
