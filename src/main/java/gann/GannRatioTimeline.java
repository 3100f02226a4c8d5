/*
 * Draws time lines as a RatioShape of kind RATIO_TIMELINE, taking its ratios from the GANN set
 * shared with many of the Gann shapes.
 */
package gann;

/** Time lines at Gann ratios of a time span. */
public class GannRatioTimeline extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the time lines on a drawable area under the GANN feature.
   */
  public GannRatioTimeline(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Takes component settings and a graph with otherwise identical arguments.
   */
  public GannRatioTimeline(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
