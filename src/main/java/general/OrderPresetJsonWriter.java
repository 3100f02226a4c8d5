/*
 * Builds a two-point box labelled with its top and bottom prices as a GeneralShape of kind
 * PRICE_BOX under feature RATIO_GRID.
 */
package general;

/** A box between two points with its top and bottom prices. */
public class OrderPresetJsonWriter extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It shares feature RATIO_GRID with CrossGrid. Both constructors pass the same kind and a false
   * flag, so new and restored boxes match.
   */
  public OrderPresetJsonWriter(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.RATIO_GRID, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_BOX, false); }
  public OrderPresetJsonWriter(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.RATIO_GRID, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.PRICE_BOX, false); }
}
