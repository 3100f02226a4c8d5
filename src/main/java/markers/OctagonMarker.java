/*
 * Fixes MarkerShape to the OCTAGON symbol; like the other non-TEXT markers, it passes null text.
 */
package markers;

/** An octagon at a point. */
public class OctagonMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public OctagonMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.OCTAGON, null); }
  /**
   * The form ComponentConfig.createComponent matches by reflection when rebuilding from settings.
   */
  public OctagonMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.OCTAGON, null); }
}
