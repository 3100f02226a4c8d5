/*
 * Passes MarkerShape the SQUARE symbol with null text, the same arguments as SquareMarker.
 */
package markers;

/** A square at a point (the square marker tool). */
public class KeyActionHandler extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public KeyActionHandler(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.SQUARE, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent can match by reflection when
   * rebuilding this marker.
   */
  public KeyActionHandler(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.SQUARE, null); }
}
