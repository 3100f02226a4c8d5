package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/** The input of each bar drawn as a line (see GeneralStudyA). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_WALLABY",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_WALLABY",
    label="LBL_WALLABY",
    desc="DESC_WALLABY",
    studyOverlay=true)
public class Wallaby extends GeneralStudyA
{
}
