/*
 * Builds a vertical line from one point as a GeneralShape of kind VERTICAL_LINE under feature
 * BASIC_COMPONENTS.
 */
package general;

/** A vertical line down from a point. */
public class VerticalLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It has the same feature and false flag as ExtendedVerticalLine, so the kind is the only
   * difference.
   */
  public VerticalLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VERTICAL_LINE, false); }
  public VerticalLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VERTICAL_LINE, false); }
}
