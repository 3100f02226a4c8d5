/*
 * Configures RatioShape with Kind.FAN, the FIB_RETRACE ratio set, the ADV_FIBONACCI feature and
 * flag true, leaving all drawing to the base class.
 */
package fibonacci;

/** Fibonacci fan: rays from the first point through the ratios of the move. */
public class FibFan extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Keep these arguments the same in both constructors so either path builds the same fan.
   */
  public FibFan(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FAN, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibFan(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.FAN, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
