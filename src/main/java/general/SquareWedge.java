package general;

/** Two lines from a point at 45 degrees up and down to the second point's time. */
public class SquareWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public SquareWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_WEDGE, false); }
  public SquareWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_WEDGE, false); }
}
