/*
 * Builds quarter levels over a two-point range as a GeneralShape of kind QUADRANT_LINES under
 * feature AUTO_LINE.
 */
package general;

/** Levels at the quarters of the range between two points. */
public class QuadrantLines extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  /**
   * It has the same feature and false flag as TironeLevels and SpeedLines, so only the kind
   * differs. The settings constructor matches.
   */
  public QuadrantLines(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.QUADRANT_LINES, false); }
  public QuadrantLines(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.AUTO_LINE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.QUADRANT_LINES, false); }
}
