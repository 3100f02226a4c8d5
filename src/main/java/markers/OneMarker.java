/*
 * Uses the TEXT symbol with the string "1" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 1 at a point. */
public class OneMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public OneMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "1"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public OneMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "1"); }
}
