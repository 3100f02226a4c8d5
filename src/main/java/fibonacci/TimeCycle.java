/*
 * A GeneralShape of kind TIME_CYCLE under the CYCLE feature, passing false as its last argument
 * where the Fibonacci RatioShapes here pass true.
 */
package fibonacci;

/** Vertical lines repeating at the time between two points. */
public class TimeCycle extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public TimeCycle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.CYCLE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIME_CYCLE, false); }
  /**
   * Same feature, kind and flag as the DrawableArea constructor; keep both alike.
   */
  public TimeCycle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.CYCLE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.TIME_CYCLE, false); }
}
