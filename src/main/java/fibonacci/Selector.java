/*
 * A RatioShape of kind REG_CHANNEL_RETRACE with FIB_RETRACE ratios under ADV_FIBONACCI;
 * RegressionChannelExtension differs only by its REG_CHANNEL_EXTENSION kind.
 */
package fibonacci;

/** A regression channel with levels at Fibonacci ratios inside it. */
public class Selector extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public Selector(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REG_CHANNEL_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Settings and graph form; its feature, kind, ratios and flag copy the DrawableArea
   * constructor's, so alter both at once.
   */
  public Selector(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REG_CHANNEL_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
