/*
 * Uses the TEXT symbol with the string "C" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label C at a point. */
public class LetterCMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterCMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "C"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterCMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "C"); }
}
