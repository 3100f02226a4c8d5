/*
 * A RatioShape of kind REGRESSION_CIRCLE with the FIB_RETRACE ratio set, under the ADV_FIBONACCI
 * feature; it differs from TimeSalesSettingsDialog and WatchListJsonWriter only in the kind
 * passed.
 */
package fibonacci;

/** Circles around a regression line's end at Fibonacci ratios of its deviation. */
public class RegressionCircle extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public RegressionCircle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * The feature, kind, ratios and flag here match the DrawableArea constructor's; keep them so.
   */
  public RegressionCircle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
