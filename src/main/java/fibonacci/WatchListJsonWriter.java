/*
 * A RatioShape of kind REGRESSION_HALF_ARC, with FIB_RETRACE ratios under ADV_FIBONACCI; it is
 * TimeSalesSettingsDialog with the half-arc kind.
 */
package fibonacci;

/** Quarter arcs around a regression line's end at Fibonacci ratios. */
public class WatchListJsonWriter extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public WatchListJsonWriter(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * The ComponentSettings and Graph form repeats the DrawableArea constructor's feature, kind,
   * ratio set and flag, so both need the same edits.
   */
  public WatchListJsonWriter(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_HALF_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
