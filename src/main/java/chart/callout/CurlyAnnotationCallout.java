package chart.callout;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.ui.draw.Graph;

/** A text beside a curly bracket, with a leader line to the handle. */
public class CurlyAnnotationCallout extends TextCallout
{
  public CurlyAnnotationCallout(Graph graph)
  {
    super(graph, CalloutType.CURLY_ANNOTATION, false);
  }

  public CurlyAnnotationCallout(CalloutModel model, Graph graph) { super(model, graph); }
}
