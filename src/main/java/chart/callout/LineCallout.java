package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A text with a leader line to the handle and no box. */
public class LineCallout extends TextCallout
{
  public LineCallout(Graph graph)
  {
    super(graph, CalloutType.LINE, false);
  }

  public LineCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
