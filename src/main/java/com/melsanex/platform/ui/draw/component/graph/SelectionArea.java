package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.InstrumentChangeListener;

/** The area dragged out on a graph (to zoom into or select in), drawn over the bars. */
public class SelectionArea extends InstrumentChangeListener
{
  public SelectionArea(Graph graph)
  {
    super(graph);
  }

  public void init(int x1, int x2, int y1, int y2) { start(x1, y1, x2, y2); }

  public void draw(Graphics2D g) { paint(g); }
}
