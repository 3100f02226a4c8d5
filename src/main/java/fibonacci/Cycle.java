/*
 * Configures GeneralShape, not RatioShape, with Kind.CYCLE, the TIMELINE feature and flag false.
 */
package fibonacci;

/** Arcs repeating at the time between two points. */
public class Cycle extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * Both constructors pass the same feature, kind and flag; keep them matched.
   */
  public Cycle(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.TIMELINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CYCLE, false); }
  public Cycle(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.TIMELINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CYCLE, false); }
}
