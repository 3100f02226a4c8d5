/*
 * Matches DeepCrab except that both constructors pass true as the last argument; the name DeepCrab
 * and the labels X, A, B, C, D stay the same.
 */
package harmonic;

/** A bearish DeepCrab pattern drawn through its points. */
public class DeepCrabBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public DeepCrabBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "DeepCrab", new String[] { "X", "A", "B", "C", "D" }, true); }
  public DeepCrabBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "DeepCrab", new String[] { "X", "A", "B", "C", "D" }, true); }
}
