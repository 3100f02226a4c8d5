/*
 * Passes MarkerShape the TRIANGLE_DOWN symbol with null text, the same arguments as
 * WatchListJsonWriter.
 */
package markers;

/** A downward triangle at a point. */
public class TriangleDownMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public TriangleDownMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_DOWN, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection to
   * rebuild the marker.
   */
  public TriangleDownMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_DOWN, null); }
}
