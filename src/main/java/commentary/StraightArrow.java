/*
 * Makes a general shape whose kind and feature are both named ARROW.
 */
package commentary;

/** An arrow from the first point to the second. */
public class StraightArrow extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public StraightArrow(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ARROW, false); }
  /**
   * Passes ARROW twice, once as the feature and once as the kind, then false, exactly as the area
   * constructor does.
   */
  public StraightArrow(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ARROW, false); }
}
