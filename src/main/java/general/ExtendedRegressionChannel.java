/*
 * Builds an extended regression channel as a GeneralShape of kind REGRESSION_CHANNEL under feature
 * REGRESSION, with true as the last flag.
 */
package general;

/** A regression channel carried on to the right edge. */
public class ExtendedRegressionChannel extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It shares feature and kind with TickEvent and differs only in the last flag, true here. The
   * settings constructor passes true as well.
   */
  public ExtendedRegressionChannel(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_CHANNEL, true); }
  public ExtendedRegressionChannel(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_CHANNEL, true); }
}
