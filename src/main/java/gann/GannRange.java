/*
 * Draws Gann levels within a range as a RatioShape of kind RANGE using the GANN ratio set; the
 * class adds no members.
 */
package gann;

/** Gann levels inside the range between two points. */
public class GannRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the range on a drawable area under the GANN feature.
   */
  public GannRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Takes component settings and a graph; the rest repeats the area constructor.
   */
  public GannRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
