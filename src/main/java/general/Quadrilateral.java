/*
 * Builds a four-point shape as a GeneralShape of kind QUADRILATERAL under feature POLYGON, with
 * false as the last flag.
 */
package general;

/** A four-sided shape through four points. */
public class Quadrilateral extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It shares feature POLYGON and the false flag with TriangleShape, so only the kind differs. The
   * settings constructor passes the same values.
   */
  public Quadrilateral(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.POLYGON, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.QUADRILATERAL, false); }
  public Quadrilateral(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.POLYGON, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.QUADRILATERAL, false); }
}
