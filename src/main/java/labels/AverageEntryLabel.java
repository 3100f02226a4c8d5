/*
 * Ties a LabelShape to the PRICE_LABEL feature, the CMP_PRICE_LABEL_AVG_ENTRY key and RGB 0, 90,
 * 220, the same blue the entry labels use.
 */
package labels;

/** A price level line named by CMP_PRICE_LABEL_AVG_ENTRY in its colour. */
public class AverageEntryLabel extends com.melsanex.platform.ui.draw.component.shape.LabelShape
{
  /**
   * Both constructors pass identical values after their own sources, so change them together.
   */
  public AverageEntryLabel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_AVG_ENTRY", new java.awt.Color(0, 90, 220), true, false); }
  public AverageEntryLabel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, "CMP_PRICE_LABEL_AVG_ENTRY", new java.awt.Color(0, 90, 220), true, false); }
}
