/*
 * Makes a general shape of kind ELLIPSE under the feature of the same name, ELLIPSE.
 */
package commentary;

/** An ellipse in the box between two points. */
public class Ellipse extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public Ellipse(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ELLIPSE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ELLIPSE, false); }
  /**
   * Hands the settings and graph to the superclass with the same feature, kind and false flag as
   * the area constructor.
   */
  public Ellipse(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ELLIPSE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ELLIPSE, false); }
}
