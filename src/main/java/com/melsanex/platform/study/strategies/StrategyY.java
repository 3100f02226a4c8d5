package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STRATEGY_Y",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STRATEGY_Y",
    label="LBL_STRATEGY_Y",
    desc="DESC_STRATEGY_Y",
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
public class StrategyY extends MACrossStrategy
{
}
