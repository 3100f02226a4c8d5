/*
 * Pins a callout shape to the annotation style, which neither constructor lets the caller choose.
 */
package commentary;

/** A text on the chart in the annotation style. */
public class AnnotationCallout extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public AnnotationCallout(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.ANNOTATION); }
  /**
   * Uses the same style as the area constructor and passes the settings and graph to the
   * superclass as they are.
   */
  public AnnotationCallout(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.ANNOTATION); }
}
