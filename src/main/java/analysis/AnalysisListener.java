package analysis;

import app.config.ChartDefinition;

/** Told when an analysis changed, so the charts showing it can follow. */
public interface AnalysisListener
{
  void analysisChanged(ChartDefinition analysis);
}
