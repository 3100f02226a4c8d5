/*
 * Fixes MarkerShape to its PRICE_LABEL symbol with null text; it is a MarkerShape, not one of the
 * LabelShape price lines.
 */
package markers;

/** A small tag with the price at a point. */
public class PriceLabelMarker extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public PriceLabelMarker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.PRICE_LABEL, null); }
  /**
   * The settings-and-Graph form that ComponentConfig.createComponent matches by reflection to
   * rebuild the marker.
   */
  public PriceLabelMarker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.PRICE_LABEL, null); }
}
