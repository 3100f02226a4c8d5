/*
 * Builds a line through two points across the whole chart as a GeneralShape of kind EXTENDED_LINE
 * under feature BASIC_COMPONENTS.
 */
package general;

/** A line through two points across the whole chart. */
public class ExtendedLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * Both constructors pass the same feature, kind and false flag, so new and restored lines match.
   */
  public ExtendedLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXTENDED_LINE, false); }
  public ExtendedLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXTENDED_LINE, false); }
}
