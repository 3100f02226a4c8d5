package com.melsanex.platform.ui.draw;

import javafx.scene.layout.BorderPane;

/** The node that shows one graph of a chart: its canvas fills the panel. */
public class GraphPanel extends BorderPane
{
  private Graph graph;

  public GraphPanel(Graph graph)
  {
    this.graph = graph;
    setCenter(graph.getCanvas());
    // A study's graph starts at the default study height (a saved chart sets its own)
    if (!graph.isPriceGraph()) setPrefHeight(com.melsanex.platform.common.Prefs.getDefaultStudyHeight());
  }

  public Graph getGraph() { return graph; }
}
