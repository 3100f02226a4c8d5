/*
 * Both constructors, from a drawing area or from component settings and a graph, give PatternShape
 * the name Gartley, five labels X to D, and false.
 */
package harmonic;

/** A bullish Gartley pattern drawn through its points. */
public class Gartley extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Gartley(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Gartley", new String[] { "X", "A", "B", "C", "D" }, false); }
  public Gartley(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Gartley", new String[] { "X", "A", "B", "C", "D" }, false); }
}
