/*
 * Draws each bar's close less its open as bars by reusing OcHistogram, handing it DELTA from this
 * class's own Values as the key to store under.
 */
package com.melsanex.platform.study.custom;

import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.general.OcHistogram;

/**
 * Open/Close Delta: each bar's close less its open, as bars.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_OPEN_CLOSE_DELTA",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_OPEN_CLOSE_DELTA",
    label="LBL_OPEN_CLOSE_DELTA",
    desc="DESC_OPEN_CLOSE_DELTA",
    helpLink="http://www.trading-platform.example/studies/open_close_delta.htm",
    studyOverlay=true)
public class OpenCloseDelta extends OcHistogram
{
  enum Values { DELTA }

  public OpenCloseDelta() { super(Values.DELTA); }
}
