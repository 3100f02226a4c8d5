/*
 * Both constructors pass PatternShape the name FiveO and five labels starting at 0 (0, X, A, B, C,
 * with no D), plus false.
 */
package harmonic;

/** A bullish FiveO pattern drawn through its points. */
public class FiveO extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public FiveO(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "FiveO", new String[] { "0", "X", "A", "B", "C" }, false); }
  public FiveO(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "FiveO", new String[] { "0", "X", "A", "B", "C" }, false); }
}
