package com.melsanex.platform.study.general2;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Technical rank (the score behind a technical ranking): 30% the percent the close stands above its
 * 200 bar EMA, 30% its 125 bar rate of change, 15% the percent above its 50 bar EMA, 15% its 20 bar
 * rate of change, 5% the 3 bar slope of the PPO (12, 26, 9) histogram scaled to 0..100 ((slope + 1)
 * * 50 within -1..1) and 5% the 14 bar RSI.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TECHNICAL_RANK",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TECHNICAL_RANK",
    label="LBL_TECHNICAL_RANK",
    desc="DESC_TECHNICAL_RANK",
    overlay=false,
    studyOverlay=true)
public class TechnicalRank extends StudyBase
{
  enum Values { RANK, PPO, PPO_SIGNAL, PPO_HIST, UP, DOWN }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    line(Values.RANK, "LBL_TECHNICAL_RANK");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(201); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries s = ctx.getDataSeries();
    Object close = Enums.BarInput.CLOSE;
    double c = s.getClose(index);
    Double e12 = s.ma(Enums.MAMethod.EMA, index, 12, close), e26 = s.ma(Enums.MAMethod.EMA, index, 26, close);
    Double rsi = rsi(s, index, 14, close, Values.UP, Values.DOWN);
    if (e12 == null || e26 == null || e26 == 0) return;
    double ppo = 100 * (e12 - e26) / e26;
    s.setDouble(index, Values.PPO, ppo);
    Double signal = ema(s, index, 9, Values.PPO);
    if (signal == null) return;
    s.setDouble(index, Values.PPO_SIGNAL, signal);
    s.setDouble(index, Values.PPO_HIST, ppo - signal);
    Double e200 = s.ma(Enums.MAMethod.EMA, index, 200, close), e50 = s.ma(Enums.MAMethod.EMA, index, 50, close);
    double[] slope = regression(s, index, 3, Values.PPO_HIST);
    if (e200 == null || e50 == null || rsi == null || slope == null || index < 125) return;
    double ppoScore = Math.max(0, Math.min(100, (slope[1] + 1) * 50));
    double rank = 0.3 * 100 * (c / e200 - 1) + 0.3 * 100 * (c / s.getClose(index - 125) - 1)
        + 0.15 * 100 * (c / e50 - 1) + 0.15 * 100 * (c / s.getClose(index - 20) - 1) + 0.05 * ppoScore + 0.05 * rsi;
    s.setDouble(index, Values.RANK, rank);
    s.setComplete(index);
  }
}
