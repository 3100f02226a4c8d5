/*
 * Fixes CalloutShape to its NOTE style, either for a new shape on a drawable area or for one
 * rebuilt from component settings on a graph.
 */
package callout;

/** A text on the chart in the note style. */
public class NoteAnnotation extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public NoteAnnotation(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.NOTE); }
  public NoteAnnotation(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.NOTE); }
}
