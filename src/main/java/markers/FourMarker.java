/*
 * Uses the TEXT symbol with the string "4" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 4 at a point. */
public class FourMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public FourMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "4"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public FourMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "4"); }
}
