/*
 * Same name Bat and labels X to D as the Bat class; the only difference is that both constructors
 * pass true as the last argument.
 */
package harmonic;

/** A bearish Bat pattern drawn through its points. */
public class BatBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public BatBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Bat", new String[] { "X", "A", "B", "C", "D" }, true); }
  public BatBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Bat", new String[] { "X", "A", "B", "C", "D" }, true); }
}
