/*
 * Makes a general shape of kind CURVED_ARROW, grouped with the other arrow classes under the ARROW
 * feature.
 */
package commentary;

/** A curved arrow through three points. */
public class CurvedArrow extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CurvedArrow(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURVED_ARROW, false); }
  /**
   * Passes the same feature, kind and false flag as the area constructor, so both constructors
   * build the same shape.
   */
  public CurvedArrow(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURVED_ARROW, false); }
}
