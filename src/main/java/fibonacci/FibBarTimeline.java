/*
 * Configures RatioShape with Kind.BAR_TIMELINE and the FIB_BARS ratio set, the only shape here on
 * that set, under ADV_FIBONACCI with flag true.
 */
package fibonacci;

/** Time lines at Fibonacci numbers of bars from a point. */
public class FibBarTimeline extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  /**
   * The area constructor and the settings constructor carry identical arguments; a change to one
   * belongs in the other too.
   */
  public FibBarTimeline(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BAR_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_BARS, true); }
  public FibBarTimeline(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.BAR_TIMELINE, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_BARS, true); }
}
