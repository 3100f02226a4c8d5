/*
 * Draws two legs and their ratio as a RatioShape of kind RATIO with the GANN ratio set; all
 * measuring is left to RatioShape.
 */
package gann;

/** Two legs with the ratio of the second to the first. */
public class GannRatio extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the legs on a drawable area under the GANN feature.
   */
  public GannRatio(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph constructor passing the same feature, kind, ratios and flag.
   */
  public GannRatio(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
