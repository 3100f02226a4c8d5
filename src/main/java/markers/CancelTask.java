package markers;

/** An upward triangle at a point (the triangle marker tool). */
public class CancelTask extends com.melsanex.platform.ui.draw.component.shape.MarkerShape
{
  public CancelTask(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_UP, null); }
  public CancelTask(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.MarkerShape.Symbol.TRIANGLE_UP, null); }
}
