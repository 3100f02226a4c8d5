package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OfaLinearBar;
import com.melsanex.platform.ui.draw.Graph;

/** An order flow bar of a linear bar size on the price graph. */
public class OfaLinearBarFigure extends OfaBarFigure
{
  public OfaLinearBarFigure(Graph graph, OfaLinearBar bar, int centerX, MWInstrument instrument)
  {
    super(graph, bar, centerX, instrument);
  }
}
