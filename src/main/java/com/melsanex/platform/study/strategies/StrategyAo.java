package com.melsanex.platform.study.strategies;

import com.melsanex.platform.sdk.study.StudyHeader;

/** A moving average crossover strategy (see MACrossStrategy). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_INSTRUMENT_CHANGE_LISTENER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_INSTRUMENT_CHANGE_LISTENER",
    label="LBL_INSTRUMENT_CHANGE_LISTENER",
    desc="DESC_INSTRUMENT_CHANGE_LISTENER",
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
public class StrategyAo extends MACrossStrategy
{
}
