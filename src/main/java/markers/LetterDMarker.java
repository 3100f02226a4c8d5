/*
 * Uses the TEXT symbol with the string "D" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label D at a point. */
public class LetterDMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public LetterDMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "D"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public LetterDMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "D"); }
}
