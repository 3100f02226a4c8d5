package app.study.modules;

import com.melsanex.platform.sdk.study.StudyHeader;

/**
 * A component strategy: trades the input crossing its simple moving average (see
 * ComponentStrategy).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_COMPONENT_E",
    rb="com.melsanex.platform.study.nls.strings",
    name="NAME_COMPONENT_E",
    label="LBL_COMPONENT_E",
    desc="DESC_COMPONENT_E",
    overlay=true,
    strategy=true,
    signals=true,
    autoEntry=true,
    showTradeOptions=true,
    supportsTradeLots=true,
    supportsPositionType=true)
public class ComponentStudyE extends ComponentStrategy
{
}
