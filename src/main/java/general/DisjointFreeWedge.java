/*
 * Builds a wedge of two separate lines as a GeneralShape of kind DISJOINT_WEDGE under feature
 * WEDGE, with true as the last flag.
 */
package general;

/** A wedge of two separate lines running to the right edge. */
public class DisjointFreeWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It has the same feature and kind as DisjointAngleWedge. Only the last flag, true here, tells
   * the two apart, and the settings constructor passes true as well.
   */
  public DisjointFreeWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DISJOINT_WEDGE, true); }
  public DisjointFreeWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DISJOINT_WEDGE, true); }
}
