/*
 * Draws a Gann price range as a RatioShape of kind PRICE_RANGE over the GANN_EXTENSION ratios,
 * whereas GannTimeRange pairs TIME_RANGE with the plain GANN set.
 */
package gann;

/** A price range projected at Gann ratios from a third point. */
public class GannPriceRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the price range on a drawable area.
   */
  public GannPriceRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PRICE_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
  /**
   * Builds it from component settings and a graph, with the other arguments unchanged.
   */
  public GannPriceRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PRICE_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
}
