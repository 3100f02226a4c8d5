/*
 * Uses the TEXT symbol with the string "2" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 2 at a point. */
public class TwoMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public TwoMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "2"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public TwoMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "2"); }
}
