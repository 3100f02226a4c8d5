/*
 * Builds a four-point S-curve as a GeneralShape of kind DOUBLE_CURVE, filed under feature ARROW as
 * Curve is.
 */
package general;

/** An S-curve through four points. */
public class DoubleCurve extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public DoubleCurve(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DOUBLE_CURVE, false); }
  /**
   * This restores a saved curve with the same feature, kind and false flag as the area
   * constructor.
   */
  public DoubleCurve(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.DOUBLE_CURVE, false); }
}
