package app.wave;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.anchor.AnchorPoint;
import app.config.TimeRatioValue;
import app.config.WaveData;
import app.config.WaveRatioValue;
import app.model.Transaction;
import app.pattern.PatternSettings;
import app.wave2.WaveBuilder;
import app.wave2.WaveNode;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.shape.WaveShape;

/**
 * An Elliott wave on the price graph: its turning points joined by lines and labelled in the
 * notation of its degree (1-5 for impulses and diagonals, A-B-C for corrections, A-E for
 * triangles, W-X-Y(-X-Z) for combinations, in roman numerals, lower case, brackets or parentheses
 * by degree). A wave may be split into sub-waves one degree lower, whose ends are tied to its
 * points; the chart hides waves by degree as its wave settings say, and shows the price and time
 * ratios chosen for the wave as target levels and time lines.
 */
public abstract class WaveFigure extends WaveShape implements app.analysis.AnalysisFigure
{
  /** A wave narrower than this many pixels per leg is hidden when waves auto-hide. */
  static final int AUTO_HIDE_PIXELS = 4;

  private final Map<Coordinate, Integer> cycleIndex = new EnumMap<>(Coordinate.class);

  protected WaveFigure(WaveData data, Graph graph)
  {
    super(data, graph, new String[data.getPointCount()], !data.isUp());
    for (WavePoint p : data.getPoints()) p.setOwner(this);
  }

  /** A new wave of the type through the pixels (its degree taken from how long it lasts). */
  protected WaveFigure(Enums.Wave type, Graph graph, Point2D... pixels)
  {
    this(dataFor(type, graph, pixels), graph);
    initDegree();
  }

  private static WaveData dataFor(Enums.Wave type, Graph graph, Point2D[] pixels)
  {
    Anchor[] a = new Anchor[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      Anchor d = graph == null ? null : graph.toDataPoint(pixels[i]);
      a[i] = d != null ? d : new Anchor((long)pixels[i].getX(), pixels[i].getY());
    }
    return new WaveData(type, a);
  }

  public WaveData getWaveData() { return (WaveData)getModel(); }
  /** What an undo step of the wave restores (its model). */
  public WaveData getTarget() { return getWaveData(); }
  /** The wave's settings the chart's Elliott wave page resets. */
  public WaveData getWaveSettings() { return getWaveData(); }
  /** The ratios the wave's type has, as the ratio menus read them. */
  public WaveData getRatioSettings() { return getWaveData(); }

  public Enums.Wave getWaveType() { return getWaveData().getWave(); }

  // ---------- Degree ---------- //

  public WaveDegree getDegree() { return getWaveData() == null ? null : getWaveData().getDegree(); }

  /** One degree below the parent's, or the degree for the wave's duration when it has none. */
  public void initDegree()
  {
    WaveData d = getWaveData();
    if (d == null || d.getPoints().isEmpty()) return;
    WaveFigure parent = getParent();
    if (parent != null && parent.getDegree() != null) d.setDegree(parent.getDegree().nextLowerDegree());
    else d.setDegree(WaveHelper.degreeForDuration(d.getEndPoint().getTime() - d.getStartPoint().getTime()));
  }

  /** Ties the wave to its parent and gives it a degree; called when it is added or read. */
  public void initialize()
  {
    tiePoints();
    if (getDegree() == null) initDegree();
    updateLayout();
  }

  @Override
  public void onLoad()
  {
    super.onLoad();
    initialize();
  }

  // ---------- Points ---------- //

  @Override
  protected void createPoints()
  {
    List<WavePoint> l = getWaveData().getPoints();
    points = new AnchorPoint[l.size()];
    for (int i = 0; i < l.size(); i++) {
      l.get(i).setOwner(this);
      points[i] = new AnchorPoint(this, l.get(i));
      addPoint(points[i]);
    }
  }

  /** The wave's turning points, from its origin to its end. */
  @Override
  public List getPoints() { return new ArrayList<>(getWaveData().getPoints()); }

  @Override
  public WavePoint getStartPoint() { return getWaveData().getStartPoint(); }

  public WavePoint getEndPoint() { return getWaveData().getEndPoint(); }

  /** Ends the wave at the point (of its parent): takes its place and is tied to it. */
  public void setEndPoint(WavePoint p)
  {
    WavePoint end = getEndPoint();
    if (end == null || p == null) return;
    end.copyFrom(p);
    end.setLink(p);
    getWaveData().setEndId(p.getId());
  }

  /** Ties the first and last points to the parent's points the wave starts and ends at. */
  protected void tiePoints()
  {
    WaveFigure parent = getParent();
    if (parent == null) return;
    WaveData d = getWaveData(), pd = parent.getWaveData();
    int s = pd.indexOf(d.getStartId()), e = pd.indexOf(d.getEndId());
    if (s >= 0) d.getStartPoint().setLink(pd.getPoint(s));
    if (e >= 0) d.getEndPoint().setLink(pd.getPoint(e));
  }

  /** The points of the sub-waves tied to the point. */
  List<WavePoint> getTiedPoints(WavePoint p)
  {
    List<WavePoint> l = new ArrayList<>();
    for (WaveFigure c : getChildWaves()) {
      for (WavePoint q : c.getWaveData().getPoints()) if (q.getLink() == p) l.add(q);
    }
    return l;
  }

  /** The wave's point nearest the pixel within the distance, with its handle and the wave's degree. */
  @Override
  public com.melsanex.platform.ui.draw.DataPoint findNearest(Point2D p, int maxDistance)
  {
    ensureInitialized();
    if (p == null || points == null || isHidden()) return null;
    int best = -1;
    double bestDist = maxDistance;
    for (int i = 0; i < points.length; i++) {
      double d = points[i].getPoint().distance(p);
      if (d <= bestDist) {
        bestDist = d;
        best = i;
      }
    }
    if (best < 0) return null;
    WavePoint wp = getWaveData().getPoint(best);
    Point2D px = points[best].getPoint();
    return new com.melsanex.platform.ui.draw.DataPoint(wp.getTime(), wp.getPrice(), px.getX(), px.getY(), points[best], getDegree());
  }

  /** The wave's point at the time and (rounded) price, or null. */
  public WavePoint findPointAtPrice(long time, double price)
  {
    Graph g = getGraph();
    for (WavePoint p : getWaveData().getPoints()) {
      double pp = g == null || g.getInstrument() == null ? p.getPrice() : g.getInstrument().round(p.getPrice());
      if (p.getTime() == time && Math.abs(pp - price) < 1e-9) return p;
    }
    return null;
  }

  /** The index of the leg (1 for the first) nearest the pixel, or -1 when none is near it. */
  private int legAt(Point location)
  {
    List<WavePoint> l = getWaveData().getPoints();
    int best = -1;
    double bestDist = 8;
    for (int i = 1; i < l.size(); i++) {
      double d = Line2D.ptSegDist(l.get(i - 1).getPosition().getX(), l.get(i - 1).getPosition().getY(), l.get(i).getPosition().getX(),
          l.get(i).getPosition().getY(), location.getX(), location.getY());
      if (d <= bestDist) {
        bestDist = d;
        best = i;
      }
    }
    return best;
  }

  /** The point the leg at the pixel starts at. */
  public WavePoint findStartPointAt(Point location)
  {
    int i = legAt(location);
    return i < 0 ? null : getWaveData().getPoint(i - 1);
  }

  /** The point the leg at the pixel ends at. */
  public WavePoint findEndPointAt(Point location)
  {
    int i = legAt(location);
    return i < 0 ? null : getWaveData().getPoint(i);
  }

  // ---------- Parent and sub-waves ---------- //

  /** The wave this one is a sub-wave of. */
  @Override
  public WaveFigure getParent()
  {
    WaveData d = getWaveData();
    Graph g = getGraph();
    if (d == null || g == null || d.getParentId() == null) return null;
    return g.getNodeFigure(d.getParentId());
  }

  /** The direct sub-waves, in the order of the points they end at. */
  public List<WaveFigure> getChildWaves()
  {
    List<WaveFigure> l = new ArrayList<>();
    Graph g = getGraph();
    if (g == null || getID() == null) return l;
    for (Object o : g.getNodeFigures()) {
      if (!(o instanceof WaveFigure) || o == this) continue;
      WaveFigure w = (WaveFigure)o;
      if (String.valueOf(getID()).equals(w.getWaveData().getParentId())) l.add(w);
    }
    List<WavePoint> pts = getWaveData().getPoints();
    l.sort((a, b) -> Integer.compare(pts.indexOf(a.getEndLink()), pts.indexOf(b.getEndLink())));
    return l;
  }

  private WavePoint getEndLink() { return getEndPoint() == null ? null : getEndPoint().getLink(); }

  /** All the waves below this one. */
  public Collection<WaveFigure> getChildren()
  {
    LinkedHashSet<WaveFigure> all = new LinkedHashSet<>();
    collect(this, all);
    return all;
  }

  private static void collect(WaveFigure w, Collection<WaveFigure> all)
  {
    for (WaveFigure c : w.getChildWaves()) if (all.add(c)) collect(c, all);
  }

  /** Sub-waves are looked up in the graph each time, so there is nothing kept to clear. */
  public void clearChildWaves() {}

  /** The sub-wave ending at the point. */
  public WaveFigure findChildAt(WavePoint end)
  {
    if (end == null) return null;
    for (WaveFigure c : getChildWaves()) {
      if (end.getId().equals(c.getWaveData().getEndId()) || c.getEndLink() == end) return c;
    }
    return null;
  }

  /** The waves below this one, lowest degree first. */
  public List<WaveFigure> getRelatedWaves()
  {
    List<WaveFigure> l = new ArrayList<>(getChildren());
    l.sort((a, b) -> {
      if (a.getDegree() == b.getDegree()) return 0;
      if (a.getDegree() == null) return 1;
      if (b.getDegree() == null) return -1;
      return a.getDegree().isLower(b.getDegree()) ? -1 : 1;
    });
    return l;
  }

  /** The waves that depend on this one (its sub-waves). */
  public List<WaveFigure> getDependents() { return getChildWaves(); }

  // ---------- State ---------- //

  public boolean isReadOnly() { return isLocked() || !isEditable(); }

  public DecoratedStage getWindow()
  {
    CompositeGraph chart = getChart();
    return chart instanceof DialogHelper ? ((DialogHelper)chart).getWindow() : null;
  }

  /** Where stepping through the ratios measured at a point of the wave is. */
  public int getCycleIndex(Coordinate coord)
  {
    Integer i = cycleIndex.get(coord);
    return i == null ? -1 : i;
  }

  public void setCycleIndex(Coordinate coord, int index) { cycleIndex.put(coord, index); }

  /** Hidden when the chart hides waves of its degree, or it is too narrow to show. */
  @Override
  public boolean isHidden()
  {
    if (super.isHidden()) return true;
    Graph g = getGraph();
    ChartSettings s = g == null ? null : g.getSettings();
    WaveDegree degree = getDegree();
    if (s == null || degree == null) return false;
    Enums.WaveVisibility v = s.getWaveVisibility();
    if (v == Enums.WaveVisibility.HIDE_BELOW) return s.getHideBelow() != null && degree.isLower(s.getHideBelow());
    if (v == Enums.WaveVisibility.HIDE_ABOVE) return s.getHideAbove() != null && degree.isHigher(s.getHideAbove());
    if (getParent() == null || g.getMainPanel() == null || g.getTimeAxis() == null) return false;
    double w = Math.abs(getEndPoint().getPosition().getX() - getStartPoint().getPosition().getX());
    return w < AUTO_HIDE_PIXELS * (getWaveData().getPointCount() - 1);
  }

  // ---------- Layout ---------- //

  /** Lays the wave out again from its points. */
  @Override
  public void recompute()
  {
    ensureInitialized();
    if (destroyed || !isReady()) return;
    updateLayout();
    layoutValid = true;
    boundsValid = true;
  }

  @Override
  public void updateLayout()
  {
    WavePoint start = getStartPoint();
    if (start != null && start.getLink() == null && getWaveData().getParentId() != null) tiePoints();
    super.recalculate();
  }

  /**
   * Fits the wave to the bars again (its inner points move to the turns that fit its type best,
   * locked points stay) and splits it into sub-waves one degree lower, added to the graph's model.
   */
  @Override
  public void recalculate() { refit(true); }

  /** Splits the wave into sub-waves one degree lower (the legs that have none yet), leaving its points. */
  public void split() { refit(false); }

  private void refit(boolean move)
  {
    Graph g = getGraph();
    CompositeGraph chart = getChart();
    WaveData data = getWaveData();
    if (g == null || chart == null || data == null) return;
    PatternSettings ps = WaveBuilder.createPattern(chart, getStartPoint(), getEndPoint());
    if (ps == null) return;
    WaveNode node = move ? WaveBuilder.fit(ps, data) : WaveBuilder.of(ps, data);
    if (node == null) return;
    if (move) {
      List<WavePoint> fitted = node.getData().getPoints();
      for (int i = 1; i < data.getPointCount() - 1 && i < fitted.size(); i++) {
        WavePoint p = data.getPoint(i);
        if (!p.isLocked()) p.setTimeAndPrice(fitted.get(i).getTime(), fitted.get(i).getPrice());
      }
    }
    if (node.hasChildren()) {
      Transaction txn = g.getDataModel();
      WaveType[] types = data.getPointTypes();
      for (int i = 1; i < types.length; i++) {
        WaveNode child = node.getChildMap().get(types[i]);
        if (child == null || data.getChildId(types[i]) != null) continue;
        WaveData cd = child.getData();
        cd.setDegree(getDegree() == null ? null : getDegree().nextLowerDegree());
        cd.setComplete(true);
        cd.getStartPoint().copyFrom(data.getPoint(i - 1));
        cd.getEndPoint().copyFrom(data.getPoint(i));
        data.addChild(types[i], cd);
        txn.addWaveData(cd);
      }
    }
    updateLayout();
  }

  // ---------- Drawing ---------- //

  /** The label of the wave's point i in the notation of its degree ("" for the origin). */
  public String getLabel(int i)
  {
    WaveType t = getWaveData().getPointTypes()[i];
    String s;
    switch (t) {
      case ORIGIN_M: case ORIGIN_C: case ORIGIN_X: return "";
      case ONE: s = "1"; break;
      case TWO: s = "2"; break;
      case THREE: s = "3"; break;
      case FOUR: s = "4"; break;
      case FIVE: s = "5"; break;
      case X2: s = "X"; break;
      default: s = t.name();
    }
    WaveDegree d = getDegree();
    int ord = d == null ? WaveDegree.MINOR.ordinal() : d.ordinal();
    boolean lower = ord >= WaveDegree.MINUTE.ordinal();
    if (Character.isDigit(s.charAt(0)) && (ord <= WaveDegree.CYCLE.ordinal() || lower && ord <= WaveDegree.SUBMINUETTE.ordinal())) {
      s = new String[] { "I", "II", "III", "IV", "V" }[s.charAt(0) - '1'];
    }
    if (lower) s = s.toLowerCase();
    switch (ord % 3) {
      case 0: return "[" + s + "]";
      case 1: return "(" + s + ")";
      default: return s;
    }
  }

  @Override
  protected void build(Point2D[] p)
  {
    Graph g = getGraph();
    ChartSettings s = g == null ? null : g.getSettings();
    boolean lines = s == null || s.isShowWaveLines();
    boolean future = s == null || s.isShowFuturePoints();
    long lastTime = lastBarTime();
    boolean up = getWaveData().isUp();
    for (int i = 1; i < p.length; i++) if (lines) line(p[i - 1], p[i]);
    for (int i = 1; i < p.length; i++) {
      if (!future && lastTime > 0 && getWaveData().getPoint(i).getTime() > lastTime) continue;
      boolean high = (i % 2 == 1) == up;
      String label = getLabel(i);
      text(label, p[i].getX() - 3 * label.length(), high ? p[i].getY() - 6 : p[i].getY() + 16);
    }
    buildRatios(p);
  }

  /** The enabled price ratios as target levels at their point, the time ratios as time lines. */
  private void buildRatios(Point2D[] p)
  {
    Graph g = getGraph();
    if (g == null || g.getMainPanel() == null) return;
    WaveData d = getWaveData();
    for (WaveRatioValue r : d.getRatioValues()) {
      int t = d.getTargetIndex(r.getRatio());
      double price = d.getTargetPrice(r.getRatio());
      if (!r.isEnabled() || t < 0 || t >= p.length || Double.isNaN(price)) continue;
      double y = g.getMainPanel().toY(price);
      line(p[t].getX() - 30, y, p[t].getX() + 30, y);
      text(String.valueOf(WaveData.getFibRatio(r.getRatio())) + " " + format(price), p[t].getX() + 34, y + 4, r.isVisible() ? Color.ORANGE : null);
    }
    for (TimeRatioValue r : d.getTimeRatioValues()) {
      int t = d.getTargetIndex(r.getRatio());
      long time = d.getTargetTime(r.getRatio());
      if (!r.isEnabled() || t < 0 || t >= p.length || time <= 0) continue;
      double x = g.getXForTime(time);
      line(x, p[t].getY() - 25, x, p[t].getY() + 25);
      text(String.valueOf(WaveData.getFibRatio(r.getRatio())), x + 3, p[t].getY() - 27, r.isVisible() ? Color.ORANGE : null);
    }
  }

  private long lastBarTime()
  {
    CompositeGraph c = getChart();
    List bars = c == null ? null : c.getBars();
    return bars == null || bars.isEmpty() ? 0 : ((Bar)bars.get(bars.size() - 1)).getTime();
  }

  @Override
  protected java.awt.Stroke stroke()
  {
    java.awt.Stroke st = super.stroke();
    // Waves placed by hand are drawn dashed until they are fitted to the bars.
    if (getWaveData().isComplete() || !(st instanceof BasicStroke)) return st;
    return new BasicStroke(((BasicStroke)st).getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f);
  }

  @Override
  public String getTypeName() { return getWaveType().name(); }
}
