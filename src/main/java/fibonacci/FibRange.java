/*
 * Configures RatioShape with Kind.RANGE, the FIB_RETRACE ratio set, the ADV_FIBONACCI feature and
 * flag true; the base class draws the levels.
 */
package fibonacci;

/** Fibonacci levels inside the range between two points. */
public class FibRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass the same four values, so a change to one belongs in the other.
   */
  public FibRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
