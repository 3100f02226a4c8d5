package general;

/** Two lines from a common point, with the angle between them. */
public class AngleWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public AngleWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ANGLE_WEDGE, false); }
  public AngleWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ANGLE_WEDGE, false); }
}
