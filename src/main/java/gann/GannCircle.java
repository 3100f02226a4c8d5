/*
 * Draws Gann circles as a RatioShape of kind CIRCLE, taking its ratios from RatioShape.GANN, the
 * set shared with many of the Gann shapes here.
 */
package gann;

/** Circles at Gann ratios of the distance between two points. */
public class GannCircle extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the circles on a drawable area.
   */
  public GannCircle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Builds the same circles from component settings and a graph, with identical kind, ratios and
   * flag.
   */
  public GannCircle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
