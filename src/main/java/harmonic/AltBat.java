/*
 * Both constructors, from a drawing area or from component settings and a graph, hand PatternShape
 * the name AltBat, five labels X to D, and false.
 */
package harmonic;

/** A bullish AltBat pattern drawn through its points. */
public class AltBat extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public AltBat(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "AltBat", new String[] { "X", "A", "B", "C", "D" }, false); }
  public AltBat(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "AltBat", new String[] { "X", "A", "B", "C", "D" }, false); }
}
