package gann;

/** Gann fan: the angles 1x8 to 8x1 from a point, 1x1 being the move to the second point. */
public class GannFan extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public GannFan(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_ANGLES, true); }
  public GannFan(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GANN, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.ANGLE, com.melsanex.platform.ui.draw.component.shape.RatioShape.GANN_ANGLES, true); }
}
