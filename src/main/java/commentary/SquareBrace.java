/*
 * Makes a general shape of kind SQUARE_BRACE under the COMMENTARY feature, which it shares with
 * CurlyBrace.
 */
package commentary;

/** A square bracket spanning the box between two points. */
public class SquareBrace extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public SquareBrace(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.COMMENTARY, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_BRACE, false); }
  /**
   * Both constructors pass the same feature, kind and false flag, so the settings constructor
   * cannot change which shape is made.
   */
  public SquareBrace(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.COMMENTARY, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.SQUARE_BRACE, false); }
}
