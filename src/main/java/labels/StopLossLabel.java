/*
 * Sets up a PRICE_LABEL LabelShape in RGB 210,0,0; it differs from ResistanceLabel's arguments in
 * its key and in a true first flag.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_STOP_LOSS in its colour. */
public class StopLossLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public StopLossLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_STOP_LOSS", new java.awt.Color(210, 0, 0), true, false); }
  /**
   * The settings-and-Graph form, matched by ComponentConfig.createComponent; its arguments must
   * stay equal to the area form's.
   */
  public StopLossLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_STOP_LOSS", new java.awt.Color(210, 0, 0), true, false); }
}
