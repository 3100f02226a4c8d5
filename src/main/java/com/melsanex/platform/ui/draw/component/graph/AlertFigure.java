package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.ui.draw.Graph;

/** An alert's line on the price graph (see AlertComponent). */
public class AlertFigure extends AlertComponent
{
  public AlertFigure(Graph graph, Alert alert)
  {
    super(graph, alert);
  }
}
