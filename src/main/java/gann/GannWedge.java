/*
 * Draws a Gann wedge as a RatioShape of kind WEDGE using the GANN ratio set; the class only picks
 * these arguments.
 */
package gann;

/** Rays from a point towards two moves at Gann ratios. */
public class GannWedge extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the wedge on a drawable area under the GANN feature.
   */
  public GannWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.WEDGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph constructor with the same kind, ratios and flag.
   */
  public GannWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.WEDGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
