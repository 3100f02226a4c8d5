/*
 * Builds a span between two times that shows its bar count, as a GeneralShape of kind
 * SOURCE_TIME_RANGE under feature TIME_RANGE.
 */
package general;

/** The time between two points, with the number of bars. */
public class SourceTimeRange extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public SourceTimeRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SOURCE_TIME_RANGE, false); }
  /**
   * This restores from settings with the same feature, kind and false flag as the area
   * constructor, so saved and new ranges match.
   */
  public SourceTimeRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.TIME_RANGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SOURCE_TIME_RANGE, false); }
}
