/*
 * Differs from Cypher only in its flag: both constructors give PatternShape the same name Cypher
 * and labels X to D, followed by true.
 */
package harmonic;

/** A bearish Cypher pattern drawn through its points. */
public class CypherBear extends com.melsanex.platform.ui.draw.component.shape.PatternShape
{
  public CypherBear(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, "Cypher", new String[] { "X", "A", "B", "C", "D" }, true); }
  public CypherBear(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, "Cypher", new String[] { "X", "A", "B", "C", "D" }, true); }
}
