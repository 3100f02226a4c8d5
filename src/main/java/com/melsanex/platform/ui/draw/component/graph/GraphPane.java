package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.ChartSettings;

/**
 * A panel of a graph with its own value scale: the price area of a price graph or the area of a
 * study. It draws the horizontal grid and the value labels on the right axis, and the value
 * indicators (last price, high, low, study values) as labels on the axis.
 */
public class GraphPane extends ValueAxis implements ValueScale, ValueFormatter, InstrumentAware
{
  /** A value shown as a label on the value axis. */
  public static class Indicator
  {
    private final String key;
    private double value;
    private Paint outline, fill, background;
    private IndicatorInfo info;
    private String group;

    Indicator(String key, double value, Paint outline, Paint fill, Paint background, IndicatorInfo info)
    {
      this.key = key;
      this.value = value;
      this.outline = outline;
      this.fill = fill;
      this.background = background;
      this.info = info;
    }

    public String getKey() { return key; }
    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }
    public IndicatorInfo getInfo() { return info; }
    public boolean isSet() { return !Double.isNaN(value) && value != -1d; }
  }

  private static final int LABEL_WIDTH = 60;
  private static final int GRID_LINES = 8;

  private Rectangle bounds = new Rectangle();
  private int offset = 0, gap = 0, width = 0;
  private ChartSettings settings;
  private Map<String, Indicator> indicators = new LinkedHashMap<>();
  private String indicatorGroup;
  private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
  private Integer currentY;

  public GraphPane() {}

  public GraphPane(MWInstrument instrument)
  {
    super(instrument);
  }

  public void setSettings(ChartSettings settings) { this.settings = settings; }
  public ChartSettings getSettings() { return settings; }

  public void applyConfig() {}
  public void recalc() { updateBounds(); }

  /** The fewest value labels the axis shows (more when the plot is tall enough). */
  public void setMinLabels(int n) { minLabels = Math.max(1, n); }
  public int getMinLabels() { return minLabels; }
  private int minLabels = 2;

  /** Drops a fixed range: the axis scales on the values again. */
  public void reset()
  {
    setMinValue(Double.NaN);
    setMaxValue(Double.NaN);
    recalc();
  }
  public void clearCache() { currentY = null; }
  public void refreshLayout() { setPixelBounds(bounds.y + offset, bounds.height); }

  public void dispose()
  {
    indicators.clear();
    settings = null;
  }

  // ---------- Bounds ---------- //

  public void setBounds(Rectangle r)
  {
    bounds = new Rectangle(r);
    refreshLayout();
  }

  public Rectangle getBounds() { return bounds; }
  public Rectangle getShape() { return bounds; }

  /** Moves the drawn scale up or down by the given pixels. */
  public void setOffset(int offset)
  {
    this.offset = offset;
    refreshLayout();
  }

  public void setGap(int gap) { this.gap = gap; }
  public void setWidth(int width) { this.width = width; }

  public int getPanelHeight() { return bounds.height; }
  public int getPanelWidth() { return width > 0 ? width : bounds.width; }
  public int getBottomY() { return bounds.y + bounds.height; }
  public int getRightMargin() { return LABEL_WIDTH; }

  /** True over the value scale (the axis at the right), where a drag scales the values. */
  public boolean contains(Point p) { return isOnAxis(p); }
  public boolean containsPoint(Point2D p) { return isOnAxis(p); }
  public boolean intersects(Rectangle r) { return r != null && bounds.intersects(r); }

  /** True over the value labels at the right of the panel. */
  public boolean isOnAxis(Point2D p)
  {
    return p != null && p.getY() >= bounds.y && p.getY() <= bounds.y + bounds.height
        && p.getX() >= bounds.x + bounds.width - LABEL_WIDTH && p.getX() <= bounds.x + bounds.width;
  }

  /** The value per pixel, for dragging the scale. */
  @Override
  public double getPixelScale() { return getScale(); }
  /** The value one pixel of height stands for. */
  public double getValuePerPixel() { return getScale(); }

  /** The pixel height of one tick of the instrument. */
  public double getTickOffset() { return Math.abs(toPixel(getMinTick()) - toPixel(0)); }

  /** The pixel of the last price (the bottom of the panel before there is one), kept until the cache is cleared. */
  public Integer getCurrentY()
  {
    if (currentY == null) {
      Indicator last = indicators.get("lastPrice");
      currentY = last != null && last.isSet() ? (int)Math.round(toPixel(last.getValue())) : getBottomY();
    }
    return currentY;
  }
  public void setCurrentY(Integer y) { currentY = y; }

  // ---------- Values ---------- //

  public String formatValue(double value)
  {
    if (instrument != null) return instrument.formatValue(value);
    return String.format("%.2f", value);
  }

  @Override
  public String format(double value) { return formatValue(value); }

  public String formatValue(Double value) { return value == null ? "" : formatValue(value.doubleValue()); }

  /** The y pixels of the horizontal grid lines, top to bottom. */
  public List<Integer> getShadeLines()
  {
    List<Integer> l = new ArrayList<>();
    double step = niceStep((getMax() - getMin()) / GRID_LINES);
    if (step <= 0 || Double.isNaN(step)) return l;
    for (double v = Math.ceil(getMin() / step) * step; v <= getMax() && v + step > v; v += step) l.add((int)Math.round(toPixel(v)));
    return l;
  }

  private static double niceStep(double raw)
  {
    if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) return 0;
    double p = Math.pow(10, Math.floor(Math.log10(raw)));
    double f = raw / p;
    return (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * p;
  }

  public void drawGrid(Graphics2D g)
  {
    ChartTheme t = ChartTheme.getTheme();
    // The price grid follows the chart's Show Grid, as the time grid does
    if (t == null || (settings != null && !settings.isShowGrid())) return;
    g.setColor(t.GRID_LINE);
    for (int y : getShadeLines()) g.drawLine(bounds.x, y, bounds.x + bounds.width - LABEL_WIDTH, y);
  }

  /** The horizontal grid lines from x1 to x2 (the plot's width), at the axis label values. */
  public void drawAxis(Graphics2D g, int x1, int x2)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null) return;
    g.setColor(t.GRID_LINE);
    for (int y : getShadeLines()) g.drawLine(x1, y, x2, y);
  }

  public void drawLabels(Graphics2D g)
  {
    ChartTheme t = ChartTheme.getTheme();
    if (t == null) return;
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics();
    int x = bounds.x + bounds.width - LABEL_WIDTH + 4;
    g.setColor(t.AXIS_TEXT);
    double step = niceStep((getMax() - getMin()) / GRID_LINES);
    if (step > 0) {
      for (double v = Math.ceil(getMin() / step) * step; v <= getMax() && v + step > v; v += step) {
        int y = (int)Math.round(toPixel(v));
        g.drawString(formatValue(v), x, y + fm.getAscent() / 2);
      }
    }
    for (Indicator ind : indicators.values()) {
      if (!ind.isSet()) continue;
      int y = (int)Math.round(toPixel(ind.value));
      if (y < bounds.y || y > getBottomY()) continue;
      String s = formatValue(ind.value);
      int h = fm.getHeight();
      if (ind.background != null) {
        g.setPaint(ind.background);
        g.fillRect(x - 2, y - h / 2, LABEL_WIDTH - 4, h);
      }
      if (ind.outline != null) {
        g.setPaint(ind.outline);
        g.drawRect(x - 2, y - h / 2, LABEL_WIDTH - 4, h);
      }
      g.setPaint(ind.fill == null ? Color.BLACK : ind.fill);
      g.drawString(s, x, y + fm.getAscent() / 2);
    }
  }

  // ---------- Indicators ---------- //

  public void setIndicatorGroup(String group) { indicatorGroup = group; }

  public Indicator addIndicator(String key, double value, Paint outline, Paint fill, Paint background, IndicatorInfo info)
  {
    Indicator ind = new Indicator(key, value, outline, fill, background, info);
    ind.group = indicatorGroup;
    indicators.put(key, ind);
    return ind;
  }

  public Indicator addIndicatorInfo(String key, double value, IndicatorInfo info)
  {
    return addIndicator(key, value, null, null, null, info);
  }

  public Indicator getIndicator(String key)
  {
    Indicator ind = indicators.get(key);
    if (ind == null) ind = addIndicator(key, -1d, null, null, null, null);
    return ind;
  }

  /** A rule: a value label in the rule's colours, at a value set later with setRuleValue. */
  public Indicator addRuleLine(String key, Color line, Color text, Color fill)
  {
    return addIndicator(key, -1d, line, text, fill, null);
  }

  public void setRuleValue(String key, double value) { setIndicatorValue(key, value); }

  public boolean hasIndicator(String key) { return indicators.containsKey(key); }
  public void removeIndicator(String key) { indicators.remove(key); }

  /** Sets the value an indicator shows; true when it changed. */
  public boolean setIndicatorValue(String key, double value)
  {
    Indicator ind = getIndicator(key);
    if (ind.getValue() == value) return false;
    ind.setValue(value);
    return true;
  }

  public boolean setIndicatorValue(String key, Double value) { return setIndicatorValue(key, value == null ? -1d : value.doubleValue()); }
  public void setIndicatorPrice(String key, float price) { getIndicator(key).setValue(price); }

  public Double getIndicatorValue(String key)
  {
    Indicator ind = indicators.get(key);
    return ind == null || !ind.isSet() ? null : ind.value;
  }

  /** The key of the indicator label under the point, or null. */
  public String getTooltipTextFor(Point p, String... keys)
  {
    if (p == null || !isOnAxis(p)) return null;
    for (Indicator ind : indicators.values()) {
      if (!ind.isSet()) continue;
      if (keys != null && keys.length > 0 && !java.util.Arrays.asList(keys).contains(ind.key) && !ind.key.startsWith(keys[0])) continue;
      if (Math.abs(toPixel(ind.value) - p.y) <= 7) return ind.key;
    }
    return null;
  }

  public String getTooltipText(Point p)
  {
    if (p == null || !containsPoint(p)) return null;
    return formatValue(toValue(p.y));
  }
}
