/*
 * Sets up a PRICE_LABEL LabelShape in RGB 0,160,0 with its first flag true, exactly as
 * TakeProfit2, TakeProfit3 and TakeProfitLabel do apart from the key.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_TAKE_PROFIT1 in its colour. */
public class TakeProfit1Label extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TakeProfit1Label(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT1", new java.awt.Color(0, 160, 0), true, false); }
  /**
   * Used when the label is rebuilt from settings; ComponentConfig.createComponent matches it by
   * its two parameter types.
   */
  public TakeProfit1Label(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TAKE_PROFIT1", new java.awt.Color(0, 160, 0), true, false); }
}
