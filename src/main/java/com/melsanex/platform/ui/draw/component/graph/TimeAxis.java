package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.ChartSettings;

/**
 * The shared time scale of a chart: it maps bar indexes and times to x pixels for every graph of
 * the chart and draws the time labels below them. Bar i (counted from the first loaded bar) is
 * centred at startX + (i - startIndex + 0.5) * barSpacing; times before the first or after the
 * last bar are placed by extending the bar size.
 */
public class TimeAxis
{
  private static final int LABEL_HEIGHT = 18;
  private static final long MINUTE = 60_000L, DAY = 86_400_000L;

  private ChartSettings settings;
  private MWInstrument instrument;
  private BarSize barSize;
  private List<Bar> bars = Collections.emptyList();
  private int startIndex = 0;
  private double barSpacing;
  private int width = 0, preferredWidth = 0, availableWidth = 0;
  private int leftMargin = 0, rightMargin = 60;
  private int dataHeight = 0;
  private Rectangle bounds = new Rectangle();
  private Map<String, Long> markers = new LinkedHashMap<>();
  private Map<String, Object[]> indicators = new LinkedHashMap<>();
  private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

  public TimeAxis(ChartSettings settings, MWInstrument instrument, BarSize barSize)
  {
    this.settings = settings;
    this.instrument = instrument;
    this.barSize = barSize;
    this.barSpacing = Math.max(1, settings == null ? 6 : settings.getBarWidth());
  }

  public void destroy()
  {
    bars = Collections.emptyList();
    markers.clear();
    indicators.clear();
    settings = null;
    instrument = null;
  }

  public void applyConfig() {}

  public void setInstrument(MWInstrument instrument) { this.instrument = instrument; }
  public void setBarSize(BarSize barSize) { this.barSize = barSize; }
  public BarSize getBarSize() { return barSize; }

  /** The loaded bars and the index of the first visible one. */
  public synchronized void setData(List bars, int startIndex)
  {
    this.bars = bars == null ? Collections.emptyList() : new ArrayList<Bar>(bars);
    this.startIndex = Math.max(0, startIndex);
  }

  /** The pixels of a bar's slot, which the drawn bars' widths follow. */
  public int getBarCount() { return (int)Math.round(getBarSpacing()); }
  public int getStartIndex() { return startIndex; }

  /** Moves the visible range by a number of bars (positive moves towards the latest bars). */
  public synchronized void scroll(int nbars)
  {
    startIndex = Math.max(0, Math.min(Math.max(0, bars.size() - 1), startIndex + nbars));
  }

  public void setBarSpacing(double spacing) { barSpacing = Math.max(1, spacing); }
  /** The pixels between bars: the chart's bar width setting (zoom changes it), else the spacing set. */
  public double getBarSpacing() { return settings != null && settings.getBarWidth() > 0 ? settings.getBarWidth() : barSpacing; }

  /** The drawn width of one bar: most of its spacing, at least one pixel. */
  public int getBarWidth() { return (int)Math.max(1, Math.round(getBarSpacing() * 0.7)); }

  public void setWidth(int width) { this.width = width; }
  public int getWidth() { return width; }
  public void setPreferredWidth(int w) { preferredWidth = w; }
  public void setAvailableWidth(int w) { availableWidth = w; }
  public int getLeftMargin() { return leftMargin; }
  public int getLabelWidth() { return leftMargin; }

  /** The width left for bars in a graph of the given total width. */
  public int getPlotWidth(int totalWidth)
  {
    return Math.max(0, totalWidth - leftMargin - rightMargin);
  }

  public int getStartX() { return leftMargin; }
  public int getEndX() { return leftMargin + getPlotWidth(width > 0 ? width : Math.max(preferredWidth, availableWidth)); }

  public void setDataHeight(int h) { dataHeight = h; }
  public int getDataHeight() { return dataHeight; }

  public boolean isTimeBased() { return barSize == null || barSize.isFixedSize(); }
  public boolean hasTimeMapping() { return !bars.isEmpty(); }
  public boolean isDaily() { return barSize != null && barSize.isFixedSize() && !barSize.isIntraday(); }
  /** False: bars take one slot each whatever their times, so a count of slots is a count of bars (no weekend slots to take out). */
  public boolean isSkipWeekends() { return false; }

  private long barDuration()
  {
    // The bar size first: the gap between the last two bars (a weekend, a holiday, missing bars)
    // would move every time past the last bar as bars come in.
    if (barSize != null && barSize.isFixedSize() && barSize.getSizeMillis() > 0) return barSize.getSizeMillis();
    int n = bars.size();
    if (n >= 2) {
      long d = bars.get(n - 1).getStartTime() - bars.get(n - 2).getStartTime();
      if (d > 0) return d;
    }
    return MINUTE;
  }

  /** The start time of bar idx, extended past the loaded bars by the bar size. */
  public synchronized long getStartTimeAt(int idx)
  {
    int n = bars.size();
    if (n == 0) return 0;
    if (idx < 0) return bars.get(0).getStartTime() + idx * barDuration();
    if (idx >= n) return bars.get(n - 1).getStartTime() + (idx - n + 1) * barDuration();
    return bars.get(idx).getStartTime();
  }

  public long getEndTimeAt(int idx)
  {
    return getStartTimeAt(idx + 1) - 1;
  }

  /** The index of the bar that holds the time (before the first bar gives negative indexes). */
  public synchronized int getIndexForTime(long time)
  {
    int n = bars.size();
    if (n == 0) return 0;
    long first = bars.get(0).getStartTime();
    if (time < first) return (int)Math.floor((time - first) / (double)barDuration());
    long last = bars.get(n - 1).getStartTime();
    if (time >= last) return n - 1 + (int)((time - last) / barDuration());
    int lo = 0, hi = n - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >>> 1;
      if (bars.get(mid).getStartTime() <= time) lo = mid;
      else hi = mid - 1;
    }
    return lo;
  }

  public double getXForIndex(int idx)
  {
    return getStartX() + (idx - startIndex + 0.5) * getBarSpacing();
  }

  /** The x pixel of the centre of the bar holding the time. */
  public double getX(long time)
  {
    return getXForIndex(getIndexForTime(time));
  }

  /** The bar index under the x pixel. */
  public int getIndex(int x)
  {
    return startIndex + (int)Math.floor((x - getStartX()) / getBarSpacing());
  }

  public int getBarIndex(int x) { return getIndex(x); }

  /** The start time of the bar under the x pixel. */
  public long getTime(double x) { return getStartTimeAt(getIndex((int)Math.floor(x))); }
  public long getTimeAt(double x) { return getTime(x); }
  public long getTimeAt(int x) { return getTime(x); }
  public long getBarTimeAt(double x) { return getTime(x); }

  public void refresh() {}

  // ---------- Markers and indicators ---------- //

  public void setMarkerTime(String key, long time) { markers.put(key, time); }
  public void addMarker(String key, long time) { setMarkerTime(key, time); }
  public void removeMarker(String key) { markers.remove(key); markerColors.remove(key); }

  private Map<String, Paint[]> markerColors = new LinkedHashMap<>();

  /** The colours of a marker's label: line, text and background. */
  public void setMarkerColors(String key, Paint line, Paint text, Paint background)
  {
    markerColors.put(key, new Paint[] { line, text, background });
  }

  /** The marker drawn within a few pixels of x, or the default key when there is none. */
  public String getCrosshairAt(int x, String defaultKey)
  {
    for (Map.Entry<String, Long> e : markers.entrySet()) {
      if (Math.abs(getX(e.getValue()) - x) <= 4) return e.getKey();
    }
    return defaultKey;
  }

  public void addIndicator(String key, long time, Color bg, Color fg, Paint border)
  {
    indicators.put(key, new Object[] { time, bg, fg, border });
  }

  public boolean hasIndicator(String key) { return indicators.containsKey(key); }
  public void removeIndicator(String key) { indicators.remove(key); }

  /** The day boundaries behind the bars, as sorted x pixels; shading alternates between them. */
  public synchronized List<Integer> getShadeLines()
  {
    List<Integer> l = new ArrayList<>();
    if (bars.isEmpty() || isDaily()) return l;
    for (int i = Math.max(1, startIndex); i < bars.size(); i++) {
      if (dayOf(bars.get(i).getStartTime()) != dayOf(bars.get(i - 1).getStartTime()))
        l.add((int)(getXForIndex(i) - getBarSpacing() / 2));
    }
    return l;
  }

  private long dayOf(long t)
  {
    TimeZone tz = timeZone();
    return (t + tz.getOffset(t)) / DAY;
  }

  private TimeZone timeZone()
  {
    TimeZone tz = settings == null ? null : settings.getTimeZone();
    return tz == null ? TimeZone.getDefault() : tz;
  }

  // ---------- Layout and drawing ---------- //

  /**
   * The plot area of a graph's area r: r less the strip of the time labels at its bottom (which
   * only a graph with labels has).
   */
  public Rectangle computeBounds(Rectangle r, boolean labels)
  {
    int h = labels ? LABEL_HEIGHT + dataHeight : 0;
    bounds = new Rectangle(r.x, r.y + r.height - h, r.width, h);
    return new Rectangle(r.x, r.y, r.width, Math.max(0, r.height - h));
  }

  public Rectangle getAxisBounds(Rectangle r)
  {
    return new Rectangle(r.x, r.y + r.height - LABEL_HEIGHT, r.width, LABEL_HEIGHT);
  }

  /** Clears the strip of the time labels (laid out by computeBounds) for the labels. */
  public void drawBackground(Graphics2D g, Rectangle r)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null || bounds.height == 0) return;
    g.setColor(t.BACKGROUND);
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  private int labelStep(FontMetrics fm)
  {
    int w = fm.stringWidth("00/00 00:00") + 10;
    return Math.max(1, (int)Math.ceil(w / getBarSpacing()));
  }

  public void drawGrid(Graphics2D g, Rectangle r)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null || bars.isEmpty()) return;
    g.setColor(t.GRID_LINE);
    int step = labelStep(g.getFontMetrics(font));
    for (int i = startIndex - startIndex % step; i < bars.size(); i += step) {
      int x = (int)getXForIndex(i);
      if (x < r.x || x > r.x + r.width) continue;
      g.drawLine(x, r.y, x, r.y + r.height);
    }
  }

  public void drawLines(Graphics2D g, Rectangle r)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null) return;
    g.setColor(t.MAJOR_GRID_LINE);
    for (int x : getShadeLines()) g.drawLine(x, r.y, x, r.y + r.height);
  }

  public void drawLabels(Graphics2D g, Rectangle r)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null || bars.isEmpty()) return;
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    SimpleDateFormat fmt = new SimpleDateFormat(isDaily() ? "MM/dd/yy" : "MM/dd HH:mm");
    fmt.setTimeZone(timeZone());
    int step = labelStep(fm);
    int y = r.y + r.height - 4;
    g.setColor(t.AXIS_TEXT);
    for (int i = startIndex - startIndex % step; i < bars.size(); i += step) {
      int x = (int)getXForIndex(i);
      if (x < r.x || x > r.x + r.width) continue;
      String s = fmt.format(new Date(bars.get(i).getStartTime()));
      g.drawString(s, x - fm.stringWidth(s) / 2, y);
    }
    for (Object[] ind : indicators.values()) {
      long time = (Long)ind[0];
      int x = (int)getX(time);
      String s = fmt.format(new Date(time));
      int w = fm.stringWidth(s) + 6;
      g.setColor((Color)ind[1]);
      g.fillRect(x - w / 2, r.y + r.height - LABEL_HEIGHT, w, LABEL_HEIGHT);
      g.setColor((Color)ind[2]);
      g.drawString(s, x - w / 2 + 3, y);
    }
  }
}
