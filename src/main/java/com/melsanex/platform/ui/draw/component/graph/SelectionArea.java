package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SelectionBox;

/** The area dragged out on a graph (to zoom into or select in), drawn over the bars. */
public class SelectionArea extends SelectionBox
{
  public SelectionArea(Graph graph)
  {
    super(graph);
  }

  /** Starts the area at x, y with the width and height (the zoom tool's band: the press's x, the graph's height). */
  public void init(int x, int y, int width, int height) { start(x, y, x + width, y + height); }

  public void draw(Graphics2D g) { paint(g); }
}
