/*
 * The take-profit label without a number: RGB 0,160,0, first flag true, second false, the same as
 * the numbered take-profit labels apart from the key.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_TAKE_PROFIT in its colour. */
public class TakeProfitLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TakeProfitLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT", new java.awt.Color(0, 160, 0), true, false); }
  /**
   * The form ComponentConfig.createComponent matches when rebuilding from settings; keep its
   * values in step with the area form.
   */
  public TakeProfitLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT", new java.awt.Color(0, 160, 0), true, false); }
}
