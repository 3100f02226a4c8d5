package general;

/** A grid over the chart spaced by the distance between two points. */
public class CrossGrid extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CrossGrid(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.RATIO_GRID, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CROSS_GRID, false); }
  public CrossGrid(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.RATIO_GRID, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CROSS_GRID, false); }
}
