/*
 * Sets up a PRICE_LABEL LabelShape in RGB 210,0,0 with both flags false, the same colour and flags
 * that TsuStopLabel passes.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_RESISTENCE in its colour. */
public class ResistanceLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  public ResistanceLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_RESISTENCE", new java.awt.Color(210, 0, 0), false, false); }
  /**
   * ComponentConfig.createComponent can match this two-argument form by reflection, so its
   * parameter order must stay settings, then Graph.
   */
  public ResistanceLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_RESISTENCE", new java.awt.Color(210, 0, 0), false, false); }
}
