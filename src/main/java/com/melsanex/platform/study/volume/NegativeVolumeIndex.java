package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * NegativeVolume Index: starting at 1000, the index moves by the input's percent change on a bar
 * whose volume fell from the previous bar and stays unchanged otherwise; the signal is its EMA.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_NVI",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_NVI",
    label="LBL_NVI",
    desc="DESC_NVI",
    menu="MENU_VOLUME_BASED",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class NegativeVolumeIndex extends StudyBase
{
  enum Values { NVI, SIGNAL }

  /** The key of the index, and whether it moves on the bars whose volume fell rather than rose. */
  private final Object key;
  private final boolean negative;

  public NegativeVolumeIndex() { this(Values.NVI, true); }

  NegativeVolumeIndex(Object key, boolean negative)
  {
    this.key = key;
    this.negative = negative;
  }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "SIGNAL_PERIOD", 255);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(key, getHeader().label());
    line(Values.SIGNAL, "SIGNAL");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Double v = index(s, index, input(Inputs.INPUT), key, negative);
    if (v == null) return;
    Double signal = ema(s, index, integer(Inputs.PERIOD), key);
    if (signal == null) return;
    s.setDouble(index, Values.SIGNAL, signal);
    s.setComplete(index);
  }

  /**
   * The volume index at the bar, stored under key: 1000 at the first bar, then the previous value
   * moved by the input's fractional change on a bar whose volume fell (negative) or rose
   * (positive).
   */
  static Double index(DataSeries s, int index, Object input, Object key, boolean negative)
  {
    Double v = s.getDouble(index, input), prev = s.getDouble(index - 1, input), last = s.getDouble(index - 1, key);
    if (v == null) return null;
    double value = 1000;
    if (last != null)
    {
      long vol = s.getVolume(index), prevVol = s.getVolume(index - 1);
      boolean moves = negative ? vol < prevVol : vol > prevVol;
      value = moves && prev != null && prev != 0 ? last * (1 + (v - prev) / prev) : last;
    }
    s.setDouble(index, key, value);
    return value;
  }
}
