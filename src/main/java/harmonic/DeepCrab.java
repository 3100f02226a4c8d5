/*
 * Both constructors, from a drawing area or from component settings and a graph, pass PatternShape
 * the name DeepCrab, five labels X to D, and false.
 */
package harmonic;

/** A bullish DeepCrab pattern drawn through its points. */
public class DeepCrab extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public DeepCrab(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "DeepCrab", new String[] { "X", "A", "B", "C", "D" }, false); }
  public DeepCrab(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "DeepCrab", new String[] { "X", "A", "B", "C", "D" }, false); }
}
