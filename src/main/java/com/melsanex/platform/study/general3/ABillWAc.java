package com.melsanex.platform.study.general3;

import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.williams.AccelerationOsc;

/** Bill Williams' Acceleration/Deceleration Oscillator (AC), as AccelerationOsc computes it. */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ABILLW_AC",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ABILLW_AC",
    label="LBL_ABILLW_AC",
    desc="DESC_ABILLW_AC",
    overlay=false,
    studyOverlay=true)
public class ABillWAc extends AccelerationOsc
{
}
