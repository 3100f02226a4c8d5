/*
 * Uses the TEXT symbol with the string "Y" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label Y at a point. */
public class LetterYMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterYMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "Y"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterYMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "Y"); }
}
