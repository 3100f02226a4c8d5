/*
 * Both constructors, from a drawing area or from component settings and a graph, hand PatternShape
 * the name Cypher, labels X to D, and false.
 */
package harmonic;

/** A bullish Cypher pattern drawn through its points. */
public class Cypher extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Cypher(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Cypher", new String[] { "X", "A", "B", "C", "D" }, false); }
  public Cypher(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Cypher", new String[] { "X", "A", "B", "C", "D" }, false); }
}
