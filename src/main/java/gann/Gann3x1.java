package gann;

/** The Gann 3x1 angle from a point: 3 price unit(s) per 1 time unit(s), the move to the second point being 1x1. */
public class Gann3x1 extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public Gann3x1(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 3 / 1.0 }, true); }
  public Gann3x1(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, new double[] { 3 / 1.0 }, true); }
}
