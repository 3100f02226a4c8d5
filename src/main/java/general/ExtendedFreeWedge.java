package general;

/** A free wedge whose lines run to the right edge. */
public class ExtendedFreeWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public ExtendedFreeWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FREE_WEDGE, true); }
  public ExtendedFreeWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FREE_WEDGE, true); }
}
