package com.melsanex.platform.study.overlay;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * Price Channel: the highest high and the lowest low of the period bars before the bar (the bar
 * itself left out, so a close can break out of the channel), and their midpoint.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_PRICE_CHANNEL",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_PRICE_CHANNEL",
    label="LBL_PRICE_CHANNEL",
    desc="DESC_PRICE_CHANNEL",
    helpLink="http://www.trading-platform.example/studies/price_channel.htm",
    overlay=true,
    studyOverlay=true)
public class PriceChannel extends DonchianChannel
{
  public PriceChannel() { super(1); }
}
