/*
 * Builds a standard-deviation regression channel as a GeneralShape of kind STD_DEV_CHANNEL under
 * feature REGRESSION.
 */
package general;

/** A regression line with parallels two standard deviations away. */
public class StdDevRegressionChannel extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * The last flag is false here. ExtendedRegressionChannel and ExtendedRegressionLine, under the
   * same feature, pass true instead.
   */
  public StdDevRegressionChannel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.STD_DEV_CHANNEL, false); }
  public StdDevRegressionChannel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.STD_DEV_CHANNEL, false); }
}
