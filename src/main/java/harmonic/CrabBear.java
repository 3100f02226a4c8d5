/*
 * Identical to Crab apart from the flag: both constructors pass PatternShape the name Crab, labels
 * X to D, and true instead of false.
 */
package harmonic;

/** A bearish Crab pattern drawn through its points. */
public class CrabBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public CrabBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Crab", new String[] { "X", "A", "B", "C", "D" }, true); }
  public CrabBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Crab", new String[] { "X", "A", "B", "C", "D" }, true); }
}
