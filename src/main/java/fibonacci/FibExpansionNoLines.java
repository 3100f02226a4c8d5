/*
 * Configures RatioShape exactly as FibExpansion does, with Kind.EXPANSION, FIB_EXPANSION and
 * BASIC_COMPONENTS, except the final flag is false where FibExpansion passes true.
 */
package fibonacci;

/** Fibonacci expansion shown by its level marks and prices only. */
public class FibExpansionNoLines extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass false as the flag; keep the two matched so either way of building gives
   * the same shape.
   */
  public FibExpansionNoLines(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, false); }
  public FibExpansionNoLines(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, false); }
}
