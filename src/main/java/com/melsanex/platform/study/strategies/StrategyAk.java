package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MODIFY_TASK",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MODIFY_TASK",
    label="LBL_MODIFY_TASK",
    desc="DESC_MODIFY_TASK",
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
public class StrategyAk extends MACrossStrategy
{
}
