/*
 * Uses the TEXT symbol with the string "X" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label X at a point. */
public class LetterXMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterXMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "X"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterXMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "X"); }
}
