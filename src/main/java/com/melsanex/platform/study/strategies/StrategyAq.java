package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_TICK_EVENT",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_TICK_EVENT",
    label="LBL_TICK_EVENT",
    desc="DESC_TICK_EVENT",
    overlay=true,
    signals=true,
    strategy=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true,
    supportsCloseOnDeactivate=true,
    supportsSessions=true,
    supportsCloseOnSessionEnd=true)
public class StrategyAq extends MACrossStrategy
{
}
