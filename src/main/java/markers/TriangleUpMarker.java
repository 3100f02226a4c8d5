/*
 * Passes MarkerShape the TRIANGLE_UP symbol with null text, the same arguments as CancelTask.
 */
package markers;

/** An upward triangle at a point. */
public class TriangleUpMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public TriangleUpMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_UP, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection to
   * rebuild the marker.
   */
  public TriangleUpMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_UP, null); }
}
