/*
 * Draws a Pyrapoint as a RatioShape of kind PYRAPOINT with the GANN ratios; CrossSquare and
 * RotatableSquare are also squares but use their own kinds.
 */
package gann;

/** Pyrapoint: a square on a move with its diagonals. */
public class Pyrapoint extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the square on a drawable area under the GANN feature.
   */
  public Pyrapoint(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PYRAPOINT, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Builds it from component settings and a graph with the same other arguments.
   */
  public Pyrapoint(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.PYRAPOINT, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
