package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.common.desc.DoubleDescriptor;
import com.melsanex.platform.sdk.common.desc.GuideDescriptor;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingTab;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * What the studies of this package share. In initialize they lay out their settings as the
 * studies beside them do (a general tab with the inputs, a path and an indicator per drawn value,
 * guides on a display tab) and build the runtime descriptor alongside: every drawn value is
 * exported with the label settings and sets the vertical range. In calculate they read the
 * settings back and average the values they stored.
 */
abstract class StudyBase extends Study
{
  final static String UP_COLOR = "upColor", DOWN_COLOR = "downColor";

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

  protected void input(String key, String label, Object def) { inputs.addRow(new InputDescriptor(key, get(label), def)); }
  protected void integer(String key, String label, int def) { inputs.addRow(new IntegerDescriptor(key, get(label), def, 1, 9999, 1)); }
  protected void decimal(String key, String label, double def, double min, double max, double step) { inputs.addRow(new DoubleDescriptor(key, get(label), def, min, max, step)); }
  protected void method(String key, String label, Enums.MAMethod def) { inputs.addRow(new MAMethodDescriptor(key, get(label), def)); }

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
    String n = drawn == 0 ? "" : String.valueOf(drawn + 1);
    drawn++;
    lines().addRow(new PathDescriptor(Inputs.LINE + n, get(label), color, 1.0f, null, true, true, true),
        new IndicatorDescriptor(Inputs.IND + n, get("IND"), color, null, false, true, true));
    export(value, label);
    desc.declarePath(value, Inputs.LINE + n);
    desc.declareIndicator(value, Inputs.IND + n);
    rangeKeys.add(value);
    desc.setRangeKeys(rangeKeys.toArray());
  }

  /** A value drawn as bars, up colored above 0 and down colored below (see color). */
  protected void bars(Object value, String label)
  {
    SettingGroup grp = lines();
    if (grp.getRows().stream().flatMap(List::stream).noneMatch(s -> s.getName().equals(UP_COLOR)))
      grp.addRow(new ColorDescriptor(UP_COLOR, get("UP_COLOR"), defaults.getBarUpColor()),
          new ColorDescriptor(DOWN_COLOR, get("DOWN_COLOR"), defaults.getBarDownColor()));
    String ind = Inputs.IND + (drawn == 0 ? "" : String.valueOf(drawn + 1));
    drawn++;
    grp.addRow(new IndicatorDescriptor(ind, get("IND"), defaults.getLineColor(), null, false, true, true));
    export(value, label);
    desc.declareBars(value);
    desc.declareIndicator(value, ind);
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

  /** Needs as many bars as the longest period among the integer settings. */
  @Override
  public void onLoad(Defaults defaults)
  {
    int max = 1;
    for(SettingDescriptor sd : getSettingsDescriptor().getSettings())
      if (sd instanceof IntegerDescriptor) max = Math.max(max, getSettings().getInteger(sd.getName()));
    setMinBars(max);
  }

  // Reading the settings

  protected int integer(String key) { return getSettings().getInteger(key); }
  protected double decimal(String key) { return getSettings().getDouble(key); }
  protected Object input(String key) { return getSettings().getInput(key, Enums.BarInput.CLOSE); }
  protected Enums.MAMethod method(String key) { return getSettings().getMAMethod(key); }

  /** Colors the bar of the value up above 0, down below it and leaves it at 0. */
  protected void color(DataSeries series, int index, Object value, double v)
  {
    if (v > 0) series.setBarColor(index, value, getSettings().getColor(UP_COLOR));
    else if (v < 0) series.setBarColor(index, value, getSettings().getColor(DOWN_COLOR));
  }

  // Calculations on stored values

  /**
   * The moving average of an input or stored value once a value stands period bars before index
   * (as the series' averages of bar inputs start at index period); null before.
   */
  static Double ma(DataSeries series, Enums.MAMethod method, int index, int period, Object key)
  {
    if (series.getDouble(index - period, key) == null) return null;
    return series.ma(method, index, period, key);
  }

  static Double ema(DataSeries series, int index, int period, Object key)
  {
    return ma(series, Enums.MAMethod.EMA, index, period, key);
  }

  /** Whether the input or stored value has a value at each of the period bars ending at index. */
  static boolean full(DataSeries series, int index, int period, Object key)
  {
    return index - period + 1 >= 0 && series.getDouble(index - period + 1, key) != null && series.getDouble(index, key) != null;
  }

  /**
   * Where value stands in the range of low to high over the period bars ending at index, 0 to 100;
   * null until the window is full, 50 when the range is empty.
   */
  static Double stochastic(DataSeries series, int index, int period, Object value, Object high, Object low)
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
  static Double cmo(DataSeries series, int index, int period, Object input)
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
  static Double blau(DataSeries series, int index, double value, Object[] keys, int... periods)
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

  /** Wilder's RSI: 100 - 100 / (1 + smoothed rises / smoothed falls), stored under the up and down keys. */
  static Double rsi(DataSeries series, int index, int period, Object input, Object upKey, Object downKey)
  {
    Double v = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    if (v == null || prev == null) return null;
    series.setDouble(index, upKey, Math.max(v - prev, 0));
    series.setDouble(index, downKey, Math.max(prev - v, 0));
    Double up = series.smma(index, period, upKey), down = series.smma(index, period, downKey);
    if (up == null || down == null) return null;
    return up + down == 0 ? 50 : 100 * up / (up + down);
  }
}
