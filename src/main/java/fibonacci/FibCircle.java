package fibonacci;

/** Circles around the second point at the Fibonacci ratios of the distance between the points. */
public class FibCircle extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public FibCircle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  public FibCircle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.CIRCLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
