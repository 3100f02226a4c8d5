/*
 * Fixes MarkerShape to the ARROW_UP symbol with null text, since only TEXT markers here pass a
 * string.
 */
package markers;

/** An upward arrow at a point. */
public class ArrowUpMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ArrowUpMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_UP, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection to
   * rebuild the marker.
   */
  public ArrowUpMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_UP, null); }
}
