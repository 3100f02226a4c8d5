/*
 * Draws a Gann square as a RatioShape of kind ROTATABLE_SQUARE; CrossSquare passes CROSS_SQUARE
 * instead, so any difference between the two comes from how RatioShape handles the kind.
 */
package gann;

/** A Gann square on a move with its diagonals and middle lines. */
public class RotatableSquare extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the square on a drawable area under the GANN feature with the GANN ratio set.
   */
  public RotatableSquare(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ROTATABLE_SQUARE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph form repeating the kind, ratios and flag.
   */
  public RotatableSquare(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ROTATABLE_SQUARE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
