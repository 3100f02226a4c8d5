/*
 * A PRICE_LABEL LabelShape in RGB 0,160,0 with both flags false; the arguments equal
 * TsuTargetLabel's apart from the key.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_TSU_TRIGGER in its colour. */
public class TsuTriggerLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TsuTriggerLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_TRIGGER", new java.awt.Color(0, 160, 0), false, false); }
  /**
   * Rebuilds from settings; ComponentConfig.createComponent matches it by its two parameters, and
   * its values must match the area form.
   */
  public TsuTriggerLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_TRIGGER", new java.awt.Color(0, 160, 0), false, false); }
}
