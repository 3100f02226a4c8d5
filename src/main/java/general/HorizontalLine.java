package general;

/** A horizontal line from a point to the right edge, with its price. */
public class HorizontalLine extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public HorizontalLine(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.HORIZONTAL_LINE, false); }
  public HorizontalLine(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.BASIC_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.HORIZONTAL_LINE, false); }
}
