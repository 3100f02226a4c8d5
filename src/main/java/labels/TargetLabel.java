/*
 * Sets up a PRICE_LABEL LabelShape in RGB 140,0,200 with both flags false, a colour no other label
 * here passes.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_TARGET in its colour. */
public class TargetLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TargetLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TARGET", new java.awt.Color(140, 0, 200), false, false); }
  /**
   * The settings-and-Graph form, matched by ComponentConfig.createComponent; its values must equal
   * the area form's.
   */
  public TargetLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TARGET", new java.awt.Color(140, 0, 200), false, false); }
}
