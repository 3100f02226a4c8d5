package general;

/** Two lines from a common point to two free points. */
public class FreeWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public FreeWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FREE_WEDGE, false); }
  public FreeWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FREE_WEDGE, false); }
}
