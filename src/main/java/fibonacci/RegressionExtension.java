/*
 * A RatioShape of kind REGRESSION_EXTENSION with FIB_RETRACE ratios under ADV_FIBONACCI;
 * RegressionRetracement is the same but with REGRESSION_RETRACE.
 */
package fibonacci;

/** Parallels of a regression line beyond its widest deviation at Fibonacci ratios. */
public class RegressionExtension extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public RegressionExtension(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Built from ComponentSettings and a Graph; the trailing arguments repeat the DrawableArea
   * constructor's, so change both together.
   */
  public RegressionExtension(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
