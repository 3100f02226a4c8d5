package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_STRATEGY_U",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_STRATEGY_U",
    label="LBL_STRATEGY_U",
    desc="DESC_STRATEGY_U",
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
public class StrategyU extends MACrossStrategy
{
}
