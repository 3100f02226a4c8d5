/*
 * A RatioShape of kind REGRESSION_FAN with the FIB_RETRACE ratio set, under the ADV_FIBONACCI
 * feature; both constructors only fix these arguments for RatioShape.
 */
package fibonacci;

/** Rays from a regression line's start at Fibonacci ratios of its deviation. */
public class KeyActionHandler extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public KeyActionHandler(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_FAN, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Settings and graph form; its trailing arguments match the DrawableArea constructor's, and the
   * two must stay alike.
   */
  public KeyActionHandler(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_FAN, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
