/*
 * Differs from AltAbcd only in the last argument: both constructors pass PatternShape the same
 * name AltAbcd and labels A to D, but with true.
 */
package harmonic;

/** A bearish AltAbcd pattern drawn through its points. */
public class AltAbcdBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public AltAbcdBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "AltAbcd", new String[] { "A", "B", "C", "D" }, true); }
  public AltAbcdBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "AltAbcd", new String[] { "A", "B", "C", "D" }, true); }
}
