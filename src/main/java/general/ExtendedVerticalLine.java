/*
 * Builds a chart-wide vertical line at one time as a GeneralShape of kind EXT_VERTICAL_LINE under
 * feature BASIC_COMPONENTS.
 */
package general;

/** A vertical line at a time across the whole chart. */
public class ExtendedVerticalLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It has the same feature and false flag as VerticalLine, so the kind is the only difference.
   * Both constructors pass these values.
   */
  public ExtendedVerticalLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXT_VERTICAL_LINE, false); }
  public ExtendedVerticalLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXT_VERTICAL_LINE, false); }
}
