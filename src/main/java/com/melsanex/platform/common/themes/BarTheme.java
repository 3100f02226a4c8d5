package com.melsanex.platform.common.themes;

import com.melsanex.common.CollectionUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The colors of price bars: up, down and unchanged bars, and inside and outside bars for the bar
 * schemes, each as an outline color, a fill color and the color of flat-drawn bars.
 */
public class BarTheme
{
  public Color PRICE_UP_BAR, PRICE_UP_BAR_FILL, PRICE_UP_BAR_FLAT;
  public Color PRICE_DOWN_BAR, PRICE_DOWN_BAR_FILL, PRICE_DOWN_BAR_FLAT;
  public Color PRICE_FLAT_BAR, PRICE_FLAT_BAR_FILL, PRICE_FLAT_BAR_FLAT;
  public Color PRICE_INSIDE_BAR, PRICE_INSIDE_BAR_FILL, PRICE_INSIDE_BAR_FLAT;
  public Color PRICE_OUTSIDE_BAR, PRICE_OUTSIDE_BAR_FILL, PRICE_OUTSIDE_BAR_FLAT;

  protected boolean useFlatFill;
  private String id, name;

  public BarTheme() { this("green_red", "Green/Red"); }

  /** The default colors: green up, red down, grey unchanged, blue inside and orange outside bars. */
  public BarTheme(String id, String name)
  {
    this.id = id;
    this.name = name;
    setUp(new Color(0, 170, 0));
    setDown(new Color(210, 0, 0));
    setFlat(new Color(130, 130, 130));
    setInside(new Color(0, 110, 230));
    setOutside(new Color(240, 140, 0));
  }

  /** Sets the outline, a lighter fill and the flat color of the up bars from one color. */
  public void setUp(Color c) { PRICE_UP_BAR = c; PRICE_UP_BAR_FILL = fill(c); PRICE_UP_BAR_FLAT = c; }
  public void setDown(Color c) { PRICE_DOWN_BAR = c; PRICE_DOWN_BAR_FILL = fill(c); PRICE_DOWN_BAR_FLAT = c; }
  public void setFlat(Color c) { PRICE_FLAT_BAR = c; PRICE_FLAT_BAR_FILL = fill(c); PRICE_FLAT_BAR_FLAT = c; }
  public void setInside(Color c) { PRICE_INSIDE_BAR = c; PRICE_INSIDE_BAR_FILL = fill(c); PRICE_INSIDE_BAR_FLAT = c; }
  public void setOutside(Color c) { PRICE_OUTSIDE_BAR = c; PRICE_OUTSIDE_BAR_FILL = fill(c); PRICE_OUTSIDE_BAR_FLAT = c; }

  private static Color fill(Color c) { return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), 170); }

  /** Flat-drawn candles are filled with the fill colors too. */
  public boolean isUseFlatFill() { return useFlatFill; }
  public void setUseFlatFill(boolean b) { useFlatFill = b; }

  public String getID() { return id; }
  public void setID(String id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public boolean isBuiltIn() { return true; }

  @Override
  public String toString() { return getName(); }

  //================= Static Members =================

  private static BarTheme current;
  private static final List<BarTheme> themes = new ArrayList<>();
  private static final Map<String, BarTheme> byId = new HashMap<>();

  static { register(new BarTheme()); }

  /** The current theme; the first registered one until a theme is set. */
  public static BarTheme getTheme() { return current != null ? current : themes.get(0); }

  /** A null theme is ignored. */
  public static void setTheme(BarTheme theme) { if (theme != null) current = theme; }

  /** The theme with this id, or null. */
  public static BarTheme getTheme(String id) { return byId.get(id); }

  public static List<BarTheme> getThemes() { return themes; }

  /** Adds a theme; a custom theme whose name is taken is not added. */
  public static void register(BarTheme theme)
  {
    if (theme instanceof CustomBarTheme)
      for (BarTheme t : themes)
        if (CollectionUtil.isEqual(t.getName(), theme.getName())) return;
    if (!themes.contains(theme)) themes.add(theme);
    byId.put(theme.getID(), theme);
  }
}
