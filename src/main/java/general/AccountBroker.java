/*
 * Draws a regression line as a GeneralShape of kind REGRESSION_LINE under the REGRESSION feature,
 * with all computing done in GeneralShape.
 */
package general;

/** The least-squares line of the closes between two points. */
public class AccountBroker extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * Creates the line on a drawable area, passing false as the last argument where the Gann shapes
   * pass true.
   */
  public AccountBroker(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_LINE, false); }
  /**
   * Takes component settings and a graph; feature, kind and flag match the area constructor.
   */
  public AccountBroker(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_LINE, false); }
}
