package com.melsanex.platform.databean;

import app.config.StudyConfig;

import com.melsanex.platform.common.Enums.BackTestType;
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
  public StrategyAnalysis(Study strategy, StudyConfig model, BackTestType type)
  {
    this.strategy = strategy;
    this.model = model;
    this.type = type;
    analyses.add(this);
  }

  public String getName() { return name; }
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

  public static List<StrategyAnalysis> getAll() { return new ArrayList<>(analyses); }

  /** The named analyses changed since they were saved. */
  public static List<StrategyAnalysis> getModified()
  {
    List<StrategyAnalysis> l = new ArrayList<>();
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

  private static File dir()
  {
    File d = new File(Workspace.getWorkspaceDir(), "strategies");
    d.mkdirs();
    return d;
  }

  /** Saves the test settings of a named analysis. */
  public void save() throws Exception
  {
    JSONObject j = new JSONObject();
    j.put("name", name);
    j.put("type", type == null ? null : type.name());
    j.put("initialAccountValue", initialAccountValue);
    j.put("slippage", slippage);
    j.put("fillOnBidAsk", fillOnBidAsk);
    j.put("includeCommission", includeCommission);
    Files.write(new File(dir(), name + ".json").toPath(), j.toString().getBytes("UTF-8"));
    modified = false;
  }

  /** Forgets the open analyses; they are opened again from the strategies folder. */
  public static void load() { analyses.clear(); }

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
  private double initialAccountValue = 100000, slippage;
  private boolean fillOnBidAsk, includeCommission, modified = true;
  private List backTestReports, optimizeReports, walkForwardReports;
}
