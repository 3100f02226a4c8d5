/*
 * Uses the TEXT symbol with the string "7" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 7 at a point. */
public class SevenMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public SevenMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "7"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public SevenMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "7"); }
}
