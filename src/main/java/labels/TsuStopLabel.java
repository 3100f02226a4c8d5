/*
 * A PRICE_LABEL LabelShape in RGB 210,0,0 with both flags false: the same arguments as
 * ResistanceLabel except for the key.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_TSU_STOP in its colour. */
public class TsuStopLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public TsuStopLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_STOP", new java.awt.Color(210, 0, 0), false, false); }
  /**
   * The form ComponentConfig.createComponent can match by reflection; its arguments must mirror
   * the area constructor's.
   */
  public TsuStopLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_TSU_STOP", new java.awt.Color(210, 0, 0), false, false); }
}
