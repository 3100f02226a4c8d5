package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.study.StudyHeader;

/** The input of each bar drawn as a line (see GeneralStudyA). */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_GENERAL_STUDY_F",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_GENERAL_STUDY_F",
    label="LBL_GENERAL_STUDY_F",
    desc="DESC_GENERAL_STUDY_F",
    studyOverlay=true)
public class GeneralStudyF extends GeneralStudyA
{
}
