/*
 * Draws Gann half arcs as a RatioShape of kind HALF_ARC, a separate kind from GannArc's ARC though
 * both use the GANN ratio set.
 */
package gann;

/** Quarter arcs at Gann ratios of the distance between two points. */
public class GannHalfArc extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the half arcs on a drawable area under the GANN feature.
   */
  public GannHalfArc(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph form with the same kind, ratios and flag.
   */
  public GannHalfArc(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
