package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/** The input of each bar drawn as a line (see GeneralStudyA). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_GENERAL_STUDY_L",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_GENERAL_STUDY_L",
    label="LBL_GENERAL_STUDY_L",
    desc="DESC_GENERAL_STUDY_L",
    studyOverlay=true)
public class GeneralStudyL extends GeneralStudyA
{
}
