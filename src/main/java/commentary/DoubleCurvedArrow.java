/*
 * Makes a general shape of kind DOUBLE_CURVED_ARROW under the ARROW feature, which it shares with
 * CurvedArrow and StraightArrow.
 */
package commentary;

/** An S-shaped arrow through four points. */
public class DoubleCurvedArrow extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public DoubleCurvedArrow(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DOUBLE_CURVED_ARROW, false); }
  /**
   * Only the kind separates it from CurvedArrow; the feature and the trailing false are the same
   * in every arrow constructor.
   */
  public DoubleCurvedArrow(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DOUBLE_CURVED_ARROW, false); }
}
