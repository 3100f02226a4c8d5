package app.config;

import org.json.JSONObject;
import org.w3c.dom.Element;

import com.melsanex.platform.common.Enums;

/** A label of a chart's settings (see ChartLabelSetting for what it holds). */
public class ChartLabel extends ChartLabelSetting
{
  public ChartLabel(Enums.ChartLabel label) { super(label); }
  public ChartLabel(JSONObject json) { super(json); }
  public ChartLabel(Element e) { super(e); }
  public ChartLabel(ChartLabelSetting o) { super(o); }
}
