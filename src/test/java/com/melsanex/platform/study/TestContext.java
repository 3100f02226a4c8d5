/*
 * Lets a test run a study the way the runtime would: load calls initialize, setDataContext, the
 * caller's setup and onLoad in that order, and the test then calls onDataSeriesUpdated itself.
 * Every series request resolves to the one TestSeries unless a series for that bar size was put in
 * other. Signals are kept as strings a test can assert on, and the shared DEFAULTS feed both
 * initialize and onLoad.
 */
package com.melsanex.platform.study;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.study.Study;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data context over test series (the runtime's own lives in the chart part): it records the
 * signals a study raises and hands out fixed chart defaults.
 */
public class TestContext implements DataContext
{
  public final TestSeries series;
  /**
   * Extra series keyed by bar size; a bar size with no entry falls back to the primary series,
   * never to null.
   */
  public final Map<BarSize, DataSeries> other = new HashMap<>();
  /** Each signal as "index:KEY". */
  public final List<String> signals = new ArrayList<>();
  /**
   * What getCurrentTime returns; it starts at the first bar's start time and a test may move it.
   */
  public long currentTime = TestSeries.T0;

  public TestContext(TestSeries series) { this.series = series; }

  /** Initializes and loads the study as the runtime does, after the settings are changed by setup. */
  public <T extends Study> T load(T study, java.util.function.Consumer<T> setup)
  {
    study.initialize(DEFAULTS);
    study.setDataContext(this);
    // A null setup leaves the settings as initialize left them; setDataContext has already run, so
    // a setup may read the series.
    if (setup != null) setup.accept(study);
    study.onLoad(DEFAULTS);
    return study;
  }

  @Override public DataSeries getDataSeries() { return series; }
  @Override public DataSeries getDataSeries(BarSize barSize) { return other.getOrDefault(barSize, series); }
  @Override public BarSize getChartBarSize() { return series.getBarSize(); }
  @Override public Instrument getInstrument() { return series.getInstrument(); }
  @Override public long getCurrentTime() { return currentTime; }
  @Override public boolean isRTH() { return false; }
  @Override public Defaults getDefaults() { return DEFAULTS; }
  /**
   * Message and value are dropped: only the bar index and the signal's string form are kept, e.g.
   * "3:KEY".
   */
  @Override public void signal(int index, Object signal, String message, Object value) { signals.add(index + ":" + signal); }

  /**
   * Shared by every context; each getFont call builds a new Font, while the colors are the AWT
   * constants.
   */
  public static final Defaults DEFAULTS = new Defaults()
  {
    public Font getFont() { return new Font("Dialog", Font.PLAIN, 12); }
    public Color getTextColor() { return Color.WHITE; }
    public Color getLineColor() { return Color.LIGHT_GRAY; }
    public Color getBarUpColor() { return Color.GREEN; }
    public Color getBarDownColor() { return Color.RED; }
    public Color getBarNeutralColor() { return Color.GRAY; }
    public Color getTopFillColor() { return Color.GREEN; }
    public Color getBottomFillColor() { return Color.RED; }
    public Color getRed() { return Color.RED; }
    public Color getGreen() { return Color.GREEN; }
    public Color getBlue() { return Color.BLUE; }
    public Color getYellow() { return Color.YELLOW; }
    public Color getOrange() { return Color.ORANGE; }
    public Color getPurple() { return Color.MAGENTA; }
    public Color getGrey() { return Color.GRAY; }
    public Color getRedLine() { return Color.RED; }
    public Color getGreenLine() { return Color.GREEN; }
    public Color getBlueLine() { return Color.BLUE; }
    public Color getYellowLine() { return Color.YELLOW; }
  };
}
