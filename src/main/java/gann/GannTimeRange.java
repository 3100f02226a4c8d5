/*
 * Draws a Gann time range as a RatioShape of kind TIME_RANGE with the GANN ratio set, not the
 * GANN_EXTENSION set GannPriceRange uses.
 */
package gann;

/** A time range projected at Gann ratios from a third point. */
public class GannTimeRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the time range on a drawable area.
   */
  public GannTimeRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Same time range built from component settings and a graph.
   */
  public GannTimeRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
