package general;

/** A vertical line at a time with the time written at the bottom of the chart. */
public class TimeLabelBottom extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public TimeLabelBottom(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.TIME_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIME_LABEL_BOTTOM, false); }
  public TimeLabelBottom(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.TIME_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIME_LABEL_BOTTOM, false); }
}
