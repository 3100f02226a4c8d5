/*
 * Sets up a PRICE_LABEL LabelShape in colour RGB 128,128,128 with both flags false; the two
 * constructors must pass matching values.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_WC_INVALID in its colour. */
public class InvalidPriceLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public InvalidPriceLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_WC_INVALID", new java.awt.Color(128, 128, 128), false, false); }
  /**
   * This settings-then-Graph form is what ComponentConfig.createComponent can find by reflection
   * when it rebuilds a saved label.
   */
  public InvalidPriceLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_WC_INVALID", new java.awt.Color(128, 128, 128), false, false); }
}
