/*
 * Builds a RatioShape of kind GRID with the GANN ratios, the very arguments GannGrid uses, so the
 * two differ only in class name.
 */
package gann;

/** A grid of Gann ratios across and down a box. */
public class GannRatioGrid extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the grid on a drawable area under the GANN feature.
   */
  public GannRatioGrid(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Same grid built from component settings and a graph.
   */
  public GannRatioGrid(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
