package general;

/** A square wedge whose lines run to the right edge. */
public class ExtendedSquareWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public ExtendedSquareWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_WEDGE, true); }
  public ExtendedSquareWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_WEDGE, true); }
}
