/*
 * Fixes MarkerShape to the ARROW_DOWN symbol with null text, as every marker here does when its
 * symbol is not TEXT.
 */
package markers;

/** A downward arrow at a point. */
public class ArrowDownMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public ArrowDownMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_DOWN, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection when a
   * saved marker is rebuilt.
   */
  public ArrowDownMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.ARROW_DOWN, null); }
}
