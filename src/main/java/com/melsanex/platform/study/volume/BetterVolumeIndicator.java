/*
 * Stores each bar's volume, volume times range and volume per unit of range, then colors the
 * volume bar by testing the current bar against the lookback window of those stored values.
 * Coloring starts once the window is full.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.study.StudyBase;

import java.awt.Color;

/**
 * Better Volume: volume bars colored by what the volume says against the bars of the lookback
 * period: low volume (the lowest volume), climax up or down (an up or down bar with the highest
 * volume times range), churn (the highest volume per unit of range), climax churn (both) or
 * ordinary.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_BETTER_VOLUME",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_BETTER_VOLUME",
    label="LBL_BETTER_VOLUME",
    desc="DESC_BETTER_VOLUME",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class BetterVolumeIndicator extends StudyBase
{
  enum Values { VOLUME, CLIMAX, CHURN }

  /**
   * Settings keys of the six colors; calculate picks one by name.
   */
  final static String VOLUME_COLOR = "volumeColor", LOW_COLOR = "lowColor", CLIMAX_UP_COLOR = "climaxUpColor",
      CLIMAX_DOWN_COLOR = "climaxDownColor", CHURN_COLOR = "churnColor", CLIMAX_CHURN_COLOR = "climaxChurnColor";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(Inputs.PERIOD, "LOOKBACK", 20);
    label(Inputs.PERIOD);
    bars(Values.VOLUME, "LBL_BETTER_VOLUME", new ColorDescriptor(VOLUME_COLOR, get("VOLUME_COLOR"), defaults.getBlue()),
        new ColorDescriptor(LOW_COLOR, get("LOW_VOLUME_COLOR"), defaults.getYellow()),
        new ColorDescriptor(CLIMAX_UP_COLOR, get("CLIMAX_UP_COLOR"), defaults.getRed()),
        new ColorDescriptor(CLIMAX_DOWN_COLOR, get("CLIMAX_DOWN_COLOR"), Color.WHITE),
        new ColorDescriptor(CHURN_COLOR, get("CHURN_COLOR"), defaults.getGreen()),
        new ColorDescriptor(CLIMAX_CHURN_COLOR, get("CLIMAX_CHURN_COLOR"), defaults.getPurple()));
    desc.getDefaultPlot().setFormatMK(true);
    desc.getDefaultPlot().setMaxBottomValue(0);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    int period = integer(Inputs.PERIOD);
    double v = s.getVolume(index), range = s.getHigh(index) - s.getLow(index);
    s.setDouble(index, Values.VOLUME, v);
    // Stored before the window check so highest() over a later window finds a value at every
    // earlier bar; a zero range stores churn 0.
    s.setDouble(index, Values.CLIMAX, v * range);
    s.setDouble(index, Values.CHURN, range == 0 ? 0 : v / range);
    // With a period of 20 the first colored bar is index 19, the first whose 20-bar window starts
    // at or after 0.
    if (index - period + 1 < 0) return;
    boolean low = v <= s.lowest(index, period, Enums.BarInput.VOLUME);
    // The window includes this bar, so equal-or-above means it holds the window's maximum; the > 0
    // test keeps a window of zero products from marking every bar a climax.
    boolean climax = v * range >= s.highest(index, period, Values.CLIMAX) && v * range > 0;
    boolean churn = range > 0 && v / range >= s.highest(index, period, Values.CHURN);
    boolean up = s.getClose(index) >= s.getOpen(index);
    // Priority: climax and churn together, then climax by direction (close equal to open counts as
    // up), then churn, then low volume, else ordinary.
    String color = climax && churn ? CLIMAX_CHURN_COLOR : climax ? (up ? CLIMAX_UP_COLOR : CLIMAX_DOWN_COLOR)
        : churn ? CHURN_COLOR : low ? LOW_COLOR : VOLUME_COLOR;
    s.setBarColor(index, Values.VOLUME, getSettings().getColor(color));
    if (s.isBarComplete(index)) s.setComplete(index);
  }
}
