package com.melsanex.platform.ui.draw;

import analysis.AnalysisListener;
import app.config.ChartDefinition;

/** Redraws a chart when the analysis it shows was changed (by another chart of it, or by undo). */
public class AnalysisHandler implements AnalysisListener
{
  private final CompositeGraph chart;

  public AnalysisHandler(CompositeGraph chart) { this.chart = chart; }

  @Override
  public void analysisChanged(ChartDefinition analysis)
  {
    if (chart.isDestroyed() || analysis != chart.getAnalysis()) return;
    chart.redraw();
  }
}
