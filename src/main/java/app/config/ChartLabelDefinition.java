package app.config;

import org.json.JSONObject;
import org.w3c.dom.Element;

import com.melsanex.platform.common.Enums;

/** A label of a chart's settings (see ChartLabelSetting for what it holds). */
public class ChartLabelDefinition extends ChartLabelSetting
{
  public ChartLabelDefinition(Enums.ChartLabel label) { super(label); }
  public ChartLabelDefinition(JSONObject json) { super(json); }
  public ChartLabelDefinition(Element e) { super(e); }
  public ChartLabelDefinition(ChartLabelSetting o) { super(o); }
}
