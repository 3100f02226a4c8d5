/*
 * Configures RatioShape with Kind.EXTENSION and the FIB_EXTENSION ratio set under BASIC_COMPONENTS
 * with flag true; FibExtensionNoLines differs only by its flag.
 */
package fibonacci;

/** Fibonacci extension levels beyond the move between two points. */
public class FibExtension extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * The area constructor and the settings constructor must keep the same four arguments.
   */
  public FibExtension(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXTENSION, true); }
  public FibExtension(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXTENSION, true); }
}
