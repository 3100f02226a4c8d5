/*
 * Ties a LabelShape to the PRICE_LABEL feature, key CMP_PRICE_LABEL_ENTRY3 and RGB 0, 90, 220;
 * only that key sets it apart from Entry1Label and Entry2Label.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_ENTRY3 in its colour. */
public class Entry3Label extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  /**
   * Keep these arguments equal to the next constructor's.
   */
  public Entry3Label(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_ENTRY3", new java.awt.Color(0, 90, 220), true, false); }
  public Entry3Label(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_ENTRY3", new java.awt.Color(0, 90, 220), true, false); }
}
