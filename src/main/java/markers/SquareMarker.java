/*
 * Passes MarkerShape the SQUARE symbol with null text, the same arguments as KeyActionHandler.
 */
package markers;

/** A square at a point. */
public class SquareMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public SquareMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.SQUARE, null); }
  /**
   * The form ComponentConfig.createComponent matches by reflection when rebuilding from settings.
   */
  public SquareMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.SQUARE, null); }
}
