/*
 * Builds the bullish Abcd pattern as a PatternShape named Abcd, with points labelled A to D.
 */
package harmonic;

/** A bullish Abcd pattern drawn through its points. */
public class Abcd extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  /**
   * The last argument is false. AbcdBear passes true with the same name and labels.
   */
  public Abcd(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Abcd", new String[] { "A", "B", "C", "D" }, false); }
  public Abcd(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Abcd", new String[] { "A", "B", "C", "D" }, false); }
}
