/*
 * Configures RatioShape as a channel extension with the FIB_RETRACE ratio set, the ADV_FIBONACCI
 * feature and flag true, adding no drawing of its own.
 */
package fibonacci;

/** Parallels of a line beyond a third point at Fibonacci ratios. */
public class ChannelExtension extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * Both constructors pass identical arguments; change them together or the two ways of building
   * this shape will disagree.
   */
  public ChannelExtension(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CHANNEL_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public ChannelExtension(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CHANNEL_EXTENSION, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
