/*
 * Fixes CalloutShape to its ANNOTATION style, either for a new shape on a drawable area or for one
 * rebuilt from component settings on a graph.
 */
package callout;

/** A text on the chart in the annotation style. */
public class Annotation extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public Annotation(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.ANNOTATION); }
  public Annotation(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.ANNOTATION); }
}
