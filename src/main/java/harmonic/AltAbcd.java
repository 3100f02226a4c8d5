/*
 * Both constructors, one from a drawing area and one from component settings and a graph, give
 * PatternShape the name AltAbcd, four labels A to D, and false.
 */
package harmonic;

/** A bullish AltAbcd pattern drawn through its points. */
public class AltAbcd extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public AltAbcd(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "AltAbcd", new String[] { "A", "B", "C", "D" }, false); }
  public AltAbcd(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "AltAbcd", new String[] { "A", "B", "C", "D" }, false); }
}
