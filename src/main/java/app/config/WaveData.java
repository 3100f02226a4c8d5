package app.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.wave.WavePoint;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveRatio;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The saved model of an Elliott wave: its type, degree and turning points (time, price, an id the
 * sub-waves refer to, and whether the point is locked against snapping and re-fitting), the wave it
 * is a sub-wave of (and which of that wave's points it starts and ends at), its own sub-waves by
 * the point they end at, and the price and time ratios shown on it.
 */
public class WaveData extends ComponentSettings
{
  /** The families of waves a ratio is measured on. */
  private static final int MOTIVE = 0, CORRECTIVE = 1, TRIANGLE = 2, COMBO = 3, TRIPLE = 4;

  /**
   * Price ratios: {family, from, a, b, ratio}. The target of the wave ending at point from+1 is
   * price[from] + ratio * (price[b] - price[a]).
   */
  private static final Map<WaveRatio, double[]> PRICE_RATIOS = new EnumMap<>(WaveRatio.class);
  /** Time ratios: {family, from, a, b, ratio}, the target time t[from] + ratio * (t[b] - t[a]). */
  private static final Map<TimeRatio, double[]> TIME_RATIOS = new EnumMap<>(TimeRatio.class);

  static {
    price(WaveRatio.TWO_VS_1, MOTIVE, 1, 0, 1, -0.618);
    price(WaveRatio.THREE_VS_1, MOTIVE, 2, 0, 1, 1.618);
    price(WaveRatio.THREE_VS_2, MOTIVE, 2, 2, 1, 2.618);
    price(WaveRatio.FOUR_VS_3, MOTIVE, 3, 2, 3, -0.382);
    price(WaveRatio.FOUR_VS_2, MOTIVE, 3, 1, 2, 1.0);
    price(WaveRatio.FIVE_VS_1, MOTIVE, 4, 0, 1, 1.0);
    price(WaveRatio.FIVE_VS_3, MOTIVE, 4, 2, 3, 0.618);
    price(WaveRatio.FIVE_VS_3_1, MOTIVE, 4, 0, 3, 0.618);
    price(WaveRatio.FIVE_3_VS_1, MOTIVE, 4, 0, 1, 1.618);
    price(WaveRatio.FIVE_VS_4, MOTIVE, 4, 4, 3, 1.618);
    price(WaveRatio.FIVE_VS_1_4, MOTIVE, 4, 0, 1, 0.618);
    price(WaveRatio.B_VS_A_ZIG_ZAG, CORRECTIVE, 1, 0, 1, -0.618);
    price(WaveRatio.B_VS_A_FLAT, CORRECTIVE, 1, 0, 1, -1.0);
    price(WaveRatio.C_VS_A_ZIG_ZAG, CORRECTIVE, 2, 0, 1, 1.0);
    price(WaveRatio.C_VS_A_FLAT, CORRECTIVE, 2, 0, 1, 1.382);
    price(WaveRatio.C_VS_B_ZIG_ZAG, CORRECTIVE, 2, 2, 1, 1.618);
    price(WaveRatio.C_VS_B_FLAT, CORRECTIVE, 2, 2, 1, 1.382);
    price(WaveRatio.C_VS_A_TRIANGLE, TRIANGLE, 2, 0, 1, 0.618);
    price(WaveRatio.D_VS_B, TRIANGLE, 3, 1, 2, 0.618);
    price(WaveRatio.E_VS_C, TRIANGLE, 4, 2, 3, 0.618);
    price(WaveRatio.E_VS_D, TRIANGLE, 4, 4, 3, 0.618);
    price(WaveRatio.X_VS_W, COMBO, 1, 0, 1, -0.618);
    price(WaveRatio.Y_VS_W, COMBO, 2, 0, 1, 1.0);
    price(WaveRatio.Y_VS_X, COMBO, 2, 2, 1, 1.618);
    price(WaveRatio.X2_VS_W, TRIPLE, 3, 0, 1, -0.618);
    price(WaveRatio.Z_VS_W, TRIPLE, 4, 0, 1, 1.0);

    time(TimeRatio.TWO_VS_1, MOTIVE, 1, 0, 1, 0.618);
    time(TimeRatio.THREE_VS_1, MOTIVE, 2, 0, 1, 1.618);
    time(TimeRatio.THREE_VS_1_2, MOTIVE, 2, 0, 2, 1.0);
    time(TimeRatio.FOUR_VS_2, MOTIVE, 3, 1, 2, 1.0);
    time(TimeRatio.FOUR_VS_3, MOTIVE, 3, 2, 3, 0.618);
    time(TimeRatio.FIVE_VS_1, MOTIVE, 4, 0, 1, 1.0);
    time(TimeRatio.FIVE_VS_3, MOTIVE, 4, 2, 3, 0.618);
    time(TimeRatio.FIVE_VS_ALL, MOTIVE, 4, 0, 4, 0.618);
    time(TimeRatio.B_VS_A_ZIG_ZAG, CORRECTIVE, 1, 0, 1, 0.618);
    time(TimeRatio.B_VS_A_FLAT, CORRECTIVE, 1, 0, 1, 1.0);
    time(TimeRatio.C_VS_A_ZIG_ZAG, CORRECTIVE, 2, 0, 1, 1.0);
    time(TimeRatio.C_VS_B_ZIG_ZAG, CORRECTIVE, 2, 1, 2, 1.0);
    time(TimeRatio.C_VS_A_FLAT, CORRECTIVE, 2, 0, 1, 1.618);
    time(TimeRatio.C_VS_B_FLAT, CORRECTIVE, 2, 1, 2, 0.618);
    time(TimeRatio.C_VS_A_B, CORRECTIVE, 2, 0, 2, 0.618);
    time(TimeRatio.C_VS_A_TRIANGLE, TRIANGLE, 2, 0, 1, 0.618);
    time(TimeRatio.D_VS_B, TRIANGLE, 3, 1, 2, 0.618);
    time(TimeRatio.E_VS_C, TRIANGLE, 4, 2, 3, 0.618);
    time(TimeRatio.X_VS_W, COMBO, 1, 0, 1, 0.618);
    time(TimeRatio.Y_VS_W, COMBO, 2, 0, 1, 1.0);
    time(TimeRatio.Y_VS_X, COMBO, 2, 1, 2, 1.618);
    time(TimeRatio.X2_VS_W, TRIPLE, 3, 0, 1, 0.618);
    time(TimeRatio.Z_VS_W, TRIPLE, 4, 0, 1, 1.0);
  }

  private static void price(WaveRatio r, int family, int from, int a, int b, double ratio) { PRICE_RATIOS.put(r, new double[] { family, from, a, b, ratio }); }
  private static void time(TimeRatio r, int family, int from, int a, int b, double ratio) { TIME_RATIOS.put(r, new double[] { family, from, a, b, ratio }); }

  private Enums.Wave wave = Enums.Wave.IMPULSE;
  private WaveDegree degree;
  private boolean complete = false;
  private String parentId, startId, endId;
  private List<WavePoint> points = new ArrayList<>();
  private Map<WaveType, String> children = new LinkedHashMap<>();
  private Set<WaveRatioValue> ratios = new LinkedHashSet<>();
  private Set<TimeRatioValue> timeRatios = new LinkedHashSet<>();
  /** The chart settings of the model the wave is in (not saved). */
  private transient Object settings;

  public WaveData() {}

  /** A wave of the type through the chart points (as many as the type has). */
  public WaveData(Enums.Wave wave, Anchor... anchors)
  {
    this.wave = wave == null ? Enums.Wave.IMPULSE : wave;
    for (int i = 0; i < getPointCount(); i++) {
      Anchor a = i < anchors.length ? anchors[i] : anchors.length > 0 ? anchors[anchors.length - 1] : new Anchor(0, 0);
      points.add(new WavePoint(a.getTime(), a.getPrice()));
    }
  }

  // ---------- The wave and its points ---------- //

  public Enums.Wave getWave() { return wave; }
  public void setWave(Enums.Wave wave) { if (wave != null) this.wave = wave; }

  /** The names of the points of a wave type, from its origin to its end. */
  public static WaveType[] getPointTypes(Enums.Wave wave)
  {
    switch (wave) {
      case CORRECTION: return new WaveType[] { WaveType.ORIGIN_C, WaveType.A, WaveType.B, WaveType.C };
      case TRIANGLE: return new WaveType[] { WaveType.ORIGIN_C, WaveType.A, WaveType.B, WaveType.C, WaveType.D, WaveType.E };
      case COMBINATION: return new WaveType[] { WaveType.ORIGIN_X, WaveType.W, WaveType.X, WaveType.Y };
      case TRIPLE_COMBO: return new WaveType[] { WaveType.ORIGIN_X, WaveType.W, WaveType.X, WaveType.Y, WaveType.X2, WaveType.Z };
      default: return new WaveType[] { WaveType.ORIGIN_M, WaveType.ONE, WaveType.TWO, WaveType.THREE, WaveType.FOUR, WaveType.FIVE };
    }
  }

  public WaveType[] getPointTypes() { return getPointTypes(wave); }
  public int getPointCount() { return getPointTypes().length; }

  /** Whether waves of the type move in five waves (impulses and diagonals). */
  public static boolean isMotive(Enums.Wave wave)
  {
    return wave == Enums.Wave.IMPULSE || wave == Enums.Wave.LEADING_DIAGONAL || wave == Enums.Wave.ENDING_DIAGONAL;
  }

  public List<WavePoint> getPoints() { return points; }
  public WavePoint getPoint(int i) { return i >= 0 && i < points.size() ? points.get(i) : null; }
  public WavePoint getStartPoint() { return getPoint(0); }
  public WavePoint getEndPoint() { return getPoint(points.size() - 1); }

  /** The index of the point with the id, or -1. */
  public int indexOf(Object pointId)
  {
    if (pointId == null) return -1;
    for (int i = 0; i < points.size(); i++) if (String.valueOf(pointId).equals(points.get(i).getId())) return i;
    return -1;
  }

  /** Whether the wave's first leg rises. */
  public boolean isUp() { return points.size() < 2 || points.get(1).getPrice() >= points.get(0).getPrice(); }

  public WaveDegree getDegree() { return degree; }
  public void setDegree(WaveDegree degree) { this.degree = degree; }

  /** Whether the wave's points were found in the bars (a finished count) rather than placed by hand. */
  public boolean isComplete() { return complete; }
  public void setComplete(boolean complete) { this.complete = complete; }

  public String getParentId() { return parentId; }
  public void setParentId(Object id) { parentId = id == null ? null : String.valueOf(id); }
  /** The id of the parent's point the wave starts at. */
  public String getStartId() { return startId; }
  public void setStartId(Object id) { startId = id == null ? null : String.valueOf(id); }
  public String getEndId() { return endId; }
  public void setEndId(Object id) { endId = id == null ? null : String.valueOf(id); }

  // ---------- Sub-waves ---------- //

  /** The ids of the sub-waves by the point they end at. */
  public Map<WaveType, String> getChildren() { return children; }

  /** Makes the wave the sub-wave ending at the point of the type, tied to the points around it. */
  public void addChild(WaveType type, WaveData child)
  {
    if (type == null || child == null) return;
    if (child.getId() == null) child.setId(String.valueOf(com.melsanex.platform.ui.draw.FigureModels.AreaModel.newId()));
    children.put(type, child.getId());
    child.setParentId(getId());
    WaveType[] types = getPointTypes();
    for (int i = 1; i < types.length; i++) {
      if (types[i] != type || i >= points.size()) continue;
      child.setStartId(points.get(i - 1).getId());
      child.setEndId(points.get(i).getId());
    }
  }

  public String getChildId(WaveType type) { return children.get(type); }

  public void removeChild(Object id)
  {
    if (id != null) children.values().removeIf(v -> v.equals(String.valueOf(id)));
  }

  // ---------- Ratios ---------- //

  public Set<? extends RatioBase> getRatios() { return ratios; }
  public Set<? extends RatioBase> getTimeRatios() { return timeRatios; }
  public Set<WaveRatioValue> getRatioValues() { return ratios; }
  public Set<TimeRatioValue> getTimeRatioValues() { return timeRatios; }

  public WaveRatioValue getRatioValue(WaveRatio ratio)
  {
    for (WaveRatioValue r : ratios) if (r.getRatio() == ratio) return r;
    return null;
  }

  public TimeRatioValue getTimeRatioValue(TimeRatio ratio)
  {
    for (TimeRatioValue r : timeRatios) if (r.getRatio() == ratio) return r;
    return null;
  }

  /** Shows the ratio (stored enabled). */
  public WaveRatioValue addRatio(WaveRatio ratio)
  {
    WaveRatioValue r = getRatioValue(ratio);
    if (r == null) ratios.add(r = new WaveRatioValue(ratio));
    r.setEnabled(true);
    return r;
  }

  public TimeRatioValue addTimeRatio(TimeRatio ratio)
  {
    TimeRatioValue r = getTimeRatioValue(ratio);
    if (r == null) timeRatios.add(r = new TimeRatioValue(ratio));
    r.setEnabled(true);
    return r;
  }

  private static boolean supports(Enums.Wave wave, int family)
  {
    switch (family) {
      case MOTIVE: return isMotive(wave);
      case CORRECTIVE: return wave == Enums.Wave.CORRECTION;
      case TRIANGLE: return wave == Enums.Wave.TRIANGLE;
      case COMBO: return wave == Enums.Wave.COMBINATION || wave == Enums.Wave.TRIPLE_COMBO;
      default: return wave == Enums.Wave.TRIPLE_COMBO;
    }
  }

  /** The price ratio as the menus show it, or null when the wave's type has no such ratio. */
  public WaveRatioSetting getWaveRatio(WaveRatio ratio)
  {
    double[] d = PRICE_RATIOS.get(ratio);
    if (d == null || !supports(wave, (int)d[0])) return null;
    WaveRatioValue r = getRatioValue(ratio);
    if (r != null) return r;
    r = new WaveRatioValue(ratio);
    r.setEnabled(false);
    return r;
  }

  public TimeRatioSetting getTimeRatio(TimeRatio ratio)
  {
    double[] d = TIME_RATIOS.get(ratio);
    if (d == null || !supports(wave, (int)d[0])) return null;
    TimeRatioValue r = getTimeRatioValue(ratio);
    if (r != null) return r;
    r = new TimeRatioValue(ratio);
    r.setEnabled(false);
    return r;
  }

  /** The index of the point a ratio targets, or -1 when the wave has no such ratio. */
  public int getTargetIndex(Enum ratio)
  {
    double[] d = ratio instanceof WaveRatio ? PRICE_RATIOS.get(ratio) : TIME_RATIOS.get(ratio);
    return d == null || !supports(wave, (int)d[0]) ? -1 : (int)d[1] + 1;
  }

  /** The price the ratio puts the end of its wave at, or NaN. */
  public double getTargetPrice(WaveRatio ratio)
  {
    double[] d = PRICE_RATIOS.get(ratio);
    if (d == null || !supports(wave, (int)d[0]) || (int)d[1] + 1 >= points.size()) return Double.NaN;
    double from = points.get((int)d[1]).getPrice();
    return from + d[4] * (points.get((int)d[3]).getPrice() - points.get((int)d[2]).getPrice());
  }

  /** The time the ratio puts the end of its wave at, or 0. */
  public long getTargetTime(TimeRatio ratio)
  {
    double[] d = TIME_RATIOS.get(ratio);
    if (d == null || !supports(wave, (int)d[0]) || (int)d[1] + 1 >= points.size()) return 0;
    long from = points.get((int)d[1]).getTime();
    return from + Math.round(d[4] * (points.get((int)d[3]).getTime() - points.get((int)d[2]).getTime()));
  }

  /** The Fibonacci ratio of a price or time ratio. */
  public static double getFibRatio(Enum ratio)
  {
    double[] d = ratio instanceof WaveRatio ? PRICE_RATIOS.get(ratio) : TIME_RATIOS.get(ratio);
    return d == null ? Double.NaN : Math.abs(d[4]);
  }

  /** Turns all ratios off and unlocks the points. */
  public void reset()
  {
    ratios.clear();
    timeRatios.clear();
    for (WavePoint p : points) p.setLocked(false);
  }

  // ---------- Model ---------- //

  /** The figure of the wave's type. */
  @Override
  public com.melsanex.platform.ui.draw.Figure createFigure(com.melsanex.platform.ui.draw.Graph graph)
  {
    if (graph == null) return null;
    switch (wave) {
      case CORRECTION: return new app.wave.CorrectionWave(this, graph);
      case TRIANGLE: return new app.wave.TriangleWave(this, graph);
      case COMBINATION: case TRIPLE_COMBO: return new app.wave.ComboWave(this, graph);
      case LEADING_DIAGONAL: return new app.wave.LeadingDiagonalWave(this, graph);
      case ENDING_DIAGONAL: return new app.wave.EndingDiagonalWave(this, graph);
      default: return new app.wave.ImpulseWave(this, graph);
    }
  }

  /** The chart settings of the model the wave was added to. */
  public Object getSettings() { return settings; }
  public void setSettings(Object settings) { this.settings = settings; }

  @Override
  public WaveData copy()
  {
    WaveData c = (WaveData)super.copy();
    c.copyWave(this);
    return c;
  }

  @Override
  public void copyFrom(DataBean obj)
  {
    super.copyFrom(obj);
    if (obj instanceof WaveData) copyWave((WaveData)obj);
  }

  private void copyWave(WaveData src)
  {
    wave = src.wave;
    degree = src.degree;
    complete = src.complete;
    parentId = src.parentId;
    startId = src.startId;
    endId = src.endId;
    List<WavePoint> l = new ArrayList<>();
    for (WavePoint p : src.points) l.add(p.copy());
    points = l;
    children = new LinkedHashMap<>(src.children);
    ratios = new LinkedHashSet<>();
    for (WaveRatioValue r : src.ratios) copyRatio(r, addRatio(r.getRatio()));
    timeRatios = new LinkedHashSet<>();
    for (TimeRatioValue r : src.timeRatios) copyRatio(r, addTimeRatio(r.getRatio()));
  }

  private static void copyRatio(RatioBase from, RatioBase to)
  {
    to.setEnabled(from.isEnabled());
    to.setLocked(from.isLocked());
    to.setVisible(from.isVisible());
  }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("wave", wave));
    l.add(nvp("degree", degree));
    l.add(nvp("complete", complete, false));
    l.add(nvp("parentId", parentId));
    l.add(nvp("startId", startId));
    l.add(nvp("endId", endId));
    List<Map<String, Object>> pts = new ArrayList<>();
    for (WavePoint p : points) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("id", p.getId());
      m.put("time", p.getTime());
      m.put("price", p.getPrice());
      if (p.isLocked()) m.put("locked", true);
      pts.add(m);
    }
    l.add(nvp("points", pts));
    Map<String, Object> ch = new LinkedHashMap<>();
    for (Map.Entry<WaveType, String> e : children.entrySet()) ch.put(e.getKey().name(), e.getValue());
    if (!ch.isEmpty()) l.add(nvp("children", ch));
    l.add(nvp("ratios", ratioList(ratios)));
    l.add(nvp("timeRatios", ratioList(timeRatios)));
    return l;
  }

  private static List<Map<String, Object>> ratioList(Set<? extends RatioBase> set)
  {
    List<Map<String, Object>> l = new ArrayList<>();
    for (RatioBase r : set) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("ratio", r.getKey().name());
      m.put("enabled", r.isEnabled());
      m.put("locked", r.isLocked());
      m.put("visible", r.isVisible());
      l.add(m);
    }
    return l.isEmpty() ? null : l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    if (json.has("wave")) wave = Enums.Wave.valueOf(json.str("wave"));
    degree = json.has("degree") ? WaveDegree.valueOf(json.str("degree")) : null;
    complete = json.is("complete", false);
    parentId = json.str("parentId");
    startId = json.str("startId");
    endId = json.str("endId");
    List<JSONObject> pts = json.has("points") ? json.getObjList("points") : new ArrayList<>();
    // The point objects are kept (and updated) when the count is the same, as the figure's
    // handles hold them; an undo restores the state into the same objects.
    boolean keep = pts.size() == points.size();
    List<WavePoint> l = keep ? points : new ArrayList<>();
    for (int i = 0; i < pts.size(); i++) {
      JSONObject p = pts.get(i);
      WavePoint wp = keep ? points.get(i) : new WavePoint(0, 0);
      wp.setId(p.str("id"));
      wp.setTime(p.getLong("time", 0L));
      wp.setPrice(p.getDouble("price", 0d));
      wp.setLocked(p.is("locked", false));
      if (!keep) l.add(wp);
    }
    points = l;
    children = new LinkedHashMap<>();
    JSONObject ch = json.obj("children");
    if (ch != null) for (String k : ch.keySet()) children.put(WaveType.valueOf(k), ch.str(k));
    ratios = new LinkedHashSet<>();
    if (json.has("ratios")) {
      for (JSONObject r : json.getObjList("ratios")) readRatio(r, addRatio(WaveRatio.valueOf(r.str("ratio"))));
    }
    timeRatios = new LinkedHashSet<>();
    if (json.has("timeRatios")) {
      for (JSONObject r : json.getObjList("timeRatios")) readRatio(r, addTimeRatio(TimeRatio.valueOf(r.str("ratio"))));
    }
  }

  private static void readRatio(JSONObject o, RatioBase r)
  {
    r.setEnabled(o.is("enabled", true));
    r.setLocked(o.is("locked", false));
    r.setVisible(o.is("visible", false));
  }

  @Override
  public String toString() { return "WaveData[" + wave + " " + degree + " " + points + "]"; }
}
