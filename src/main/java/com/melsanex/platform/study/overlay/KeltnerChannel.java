package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Keltner Channel: an exponential moving average of the input with bands the factor times the
 * average true range above and below it (an ATR channel of other defaults).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_KELTNER_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_KELTNER_CHANNEL",
    label="LBL_KELTNER_CHANNEL",
    desc="DESC_KELTNER_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/keltner_channel.htm",
    overlay=true,
    studyOverlay=true)
public class KeltnerChannel extends ATRChannel
{
  public KeltnerChannel() { super(Enums.MAMethod.EMA, 10); }
}
