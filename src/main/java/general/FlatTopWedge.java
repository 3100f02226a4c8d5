package general;

/** A wedge with a flat top line and a rising lower line. */
public class FlatTopWedge extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public FlatTopWedge(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FLAT_TOP_WEDGE, false); }
  public FlatTopWedge(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.WEDGE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.FLAT_TOP_WEDGE, false); }
}
