/*
 * Identical to Gartley apart from the last argument: both constructors pass PatternShape the
 * shared name Gartley, labels X to D, and true.
 */
package harmonic;

/** A bearish Gartley pattern drawn through its points. */
public class GartleyBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public GartleyBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Gartley", new String[] { "X", "A", "B", "C", "D" }, true); }
  public GartleyBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Gartley", new String[] { "X", "A", "B", "C", "D" }, true); }
}
