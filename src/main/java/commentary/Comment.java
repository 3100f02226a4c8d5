package commentary;

/** A text on the chart in the comment style. */
public class Comment extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public Comment(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.COMMENT); }
  public Comment(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.COMMENT); }
}
