package analysis;

import app.config.ChartDefinition;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.MWInstrument;

/** Makes the analysis a chart opens with: a named, unsaved analysis of the instrument with its price graph. */
public class AnalysisFactory
{
  public static ChartDefinition createAnalysis(String name, MWInstrument instrument)
  {
    ChartDefinition def = new ChartDefinition(new Analysis(name, instrument));
    if (def.getPriceGraphDescriptor() == null) def.addGraphDescriptor(new GraphDescriptor(Enums.Graph.PRICE));
    return def;
  }
}
