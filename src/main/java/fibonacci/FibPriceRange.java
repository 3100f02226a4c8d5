/*
 * Configures RatioShape with Kind.PRICE_RANGE and the FIB_EXPANSION ratio set, the set
 * FibExpansion uses, but under ADV_FIBONACCI rather than BASIC_COMPONENTS, with flag true.
 */
package fibonacci;

/** A price range projected at Fibonacci ratios from a third point. */
public class FibPriceRange extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass identical arguments; keep them together when changing either.
   */
  public FibPriceRange(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PRICE_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, true); }
  public FibPriceRange(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PRICE_RANGE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, true); }
}
