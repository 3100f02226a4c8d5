/*
 * Uses the TEXT symbol with the string "B" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label B at a point. */
public class LetterBMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterBMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "B"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterBMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "B"); }
}
