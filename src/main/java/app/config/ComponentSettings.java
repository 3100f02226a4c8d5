/*
 * Stores a drawing component's state: anchor points keyed by coordinate, a sparse map of named
 * boolean flags backed by the FLAGS defaults, style fields and a bar-size visibility rule. The
 * anchors getCoordinate returns are the stored objects, so callers move the component by changing
 * them, and fromJSON reuses those same objects when it reads the settings again. A flag is stored
 * only once set; getBoolean otherwise falls back to the table default, and setBoolean accepts only
 * keys the table lists. copy and copyFrom give the result its own anchors, flag map and line
 * style. getNVPs writes the JSON form that fromJSON reads, and loadXml reads an attribute-based
 * XML form.
 */
package app.config;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

import bean.LineStyle;
import model.ComponentConfig;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Anchor;

/**
 * The settings of a drawing component: its anchor points (time and price by coordinate name), its
 * line, fill and text style, on which bar sizes it shows, and the display flags shared by most
 * components (fill, info, extend, guides...). The flags can also be read and set by name, which is
 * how the context menu toggles them.
 */
public abstract class ComponentSettings extends ComponentConfig implements VisibilityRule
{
  /**
   * A LinkedHashMap keeps anchors in insertion order, which is the order getNVPs writes them.
   */
  private Map<Coordinate, Anchor> coordinates = new LinkedHashMap<>();
  /**
   * Holds only flags set explicitly or read from saved settings; any other known key takes its
   * value from FLAGS.
   */
  private Map<String, Boolean> flags = new LinkedHashMap<>();
  private LineStyle lineStyle = new LineStyle(1);
  private Color lineColor, fillColor, backgroundColor, textColor;
  private Font font;
  private String text;
  private int lineCount = 1;
  private int fillAlpha = 40;
  private Visibility visibility = Visibility.ALL;
  private BarSize barSize;
  private Enums.RatioComponent ratioComponent = Enums.RatioComponent.FIB_RETRACEMENT;

  /** The flags every component knows, with their defaults. */
  private static final String[][] FLAGS = {
    { "showFill", "false" }, { "showInfo", "false" }, { "showAngle", "false" }, { "showMidline", "false" },
    { "extend", "false" }, { "extendLeft", "false" }, { "extended", "false" }, { "horizontal", "false" },
    { "showGuides", "true" }, { "showSource", "true" }, { "showSourceLine", "true" }, { "showRatios", "true" },
    { "showPrices", "true" }, { "showRanges", "true" }, { "showSourceLines", "true" }, { "labelAtRightEdge", "false" },
    { "guidesToTop", "false" }, { "ratioStartOrigin", "false" }, { "rounded", "false" }, { "showShadow", "false" },
    { "bold", "false" }, { "italic", "false" }, { "underline", "false" }, { "textAlignLeft", "false" }, { "textAlignHCenter", "false" }, { "textAlignRight", "false" } };

  /**
   * Starts with no anchors; subclasses add the coordinates they need.
   */
  protected ComponentSettings() {}

  /**
   * Points map by position to START, END, SRC_START and SRC_END; points beyond four are ignored.
   * For example three points fill START, END and SRC_START, and SRC_END stays absent.
   */
  protected ComponentSettings(Anchor... points)
  {
    Coordinate[] names = { Coordinate.START, Coordinate.END, Coordinate.SRC_START, Coordinate.SRC_END };
    for (int i = 0; i < points.length && i < names.length; i++) setCoordinate(names[i], points[i]);
  }

  // ---------- Anchor points ---------- //

  /** The point stored under the name; it is the live point, so moving it moves the component. */
  public Anchor getCoordinate(Coordinate c)
  {
    // Asking for a missing coordinate creates and stores a point at time 0 and price 0, so
    // hasCoordinate is true for it afterwards.
    Anchor a = coordinates.get(c);
    if (a == null) {
      a = new Anchor(0, 0);
      coordinates.put(c, a);
    }
    return a;
  }

  public void setCoordinate(Coordinate c, Anchor a)
  {
    // Passing null removes the coordinate instead of storing a null point.
    if (a == null) coordinates.remove(c);
    else coordinates.put(c, a);
  }

  public Anchor getAnchor(Coordinate c) { return getCoordinate(c); }
  public void setAnchor(Coordinate c, Anchor a) { setCoordinate(c, a); }
  public boolean hasCoordinate(Coordinate c) { return coordinates.containsKey(c); }
  public Map<Coordinate, Anchor> getCoordinates() { return coordinates; }

  // ---------- Flags ---------- //

  private static String defaultOf(String key)
  {
    // Linear scan of the table; returns null for a key the table does not list, which isKnown
    // relies on.
    for (String[] f : FLAGS) if (f[0].equals(key)) return f[1];
    return null;
  }

  @Override
  public boolean getBoolean(String key)
  {
    // A stored value wins over the table default.
    Boolean b = flags.get(key);
    if (b != null) return b;
    // For an unknown key the default is null and Boolean.parseBoolean(null) gives false.
    return Boolean.parseBoolean(defaultOf(key));
  }

  @Override
  public boolean setBoolean(String key, boolean flag)
  {
    // Keys not in FLAGS are refused and reported with false, so the map never holds a name the
    // readers and writers do not know.
    if (!isKnown(key)) return false;
    flags.put(key, flag);
    return true;
  }

  @Override
  public boolean isKnown(String key) { return defaultOf(key) != null; }

  public boolean toggle(String key)
  {
    // Flips the effective value, which comes from the default when the flag was never set; for
    // example an untouched "showGuides" becomes false.
    boolean v = !getBoolean(key);
    setBoolean(key, v);
    return v;
  }

  public boolean isShowFill() { return getBoolean("showFill"); }
  public void setShowFill(boolean b) { setBoolean("showFill", b); }
  public boolean isShowInfo() { return getBoolean("showInfo"); }
  public void setShowInfo(boolean b) { setBoolean("showInfo", b); }
  public boolean isShowAngle() { return getBoolean("showAngle"); }
  public boolean isShowMidline() { return getBoolean("showMidline"); }
  public boolean isExtend() { return getBoolean("extend"); }
  public void setExtend(boolean b) { setBoolean("extend", b); }
  public boolean isExtendLeft() { return getBoolean("extendLeft"); }
  /**
   * Either the "extended" or the "extend" flag makes the component count as extended.
   */
  public boolean isExtended() { return getBoolean("extended") || isExtend(); }
  public void setExtended(boolean b) { setBoolean("extended", b); }
  public boolean isHorizontal() { return getBoolean("horizontal"); }
  public void setHorizontal(boolean b) { setBoolean("horizontal", b); }
  public boolean isShowGuides() { return getBoolean("showGuides"); }
  public boolean isShowSource() { return getBoolean("showSource"); }
  public boolean isShowSourceLine() { return getBoolean("showSourceLine"); }
  public boolean isShowSourceLines() { return getBoolean("showSourceLines"); }
  public boolean isShowRatios() { return getBoolean("showRatios"); }
  public boolean isShowPrices() { return getBoolean("showPrices"); }
  public boolean isShowRanges() { return getBoolean("showRanges"); }
  public boolean isLabelAtRightEdge() { return getBoolean("labelAtRightEdge"); }
  public boolean isGuidesToTop() { return getBoolean("guidesToTop"); }
  public boolean isRatioStartOrigin() { return getBoolean("ratioStartOrigin"); }
  public boolean isRounded() { return getBoolean("rounded"); }
  public void setRounded(boolean b) { setBoolean("rounded", b); }

  // ---------- Style ---------- //

  public LineStyle getLineStyle() { return lineStyle; }
  /**
   * A null style is ignored, so lineStyle is never null, which getStroke and getLineColor rely on.
   */
  public void setLineStyle(LineStyle s) { if (s != null) lineStyle = s; }
  public Stroke getStroke() { return lineStyle.getStroke(); }
  public Stroke getLineStroke() { return getStroke(); }

  /**
   * An explicit line colour overrides the colour carried by the line style.
   */
  public Color getLineColor() { return lineColor != null ? lineColor : lineStyle.getColor(); }
  public void setLineColor(Color c) { lineColor = c; }
  public Color getColor() { return getLineColor(); }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color c) { fillColor = c; }
  public int getFillAlpha() { return fillAlpha; }
  public void setFillAlpha(int a) { fillAlpha = a; }
  public Color getBackgroundColor() { return backgroundColor; }
  public Color getBackground() { return backgroundColor; }
  public void setBackgroundColor(Color c) { backgroundColor = c; }
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor = c; }
  public Font getFont() { return font; }
  public void setFont(Font f) { font = f; }

  /** Makes the text one point larger (from the legend font when none is set). */
  public void increaseFontSize() { setFontSize(fontOrDefault().getSize2D() + 1); }

  /** Makes the text one point smaller, down to 6 points. */
  public void decreaseFontSize() { setFontSize(Math.max(6f, fontOrDefault().getSize2D() - 1)); }

  /**
   * Without a font of its own the component sizes from the legend font of the UI preferences.
   */
  private Font fontOrDefault() { return font != null ? font : prefs.UIPrefs.getLegendFont(); }
  /**
   * After any size change the component holds its own font, derived from the legend font if it had
   * none.
   */
  private void setFontSize(float size) { font = fontOrDefault().deriveFont(size); }
  public String getText() { return text; }
  public void setText(String s) { text = s; }

  public int getLineCount() { return lineCount; }
  /**
   * Negative counts are stored as 0.
   */
  public void setLineCount(int n) { lineCount = Math.max(0, n); }

  public Visibility getVisibility() { return visibility; }
  public void setVisibility(Visibility v) { if (v != null) visibility = v; }
  public BarSize getBarSize() { return barSize; }
  public void setBarSize(BarSize bs) { barSize = bs; }

  /** Whether the component shows on a chart of the bar size, by its visibility rule. */
  public boolean isVisibleFor(BarSize bs)
  {
    // Every component shows when the rule is ALL or when either bar size is unknown.
    if (visibility == null || visibility == Visibility.ALL || barSize == null || bs == null) return true;
    // a is the chart's bar size and b the component's, both in milliseconds. For example with GT
    // and a component bar size of 5 minutes (300000), a 1-minute chart (60000) hides it and a
    // 15-minute chart shows it.
    long a = bs.getSizeMillis(), b = barSize.getSizeMillis();
    switch (visibility) {
      case EQUALS: return a == b;
      case GT: return a > b;
      case GTE: return a >= b;
      case LT: return a < b;
      case LTE: return a <= b;
      default: return true;
    }
  }

  public Enums.RatioComponent getRatioComponent() { return ratioComponent; }
  public void setRatioComponent(Enums.RatioComponent c) { if (c != null) ratioComponent = c; }

  /**
   * Judged by the enum name's prefix, so any RatioComponent whose name starts with GANN counts.
   */
  public boolean isGann() { return ratioComponent.name().startsWith("GANN"); }

  /** The text of a message key in the current language. */
  public String getString(String key) { return BarSizeUtil.getString(key); }

  // ---------- Copies and persistence ---------- //

  @Override
  public ComponentSettings copy()
  {
    // After the superclass copy, the anchors, flag map and line style are replaced by fresh copies
    // so that moving or restyling the copy leaves this component as it is.
    ComponentSettings c = (ComponentSettings)super.copy();
    c.coordinates = new LinkedHashMap<>();
    for (Map.Entry<Coordinate, Anchor> e : coordinates.entrySet()) c.coordinates.put(e.getKey(), e.getValue().copy());
    c.flags = new LinkedHashMap<>(flags);
    c.lineStyle = lineStyle.copyStyle();
    return c;
  }

  @Override
  public void copyFrom(DataBean obj)
  {
    // A source that is not ComponentSettings gives only the superclass fields.
    super.copyFrom(obj);
    if (!(obj instanceof ComponentSettings)) return;
    ComponentSettings src = (ComponentSettings)obj;
    coordinates = new LinkedHashMap<>();
    // Anchors are copied, not shared, so the two components move independently.
    for (Map.Entry<Coordinate, Anchor> e : src.coordinates.entrySet()) coordinates.put(e.getKey(), e.getValue().copy());
    flags = new LinkedHashMap<>(src.flags);
    lineStyle = src.lineStyle.copyStyle();
    lineColor = src.lineColor;
    fillColor = src.fillColor;
    backgroundColor = src.backgroundColor;
    textColor = src.textColor;
    font = src.font;
    text = src.text;
    lineCount = src.lineCount;
    fillAlpha = src.fillAlpha;
    visibility = src.visibility;
    barSize = src.barSize;
    ratioComponent = src.ratioComponent;
  }

  @Override
  protected void loadXml(Element el)
  {
    // A null element returns after the superclass has read what it can.
    super.loadXml(el);
    if (el == null) return;
    for (Coordinate c : Coordinate.values()) {
      // Attribute names come from the lower-cased coordinate name, for example "startTime" and
      // "startPrice" for START; a point is set only when both are present.
      String t = el.getAttribute(c.name().toLowerCase() + "Time"), p = el.getAttribute(c.name().toLowerCase() + "Price");
      if (!CollectionUtil.isBlank(t) && !CollectionUtil.isBlank(p)) setCoordinate(c, new Anchor(Long.parseLong(t), Double.parseDouble(p)));
    }
    // Only flags present as attributes override; missing ones keep their current or default value.
    for (String[] f : FLAGS) {
      String v = el.getAttribute(f[0]);
      if (!CollectionUtil.isBlank(v)) flags.put(f[0], Boolean.parseBoolean(v));
    }
    // A blank text attribute leaves the current text unchanged.
    if (!CollectionUtil.isBlank(el.getAttribute("text"))) text = el.getAttribute("text");
  }

  @Override
  public List getNVPs()
  {
    // Each anchor is written as its coordinate name mapped to an object with time and price, the
    // shape fromJSON reads.
    List l = super.getNVPs();
    Map<String, Object> pts = new LinkedHashMap<>();
    for (Map.Entry<Coordinate, Anchor> e : coordinates.entrySet()) {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("time", e.getValue().getTime());
      p.put("price", e.getValue().getPrice());
      pts.put(e.getKey().name(), p);
    }
    l.add(nvp("coordinates", pts));
    l.add(nvp("flags", flags));
    l.add(nvp("lineStyle", lineStyle));
    l.add(nvp("lineColor", lineColor));
    l.add(nvp("fillColor", fillColor));
    l.add(nvp("backgroundColor", backgroundColor));
    l.add(nvp("textColor", textColor));
    l.add(nvp("font", font));
    l.add(nvp("text", text));
    // The defaults 1 and 40 match those fromJSON uses when the keys are missing.
    l.add(nvp("lineCount", lineCount, 1));
    l.add(nvp("fillAlpha", fillAlpha, 40));
    l.add(nvp("visibility", visibility));
    // The bar size is written as its string form and read back with BarSizeUtil.parseBarSize.
    l.add(nvp("barSize", barSize == null ? null : barSize.toString()));
    l.add(nvp("ratioComponent", ratioComponent));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    // The figure's handles hold the points read before (undo and redo read the settings again): those are moved, not replaced
    Map<Coordinate, Anchor> old = coordinates;
    // Coordinates missing from the JSON are dropped, because the map is rebuilt from what is read.
    coordinates = new LinkedHashMap<>();
    JSONObject pts = json.obj("coordinates");
    if (pts != null) {
      for (Coordinate c : Coordinate.values()) {
        JSONObject p = pts.obj(c.name());
        if (p == null) continue;
        // An existing point for the coordinate is updated in place; only new coordinates get a new
        // point.
        Anchor a = old.containsKey(c) ? old.get(c) : new Anchor(0, 0);
        // A missing time or price becomes 0.
        a.setTime(p.has("time") ? p.getLong("time") : 0L);
        a.setPrice(p.getDouble("price", 0d));
        setCoordinate(c, a);
      }
    }
    flags = new LinkedHashMap<>();
    JSONObject f = json.obj("flags");
    // Flags are reset first and only keys listed in FLAGS are read, so unknown keys in the JSON
    // are ignored.
    if (f != null) for (String[] k : FLAGS) if (f.has(k[0])) flags.put(k[0], f.is(k[0]));
    // Without a saved line style the current one is kept, while the colours and font below are
    // cleared when absent.
    if (json.has("lineStyle")) lineStyle = new LineStyle(json.obj("lineStyle"));
    lineColor = json.has("lineColor") ? json.getColor("lineColor") : null;
    fillColor = json.has("fillColor") ? json.getColor("fillColor") : null;
    backgroundColor = json.has("backgroundColor") ? json.getColor("backgroundColor") : null;
    textColor = json.has("textColor") ? json.getColor("textColor") : null;
    // The font is stored as a string and parsed with Font.decode.
    font = json.has("font") ? Font.decode(json.str("font")) : null;
    text = json.str("text");
    lineCount = json.getInt("lineCount", 1);
    fillAlpha = json.getInt("fillAlpha", 40);
    // Visibility and the ratio component keep their current values when the keys are missing; the
    // bar size becomes null.
    if (json.has("visibility")) visibility = Visibility.valueOf(json.str("visibility"));
    barSize = json.has("barSize") ? BarSizeUtil.parseBarSize(json.str("barSize")) : null;
    if (json.has("ratioComponent")) ratioComponent = Enums.RatioComponent.valueOf(json.str("ratioComponent"));
  }
}
