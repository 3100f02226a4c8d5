/*
 * Builds a three-point triangle as a GeneralShape of kind TRIANGLE under feature POLYGON.
 */
package general;

/** A triangle through three points. */
public class TriangleShape extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It has the same feature and false flag as Quadrilateral, so only the kind differs. Both
   * constructors pass these values.
   */
  public TriangleShape(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.POLYGON, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TRIANGLE, false); }
  public TriangleShape(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.POLYGON, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TRIANGLE, false); }
}
