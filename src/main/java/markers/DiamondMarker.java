/*
 * Fixes MarkerShape to the DIAMOND symbol; like the other non-TEXT markers, it passes null text.
 */
package markers;

/** A diamond at a point. */
public class DiamondMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public DiamondMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.DIAMOND, null); }
  /**
   * The form ComponentConfig.createComponent matches by reflection when rebuilding from settings.
   */
  public DiamondMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.DIAMOND, null); }
}
