package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STRATEGY_E",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STRATEGY_E",
    label="LBL_STRATEGY_E",
    desc="DESC_STRATEGY_E",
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
public class StrategyE extends MACrossStrategy
{
}
