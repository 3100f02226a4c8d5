/*
 * Sets up a PRICE_LABEL LabelShape in RGB 0,90,220 with both flags false; no other label here
 * passes that colour.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_SUPPORT in its colour. */
public class SupportLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public SupportLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_SUPPORT", new java.awt.Color(0, 90, 220), false, false); }
  /**
   * Mirrors the area constructor for rebuilding from settings; ComponentConfig.createComponent
   * picks it by its (settings, Graph) parameters.
   */
  public SupportLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_SUPPORT", new java.awt.Color(0, 90, 220), false, false); }
}
