package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Adaptive Smoothing Indicator: an exponential average whose weight slides between that of the
 * slow period and that of the fast period with the efficiency ratio of the input over the period
 * (the net change divided by the sum of the bar to bar changes): MovAvgAdaptive with its
 * smoothing constant not squared.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ADAPTIVE_SMOOTHING",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ADAPTIVE_SMOOTHING",
    label="LBL_ADAPTIVE_SMOOTHING",
    desc="DESC_ADAPTIVE_SMOOTHING",
    menu="MENU_MOVING_AVERAGE",
    helpLink="http://www.trading-platform.example/studies/adaptive_smoothing_indicator.htm",
    overlay=true,
    studyOverlay=true)
public class AdaptiveSmoothingIndicator extends MovAvgAdaptive
{
  enum Values { ASI }

  public AdaptiveSmoothingIndicator() { super(Values.ASI, 1); }
}
