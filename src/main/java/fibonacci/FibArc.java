/*
 * Configures RatioShape with Kind.ARC and the FIB_RETRACE ratio set under ADV_FIBONACCI, flag
 * true; FibHalfArc differs only by Kind.HALF_ARC.
 */
package fibonacci;

/** Fibonacci arcs around the second point. */
public class FibArc extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Keep the kind, ratio set, feature and flag the same in both constructors.
   */
  public FibArc(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibArc(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
