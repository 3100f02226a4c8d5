/*
 * Both constructors hand PatternShape the name Shark and five labels 0, X, A, B, C (no D label),
 * followed by false.
 */
package harmonic;

/** A bullish Shark pattern drawn through its points. */
public class Shark extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Shark(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Shark", new String[] { "0", "X", "A", "B", "C" }, false); }
  public Shark(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Shark", new String[] { "0", "X", "A", "B", "C" }, false); }
}
