/*
 * Builds an extended regression line as a GeneralShape of kind REGRESSION_LINE under feature
 * REGRESSION.
 */
package general;

/** A regression line carried on to the right edge. */
public class ExtendedRegressionLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * The last flag is true, the same value ExtendedRegressionChannel passes, and both constructors
   * here pass it.
   */
  public ExtendedRegressionLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_LINE, true); }
  public ExtendedRegressionLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_LINE, true); }
}
