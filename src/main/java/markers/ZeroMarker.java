/*
 * Uses the TEXT symbol with the string "0" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 0 at a point. */
public class ZeroMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ZeroMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "0"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public ZeroMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "0"); }
}
