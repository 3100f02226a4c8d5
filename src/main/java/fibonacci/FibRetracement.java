/*
 * Configures RatioShape with Kind.RETRACEMENT, the FIB_RETRACE ratio set, BASIC_COMPONENTS and
 * flag true; FibRetracementNoLines passes the same values but flag false.
 */
package fibonacci;

/** Fibonacci retracement levels of the move between two points. */
public class FibRetracement extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass the same four arguments; keep them matched so the two building paths
   * give the same shape.
   */
  public FibRetracement(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibRetracement(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
