package com.melsanex.platform.study;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.MarkerInfo;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DiscreteDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.MarkerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Marker;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What the studies of the study packages (and the premium and component studies) share. In
 * initialize they lay out their settings as the first-commit studies do (a general tab with the
 * inputs, a path and an indicator per drawn value, guides and markers on a display tab) and build
 * the runtime descriptor alongside: every drawn value is exported with the label settings and sets
 * the vertical range. In calculate they read the settings back, use the calculations below on the
 * values they stored and raise their signals with a marker.
 */
public abstract class StudyBase extends Study
{
  public enum Signals { BUY, SELL }

  public final static String UP_COLOR = "upColor", DOWN_COLOR = "downColor", NEUTRAL_COLOR = "neutralColor";
  public final static String UP_MARKER = "upMarker", DOWN_MARKER = "downMarker";

  protected Defaults defaults;
  protected SettingTab tab;
  protected SettingGroup inputs;
  protected RuntimeDescriptor desc;
  private SettingGroup lines, guides;
  private String[] labelSettings = {};
  private List<Object> rangeKeys = new ArrayList<>();
  private int drawn;

  /** Starts the settings: a general tab with its inputs, and the runtime descriptor. */
  protected void begin(Defaults defaults)
  {
    this.defaults = defaults;
    tab = createSD().addTab(get("TAB_GENERAL"));
    inputs = tab.addGroup(get("INPUTS"));
    lines = null;
    guides = null;
    labelSettings = new String[0];
    rangeKeys = new ArrayList<>();
    drawn = 0;
    desc = new RuntimeDescriptor();
    setRuntimeDescriptor(desc);
  }

  public void input(String key, String label, Object def) { inputs.addRow(new InputDescriptor(key, get(label), def)); }
  public void integer(String key, String label, int def) { integer(key, label, def, 1, 9999); }
  public void integer(String key, String label, int def, int min, int max) { inputs.addRow(new IntegerDescriptor(key, get(label), def, min, max, 1)); }
  public void decimal(String key, String label, double def, double min, double max, double step) { inputs.addRow(new DoubleDescriptor(key, get(label), def, min, max, step)); }
  public void method(String key, String label, Enums.MAMethod def) { inputs.addRow(new MAMethodDescriptor(key, get(label), def)); }
  public void instrument(String key, String label) { inputs.addRow(new InstrumentDescriptor(key, get(label), null)); }

  /** A choice among the given values, each shown under its own string. */
  public void choice(String key, String label, String def, String... values)
  {
    List<NVP> list = new ArrayList<>();
    for(String v : values) list.add(new NVP(get(v), v));
    inputs.addRow(new DiscreteDescriptor(key, get(label), def, list));
  }

  /** The settings shown after the study's label, listed by every value exported after this call. */
  protected void label(String... keys)
  {
    labelSettings = keys;
    desc.setLabelSettings(keys);
  }

  /** Exports the value under the label key with the label settings. */
  protected void export(Object value, String label)
  {
    desc.exportValue(new ValueDescriptor(value, get(label), labelSettings));
  }

  /** A value drawn as a line: its path and indicator settings, exported, declared and ranged. */
  protected void line(Object value, String label)
  {
    line(value, label, lineColor(drawn));
  }

  protected void line(Object value, String label, Color color)
  {
    draw(value, label, new PathDescriptor(Inputs.LINE + n(), get(label), color, 1.0f, null, true, true, true), color);
  }

  /** A value drawn as points, one per bar (stops and reversals). */
  protected void points(Object value, String label, Color color)
  {
    draw(value, label, new PathDescriptor(Inputs.LINE + n(), get(label), color, Enums.PointType.DOT, Enums.Size.SMALL, true, false, true), color);
  }

  private String n() { return drawn == 0 ? "" : String.valueOf(drawn + 1); }

  private void draw(Object value, String label, PathDescriptor path, Color color)
  {
    String ind = Inputs.IND + n();
    drawn++;
    lines().addRow(path, new IndicatorDescriptor(ind, get("IND"), color, null, false, true, true));
    export(value, label);
    desc.declarePath(value, path.getName());
    desc.declareIndicator(value, ind);
    range(value);
  }

  /** A value drawn as bars, up colored above 0 and down colored below (see color and colorTrend). */
  protected void bars(Object value, String label)
  {
    colors(false);
    bars(value, label, new ColorDescriptor[0]);
  }

  /** A value drawn as bars in the given colors, set per bar. */
  protected void bars(Object value, String label, ColorDescriptor... colors)
  {
    SettingGroup grp = lines();
    if (colors.length > 0) grp.addRow(colors);
    String ind = Inputs.IND + n();
    drawn++;
    grp.addRow(new IndicatorDescriptor(ind, get("IND"), defaults.getLineColor(), null, false, true, true));
    export(value, label);
    desc.declareBars(value);
    desc.declareIndicator(value, ind);
    range(value);
  }

  /** The up and down (and with neutral, the neutral) color settings, once. */
  protected void colors(boolean neutral)
  {
    SettingGroup grp = lines();
    if (grp.getRows().stream().flatMap(List::stream).anyMatch(s -> s.getName().equals(UP_COLOR))) return;
    grp.addRow(new ColorDescriptor(UP_COLOR, get("UP_COLOR"), defaults.getBarUpColor()),
        new ColorDescriptor(DOWN_COLOR, get("DOWN_COLOR"), defaults.getBarDownColor()));
    if (neutral) grp.addRow(new ColorDescriptor(NEUTRAL_COLOR, get("NEUTRAL_COLOR"), defaults.getBarNeutralColor()));
  }

  /** Adds the value to the keys the vertical range is taken from. */
  protected void range(Object value)
  {
    rangeKeys.add(value);
    desc.setRangeKeys(rangeKeys.toArray());
  }

  /** A guide line on the default plot. */
  protected GuideDescriptor guide(String key, String label, double value)
  {
    if (guides == null) guides = getSettingsDescriptor().addTab(get("TAB_DISPLAY")).addGroup(get("GUIDES"));
    GuideDescriptor gd = new GuideDescriptor(key, get(label), value, -9999.1, 9999.1, 0.1, true);
    guides.addRow(gd);
    desc.getDefaultPlot().declareGuide(key);
    return gd;
  }

  /** A dashed middle guide, usually at 0. */
  protected void middle(double value)
  {
    guide(Inputs.MIDDLE_GUIDE, "MIDDLE_GUIDE", value).setDash(new float[] { 3, 3 });
  }

  /** Top (red), dashed middle and bottom (green) guides. */
  protected void guides(double top, double middle, double bottom)
  {
    guide(Inputs.TOP_GUIDE, "TOP_GUIDE", top).setLineColor(defaults.getRed());
    middle(middle);
    guide(Inputs.BOTTOM_GUIDE, "BOTTOM_GUIDE", bottom).setLineColor(defaults.getGreen());
  }

  /** The buy and sell signals: exported and declared, with their up and down markers. */
  protected void signals()
  {
    SettingGroup grp = lines();
    grp.addRow(new MarkerDescriptor(UP_MARKER, get("UP_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getGreen(), defaults.getLineColor(), true, true));
    grp.addRow(new MarkerDescriptor(DOWN_MARKER, get("DOWN_MARKER"), Enums.MarkerType.TRIANGLE, Enums.Size.VERY_SMALL, defaults.getRed(), defaults.getLineColor(), true, true));
    desc.exportValue(new ValueDescriptor(Signals.BUY, Enums.ValueType.BOOLEAN, get("BUY"), null));
    desc.exportValue(new ValueDescriptor(Signals.SELL, Enums.ValueType.BOOLEAN, get("SELL"), null));
    desc.declareSignal(Signals.BUY, get("BUY"));
    desc.declareSignal(Signals.SELL, get("SELL"));
  }

  private SettingGroup lines()
  {
    if (lines == null) lines = tab.addGroup(get("PATHS"));
    return lines;
  }

  private Color lineColor(int i)
  {
    switch(i % 6)
    {
      case 0: return defaults.getLineColor();
      case 1: return defaults.getRed();
      case 2: return defaults.getBlue();
      case 3: return defaults.getGreen();
      case 4: return defaults.getOrange();
      default: return defaults.getPurple();
    }
  }

  /**
   * Needs one bar more than the longest period among the integer settings: the series' averages start at
   * index period, so a back test's bars before its start give the bar before its first one values, and a
   * cross on the first bar is seen.
   */
  @Override
  public void onLoad(Defaults defaults)
  {
    int max = 1;
    for(SettingDescriptor sd : getSettingsDescriptor().getSettings())
      if (sd instanceof IntegerDescriptor) max = Math.max(max, getSettings().getInteger(sd.getName()));
    setMinBars(max + 1);
  }

  // Reading the settings

  public int integer(String key) { return getSettings().getInteger(key); }
  public double decimal(String key) { return getSettings().getDouble(key); }
  public Object input(String key) { return getSettings().getInput(key, Enums.BarInput.CLOSE); }
  public Enums.MAMethod method(String key) { return getSettings().getMAMethod(key); }

  /** Colors the bar of the value up above 0, down below it and leaves it at 0. */
  protected void color(DataSeries series, int index, Object value, double v)
  {
    if (v > 0) series.setBarColor(index, value, getSettings().getColor(UP_COLOR));
    else if (v < 0) series.setBarColor(index, value, getSettings().getColor(DOWN_COLOR));
  }

  /** Colors the bar of the value up when it rose from the bar before, down when it fell. */
  protected void colorTrend(DataSeries series, int index, Object value)
  {
    Double v = series.getDouble(index, value), prev = series.getDouble(index - 1, value);
    if (v != null && prev != null && !v.equals(prev)) color(series, index, value, v - prev);
  }

  public void signal(DataContext ctx, int index, boolean buy, boolean sell, double value, String message)
  {
    signal(ctx, index, buy, sell, value, message, false);
  }

  /**
   * Stores the bar's buy and sell flags and, for the one that is set, places its marker (when
   * enabled) below or above the value and raises the signal. With closedOnly, only closed bars
   * signal, so a bar computed again while it forms leaves no marker behind.
   */
  public void signal(DataContext ctx, int index, boolean buy, boolean sell, double value, String message, boolean closedOnly)
  {
    DataSeries series = ctx.getDataSeries();
    series.setBoolean(index, Signals.BUY, buy);
    series.setBoolean(index, Signals.SELL, sell);
    if (!buy && !sell || closedOnly && !series.isBarComplete(index)) return;
    MarkerInfo marker = getSettings().getMarker(buy ? UP_MARKER : DOWN_MARKER);
    Coordinate c = new Coordinate(series.getStartTime(index), value);
    if (marker != null && marker.isEnabled()) addFigure(new Marker(c, buy ? Enums.Position.BOTTOM : Enums.Position.TOP, marker, message));
    ctx.signal(index, buy ? Signals.BUY : Signals.SELL, message, value);
  }

  /**
   * A moving average crossover (MACross and the strategies' MACrossStrategy): the settings of a
   * fast and a slow average of the input, their lines under the fast and slow keys and the buy and
   * sell signals.
   */
  protected void crossover(Object fastKey, Object slowKey)
  {
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    method(Inputs.METHOD, "FAST_METHOD", Enums.MAMethod.SMA);
    integer(Inputs.PERIOD, "FAST_PERIOD", 10);
    method("method2", "SLOW_METHOD", Enums.MAMethod.SMA);
    integer("period2", "SLOW_PERIOD", 20);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
    line(fastKey, "FAST_MA");
    line(slowKey, "SLOW_MA");
    signals();
  }

  /**
   * Stores the crossover's fast and slow averages at the bar: { whether the fast one crossed above
   * the slow one, whether it crossed below it }; null until both have values.
   */
  protected boolean[] crossed(DataSeries series, int index, Object fastKey, Object slowKey)
  {
    Object input = input(Inputs.INPUT);
    Double fast = series.ma(method(Inputs.METHOD), index, integer(Inputs.PERIOD), input);
    Double slow = series.ma(method("method2"), index, integer("period2"), input);
    if (fast == null || slow == null) return null;
    series.setDouble(index, fastKey, fast);
    series.setDouble(index, slowKey, slow);
    return new boolean[] { crossedAbove(series, index, fastKey, slowKey), crossedBelow(series, index, fastKey, slowKey) };
  }

  // Calculations on inputs and stored values

  /**
   * The moving average of an input or stored value once a value stands period bars before index
   * (as the series' averages of bar inputs start at index period); null before.
   */
  public static Double ma(DataSeries series, Enums.MAMethod method, int index, int period, Object key)
  {
    if (series.getDouble(index - period, key) == null) return null;
    return series.ma(method, index, period, key);
  }

  public static Double ema(DataSeries series, int index, int period, Object key)
  {
    return ma(series, Enums.MAMethod.EMA, index, period, key);
  }

  public static Double sma(DataSeries series, int index, int period, Object key)
  {
    return ma(series, Enums.MAMethod.SMA, index, period, key);
  }

  /** Whether the input or stored value has a value at each end of the period bars ending at index. */
  public static boolean full(DataSeries series, int index, int period, Object key)
  {
    return index - period + 1 >= 0 && series.getDouble(index - period + 1, key) != null && series.getDouble(index, key) != null;
  }

  /**
   * Where value stands in the range of low to high over the period bars ending at index, 0 to 100;
   * null until the window is full, 50 when the range is empty.
   */
  public static Double stochastic(DataSeries series, int index, int period, Object value, Object high, Object low)
  {
    if (!full(series, index, period, value) || !full(series, index, period, high) || !full(series, index, period, low)) return null;
    double hh = series.highest(index, period, high), ll = series.lowest(index, period, low);
    if (hh == ll) return 50.0;
    return 100 * (series.getDouble(index, value) - ll) / (hh - ll);
  }

  /**
   * Chande's momentum oscillator: 100 * (sum of the rises - sum of the falls) / (sum of both) of
   * the input over the period bars ending at index; null without period + 1 values, 0 when flat.
   */
  public static Double cmo(DataSeries series, int index, int period, Object input)
  {
    if (index - period < 0 || series.getDouble(index - period, input) == null) return null;
    double up = 0, down = 0;
    for(int i = index - period + 1; i <= index; i++)
    {
      double d = series.getDouble(i, input) - series.getDouble(i - 1, input);
      if (d > 0) up += d;
      else down -= d;
    }
    return up + down == 0 ? 0 : 100 * (up - down) / (up + down);
  }

  /**
   * Blau's true strength form: 100 * the value smoothed by an EMA over each period in turn / the
   * absolute value smoothed the same way (0 when that is 0). The value and its absolute value are
   * stored under keys[0] and keys[1], each stage under the next two keys; null until the last
   * stage has a value.
   */
  public static Double blau(DataSeries series, int index, double value, Object[] keys, int... periods)
  {
    series.setDouble(index, keys[0], value);
    series.setDouble(index, keys[1], Math.abs(value));
    Double v = value, a = Math.abs(value);
    for(int i = 0; i < periods.length; i++)
    {
      v = ema(series, index, periods[i], keys[2 * i]);
      a = ema(series, index, periods[i], keys[2 * i + 1]);
      if (v == null || a == null) return null;
      series.setDouble(index, keys[2 * i + 2], v);
      series.setDouble(index, keys[2 * i + 3], a);
    }
    return a == 0 ? 0 : 100 * v / a;
  }

  /**
   * Wilder's RSI: 100 - 100 / (1 + smoothed rises / smoothed falls), with the rises and falls
   * stored under the up and down keys; 50 when the input is flat.
   */
  public static Double rsi(DataSeries series, int index, int period, Object input, Object upKey, Object downKey)
  {
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    if (v == null || prev == null) return null;
    series.setDouble(index, upKey, Math.max(v - prev, 0));
    series.setDouble(index, downKey, Math.max(prev - v, 0));
    Double up = series.smma(index, period, upKey), down = series.smma(index, period, downKey);
    if (up == null || down == null) return null;
    return up + down == 0 ? 50 : 100 * up / (up + down);
  }

  /**
   * The least squares line through the input over the period bars ending at index, x = 0 at the
   * oldest: { its value at index, the slope per bar, the sum of the squared distances of the
   * input from the line }; null while a bar of the window has no value.
   */
  public static double[] regression(DataSeries series, int index, int period, Object input)
  {
    if (index - period + 1 < 0) return null;
    double sx = 0, sy = 0, sxy = 0, sxx = 0;
    double[] y = new double[period];
    for(int x = 0; x < period; x++)
    {
      Double v = series.getDouble(index - period + 1 + x, input);
      if (v == null) return null;
      y[x] = v;
      sx += x; sy += v; sxy += x * v; sxx += (double)x * x;
    }
    double d = period * sxx - sx * sx;
    double slope = d == 0 ? 0 : (period * sxy - sx * sy) / d;
    double intercept = (sy - slope * sx) / period;
    double sse = 0;
    for(int x = 0; x < period; x++) sse += Math.pow(y[x] - (intercept + slope * x), 2);
    return new double[] { intercept + slope * (period - 1), slope, sse };
  }

  /**
   * Exponential smoothing with the given factor, stored under key: the previous smoothed value
   * plus alpha times the distance to value; the first value is taken as it is.
   */
  public static double smooth(DataSeries series, int index, Object key, double value, double alpha)
  {
    Double prev = series.getDouble(index - 1, key);
    double v = prev == null ? value : prev + alpha * (value - prev);
    series.setDouble(index, key, v);
    return v;
  }

  /**
   * The simple returns (value / previous value - 1) of the input over the period bars ending at
   * index; null if one is missing.
   */
  public static double[] returns(DataSeries series, int index, int period, Object input)
  {
    double[] r = new double[period];
    for(int k = 0; k < period; k++)
    {
      int i = index - period + 1 + k;
      Double v = series.getDouble(i, input), prev = series.getDouble(i - 1, input);
      if (v == null || prev == null || prev == 0) return null;
      r[k] = v / prev - 1;
    }
    return r;
  }

  public static double mean(double[] values)
  {
    double sum = 0;
    for(double v : values) sum += v;
    return sum / values.length;
  }

  /** Population standard deviation. */
  public static double stdDev(double[] values)
  {
    double m = mean(values), sum = 0;
    for(double v : values) sum += (v - m) * (v - m);
    return Math.sqrt(sum / values.length);
  }

  /** Milliseconds in a year of 365.25 days, for annual rates. */
  public static final double YEAR = 365.25 * 86400000L;
}
