/*
 * Both constructors, one taking a drawing area and one taking component settings and a graph, pass
 * PatternShape the name Butterfly, labels X to D, and false.
 */
package harmonic;

/** A bullish Butterfly pattern drawn through its points. */
public class Butterfly extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public Butterfly(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Butterfly", new String[] { "X", "A", "B", "C", "D" }, false); }
  public Butterfly(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Butterfly", new String[] { "X", "A", "B", "C", "D" }, false); }
}
