/*
 * Both constructors, from a drawing area or from component settings and a graph, pass PatternShape
 * the name Bat, labels X to D, and false.
 */
package harmonic;

/** A bullish Bat pattern drawn through its points. */
public class Bat extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Bat(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Bat", new String[] { "X", "A", "B", "C", "D" }, false); }
  public Bat(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Bat", new String[] { "X", "A", "B", "C", "D" }, false); }
}
