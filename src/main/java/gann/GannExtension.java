/*
 * Draws Gann extension levels as a RatioShape of kind EXTENSION with the GANN_EXTENSION ratio set,
 * the same set GannExpansion and GannPriceRange use.
 */
package gann;

/** Gann extension levels beyond the move between two points. */
public class GannExtension extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the levels on a drawable area under the GANN feature.
   */
  public GannExtension(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
  /**
   * Takes component settings and a graph; kind, ratios and the true flag repeat the area
   * constructor.
   */
  public GannExtension(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
}
