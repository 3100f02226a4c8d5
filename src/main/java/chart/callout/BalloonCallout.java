package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A text in a speech balloon whose pointer reaches the handle. */
public class BalloonCallout extends TextCallout
{
  public BalloonCallout(Graph graph)
  {
    super(graph, CalloutType.BALLOON, false);
  }

  public BalloonCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
