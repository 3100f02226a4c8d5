/*
 * Passes MarkerShape the TRIANGLE_DOWN symbol with null text, the same arguments as
 * TriangleDownMarker.
 */
package markers;

/** A downward triangle at a point (the triangle marker tool). */
public class WatchListJsonWriter extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public WatchListJsonWriter(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_DOWN, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent can match by reflection; its
   * arguments must stay equal to the area form's.
   */
  public WatchListJsonWriter(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_DOWN, null); }
}
