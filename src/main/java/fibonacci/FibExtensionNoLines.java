/*
 * Configures RatioShape as FibExtension does, with Kind.EXTENSION, FIB_EXTENSION and
 * BASIC_COMPONENTS, but passes false as the final flag instead of true.
 */
package fibonacci;

/** Fibonacci extension shown by its level marks and prices only. */
public class FibExtensionNoLines extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass identical arguments, including the false flag; change them together so
   * the two paths agree.
   */
  public FibExtensionNoLines(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXTENSION, false); }
  public FibExtensionNoLines(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXTENSION, false); }
}
