/*
 * Draws a Gann grid as a RatioShape of kind GRID with the GANN ratios; GannRatioGrid passes
 * exactly the same arguments, so both classes are built identically.
 */
package gann;

/** A box with Gann eighths and thirds across and down it. */
public class GannGrid extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the grid on a drawable area under the GANN feature.
   */
  public GannGrid(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Same grid built from component settings and a graph.
   */
  public GannGrid(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.GRID, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
