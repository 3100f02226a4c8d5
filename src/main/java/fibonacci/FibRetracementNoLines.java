/*
 * Configures RatioShape exactly as FibRetracement does, with Kind.RETRACEMENT, FIB_RETRACE and
 * BASIC_COMPONENTS, except that the final flag is false rather than true.
 */
package fibonacci;

/** Fibonacci retracement shown by its level marks and prices only. */
public class FibRetracementNoLines extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass false as the flag; change the arguments in both together so either way
   * of building gives the same shape.
   */
  public FibRetracementNoLines(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, false); }
  public FibRetracementNoLines(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, false); }
}
