/*
 * Builds a GeneralShape of kind CIRCLE_RADIUS under feature GENERAL_COMPONENTS, with false as the
 * last flag, from either a drawing area or saved settings.
 */
package general;

/** A circle around the first point through the second. */
public class CircleRadius extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CircleRadius(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CIRCLE_RADIUS, false); }
  /**
   * This restores from settings with the same feature, kind and flag as the area constructor, so a
   * saved circle comes back as the same kind.
   */
  public CircleRadius(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CIRCLE_RADIUS, false); }
}
