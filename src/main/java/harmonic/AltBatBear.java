/*
 * Matches AltBat except for the flag: both constructors give PatternShape the shared name AltBat
 * and labels X, A, B, C, D, and pass true.
 */
package harmonic;

/** A bearish AltBat pattern drawn through its points. */
public class AltBatBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public AltBatBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "AltBat", new String[] { "X", "A", "B", "C", "D" }, true); }
  public AltBatBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "AltBat", new String[] { "X", "A", "B", "C", "D" }, true); }
}
