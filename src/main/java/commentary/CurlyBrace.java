/*
 * Makes a general shape of kind CURLY_BRACE under the COMMENTARY feature rather than a feature of
 * its own.
 */
package commentary;

/** A curly brace spanning the box between two points. */
public class CurlyBrace extends com.melsanex.platform.ui.draw.component.shape.GeneralShape
{
  public CurlyBrace(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.COMMENTARY, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURLY_BRACE, false); }
  /**
   * SquareBrace passes the same feature and flag as this constructor and differs only in kind.
   */
  public CurlyBrace(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.COMMENTARY, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.CURLY_BRACE, false); }
}
