package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_CANCEL_TASK",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_CANCEL_TASK",
    label="LBL_CANCEL_TASK",
    desc="DESC_CANCEL_TASK",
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
public class StrategyAi extends MACrossStrategy
{
}
