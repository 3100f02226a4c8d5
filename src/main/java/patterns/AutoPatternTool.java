/*
 * Scans a graph's bars on a click and draws the best harmonic pattern it finds. findBest runs
 * PatternScanner once per configured type on a single PatternSettings and keeps the highest score.
 * onMouseClick picks the bull or bear shape for that type, adds it to the area and moves its
 * points onto the pattern's anchors.
 */
package patterns;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseEvent;

import app.chart.tools.ConfigurableTool;
import app.pattern.PatternSettings;
import harmonic.PatternBase;
import harmonic.PatternScanner;

import com.melsanex.platform.common.Enums.GartleyPattern;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.shape.PatternShape;

/**
 * Finds harmonic patterns of some types in the chart's bars when the user clicks, and draws the
 * best one found (the highest score) through its points.
 */
public class AutoPatternTool extends ConfigurableTool
{
  /**
   * Types are scanned in this order; on an equal score the earlier type's match stays, because the
   * comparison is strict.
   */
  private final GartleyPattern[] types;

  public AutoPatternTool(CompositeGraph chart, GartleyPattern... types)
  {
    super(chart);
    this.types = types;
  }

  /** The best pattern of the tool's types in the graph's bars, or null. */
  public PatternBase findBest(Graph graph)
  {
    List<Bar> bars = graph.getBarModels();
    // Fewer than ten bars, or no chart settings, gives null without any scan.
    if (bars == null || bars.size() < 10 || graph.getSettings3() == null) return null;
    // The bars are copied into a new list, so the scan works on its own list.
    PatternSettings ps = new PatternSettings(graph.getInstrument3(), new ArrayList<>(bars), 0, graph.getSettings3().getBarData(), graph.getSettings3().getBarType());
    PatternBase best = null;
    for (GartleyPattern t : types) {
      // Only one result is requested per type, and only its first element is compared.
      List<PatternBase> found = PatternScanner.scan(ps, t, 1);
      if (!found.isEmpty() && (best == null || found.get(0).getScore() > best.getScore())) best = found.get(0);
    }
    return best;
  }

  @Override
  protected void onMouseClick(MouseEvent e, DrawableArea area)
  {
    // finishEdit runs first, so it happens even when the click is outside a graph or finds no
    // pattern.
    finishEdit();
    if (!(area instanceof Graph)) return;
    Graph g = (Graph)area;
    PatternBase p = findBest(g);
    if (p == null) return;
    List<Anchor> pts = p.getAnchors();
    // An AB=CD that completes with a buy ends low, so its first leg goes down (an XABCD's goes up)
    boolean four = p.getType() == GartleyPattern.ABCD || p.getType() == GartleyPattern.ALT_ABCD;
    // The shape is bull when isBullish differs from being an AB=CD; for example, a bullish AB=CD
    // (true, true) gets the bear class and a bullish Gartley (true, false) the bull class.
    PatternShape fig = create(p.getType(), p.isBullish() != four, pts.size(), area);
    if (fig == null) return;
    area.addNewFigure(fig);
    // Sets only as many points as both the anchors and the shape have, turning each anchor's time
    // and price into graph x and y.
    for (int i = 0; i < pts.size() && i < fig.getPointCount(); i++)
      fig.setPointAt(i, new java.awt.geom.Point2D.Double(g.getXForTime(pts.get(i).getTime()), g.getYForPrice(pts.get(i).getPrice())), false);
    area.select(fig, false);
  }

  private static PatternShape create(GartleyPattern type, boolean bull, int points, DrawableArea a)
  {
    switch (type) {
      case GARTLEY: return bull ? new harmonic.Gartley(a) : new harmonic.GartleyBear(a);
      case BUTTERFLY: return bull ? new harmonic.Butterfly(a) : new harmonic.ButterflyBear(a);
      case CRAB: return bull ? new harmonic.Crab(a) : new harmonic.CrabBear(a);
      case DEEP_CRAB: return bull ? new harmonic.DeepCrab(a) : new harmonic.DeepCrabBear(a);
      case BAT: return bull ? new harmonic.Bat(a) : new harmonic.BatBear(a);
      case ALT_BAT: return bull ? new harmonic.AltBat(a) : new harmonic.AltBatBear(a);
      case SHARK: return bull ? new harmonic.Shark(a) : new harmonic.SharkBear(a);
      case CYPHER: return bull ? new harmonic.Cypher(a) : new harmonic.CypherBear(a);
      case FIVE_O: return bull ? new harmonic.FiveO(a) : new harmonic.FiveOBear(a);
      case ABCD: return bull ? new harmonic.Abcd(a) : new harmonic.AbcdBear(a);
      case ALT_ABCD: return bull ? new harmonic.AltAbcd(a) : new harmonic.AltAbcdBear(a);
    }
    // A type without a case here gives null, and the click then draws nothing.
    return null;
  }
}
