package commentary;

/** A text on the chart in the note style. */
public class Note extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public Note(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.NOTE); }
  public Note(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.NOTE); }
}
