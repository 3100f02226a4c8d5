/*
 * Uses the TEXT symbol with the string "?" as its content; both constructors must pass the same
 * string.
 */
package markers;

/** A question mark at a point. */
public class QuestionMarkMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public QuestionMarkMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "?"); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches when rebuilding from
   * settings.
   */
  public QuestionMarkMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TEXT, "?"); }
}
