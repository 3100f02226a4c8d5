/*
 * Same name FiveO and labels 0, X, A, B, C as FiveO; the only difference is that both constructors
 * hand PatternShape true instead of false.
 */
package harmonic;

/** A bearish FiveO pattern drawn through its points. */
public class FiveOBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public FiveOBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "FiveO", new String[] { "0", "X", "A", "B", "C" }, true); }
  public FiveOBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "FiveO", new String[] { "0", "X", "A", "B", "C" }, true); }
}
