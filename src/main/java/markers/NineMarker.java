/*
 * Uses the TEXT symbol with the string "9" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** The wave label 9 at a point. */
public class NineMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public NineMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "9"); }
  /**
   * The form that ComponentConfig.createComponent matches when rebuilding from settings.
   */
  public NineMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "9"); }
}
