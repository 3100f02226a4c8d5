/*
 * Pins a callout shape to the line style; both constructors add Style.LINE to the caller's
 * arguments.
 */
package commentary;

/** A text on the chart in the line style. */
public class LineCallout extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public LineCallout(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.LINE); }
  /**
   * Only the style constant differs from the other callout classes.
   */
  public LineCallout(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.LINE); }
}
