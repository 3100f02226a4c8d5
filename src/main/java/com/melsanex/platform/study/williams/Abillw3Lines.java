package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.study.StudyHeader;

/** Bill Williams' three lines: the Alligator's jaw, teeth and lips (see Alligator). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_ABILLW_3LINES",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_ABILLW_3LINES",
    label="LBL_ABILLW_3LINES",
    desc="DESC_ABILLW_3LINES",
    overlay=true,
    studyOverlay=true)
public class Abillw3Lines extends Alligator
{
}
