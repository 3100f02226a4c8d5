package general;

/** A curve from the first to the third point, bent towards the second. */
public class Curve extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public Curve(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURVE, false); }
  public Curve(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ARROW, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURVE, false); }
}
