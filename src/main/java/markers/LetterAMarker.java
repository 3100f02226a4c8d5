/*
 * Uses the TEXT symbol with the string "A" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label A at a point. */
public class LetterAMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterAMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "A"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterAMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "A"); }
}
