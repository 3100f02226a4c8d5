package general;

/** A price tag pointing right at its price, the tag to the left of the point. */
public class CancelTask extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CancelTask(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_LABEL_LEFT, false); }
  public CancelTask(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_LABEL_LEFT, false); }
}
