package gann;

/** The Gann 1x2 angle from a point: 1 price unit(s) per 2 time unit(s), the move to the second point being 1x1. */
public class Gann1x2 extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public Gann1x2(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 1 / 2.0 }, true); }
  public Gann1x2(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 1 / 2.0 }, true); }
}
