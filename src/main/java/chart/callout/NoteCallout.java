package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A sticky note: a yellow box with rounded corners and a shadow, pointing to the handle. */
public class NoteCallout extends TextCallout
{
  public NoteCallout(Graph graph)
  {
    super(graph, CalloutType.BOX, false);
    getCallout().setFillColor(new java.awt.Color(255, 245, 160));
    getCallout().setRounded(true);
    getCallout().setBoolean("showShadow", true);
  }

  public NoteCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
