/*
 * Uses the TEXT symbol with the string "Z" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label Z at a point. */
public class LetterZMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterZMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "Z"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterZMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "Z"); }
}
