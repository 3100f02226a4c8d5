/*
 * A RatioShape of kind FORK_BOTTOM with the FIB_RETRACE ratio set under the ADV_FIBONACCI feature;
 * only the kind sets it apart from ForkTop.
 */
package fibonacci;

/** A pitchfork from the lower point with Fibonacci lines across the fork. */
public class ForkBottom extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public ForkBottom(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FORK_BOTTOM, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Same arguments as the DrawableArea constructor after the settings and graph; keep the two in
   * step.
   */
  public ForkBottom(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FORK_BOTTOM, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
