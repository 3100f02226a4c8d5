package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OfaBar;
import com.melsanex.platform.ui.draw.Graph;

/** An order flow bar on the price graph, drawn as a price bar of the order flow bar's prices. */
public class OfaBarFigure extends PriceBar
{
  public OfaBarFigure(Graph graph, OfaBar bar, int centerX, MWInstrument instrument)
  {
    super(graph, bar, centerX, instrument);
  }

  public OfaBar getOfaBar() { return (OfaBar)getBar(); }
}
