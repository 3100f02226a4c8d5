/*
 * Builds a wedge with a flat lower line as a GeneralShape of kind FLAT_BOTTOM_WEDGE under feature
 * WEDGE.
 */
package general;

/** A wedge with a flat bottom line and a falling upper line. */
public class FlatBottomWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It differs from FlatTopWedge only in kind, and its feature and false flag match. The settings
   * constructor passes the same values.
   */
  public FlatBottomWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FLAT_BOTTOM_WEDGE, false); }
  public FlatBottomWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FLAT_BOTTOM_WEDGE, false); }
}
