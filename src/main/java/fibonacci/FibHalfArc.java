/*
 * Configures RatioShape with Kind.HALF_ARC, the FIB_RETRACE ratio set, ADV_FIBONACCI and flag
 * true; FibArc passes the same values with Kind.ARC.
 */
package fibonacci;

/** Fibonacci quarter arcs around the second point. */
public class FibHalfArc extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * The area and settings constructors carry the same four arguments and must stay matched.
   */
  public FibHalfArc(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibHalfArc(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
