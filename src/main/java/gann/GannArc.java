/*
 * Draws Gann arcs by handing RatioShape the ARC kind and the shared GANN ratio set; the class adds
 * no members of its own.
 */
package gann;

/** Arcs at Gann ratios of the distance between two points. */
public class GannArc extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the arcs on a drawable area under the GANN feature.
   */
  public GannArc(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Takes component settings and a graph instead of an area; the kind, ratio set and flag match
   * the other constructor.
   */
  public GannArc(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
