/*
 * Shares the name Butterfly and the five labels X to D with Butterfly; the only difference is that
 * both constructors pass true as PatternShape's last argument.
 */
package harmonic;

/** A bearish Butterfly pattern drawn through its points. */
public class ButterflyBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public ButterflyBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Butterfly", new String[] { "X", "A", "B", "C", "D" }, true); }
  public ButterflyBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Butterfly", new String[] { "X", "A", "B", "C", "D" }, true); }
}
