package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;

/**
 * One imbalance threshold of the imprint: the volume on one side of a level is an imbalance when
 * it is at least ratio times the volume on the other side one level away (ask against the bid
 * below, bid against the ask above), and, with the delta filter on, exceeds it by deltaFilter.
 * Imbalanced numbers are drawn in this threshold's fonts.
 */
class ImbalanceLevel
{
  final VolumeImprintStudy study;
  final FontInfo bidFont, askFont;
  final PathInfo supportLine, resistanceLine;
  final double ratio;
  final int deltaFilter;
  final boolean deltaEnabled;

  ImbalanceLevel(VolumeImprintStudy study, FontInfo bidFont, FontInfo askFont, PathInfo supportLine, PathInfo resistanceLine, double ratio, int deltaFilter, boolean deltaEnabled)
  {
    this.study = study;
    this.bidFont = bidFont;
    this.askFont = askFont;
    this.supportLine = supportLine;
    this.resistanceLine = resistanceLine;
    this.ratio = ratio;
    this.deltaFilter = deltaFilter;
    this.deltaEnabled = deltaEnabled;
  }

  /** Whether volume against the opposite volume one level away is an imbalance. */
  boolean matches(double volume, double opposite)
  {
    if (volume <= 0 || volume < ratio * opposite) return false;
    return !deltaEnabled || volume - opposite >= deltaFilter;
  }
}
