package com.melsanex.platform.ui.draw;

import app.chart2.StudyGraph;

import com.melsanex.common.ui.dock.Dockable;

/** A study graph as a tab of the chart's study dock (when studies are grouped); the tab shows the study's name. */
public class StudyDockItem extends Dockable
{
  private final StudyGraph graph;

  public StudyDockItem(StudyGraph graph)
  {
    super(graph.getGraphName(), graph.getNode());
    this.graph = graph;
  }

  public StudyGraph getGraph() { return graph; }

  /** The study's name may have changed with its settings (the tab's label is set on the FX thread: a study's edit refreshes it from the scheduler's). */
  public void refresh() { app.ui.fonts.UIUtil.runOnFxThread(() -> setTitle(graph.getGraphName())); }
}
