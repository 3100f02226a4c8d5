/*
 * Configures RatioShape as a channel retracement, with the FIB_RETRACE ratio set, the
 * ADV_FIBONACCI feature and flag true; it shares ratios with ChannelExtension and differs only in
 * kind.
 */
package fibonacci;

/** Parallels of a line at Fibonacci ratios of the distance to a third point. */
public class ChannelRetracement extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Keep these arguments identical in both constructors, since either may build the same shape.
   */
  public ChannelRetracement(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CHANNEL_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public ChannelRetracement(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CHANNEL_RETRACE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
