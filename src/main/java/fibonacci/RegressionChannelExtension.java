/*
 * A RatioShape of kind REG_CHANNEL_EXTENSION using FIB_RETRACE ratios under the ADV_FIBONACCI
 * feature; Selector differs from it only by taking REG_CHANNEL_RETRACE.
 */
package fibonacci;

/** A regression channel with levels beyond it at Fibonacci ratios. */
public class RegressionChannelExtension extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public RegressionChannelExtension(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REG_CHANNEL_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * Form taking ComponentSettings and a Graph; after those two it passes exactly what the
   * DrawableArea constructor does, so edit both together.
   */
  public RegressionChannelExtension(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REG_CHANNEL_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
