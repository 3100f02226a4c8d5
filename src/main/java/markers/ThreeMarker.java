/*
 * Uses the TEXT symbol with the string "3" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 3 at a point. */
public class ThreeMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ThreeMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "3"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public ThreeMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "3"); }
}
