/*
 * Defines a Gann drawing built entirely by RatioShape, chosen by the CROSS_SQUARE kind and the
 * shared GANN ratio set; the class adds no members of its own.
 */
package gann;

/** A square on a move with its diagonals and middle lines. */
public class CrossSquare extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Builds the square on a drawable area under the GANN feature, passing true as the last
   * argument.
   */
  public CrossSquare(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CROSS_SQUARE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Takes component settings and a graph instead of an area; the feature, kind, ratios and flag
   * match the other constructor.
   */
  public CrossSquare(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CROSS_SQUARE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
