package general;

/** An angle wedge whose lines run to the right edge. */
public class ExtendedAngleWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public ExtendedAngleWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ANGLE_WEDGE, true); }
  public ExtendedAngleWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.ANGLE_WEDGE, true); }
}
