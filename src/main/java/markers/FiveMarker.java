/*
 * Uses the TEXT symbol with the string "5" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 5 at a point. */
public class FiveMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public FiveMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "5"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public FiveMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "5"); }
}
