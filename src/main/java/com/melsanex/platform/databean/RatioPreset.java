/*
 * Holds the look of a Fibonacci or Gann ratio drawing as a named preset and keeps every preset in
 * a static registry keyed by name. A preset is copied from a drawing's RatioSettings, written back
 * with apply(), and saved or read as JSON; older XML settings are read with readXML.
 * initDefaults() registers eight built-in presets whose names are localized message texts, and it
 * maps each RatioComponent to a default preset's name. Built-in presets cannot be replaced by a
 * user preset of the same name or deleted. Access to the name registry is synchronized on the map.
 */
package com.melsanex.platform.databean;

import app.config.RatioEntry;
import app.config.RatioSettings;
import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OutlineStyle;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.common.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named look for Fibonacci and Gann ratio drawings: the ratios drawn and how (line color and
 * width, fill, labels, prices, extension). The built-in presets (blue, green, red and alternating
 * colors, for Fibonacci and for Gann ratios) cannot be changed; the user's own are saved with the
 * settings. Each kind of ratio drawing has a default preset.
 */
public class RatioPreset implements JsonText, JsonPersistable
{
  public RatioPreset() {}

  /**
   * Fills the preset from a saved object; builtIn stays false, so a preset read this way is always
   * a user preset.
   */
  public RatioPreset(JSONObject jo) { fromJSON(jo); }

  /** A preset of a ratio drawing's look: the ratios it shows and how it draws them. */
  public RatioPreset(RatioSettings rs)
  {
    // Only enabled ratio entries are kept, in the order of the drawing's sorted set. The preset's
    // name stays null until set, and register() ignores nameless presets.
    for (RatioEntry e : (java.util.SortedSet<RatioEntry>) rs.getRatios()) if (e.isEnabled()) ratios.add(e.getRatio());
    lineColor = rs.getLineColor2();
    labelColor = rs.getLabelColor2();
    fill = rs.isFillRatios();
    fillAlpha = rs.getFillAlpha2();
    showLabels = rs.isShowLabels2();
    showPrice = rs.isShowPrice2();
    showSrcLines = rs.isShowSrcLines();
    extendLeft = rs.isExtendLeft2();
    extendRight = rs.isExtendRight2();
    altColors = rs.isAltColors2();
    origin = rs.getOrigin2();
    labelAlign = rs.getLabelAlign2();
    outlineStyle = rs.getLabelOutline();
  }

  /**
   * Built-in presets use one color for lines and labels and show labels and prices. Fill stays
   * off, alpha stays 40 and width stays 1, as in the field defaults.
   */
  private RatioPreset(String name, double[] ratios, Color color, boolean altColors)
  {
    this.name = name;
    this.builtIn = true;
    for (double r : ratios) this.ratios.add(r);
    this.lineColor = color;
    this.labelColor = color;
    this.altColors = altColors;
    this.showLabels = true;
    this.showPrice = true;
  }

  /** Sets a ratio drawing's look to this preset's. */
  public void apply(RatioSettings rs)
  {
    // The TreeSet orders the new entries by RatioEntry's own ordering, so the drawing gets them
    // sorted whatever order the preset lists them in.
    TreeSet set = new TreeSet();
    for (Double r : ratios) set.add(new RatioEntry(r));
    rs.setRatios(set);
    rs.setFillRatios(fill);
    rs.setFillAlpha(fillAlpha);
    rs.setShowLabels(showLabels);
    rs.setShowPrice(showPrice);
    rs.setShowSrcLines(showSrcLines);
    rs.setExtendLeft(extendLeft);
    rs.setExtendRight(extendRight);
    rs.setAltColors(altColors);
    // A null look setting leaves the drawing's current value in place instead of clearing it.
    if (origin != null) rs.setOrigin(origin);
    if (labelAlign != null) rs.setLabelAlign(labelAlign);
    if (outlineStyle != null) rs.setLabelOutline(outlineStyle);
    if (lineColor != null) rs.setLineColor(lineColor);
    if (labelColor != null) rs.setLabelColor(labelColor);
  }

  /** The ratios of the preset, as entries of a ratio drawing. */
  public List<RatioEntry> getRatios()
  {
    // New entries are built on each call, so changing the returned list does not change the
    // preset.
    List<RatioEntry> l = new ArrayList<>();
    for (Double r : ratios) l.add(new RatioEntry(r));
    return l;
  }

  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public boolean isBuiltIn() { return builtIn; }
  public Color getLineColor() { return lineColor; }
  public Color getLabelColor() { return labelColor; }
  /**
   * A new stroke is built on each call from lineWidth, which only JSON or XML input changes from
   * 1.
   */
  public Stroke getStroke() { return new BasicStroke(lineWidth); }
  public boolean isFill() { return fill; }
  public int getFillAlpha() { return fillAlpha; }
  public boolean isShowLabels() { return showLabels; }
  public boolean isShowPrice() { return showPrice; }
  public boolean isShowSrcLines() { return showSrcLines; }
  public boolean isExtendLeft() { return extendLeft; }
  public boolean isExtendRight() { return extendRight; }
  public boolean isAltColors() { return altColors; }
  public RatioOrigin getOrigin() { return origin; }
  public Align getLabelAlign() { return labelAlign; }
  public OutlineStyle getOutlineStyle() { return outlineStyle; }

  @Override
  public List getNVPs()
  {
    // The third argument of nvp is a default, and each one matches the default fromJSON uses for
    // the same key. Enums and colors are passed as they are.
    return CollectionUtil.asList(nvpString("name", name), nvp("ratios", ratios), nvp("lineColor", lineColor), nvp("labelColor", labelColor),
      nvp("lineWidth", lineWidth), nvp("fill", fill, false), nvp("fillAlpha", fillAlpha), nvp("showLabels", showLabels, true),
      nvp("showPrice", showPrice, true), nvp("showSrcLines", showSrcLines, false), nvp("extendLeft", extendLeft, false),
      nvp("extendRight", extendRight, false), nvp("altColors", altColors, false), nvp("origin", origin), nvp("labelAlign", labelAlign),
      nvp("outlineStyle", outlineStyle));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    ratios.clear();
    // Each ratio is parsed from its string form, so a list of numbers or of numeric strings reads
    // the same.
    for (Object r : jo.getList("ratios")) ratios.add(Double.parseDouble(String.valueOf(r)));
    lineColor = jo.getColor("lineColor");
    labelColor = jo.getColor("labelColor");
    // Missing keys take the same values as the field initializers: width 1, alpha 40, labels and
    // prices shown.
    lineWidth = jo.getFloat("lineWidth", 1f);
    fill = jo.is("fill", false);
    fillAlpha = jo.getInt("fillAlpha", 40);
    showLabels = jo.is("showLabels", true);
    showPrice = jo.is("showPrice", true);
    showSrcLines = jo.is("showSrcLines", false);
    extendLeft = jo.is("extendLeft", false);
    extendRight = jo.is("extendRight", false);
    altColors = jo.is("altColors", false);
    // A missing key gives null; a name that is not a constant of the enum makes valueOf throw
    // IllegalArgumentException.
    origin = jo.str("origin") == null ? null : RatioOrigin.valueOf(jo.str("origin"));
    labelAlign = jo.str("labelAlign") == null ? null : Align.valueOf(jo.str("labelAlign"));
    outlineStyle = jo.str("outlineStyle") == null ? null : OutlineStyle.valueOf(jo.str("outlineStyle"));
  }

  /** Reads a ratio_preset element of an older settings file. */
  public void readXML(Element e)
  {
    // A missing attribute makes DOM getAttribute return an empty string. The hasAttribute checks
    // below keep the current width and alpha, and default labels and prices to shown.
    name = e.getAttribute("name");
    ratios.clear();
    // Blank pieces are skipped, so "0.382, ,0.618" gives two ratios.
    for (String r : (List<String>) CollectionUtil.split(e.getAttribute("ratios"), ',')) {
      if (!CollectionUtil.isBlank(r)) ratios.add(Double.parseDouble(r.trim()));
    }
    if (e.hasAttribute("lineWidth")) lineWidth = CollectionUtil.toFloat(e.getAttribute("lineWidth"));
    fill = CollectionUtil.toBoolean(e.getAttribute("fill"));
    if (e.hasAttribute("fillAlpha")) fillAlpha = CollectionUtil.toInt(e.getAttribute("fillAlpha"));
    showLabels = !e.hasAttribute("showLabels") || CollectionUtil.toBoolean(e.getAttribute("showLabels"));
    showPrice = !e.hasAttribute("showPrice") || CollectionUtil.toBoolean(e.getAttribute("showPrice"));
    showSrcLines = CollectionUtil.toBoolean(e.getAttribute("showSrcLines"));
    extendLeft = CollectionUtil.toBoolean(e.getAttribute("extendLeft"));
    extendRight = CollectionUtil.toBoolean(e.getAttribute("extendRight"));
    altColors = CollectionUtil.toBoolean(e.getAttribute("altColors"));
    // Colors come from child elements, not attributes; without one the current color stays.
    // Origin, label alignment and outline are not read here.
    Element c = com.melsanex.platform.common.xml.XmlUtil.getChild("lineColor", e);
    if (c != null) lineColor = CollectionUtil.toColor(c);
    c = com.melsanex.platform.common.xml.XmlUtil.getChild("labelColor", e);
    if (c != null) labelColor = CollectionUtil.toColor(c);
  }

  @Override
  public String toString() { return name; }

  //**************************************************************************
  // The presets
  //**************************************************************************

  public static RatioPreset get(String name) { synchronized (presets) { return name == null ? null : presets.get(name); } }

  /** Adds a preset, replacing a user preset of the same name; built-in presets stay. */
  public static void register(RatioPreset p)
  {
    // A preset without a name cannot be registered.
    if (p == null || p.name == null) return;
    synchronized (presets) {
      RatioPreset old = presets.get(p.name);
      // Only a user preset is refused over a built-in one. A built-in preset may replace another
      // of the same name, so running initDefaults again refreshes them.
      if (old != null && old.builtIn && !p.builtIn) return;
      presets.put(p.name, p);
    }
  }

  /** Deletes a user preset. */
  public static void delete(RatioPreset p)
  {
    // Built-in presets are never removed; a null preset is ignored.
    if (p == null || p.builtIn) return;
    synchronized (presets) { presets.remove(p.name); }
  }

  /**
   * A copy in registration order, safe to iterate while presets change.
   */
  public static List<String> getNames() { synchronized (presets) { return new ArrayList<>(presets.keySet()); } }

  /** The names of the built-in presets cannot be taken by user presets. */
  public static boolean isReserved(String name)
  {
    // A name no preset has is not reserved, nor is one held by a user preset.
    RatioPreset p = get(name);
    return p != null && p.builtIn;
  }

  public static List<RatioPreset> getUserDefined()
  {
    List<RatioPreset> l = new ArrayList<>();
    // Collected under the lock so a concurrent register or delete cannot break the iteration.
    synchronized (presets) { for (RatioPreset p : presets.values()) if (!p.builtIn) l.add(p); }
    return l;
  }

  /** The name of the default preset of each kind of ratio drawing. */
  public static Map<RatioComponent, String> getDefaults() { return defaults; }

  /**
   * Null when the kind has no default or its named preset is not registered.
   */
  public static RatioPreset getDefault(RatioComponent c) { return get(defaults.get(c)); }

  private static final double[] FIB = { 0.236, 0.382, 0.5, 0.618, 0.786, 1.0, 1.272, 1.618 };
  private static final double[] GANN = { 0.125, 0.25, 0.333, 0.375, 0.5, 0.625, 0.667, 0.75, 0.875, 1.0 };

  /** Registers the built-in presets and makes the blue ones the defaults. */
  public static void initDefaults()
  {
    // The names are localized message texts, so the registry keys and the saved defaults are in
    // the user's language.
    Color blue = new Color(0, 102, 204), green = new Color(0, 153, 51), red = new Color(204, 0, 0);
    String[][] names = { { "PRESET_FIB_BLUE", "PRESET_FIB_GREEN", "PRESET_FIB_RED", "PRESET_FIB_ALT_COLORS" },
        { "PRESET_GANN_BLUE", "PRESET_GANN_GREEN", "PRESET_GANN_RED", "PRESET_GANN_ALT_COLORS" } };
    double[][] ratios = { FIB, GANN };
    // Row 0 holds the Fibonacci names and ratios and row 1 the Gann ones. The alternating-color
    // preset of each starts from blue.
    for (int k = 0; k < 2; k++) {
      register(new RatioPreset(Messages.get(names[k][0]), ratios[k], blue, false));
      register(new RatioPreset(Messages.get(names[k][1]), ratios[k], green, false));
      register(new RatioPreset(Messages.get(names[k][2]), ratios[k], red, false));
      register(new RatioPreset(Messages.get(names[k][3]), ratios[k], blue, true));
    }
    // Each kind of ratio drawing maps to a preset name, not to a preset object.
    defaults.clear();
    for (RatioComponent c : RatioComponent.values()) {
      // A kind whose enum name starts with "GANN" gets the Gann blue preset; every other kind gets
      // the Fibonacci blue one.
      defaults.put(c, Messages.get(c.name().startsWith("GANN") ? "PRESET_GANN_BLUE" : "PRESET_FIB_BLUE"));
    }
  }

  /**
   * Insertion order makes the built-in presets come first when initDefaults runs before user
   * presets are registered. Guarded by synchronizing on this map.
   */
  private static final Map<String, RatioPreset> presets = new LinkedHashMap<>();
  private static final Map<RatioComponent, String> defaults = new LinkedHashMap<>();

  private String name;
  /**
   * showLabels and showPrice start true, matching the defaults of fromJSON and readXML.
   */
  private boolean builtIn, fill, showLabels = true, showPrice = true, showSrcLines, extendLeft, extendRight, altColors;
  private final List<Double> ratios = new ArrayList<>();
  private Color lineColor, labelColor;
  private float lineWidth = 1f;
  private int fillAlpha = 40;
  private RatioOrigin origin;
  private Align labelAlign;
  private OutlineStyle outlineStyle;
}
