/*
 * Makes a general shape of kind BOX, filed under the BOX feature, with false as the last
 * superclass argument in both constructors.
 */
package commentary;

/** A box between two points. */
public class Box extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public Box(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BOX, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.BOX, false); }
  /**
   * Uses the same feature and flag as RoundedBox, which differs only in its kind.
   */
  public Box(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BOX, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.BOX, false); }
}
