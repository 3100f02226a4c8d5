/*
 * Makes a general shape of kind ROUNDED_BOX, filed under the BOX feature like Box.
 */
package commentary;

/** A box with rounded corners between two points. */
public class RoundedBox extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public RoundedBox(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BOX, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ROUNDED_BOX, false); }
  /**
   * Uses the same feature and false flag as Box; the kind is the only argument that differs from
   * Box.
   */
  public RoundedBox(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BOX, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ROUNDED_BOX, false); }
}
