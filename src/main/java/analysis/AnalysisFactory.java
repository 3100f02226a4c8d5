package analysis;

import app.config.AnalysisCache;
import app.config.ChartDefinition;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;

/** The analysis a restored chart opens with: the instrument's analysis of the name from AnalysisCache (saved or new), with its price graph. */
public class AnalysisFactory
{
  public static ChartDefinition createAnalysis(String name, MWInstrument instrument)
  {
    ChartDefinition def = AnalysisCache.get(name, instrument);
    boolean modified = def.isModified();
    if (def.getPriceGraphDescriptor() == null) def.addGraphDescriptor(new GraphDescriptor(Enums.Graph.PRICE));
    def.setModified(modified); // the price graph every chart has is no change of the analysis
    return def;
  }
}
