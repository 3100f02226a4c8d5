package general;

/** A price tag pointing left at its price, the tag to the right of the point. */
public class CancelChildTask extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CancelChildTask(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_LABEL_RIGHT, false); }
  public CancelChildTask(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.PRICE_LABEL, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_LABEL_RIGHT, false); }
}
