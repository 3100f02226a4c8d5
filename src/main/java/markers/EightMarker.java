/*
 * Uses the TEXT symbol with the string "8" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 8 at a point. */
public class EightMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public EightMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "8"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public EightMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "8"); }
}
