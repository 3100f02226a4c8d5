/*
 * Uses the TEXT symbol with the string "E" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label E at a point. */
public class LetterEMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterEMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "E"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterEMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "E"); }
}
