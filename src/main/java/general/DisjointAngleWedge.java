/*
 * Builds a wedge of two independent two-point lines as a GeneralShape of kind DISJOINT_WEDGE under
 * feature WEDGE.
 */
package general;

/** A wedge of two separate lines (each with its own two points). */
public class DisjointAngleWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * The last flag is false here. DisjointFreeWedge passes the same feature and kind and differs
   * only by passing true.
   */
  public DisjointAngleWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DISJOINT_WEDGE, false); }
  public DisjointAngleWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DISJOINT_WEDGE, false); }
}
