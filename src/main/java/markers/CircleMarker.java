/*
 * Fixes MarkerShape to the CIRCLE symbol; like the other non-TEXT markers, it passes null text.
 */
package markers;

/** A circle at a point. */
public class CircleMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public CircleMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.CIRCLE, null); }
  /**
   * The form ComponentConfig.createComponent matches by reflection when rebuilding from settings.
   */
  public CircleMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.CIRCLE, null); }
}
