package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A text in a box with a leader line to the handle. */
public class BoxCallout extends TextCallout
{
  public BoxCallout(Graph graph)
  {
    super(graph, CalloutType.BOX, false);
  }

  public BoxCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
