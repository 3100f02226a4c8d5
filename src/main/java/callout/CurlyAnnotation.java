package callout;

/** A text on the chart in the curly annotation style. */
public class CurlyAnnotation extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public CurlyAnnotation(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.CURLY_ANNOTATION); }
  public CurlyAnnotation(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.CURLY_ANNOTATION); }
}
