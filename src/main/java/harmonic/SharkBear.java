/*
 * Differs from Shark only in the flag: both constructors pass the same name Shark and labels 0, X,
 * A, B, C, with true.
 */
package harmonic;

/** A bearish Shark pattern drawn through its points. */
public class SharkBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public SharkBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Shark", new String[] { "0", "X", "A", "B", "C" }, true); }
  public SharkBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Shark", new String[] { "0", "X", "A", "B", "C" }, true); }
}
