/*
 * Builds a GeneralShape of kind CIRCLE_DIAMETER under feature GENERAL_COMPONENTS, with false as
 * the last flag, from either a drawing area or saved settings.
 */
package general;

/** A circle with the two points on its diameter. */
public class CircleDiameter extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CircleDiameter(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CIRCLE_DIAMETER, false); }
  /**
   * This restores a saved circle from settings. It passes the same feature, kind and flag as the
   * area constructor, so new and restored circles match.
   */
  public CircleDiameter(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.GENERAL_COMPONENTS, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CIRCLE_DIAMETER, false); }
}
