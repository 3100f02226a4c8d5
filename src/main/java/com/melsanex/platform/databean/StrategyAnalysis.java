/*
 * Holds one strategy test and keeps every analysis ever constructed in a static list of open
 * analyses. Each analysis carries a fixed strategy, model and test type; data settings,
 * optimization settings, the instruments and watch lists tested, and the reports of the last run
 * can change. save() writes the settings as <name>.json in the strategy_analysis folder and clears
 * the modified flag. load() empties the open list and rebuilds it from those files. The modified
 * flag, set by construction and by the name, data and optimization setters, decides which named
 * analyses getModified() returns.
 */
package com.melsanex.platform.databean;

import app.config.StudyConfig;
import app.selsarix.StudyFactory;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.strategy_analysis.OptimizeSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A strategy test: the strategy and its settings (the model), the instruments and data it runs on,
 * how it is tested (back test, optimization or walk-forward) and the reports of the last run. The
 * open analyses are kept here; a named one is saved as JSON in the strategies folder of the
 * workspace, and one changed since is listed as modified.
 */
public class StrategyAnalysis
{
  /**
   * Construction alone adds the analysis to the open list, and modified starts true.
   */
  public StrategyAnalysis(Study strategy, StudyConfig model, BackTestType type)
  {
    this.strategy = strategy;
    this.model = model;
    this.type = type;
    analyses.add(this);
  }

  public String getName() { return name; }
  /**
   * Renaming marks the analysis modified; setting the report lists does not.
   */
  public void setName(String s) { name = s; modified = true; }
  public Study getStrategy() { return strategy; }
  public StudyConfig getModel() { return model; }
  public BackTestType getType() { return type; }
  public DataSettings getDataSettings() { return dataSettings; }
  public void setDataSettings(DataSettings d) { dataSettings = d; modified = true; }
  public OptimizeSettings getOptimizeSettings() { return optimizeSettings; }
  public void setOptimizeSettings(OptimizeSettings o) { optimizeSettings = o; modified = true; }
  /** The instruments tested. */
  public List getInstruments() { return instruments; }
  public double getInitialAccountValue() { return initialAccountValue; }
  public double getSlippage() { return slippage; }
  public boolean isFillOnBidAsk() { return fillOnBidAsk; }
  public boolean isIncludeCommission() { return includeCommission; }

  public void setBackTestReports(List l) { backTestReports = l; }
  public void setOptimizeReports(List l) { optimizeReports = l; }
  public void setWalkForwardReports(List l) { walkForwardReports = l; }
  /** The reports of the last run (one per instrument for a back test); null before a run. */
  public List<ExecutionReport> getBackTestReports() { return backTestReports; }
  public List<ExecutionReport> getOptimizeReports() { return optimizeReports; }
  public List<ExecutionReport> getWalkForwardReports() { return walkForwardReports; }

  /**
   * A copy, so the caller can iterate while analyses are added.
   */
  public static List<StrategyAnalysis> getAll() { return new ArrayList<>(analyses); }

  /** The named analyses changed since they were saved. */
  public static List<StrategyAnalysis> getModified()
  {
    List<StrategyAnalysis> l = new ArrayList<>();
    // Unnamed analyses are left out even when modified; getUntitled lists them.
    for (StrategyAnalysis a : analyses) if (a.modified && a.name != null && !a.name.isEmpty()) l.add(a);
    return l;
  }

  /** The analyses never given a name. */
  public static List<StrategyAnalysis> getUntitled()
  {
    List<StrategyAnalysis> l = new ArrayList<>();
    for (StrategyAnalysis a : analyses) if (a.name == null || a.name.isEmpty()) l.add(a);
    return l;
  }

  /**
   * Each call creates the folder when it is missing, so save and load can rely on it.
   */
  private static File dir()
  {
    // The folder a workspace restore brings back
    File d = new File(Workspace.findDir("strategy_analysis"), "strategy_analysis");
    d.mkdirs();
    return d;
  }

  /** Saves a named analysis: its strategy and settings, the data and instruments it is tested on and how. */
  public void save() throws Exception
  {
    JSONObject j = new JSONObject();
    j.put("name", name);
    j.put("type", type == null ? null : type.name());
    j.put("initialAccountValue", initialAccountValue);
    j.put("slippage", slippage);
    j.put("fillOnBidAsk", fillOnBidAsk);
    j.put("includeCommission", includeCommission);
    // The model is stored as a JSON object built from its joined name-value pairs, which read()
    // passes to StudyConfig.fromJSON.
    if (model != null) j.put("model", new JSONObject(JsonText.joinPairs(model.getNVPs())));
    DataSettings d = dataSettings;
    if (d != null) {
      JSONObject o = new JSONObject();
      // The bar size is saved as its string form and parsed back with BarSizeUtil.parseBarSize.
      // Enums are saved by name.
      o.put("barSize", d.getBarSize() == null ? null : d.getBarSize().toString());
      o.put("barData", d.getBarData() == null ? null : d.getBarData().name());
      o.put("sourceData", d.getSourceData() == null ? null : d.getSourceData().name());
      o.put("startDate", d.getStartDate());
      o.put("endDate", d.getEndDate());
      o.put("rth", d.isRTHData());
      o.put("generateTicks", d.isGenerateTicks());
      o.put("optimizePeriod", d.getOptimizePeriod());
      o.put("walkForwardPeriod", d.getWalkForwardPeriod());
      o.put("anchor", d.isAnchorOptimizePeriod());
      j.put("data", o);
    }
    // Symbols and watch list names go to separate arrays; items of other classes are not saved.
    List<String> symbols = new ArrayList<>(), lists = new ArrayList<>();
    for (Object o : instruments) {
      if (o instanceof MWInstrument) symbols.add(((MWInstrument) o).getSymbol());
      else if (o instanceof WatchList) lists.add(((WatchList) o).getName());
    }
    j.put("instruments", symbols);
    j.put("watchLists", lists);
    if (optimizeSettings != null) j.put("optimize", optimizeSettings.toJSON());
    // The file name comes from the analysis name, so saving under an existing name overwrites that
    // file.
    Files.write(new File(dir(), name + ".json").toPath(), j.toString().getBytes("UTF-8"));
    modified = false;
  }

  /** Opens the analyses saved in the workspace, in place of those open; one whose strategy is not known is left out. */
  public static void load()
  {
    // Clearing first drops every open analysis, unsaved changes included, before reading the
    // files.
    analyses.clear();
    // The .json match ignores case; listFiles returns null when the folder cannot be read.
    File[] files = dir().listFiles((d, n) -> n.toLowerCase().endsWith(".json"));
    if (files == null) return;
    for (File f : files) {
      // A file that fails to parse is logged, and the other files still load.
      try { read(new JSONObject(CollectionUtil.readFile(f))); }
      catch (Exception ex) { CollectionUtil.log.warning("StrategyAnalysis::load() " + f + ": " + ex); }
    }
  }

  private static void read(JSONObject j)
  {
    StudyConfig model = new StudyConfig();
    if (j.has("model")) model.fromJSON(j.obj("model"));
    Study strategy = StudyFactory.createStudy(model.getStudyInfo());
    // An analysis whose strategy cannot be created from its model is not opened.
    if (strategy == null) return;
    // The constructor adds the new analysis to the open list, so read() does not add it again. A
    // missing type gives BACKTEST.
    StrategyAnalysis a = new StrategyAnalysis(strategy, model, BackTestType.valueOf(j.str("type", BackTestType.BACKTEST.name())));
    a.name = j.str("name");
    // A missing value keeps the 100000 default.
    a.initialAccountValue = j.getDouble("initialAccountValue", a.initialAccountValue);
    a.slippage = j.getDouble("slippage", 0);
    a.fillOnBidAsk = j.is("fillOnBidAsk", false);
    a.includeCommission = j.is("includeCommission", false);
    JSONObject o = j.obj("data");
    if (o != null) {
      // Missing dates read as 0, bar data as PRICE and source data as BAR.
      a.dataSettings = new DataSettings(BarSizeUtil.parseBarSize(o.str("barSize")), BarData.valueOf(o.str("barData", BarData.PRICE.name())),
          ReplayData.valueOf(o.str("sourceData", ReplayData.BAR.name())), o.getLong("startDate", 0), o.getLong("endDate", 0));
      a.dataSettings.setRTHData(o.is("rth", false));
      a.dataSettings.setGenerateTicks(o.is("generateTicks", false));
      a.dataSettings.setWalkForward(o.getInt("optimizePeriod", 0), o.getInt("walkForwardPeriod", 0), o.is("anchor", false));
    }
    // Optimization settings always exist after reading, even when none were saved.
    a.optimizeSettings = new OptimizeSettings();
    if (j.has("optimize")) a.optimizeSettings.fromJSON(j.obj("optimize"));
    // Symbols and watch lists not found now are dropped.
    for (String s : j.getStringList("instruments")) {
      MWInstrument i = MWInstrument.get(s);
      if (i != null) a.instruments.add(i);
    }
    for (String s : j.getStringList("watchLists")) {
      WatchList wl = WatchListDirectory.get(s);
      if (wl != null) a.instruments.add(wl);
    }
    // Reset because the constructor sets modified to true, and the fields above were set directly
    // rather than through setters.
    a.modified = false;
  }

  @Override
  public String toString() { return name == null ? "" : name; }

  private static final List<StrategyAnalysis> analyses = new ArrayList<>();

  private String name;
  private final Study strategy;
  private final StudyConfig model;
  private final BackTestType type;
  private DataSettings dataSettings;
  private OptimizeSettings optimizeSettings;
  private final List instruments = new ArrayList();
  /**
   * The starting account value is 100000 until a saved analysis sets another.
   */
  private double initialAccountValue = 100000, slippage;
  private boolean fillOnBidAsk, includeCommission, modified = true;
  private List<ExecutionReport> backTestReports, optimizeReports, walkForwardReports;
}
