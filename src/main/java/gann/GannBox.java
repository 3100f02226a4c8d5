/*
 * Draws a Gann box as a RatioShape of kind BOX using the GANN ratio set, with nothing added here.
 */
package gann;

/** A box with Gann levels across it. */
public class GannBox extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Builds the box on a drawable area; the kind and ratio set passed here are all that decide what
   * is drawn.
   */
  public GannBox(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BOX, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph form, passing the same GANN feature, BOX kind, ratios and true flag.
   */
  public GannBox(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BOX, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
