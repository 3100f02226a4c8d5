/*
 * Pins a callout shape to the balloon style; callers pass only the area, or the settings and
 * graph.
 */
package commentary;

/** A text on the chart in the balloon style. */
public class BalloonCallout extends com.melsanex.platform.ui.draw.component.shape.CalloutShape
{
  public BalloonCallout(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.BALLOON); }
  /**
   * Gives the superclass the same balloon style as the other constructor.
   */
  public BalloonCallout(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.ui.draw.component.shape.CalloutShape.Style.BALLOON); }
}
