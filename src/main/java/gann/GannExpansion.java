/*
 * Draws a Gann expansion as a RatioShape of kind EXPANSION; unlike most Gann shapes here it uses
 * the GANN_EXTENSION ratio set rather than GANN.
 */
package gann;

/** A move projected at Gann ratios from a third point. */
public class GannExpansion extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the expansion on a drawable area under the GANN feature.
   */
  public GannExpansion(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
  /**
   * Settings-and-graph constructor; it keeps the same kind and GANN_EXTENSION ratios as the area
   * constructor so both paths yield the same shape.
   */
  public GannExpansion(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.EXPANSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_EXTENSION, true); }
}
