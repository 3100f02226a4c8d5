package commentary;

/** A text on the chart in the box style. */
public class BoxCallout extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public BoxCallout(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.BOX); }
  public BoxCallout(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.BOX); }
}
