/*
 * Draws Gann retracement levels as a RatioShape of kind RETRACEMENT; the levels drawn come from
 * the GANN ratio set, not from anything in this class.
 */
package gann;

/** Gann retracement: eighths and thirds of the move between two points. */
public class GannRetracement extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Creates the retracement on a drawable area under the GANN feature.
   */
  public GannRetracement(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
  /**
   * Settings-and-graph form; its kind and ratios stay in step with the area constructor.
   */
  public GannRetracement(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RETRACEMENT, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN, true); }
}
