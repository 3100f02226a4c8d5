/*
 * A RatioShape of kind REGRESSION_ARC with the FIB_RETRACE ratio set under the ADV_FIBONACCI
 * feature; WatchListJsonWriter passes REGRESSION_HALF_ARC instead and is otherwise the same.
 */
package fibonacci;

/** Arcs around a regression line's end at Fibonacci ratios of its deviation. */
public class TimeSalesSettingsDialog extends com.melsanex.platform.ui.draw.component.shape.RatioShape
{
  public TimeSalesSettingsDialog(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
  /**
   * From ComponentSettings and a Graph, with the DrawableArea constructor's remaining arguments;
   * keep them matched.
   */
  public TimeSalesSettingsDialog(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.ADV_FIBONACCI, com.melsanex.platform.ui.draw.component.shape.RatioShape.Kind.REGRESSION_ARC, com.melsanex.platform.ui.draw.component.shape.RatioShape.FIB_RETRACE, true); }
}
