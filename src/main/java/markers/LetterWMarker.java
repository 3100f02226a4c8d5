/*
 * Uses the TEXT symbol with the string "W" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label W at a point. */
public class LetterWMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterWMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "W"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterWMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "W"); }
}
