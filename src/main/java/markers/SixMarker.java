/*
 * Uses the TEXT symbol with the string "6" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 6 at a point. */
public class SixMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public SixMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "6"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public SixMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "6"); }
}
