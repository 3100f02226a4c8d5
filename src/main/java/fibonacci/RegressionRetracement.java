/*
 * A RatioShape of kind REGRESSION_RETRACE with the FIB_RETRACE ratio set, under the ADV_FIBONACCI
 * feature; only the kind differs from RegressionExtension.
 */
package fibonacci;

/** Parallels of a regression line at Fibonacci ratios of its widest deviation. */
public class RegressionRetracement extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public RegressionRetracement(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Takes ComponentSettings and a Graph and otherwise passes the DrawableArea constructor's
   * arguments unchanged; keep the two identical.
   */
  public RegressionRetracement(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
