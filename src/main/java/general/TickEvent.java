package general;

/** A regression line with parallels at the widest distance of the closes from it. */
public class TickEvent extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public TickEvent(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_CHANNEL, false); }
  public TickEvent(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.REGRESSION, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.REGRESSION_CHANNEL, false); }
}
