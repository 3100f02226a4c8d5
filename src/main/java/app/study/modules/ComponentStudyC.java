package app.study.modules;

import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.ma.MABase;

/**
 * The simple moving average of the input over the period, drawn on the price graph.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_COMPONENT_C",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_COMPONENT_C",
    label="LBL_COMPONENT_C",
    desc="DESC_COMPONENT_C",
    overlay=true,
    studyOverlay=true)
public class ComponentStudyC extends MABase
{
  @Override
  public void initialize(Defaults defaults)
  {
    name = get("LBL_COMPONENT_C");
    super.initialize(defaults);
  }
}
