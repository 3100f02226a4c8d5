/*
 * Both constructors, from a drawing area or from component settings and a graph, give PatternShape
 * the name Crab, five labels X to D, and false.
 */
package harmonic;

/** A bullish Crab pattern drawn through its points. */
public class Crab extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Crab(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Crab", new String[] { "X", "A", "B", "C", "D" }, false); }
  public Crab(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Crab", new String[] { "X", "A", "B", "C", "D" }, false); }
}
