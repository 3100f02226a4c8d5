/*
 * Draws Gann ratios of a time span as a RatioShape of kind SOURCE_TIME_RANGE, distinct from
 * GannTimeRange's TIME_RANGE though both use the GANN set.
 */
package gann;

/** Gann ratios of the time between two points. */
public class GannSourceTimeRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates it on a drawable area under the GANN feature.
   */
  public GannSourceTimeRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.SOURCE_TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Builds it from component settings and a graph, repeating the kind, ratios and true flag.
   */
  public GannSourceTimeRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.SOURCE_TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
