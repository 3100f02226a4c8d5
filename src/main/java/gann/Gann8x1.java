package gann;

/** The Gann 8x1 angle from a point: 8 price unit(s) per 1 time unit(s), the move to the second point being 1x1. */
public class Gann8x1 extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public Gann8x1(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 8 / 1.0 }, true); }
  public Gann8x1(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 8 / 1.0 }, true); }
}
