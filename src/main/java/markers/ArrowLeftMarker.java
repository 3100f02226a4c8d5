/*
 * Fixes MarkerShape to the ARROW_LEFT symbol with null text, since only TEXT markers here pass a
 * string.
 */
package markers;

/** A left arrow at a point. */
public class ArrowLeftMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ArrowLeftMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_LEFT, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection to
   * rebuild the marker.
   */
  public ArrowLeftMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_LEFT, null); }
}
