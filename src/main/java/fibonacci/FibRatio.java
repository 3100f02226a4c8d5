/*
 * Configures RatioShape with Kind.RATIO, the FIB_RETRACE ratio set, ADV_FIBONACCI and flag true;
 * FibRatioTool creates it from three clicks.
 */
package fibonacci;

/** Two legs with the ratio of the second to the first. */
public class FibRatio extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * FibRatioTool calls this area constructor; the settings constructor below must keep the same
   * arguments.
   */
  public FibRatio(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibRatio(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.RATIO, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
