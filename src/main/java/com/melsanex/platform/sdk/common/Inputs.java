package com.melsanex.platform.sdk.common;

/** The usual setting keys of studies. */
public interface Inputs
{
  String INPUT = "input";
  String METHOD = "method";
  String PERIOD = "period";
  String LINE = "line";
  String IND = "ind";
  String TOP_GUIDE = "topGuide";
  String MIDDLE_GUIDE = "middleGuide";
  String BOTTOM_GUIDE = "bottomGuide";

  // The same keys under the names some studies use
  String TRIAL_EXPIRED_KEY = METHOD;
  String periodKey = PERIOD;
  String topGuideKey = TOP_GUIDE;
  String middleGuideKey = MIDDLE_GUIDE;
  String bottomGuideKey = BOTTOM_GUIDE;
}
