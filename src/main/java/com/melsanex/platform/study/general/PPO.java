package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Percentage Price Oscillator: the fast moving average less the slow one as a percent of the
 * slow one, its signal line (an EMA) and their difference as a histogram, drawn as MACD draws.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PPO",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PPO",
    label="LBL_PPO",
    desc="DESC_PPO",
    overlay=false,
    studyOverlay=true)
public class PPO extends MACD
{
  enum Values { PPO }

  @Override
  Object key() { return Values.PPO; }

  @Override
  Double oscillator(DataSeries series, int index, Object input, Enums.MAMethod method, int fast, int slow)
  {
    Double f = ma(series, method, index, fast, input), s = ma(series, method, index, slow, input);
    return f == null || s == null || s == 0 ? null : 100 * (f - s) / s;
  }
}
