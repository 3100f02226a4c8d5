/*
 * Configures RatioShape with Kind.BAR, the FIB_RETRACE ratio set, the ADV_FIBONACCI feature and
 * flag true; the base class does the drawing.
 */
package fibonacci;

/** Fibonacci levels of a bar's range. */
public class FibBar extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass the same four values; change them together to keep both building paths
   * alike.
   */
  public FibBar(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BAR, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibBar(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BAR, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
