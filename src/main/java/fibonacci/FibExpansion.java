/*
 * Configures RatioShape with Kind.EXPANSION and the FIB_EXPANSION ratio set under
 * BASIC_COMPONENTS; FibExpansionNoLines passes the same values but flag false.
 */
package fibonacci;

/** Fibonacci expansion: the first move projected at its ratios from the third point. */
public class FibExpansion extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * FibExpTool builds this shape through this area constructor; the settings constructor below
   * must pass the same arguments.
   */
  public FibExpansion(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, true); }
  public FibExpansion(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_EXPANSION, true); }
}
