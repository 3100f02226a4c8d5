/*
 * Supplies a study's colours and font by finding a graph, either given directly or reached through
 * a study wrapper or a feature component, and reading its chart and bar themes. When no graph is
 * found, or a theme or one of its colour fields is null, it falls back to the program-wide theme
 * and then to a fixed AWT colour. Which graph is used is decided again on every getter call.
 */
package app.selsarix;

import java.awt.Color;
import java.awt.Font;

import prefs.UIPrefs;

import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.FeatureComponent;

/**
 * The defaults a study takes its colours and font from: those of the chart it runs on (its theme),
 * or the program's theme when it runs without a chart (back tests, scanners).
 */
public class StudyDefaults implements Defaults
{
  /**
   * At most one of these is set by a constructor; attach can add a wrapper alongside a graph or
   * component given earlier.
   */
  private Graph graph;
  private FeatureComponent component;
  private StudyWrapper wrapper;

  public StudyDefaults() {}

  public StudyDefaults(Graph graph) { this.graph = graph; }

  public StudyDefaults(FeatureComponent component) { this.component = component; }

  public StudyDefaults(StudyWrapper wrapper) { this.wrapper = wrapper; }

  /** The study wrapper the defaults now serve. */
  public void attach(StudyWrapper w) { wrapper = w; }

  /**
   * Afterwards graph() finds nothing, so every colour comes from the program-wide themes or the
   * AWT fallbacks.
   */
  public void destroy()
  {
    graph = null;
    component = null;
    wrapper = null;
  }

  /**
   * A graph given directly wins over the wrapper's, which wins over the component's. So after
   * attach on an instance built with a Graph, the wrapper's graph is never consulted.
   */
  private Graph graph()
  {
    if (graph != null) return graph;
    if (wrapper != null) return wrapper.getGraph();
    if (component != null) return component.getGraph();
    return null;
  }

  /**
   * Two levels of fallback: no graph, or a graph with no theme, both give ChartTheme.getTheme().
   */
  private ChartTheme theme()
  {
    Graph g = graph();
    ChartTheme t = g == null ? null : g.getTheme();
    return t == null ? ChartTheme.getTheme() : t;
  }

  private BarTheme barTheme()
  {
    Graph g = graph();
    BarTheme t = g == null ? null : g.getBarTheme();
    return t == null ? BarTheme.getTheme() : t;
  }

  /**
   * Guards against a theme that leaves a colour field unset, so no getter below returns null from
   * a theme.
   */
  private static Color or(Color c, Color def) { return c == null ? def : c; }

  /**
   * Taken from the user's legend font preference, whatever the chart's theme.
   */
  @Override public Font getFont() { return UIPrefs.getLegendFont(); }
  @Override public Color getTextColor() { return or(theme().TEXT_FOREGROUND, Color.BLACK); }
  @Override public Color getLineColor() { return or(theme().STUDY_LINE, Color.BLUE); }
  @Override public Color getBarUpColor() { return or(barTheme().PRICE_UP_BAR, Color.GREEN); }
  @Override public Color getBarDownColor() { return or(barTheme().PRICE_DOWN_BAR, Color.RED); }
  @Override public Color getBarNeutralColor() { return or(barTheme().PRICE_FLAT_BAR, Color.GRAY); }
  /**
   * Fixed translucent fills (alpha 40 of 255) that ignore the theme; each call builds a new Color.
   */
  @Override public Color getTopFillColor() { return new Color(0, 160, 0, 40); }
  @Override public Color getBottomFillColor() { return new Color(200, 0, 0, 40); }
  @Override public Color getRed() { return or(theme().RED, Color.RED); }
  @Override public Color getGreen() { return or(theme().GREEN, Color.GREEN); }
  @Override public Color getBlue() { return or(theme().BLUE, Color.BLUE); }
  @Override public Color getYellow() { return or(theme().YELLOW, Color.YELLOW); }
  @Override public Color getOrange() { return or(theme().ORANGE, Color.ORANGE); }
  @Override public Color getPurple() { return or(theme().PURPLE, Color.MAGENTA); }
  @Override public Color getGrey() { return or(theme().GREY, Color.GRAY); }
  @Override public Color getRedLine() { return or(theme().RED_LINE, Color.RED); }
  @Override public Color getGreenLine() { return or(theme().GREEN_LINE, Color.GREEN); }
  @Override public Color getBlueLine() { return or(theme().BLUE_LINE, Color.BLUE); }
  @Override public Color getYellowLine() { return or(theme().YELLOW_LINE, Color.YELLOW); }
}
