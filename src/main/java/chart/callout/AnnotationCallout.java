package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A text beside a square bracket, with a leader line to the handle. */
public class AnnotationCallout extends TextCallout
{
  public AnnotationCallout(Graph graph)
  {
    super(graph, CalloutType.ANNOTATION, false);
  }

  public AnnotationCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
