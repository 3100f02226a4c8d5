/*
 * Builds the bearish pattern as a PatternShape with the same name, Abcd, and the same labels A to
 * D as Abcd.
 */
package harmonic;

/** A bearish Abcd pattern drawn through its points. */
public class AbcdBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  /**
   * Passing true as the last argument is the only thing separating it from Abcd, and both
   * constructors do so.
   */
  public AbcdBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Abcd", new String[] { "A", "B", "C", "D" }, true); }
  public AbcdBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Abcd", new String[] { "A", "B", "C", "D" }, true); }
}
