/*
 * Builds a chart-wide horizontal line at one price as a GeneralShape of kind EXT_HORIZONTAL_LINE
 * under feature BASIC_COMPONENTS.
 */
package general;

/** A horizontal line at a price across the whole chart. */
public class ExtendedHorizontalLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * The last flag is false, as in HorizontalLine, so the two differ only in kind. The settings
   * constructor passes the same values.
   */
  public ExtendedHorizontalLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXT_HORIZONTAL_LINE, false); }
  public ExtendedHorizontalLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.EXT_HORIZONTAL_LINE, false); }
}
