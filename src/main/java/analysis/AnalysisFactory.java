package analysis;

import app.config.AnalysisCache;
import app.config.ChartDefinition;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;

/** The analysis a restored chart opens with: the instrument's analysis of the name from AnalysisCache (saved or new), or a new one of its own, with its price graph. */
public class AnalysisFactory
{
  public static ChartDefinition createAnalysis(String name, MWInstrument instrument) { return createAnalysis(name, instrument, false); }

  /** unshared: the chart had an analysis of its own, never saved (a scan result's), so it gets a new one, not the saved one of the name. */
  public static ChartDefinition createAnalysis(String name, MWInstrument instrument, boolean unshared)
  {
    ChartDefinition def = unshared ? AnalysisCache.create(name, instrument) : AnalysisCache.get(name, instrument);
    boolean modified = def.isModified();
    if (def.getPriceGraphDescriptor() == null) def.addGraphDescriptor(new GraphDescriptor(Enums.Graph.PRICE));
    def.setModified(modified); // the price graph every chart has is no change of the analysis
    return def;
  }
}
