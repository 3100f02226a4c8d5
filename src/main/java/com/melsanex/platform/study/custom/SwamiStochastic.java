package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Swami Stochastic (John Ehlers and Ric Way): the stochastic of the input, (input - lowest) /
 * (highest - lowest) over each lookback from the shortest to the longest, averaged half and half
 * with its value at the bar before, drawn as a heat map: one row per lookback, red at 0 through
 * yellow to green at 1.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SWAMI_STOCHASTIC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SWAMI_STOCHASTIC",
    label="LBL_SWAMI_STOCHASTIC",
    desc="DESC_SWAMI_STOCHASTIC",
    helpLink="http://www.trading-platform.example/studies/swami_stochastic.htm")
public class SwamiStochastic extends StudyBase
{
  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SHORTEST", 6);
    integer("period2", "LONGEST", 48);
    label(Inputs.INPUT, Inputs.PERIOD, "period2");
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    super.onLoad(defaults);
    // The vertical axis is the lookback.
    getRuntimeDescriptor().getDefaultPlot().setMinTopValue(integer("period2") + 1);
    getRuntimeDescriptor().getDefaultPlot().setMaxBottomValue(integer(Inputs.PERIOD));
  }

  @Override
  protected void calculateValues(DataContext ctx)
  {
    // The heat map paints whatever has been computed, so one figure serves every update.
    if (getFigures().isEmpty()) addFigure(new HeatMap(this));
    super.calculateValues(ctx);
  }

  /** The key the value of the lookback is stored under. */
  static String key(int lookback) { return "SWAMI_" + lookback; }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double v = series.getDouble(index, input);
    if (v == null) return;
    for(int n = integer(Inputs.PERIOD); n <= integer("period2"); n++)
    {
      if (index < n - 1) break;
      double hh = series.highest(index, n, input), ll = series.lowest(index, n, input);
      double num = hh == ll ? 0.5 : (v - ll) / (hh - ll);
      series.setDouble(index, key(n), 0.5 * num + 0.5 * series.getDouble(index - 1, key(n), num));
    }
    series.setComplete(index);
  }

  /** The value's color: red at 0, yellow at 0.5 and green at 1. */
  static Color color(double v)
  {
    v = Math.max(0, Math.min(1, v));
    return v < 0.5 ? new Color(255, (int)(510 * v), 0) : new Color((int)(510 * (1 - v)), 255, 0);
  }

  /** Paints a cell per visible bar and lookback. */
  static class HeatMap extends Figure
  {
    private final SwamiStochastic study;

    HeatMap(SwamiStochastic study) { this.study = study; }

    @Override
    public void draw(Graphics2D gc, DrawContext ctx)
    {
      DataSeries series = ctx.getDataContext().getDataSeries();
      int first = Math.max(0, series.findIndex(series.getVisibleStartTime())), last = series.getEndIndex();
      int from = study.integer(Inputs.PERIOD), to = study.integer("period2");
      for(int i = first; i <= last && i < series.size(); i++)
      {
        int x = ctx.translateTime(series.getStartTime(i)), w = Math.max(1, ctx.translateTime(series.getEndTime(i)) - x);
        for(int n = from; n <= to; n++)
        {
          Double v = series.getDouble(i, key(n));
          if (v == null) continue;
          int y = ctx.translateValue(n + 1), h = Math.max(1, ctx.translateValue(n) - y);
          gc.setColor(color(v));
          gc.fillRect(x, y, w, h);
        }
      }
    }
  }
}
