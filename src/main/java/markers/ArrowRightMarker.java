/*
 * Fixes MarkerShape to the ARROW_RIGHT symbol with null text, since only TEXT markers here pass a
 * string.
 */
package markers;

/** A right arrow at a point. */
public class ArrowRightMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ArrowRightMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_RIGHT, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection when a
   * saved marker is rebuilt.
   */
  public ArrowRightMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_RIGHT, null); }
}
