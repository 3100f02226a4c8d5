/*
 * Runs a strategy analysis over each selected instrument in one of three modes: a plain backtest
 * over the whole date range, a parameter optimization, or a walk-forward test. A walk-forward test
 * repeatedly optimizes over one window and then trades the best parameters over the following
 * window. run sizes the progress dialog, hooks its cancel button and calls runInstrument for each
 * instrument. runInstrument prepares a SeriesPlayer and calls runSimulation directly, or calls the
 * genetic or exhaustive search, which call runSimulation once per parameter combination. All paths
 * share the report lists, the volatile cancelled flag and currentDataFeed, and the results are
 * handed to the analysis only when the run was not cancelled.
 */
package com.melsanex.platform.ui.strategy_analysis;

import app.config.StudyConfig;

import app.selsarix.DataSeriesImpl;
import app.selsarix.StudyDefaults;
import app.selsarix.StudySettingsWrapper;

import app.window.Localized;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.databean.DataSettings;
import com.melsanex.platform.databean.ExecutionReport;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;
import com.melsanex.platform.sdk.common.Enums.StrategyState;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.component.ProgressListener;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/** Back Test engine. */
public class StrategyBackTester implements Localized {
  /**
   * Report lists that collect results across every instrument of one run; run clears them first,
   * so each run starts empty.
   */
  private List backTestReports = new ArrayList<>(), optimizeReports = new ArrayList<>(), walkForwardReports = new ArrayList<>();
  private StrategyAnalysis analysis;
  /**
   * Written by the cancel handler and polled between steps by every loop and search; volatile so
   * those reads see the cancel promptly.
   */
  private volatile boolean cancelled = false;
  /**
   * SeriesPlayer currently loading or replaying, so the cancel handler can stop it; runInstrument
   * and runSimulation both set it.
   */
  private SeriesPlayer currentDataFeed = null;

  public boolean isCancelled() { return cancelled; }

  /**
   * Keeps the analysis by reference; every method reads its strategy, model, data settings and
   * optimize settings through it at call time.
   */
  public StrategyBackTester(StrategyAnalysis analysis) {
    this.analysis = analysis;
  }

  /** run the back-test */
  @SuppressWarnings("unchecked")
  public void run(final ProgressDialog dlgProgress) {
    // Results from a previous run would otherwise be mixed into this run's reports.
    backTestReports.clear();
    optimizeReports.clear();
    walkForwardReports.clear();
    int total = 0;
    String title = "";

    // The instruments are collected once, so the progress total and the per-instrument loop below
    // use the same list.
    final List<MWInstrument> instruments = collectInstruments();
    // This clone is only initialised and given the model settings so its label can go into the
    // dialog title; runInstrument makes its own clone for each instrument.
    final Study strategy = analysis.getStrategy().clone();
    strategy.initialize(new StudyDefaults());
    strategy.setSettings(analysis.getModel().getSettings());

    if (analysis.getType() == BackTestType.BACKTEST) {
      title = translate("TITLE_BACKTESTING", strategy.getLabel());
      total = instruments.size() * 2; // Account for loading data + backtesting
    } else if (analysis.getType() == BackTestType.OPTIMIZE) {
      String name = analysis.getName();
      if (CollectionUtil.isBlank(name)) name = analysis.getModel().getDescriptor().getName();
      title = translate("TITLE_OPTIMIZING", name);

      OptimizeSettings settings = analysis.getOptimizeSettings();
      // The optimizer's progress budget depends on the product of all parameter value counts,
      // computed by countCombinations.
      int combinations = countCombinations(settings.getParameters());
      if (settings.getOptimizer() == Optimizer.EXHAUSTIVE) {
        total = instruments.size();
        total += (instruments.size() * combinations); // One step per combination
      } else {
        // Genetic
        int maxCombos = settings.getPopulationSize() * settings.getGenerations();
        // The genetic search tests at most population size times generations members, but never
        // more than the number of combinations that exist; for example 20 members over 10
        // generations with only 60 combinations budgets 60 steps per instrument.
        if (combinations < maxCombos) maxCombos = combinations;
        total = instruments.size(); // Loading data per instrument
        total += (instruments.size() * maxCombos);
      }
    } else if (analysis.getType() == BackTestType.WALKFORWARD) {
      String name = analysis.getName();
      if (CollectionUtil.isBlank(name)) name = analysis.getModel().getDescriptor().getName();
      title = translate("TITLE_WALKING_FORWARD", name);

      DataSettings dataSettings = analysis.getDataSettings();
      OptimizeSettings optimizeSettings = analysis.getOptimizeSettings();
      long fullRangeEndTime = dataSettings.getEndDate();
      // Dates are epoch milliseconds and periods are in days, so each period is multiplied by the
      // milliseconds in a day.
      long optimizeEndTime = dataSettings.getStartDate() + (dataSettings.getOptimizePeriod() * 86400000L);
      long walkEnd = optimizeEndTime + (dataSettings.getWalkForwardPeriod() * 86400000L);
      int walkIterations = 0;
      // Counts walk windows with the same stepping runInstrument uses. For example, a 30 day
      // optimize period, 10 day walk period and a 60 day range give walk ends at day 40, 50 and
      // 60, so walkIterations is 3.
      while (walkEnd <= fullRangeEndTime) {
        walkIterations++;
        optimizeEndTime += (dataSettings.getWalkForwardPeriod() * 86400000L);
        walkEnd = optimizeEndTime + (dataSettings.getWalkForwardPeriod() * 86400000L);
      }
      int optimizationIterations = 0; // For progress
      int combinations = countCombinations(optimizeSettings.getParameters());
      if (optimizeSettings.getOptimizer() == Optimizer.EXHAUSTIVE) {
        optimizationIterations = instruments.size() * combinations;
      } else {
        int maxCombos = optimizeSettings.getPopulationSize() * optimizeSettings.getGenerations();
        if (combinations < maxCombos) maxCombos = combinations;
        optimizationIterations = instruments.size() * maxCombos;
      }
      total = instruments.size();
      // Each walk window costs one optimization per instrument plus one walk-forward run per
      // instrument, on top of one data loading step per instrument.
      total += (walkIterations * optimizationIterations) + (walkIterations * instruments.size());
    }

    // The total has to be set before any instrument starts reporting progress.
    dlgProgress.setTotal(total);
    // The handler only flags the cancel and stops the active feed; the loops and searches notice
    // the flag and return early, and run then skips publishing the results.
    dlgProgress.setOnCancel(new EventHandler<ActionEvent>() {
      @Override
      public void handle(final ActionEvent actionEvent) {
        dlgProgress.onMessage(translate("PROGRESS_BACKTEST_CANCELLING"), 1.0); // update UI
        cancelled = true;
        // Without this call a long data load or replay would run to its end before the flag is
        // checked.
        if (currentDataFeed != null) currentDataFeed.cancel(); // make it return ASAP
      }
    });
    dlgProgress.setTitle(title);

    // Reset before the loop so a cancel left over from an earlier run does not stop this one.
    cancelled = false;
    for (MWInstrument inst : instruments) {
      if (cancelled) break;
      runInstrument(inst, dlgProgress);
    }
    // On cancel the analysis keeps its previous reports instead of receiving partial ones.
    if (!cancelled) {
      analysis.setBackTestReports(backTestReports);
      analysis.setOptimizeReports(optimizeReports);
      analysis.setWalkForwardReports(walkForwardReports);
    }
  }

  /** setup the DataFeed for the run. */
  private void configureChart(SeriesPlayer chart, Study strategy) {
    // Called by runSimulation after the strategy's onLoad, so the minimum bars, start time,
    // instruments and bar sizes read here are the ones the strategy has set up.
    chart.setMinBars(strategy.getMinBars());
    chart.setMinStartTime(strategy.getMinStartTime());

    final Set<Integer> intervals = new HashSet<>();
    List<Object> list = new ArrayList<>();
    for (Instrument inst : strategy.getInstruments())
      if (inst != null) chart.addInstrument(MWInstrument.get(inst));
    // Only linear bar sizes contribute a minute interval; the others are skipped here.
    for (BarSize bs : strategy.getBarSizes()) {
      if (!bs.isLinear()) continue;
      intervals.add(bs.getIntervalMinutes());
    }
    // An interval of 0 minutes is dropped before the per-interval minimum bars map is built.
    intervals.remove(0);
    // Every remaining interval asks for the same number of minimum bars as the strategy as a
    // whole.
    Map<Integer, Integer> minBars = new HashMap();
    for (Integer interval : intervals) {
      if (interval == null) continue;
      minBars.put(interval, strategy.getMinBars());
    }
    chart.setIntervals(intervals, minBars);
    chart.setSubscriptions(list);
  }

  /** run the backtesting on a single instrument */
  private void runInstrument(MWInstrument instrument, ProgressListener listener) {
    // A null instrument adds no report and no progress.
    if (instrument == null) return;
    final DataSettings dataSettings = analysis.getDataSettings();
    final BarSize barSize = dataSettings.getBarSize();
    // Daily-only instruments cannot serve an intraday bar size; the skip still advances progress
    // by 2 so the dialog total can be reached.
    if (!instrument.hasIntradayData() && barSize.isIntraday()) {
      listener.onValue(2);
      return;
    }
    // A fresh clone per instrument keeps strategy state from one instrument out of the next.
    final Study strategy = analysis.getStrategy().clone();
    strategy.initialize(new StudyDefaults());
    strategy.setSettings(analysis.getModel().getSettings());
    listener.onMessage(translate("PROGRESS_BACKTEST_LOADING_DATA", instrument.getSymbolDisplay()), 0);
    final ReplaySettings replaySettings = new ReplaySettings();
    replaySettings.setGenerateTicks(dataSettings.isGenerateTicks());
    replaySettings.setSourceData(dataSettings.getSourceData());
    replaySettings.setTickDelay(0); // no delay
    replaySettings.setBarDelay(0); // no delay
    // The model's settings are replaced by each combination during a search; this reference is
    // restored in the finally block so the user's settings come back after the instrument.
    final Settings userSettings = analysis.getModel().getSettings();
    SeriesPlayer chart = new SeriesPlayer(instrument);
    // Published so the cancel handler can stop this feed while it prepares and loads.
    currentDataFeed = chart;
    try {
      chart.setBarSize(barSize);
      chart.prepare();
      chart.setBarData(dataSettings.getBarData());
      chart.setBarType(BarType.CANDLESTICK);
      chart.setRthOnly(dataSettings.isRTHData());
      chart.setReplaySettings(replaySettings);
      chart.setSimulated(false);
      // These checks let a cancel that arrives during chart preparation end the instrument before
      // any simulation starts.
      if (cancelled) return;
      final StudyConfig model = analysis.getModel();
      if (cancelled) return;
      listener.onMessage(translate("PROGRESS_BACKTEST_LOADING_DATA", instrument.getSymbolDisplay()), 1.0);

      if (analysis.getType() == BackTestType.BACKTEST) {
        listener.onMessage(translate("PROGRESS_BACKTESTING_INSTRUMENT", instrument.getSymbolDisplay()), 0.0);
        // A plain backtest runs the strategy once over the whole configured date range with the
        // user's settings.
        List executions = runSimulation(chart, dataSettings, strategy, model, dataSettings.getStartDate(), dataSettings.getEndDate());
        backTestReports.add(new ExecutionReport(analysis, BackTestType.BACKTEST, chart.getMWInstrument(), analysis.getInitialAccountValue(),
            dataSettings.getStartDate(), dataSettings.getEndDate(), strategy, executions, chart.getBars()));
        listener.onMessage(translate("PROGRESS_BACKTESTING_INSTRUMENT", chart.getMWInstrument().getSymbolDisplay()), 1.0);
      } else if (analysis.getType() == BackTestType.OPTIMIZE) {
        Optimizer optimizer = analysis.getOptimizeSettings().getOptimizer();
        List<ExecutionReport> reports;
        if (optimizer == Optimizer.GENETIC)
          reports = runGeneticSearch(listener, chart, strategy, model, dataSettings.getStartDate(), dataSettings.getEndDate());
        else
          reports = runExhaustiveSearch(listener, chart, strategy, model, dataSettings.getStartDate(), dataSettings.getEndDate());
        // A cancelled search returns null, so nothing is added in that case.
        if (reports != null) optimizeReports.addAll(reports);
      } else { // walk forward
        int optimizePeriod = dataSettings.getOptimizePeriod();
        int walkForwardPeriod = dataSettings.getWalkForwardPeriod();
        boolean anchorOptimizePeriod = dataSettings.isAnchorOptimizePeriod();
        Optimizer optimizer = analysis.getOptimizeSettings().getOptimizer();
        long fullRangeEndTime = dataSettings.getEndDate();
        long optimizeStartTime = dataSettings.getStartDate();
        // The first walk window starts where the first optimize window ends, so optimization never
        // sees the bars being traded.
        long optimizeEndTime = optimizeStartTime + (optimizePeriod * 86400000L), walkStartTime = optimizeEndTime;
        long walkEnd = walkStartTime + (walkForwardPeriod * 86400000L);
        // If the range cannot hold even one full optimize period plus walk period, the instrument
        // is skipped with a warning and no reports.
        if (walkEnd > fullRangeEndTime) {
          CollectionUtil.log.warning("StrategyBackTester::doBackTest() walkEnd (" + CollectionUtil.formatDate(walkEnd) + ") > end time (" + CollectionUtil.formatDateTime(fullRangeEndTime) + ")");
          return;
        }
        // Each pass optimizes over the current window, trades the best parameters over the next
        // walk window, then slides the windows forward; see the example in run for how many passes
        // a range gives.
        while (walkEnd <= fullRangeEndTime) {
          if (cancelled) return;
          final List<ExecutionReport> optReports;
          if (optimizer == Optimizer.GENETIC)
            optReports = runGeneticSearch(listener, chart, strategy, model, optimizeStartTime, optimizeEndTime);
          else
            optReports = runExhaustiveSearch(listener, chart, strategy, model, optimizeStartTime, optimizeEndTime);
          if (cancelled) return;
          // Both searches return their reports sorted best first, so the first element holds the
          // winning parameters.
          if (!CollectionUtil.isEmpty(optReports)) {
            // Get the best report
            ExecutionReport optimizedReport = optReports.get(0);
            optimizeReports.add(optimizedReport);
            // Use the new parameters for the next trading period
            for (String key : optimizedReport.getParameterMap().keySet()) {
              Object value = optimizedReport.getParameterMap().get(key);
              if (value instanceof Double)
                model.getSettings().setDouble(key, (Double) value);
              else if (value instanceof Integer)
                model.getSettings().setInteger(key, (Integer) value);
              else if (value instanceof Boolean)
                model.getSettings().setBoolean(key, (Boolean) value);
              else if (value instanceof BarInput)
                model.getSettings().setInput(key, value);
              else if (value instanceof MAMethod)
                model.getSettings().setMAMethod(key, (MAMethod) value);
              else if (value instanceof BarSize)
                model.getSettings().setBarSize(key, (BarSize) value);
              else if (value instanceof String)
                model.getSettings().setString(key, (String) value);
            }
            listener.onMessage(translate("PROGRESS_BACKTEST_WALKING_FORWARD", instrument.getSymbolDisplay(), CollectionUtil.formatDate(walkStartTime), CollectionUtil.formatDate(walkEnd)), 0.0);
            // The walk run uses the model settings just updated from the optimization, over the
            // out-of-sample window only.
            List executions = runSimulation(chart, dataSettings, strategy, model, walkStartTime, walkEnd);
            ExecutionReport wfReport = new ExecutionReport(analysis, BackTestType.WALKFORWARD, chart.getMWInstrument(), analysis.getInitialAccountValue(),
                walkStartTime, walkEnd, strategy, executions, chart.getBars());
            // Keeps the optimize window on the walk-forward report so each traded window can be
            // matched to the data it was tuned on.
            wfReport.setOptimizeStartTime(optimizeStartTime);
            wfReport.setOptimizeEndTime(optimizeEndTime);
            walkForwardReports.add(wfReport);
            listener.onMessage(translate("PROGRESS_BACKTEST_WALKING_FORWARD", instrument.getSymbolDisplay(), CollectionUtil.formatDate(walkStartTime), CollectionUtil.formatDate(walkEnd)), 1.0);
          }
          // Move the periods forward by the walk forward period
          if (!anchorOptimizePeriod)
            optimizeStartTime += (walkForwardPeriod * 86400000L);
          // The optimize end always advances by one walk period; with anchoring the optimize start
          // stays fixed, so the optimize window grows, while without it the window slides and
          // keeps its length.
          optimizeEndTime += (walkForwardPeriod * 86400000L);
          walkStartTime = optimizeEndTime;
          walkEnd = walkStartTime + (walkForwardPeriod * 86400000L);
        }
      }
    } catch (Exception e) {
      // An exception ends this instrument only; run continues with the next instrument.
      e.printStackTrace();
    } finally {
      chart.destroy();
      // Runs even after an exception or an early return, so later instruments start from the
      // user's settings rather than the last tested combination.
      analysis.getModel().setSettings(userSettings);
    }
  }

  /** run a Genetic search. */
  private List<ExecutionReport> runGeneticSearch(ProgressListener listener, SeriesPlayer chart, Study strategy,
      StudyConfig model, long startTime, long endTime) {

    final DataSettings dataSettings = analysis.getDataSettings();
    final OptimizeSettings optimizeSettings = analysis.getOptimizeSettings();
    List<NameValuePair> list = optimizeSettings.getParameters();
    // When the whole search space fits within population times generations, the genetic search is
    // not used and an exhaustive search runs instead.
    int totalCombo = countCombinations(list);
    final OptimizeMetric SORT_ORDER = analysis.getOptimizeSettings().getMetric();
    // Orders members best first: drawdown metrics rank lower values first, every other metric
    // ranks higher values first.
    final Comparator<PopulationMember> comparator = (o1, o2) -> {
      double r1 = o1.getMetric();
      double r2 = o2.getMetric();
      if (CollectionUtil.contains(SORT_ORDER,
          new Object[] {OptimizeMetric.DRAWDOWN, OptimizeMetric.DRAWDOWN_LONG, OptimizeMetric.DRAWDOWN_SHORT})) {
        if (r1 < r2) return -1;
        if (r1 > r2) return 1;
        return 0;
      } else {
        if (r1 > r2) return -1;
        if (r1 < r2) return 1;
        return 0;
      }
    };

    // Population size, generation count, survivor count, crossover rate and mutation settings all
    // come from the analysis's optimize settings.
    final int POPULATION_SIZE = optimizeSettings.getPopulationSize();
    final int GENERATIONS = optimizeSettings.getGenerations();
    final int SURVIVORS = optimizeSettings.getSurvivors();
    final double CROSSOVER = optimizeSettings.getCrossOverRate();
    final double MUTATION_RATE = optimizeSettings.getMutationRate();
    final double MUTATION_AMOUNT = optimizeSettings.getMutationAmount();
    final int maxResults = optimizeSettings.getMaxResults();
    // Progress is reported against the full budget of population times generations, even though
    // cached members are counted as steps too.
    int totalTicks = POPULATION_SIZE * GENERATIONS;
    int currentTick = 0;

    // For example 5 by 4 by 3 values give 60 combinations; with 20 members and 10 generations that
    // is at most 200, so all 60 are simply tested.
    if (totalCombo <= POPULATION_SIZE * GENERATIONS) {
      CollectionUtil.log.info("StrategyBackTester::backTestGenetic() combinations <= POPULATION_SIZE*GENERATIONS, performing exhaustive search (" + totalCombo + ")");
      return runExhaustiveSearch(listener, chart, strategy, model, startTime, endTime);
    }

    List<ExecutionReport> returnVal = new ArrayList<>();
    // Keyed by settingsKey, so two random or bred combinations with the same values count as one
    // member.
    Map<String, Settings> population = new HashMap<>();

    // generate the initial population
    Settings start = model.getSettings();
    int count = 0;
    // Random draws can repeat keys and leave the map short; the attempt cap of twice the
    // population size stops the loop and continues with a smaller population.
    while (population.size() < POPULATION_SIZE) {
      Settings next = randomCombination(list, start);
      population.put(settingsKey(next), next);
      count++;
      if (count > 2 * POPULATION_SIZE) {
        CollectionUtil.log.warning("StrategyBackTester::backTestGeneric() unable to generate initial population: " + POPULATION_SIZE + " actual: " + population.size());
        break;
      }
      if (cancelled) return null;
    }
    // Caches each tested key's metric so members that survive or reappear in later generations are
    // not simulated again.
    Map<String, Double> map = new HashMap<>();
    String start2 = CollectionUtil.toDateString(startTime);
    String end2 = CollectionUtil.toDateString(endTime);
    List<PopulationMember> list2 = new ArrayList<>();
    // populate each item of the population
    Iterator<String> iter = population.keySet().iterator();
    while (iter.hasNext()) {
      if (cancelled) return null;
      currentTick++;
      listener.onMessage(translate("PROGRESS_BACKTEST_GENETIC", chart.getMWInstrument().getSymbolDisplay(), start2, end2, currentTick, totalTicks), 0.0);
      String key = iter.next();
      Settings next = population.get(key);
      model.setSettings(next);
      try {
        List executions = runSimulation(chart, dataSettings, strategy, model, startTime, endTime);
        PopulationMember item = new PopulationMember(key, model.getSettings());
        ExecutionReport report = new ExecutionReport(analysis, BackTestType.OPTIMIZE, chart.getMWInstrument(), analysis.getInitialAccountValue(),
            startTime, endTime, strategy, executions, chart.getBars());
        item.setMetric(report.getMetric(SORT_ORDER));
        list2.add(item);
        map.put(key, item.getMetric());
        returnVal.add(report);
        // returnVal is sorted by ReportComparator and passed through CollectionUtil.subList with 0
        // and maxResults after each new report.
        Collections.sort(returnVal, new ReportComparator(SORT_ORDER));
        returnVal = CollectionUtil.subList(returnVal, 0, maxResults);
      } catch (MWException e) {
        e.printStackTrace();
      }
      listener.onMessage(translate("PROGRESS_BACKTEST_GENETIC", chart.getMWInstrument().getSymbolDisplay(), start2, end2, currentTick, totalTicks), 1.0);
    }

    // Generation 0 is the initial population, so this loop runs GENERATIONS minus 1 more times.
    for (int g = 1; g < GENERATIONS; g++) {
      if (cancelled) return null;
      // Limits breeding to the best few members: with 20 members, ceil(sqrt(40)) + 3 gives 10,
      // which allows 45 parent pairs, and the limit is capped at the members that have a metric.
      double max = Math.ceil(Math.sqrt(POPULATION_SIZE * 2)) + 3;
      if (max > list2.size()) max = list2.size();
      int top = (int) max;
      population.clear();
      // add the survivors
      Collections.sort(list2, comparator);
      for (int x = 0; x < list2.size(); x++) {
        if (x >= SURVIVORS) break;
        PopulationMember perm = list2.get(x);
        population.put(perm.getKey(), perm.getSettings());
      }
      // create new population by mutation and crossing
      for (int ii = 0; ii < top; ii++) {
        for (int jj = ii + 1; jj < top; jj++) {
          if (cancelled) return null;
          Settings i = list2.get(ii).getSettings();
          Settings j = list2.get(jj).getSettings();
          // The children start as clones so crossover and mutation never change the parents held
          // in list2.
          Settings k = i.clone();
          Settings l = j.clone();
          // cross over to generate new children
          if (CollectionUtil.randomChance(CROSSOVER)) {
            // The cut point lies between 1 and list.size() - 1, so each child takes at least the
            // first parameter from one parent. crossOver clamps the index when there are too few
            // parameters.
            int crossOverIndex = CollectionUtil.randomInt(1, list.size() - 1);
            crossOver(k, i, j, list, crossOverIndex);
            crossOver(l, j, i, list, crossOverIndex);
          }
          // mutate
          mutate(k, list, MUTATION_RATE, MUTATION_AMOUNT);
          mutate(l, list, MUTATION_RATE, MUTATION_AMOUNT);

          // add to new generation
          population.put(settingsKey(k), k);
          if (population.size() >= POPULATION_SIZE) break;
          population.put(settingsKey(l), l);
          if (population.size() >= POPULATION_SIZE) break;
        }
        if (population.size() >= POPULATION_SIZE) break;
      }

      // now test each child and add to the list
      list2.clear();
      // cycle and calculate the metric of each generation
      Iterator<String> ii = population.keySet().iterator();
      while (ii.hasNext()) {
        if (cancelled) return null;
        currentTick++;
        listener.onMessage(translate("PROGRESS_BACKTEST_GENETIC", chart.getMWInstrument().getSymbolDisplay(), start2, end2, currentTick, totalTicks), 0.0);
        String key = ii.next();
        Settings next = population.get(key);
        // A key seen in an earlier generation reuses its cached metric, which still counts one
        // progress step but skips the simulation.
        if (map.containsKey(key)) {
          PopulationMember item = new PopulationMember(key, next);
          item.setMetric((Double) map.get(key));
          list2.add(item);
          listener.onMessage(translate("PROGRESS_BACKTEST_GENETIC", chart.getMWInstrument().getSymbolDisplay(), start2, end2, currentTick, totalTicks), 1.0);
        } else {
          model.setSettings(next);
          try {
            List executions = runSimulation(chart, dataSettings, strategy, model, startTime, endTime);
            PopulationMember item = new PopulationMember(key, next);
            ExecutionReport report = new ExecutionReport(analysis, BackTestType.OPTIMIZE, chart.getMWInstrument(), analysis.getInitialAccountValue(),
                startTime, endTime, strategy, executions, chart.getBars());
            item.setMetric(report.getMetric(SORT_ORDER));
            list2.add(item);
            map.put(key, item.getMetric());
            returnVal.add(report);
            Collections.sort(returnVal, new ReportComparator(SORT_ORDER));
            returnVal = CollectionUtil.subList(returnVal, 0, maxResults);
          } catch (MWException e) {
            e.printStackTrace();
          }
          listener.onMessage(translate("PROGRESS_BACKTEST_GENETIC", chart.getMWInstrument().getSymbolDisplay(), start2, end2, currentTick, totalTicks), 1.0);
        }
      }
    }
    // A cancel during the last generation returns null rather than a partial result.
    if (cancelled) return null;
    Collections.sort(returnVal, new ReportComparator(SORT_ORDER));
    returnVal = CollectionUtil.subList(returnVal, 0, maxResults);
    return returnVal;
  }

  /** Performs an exhaustive search for optimal trading parameters. */
  private List<ExecutionReport> runExhaustiveSearch(ProgressListener listener, SeriesPlayer chart, Study strategy, StudyConfig model,
      long startTime, long endTime) {
    final DataSettings dataSettings = analysis.getDataSettings();

    List<NameValuePair> list = analysis.getOptimizeSettings().getParameters();
    String start = CollectionUtil.toDateString(startTime);
    String end = CollectionUtil.toDateString(endTime);
    // Starts at 1 because the message before the loop already shows the first combination as
    // current.
    int currentTick = 1;
    int totalCombo = countCombinations(list);
    listener.onMessage(translate("PROGRESS_BACKTEST_EXHAUSTIVE", chart.getMWInstrument().getSymbolDisplay(), start, end, currentTick, totalCombo), 0.0);
    List<Settings> combos = new ArrayList<>();
    // Builds every combination up front, each one a clone of the model's current settings with the
    // listed parameters changed.
    enumerateCombinations(list, combos, model.getSettings());
    List<ExecutionReport> returnVal = new ArrayList<>();
    final OptimizeMetric SORT_ORDER = analysis.getOptimizeSettings().getMetric();
    final int maxResults = analysis.getOptimizeSettings().getMaxResults();

    // Each combination replaces the model's settings before the simulation reads them.
    for (Settings settings : combos) {
      if (cancelled) return null;
      model.setSettings(settings);
      try {
        List executions = runSimulation(chart, dataSettings, strategy, model, startTime, endTime);
        ExecutionReport report = new ExecutionReport(analysis, BackTestType.OPTIMIZE, chart.getMWInstrument(), analysis.getInitialAccountValue(),
            startTime, endTime, strategy, executions, chart.getBars());
        returnVal.add(report);
        Collections.sort(returnVal, new ReportComparator(SORT_ORDER));
        // The list is sorted and passed through CollectionUtil.subList after each report, the same
        // way the genetic search handles returnVal.
        returnVal = CollectionUtil.subList(returnVal, 0, maxResults);
        if (cancelled) return null;
      } catch (MWException e) {
        // A failing combination is skipped and the search goes on with the next one.
        e.printStackTrace();
      }
      listener.onMessage(translate("PROGRESS_BACKTEST_EXHAUSTIVE", chart.getMWInstrument().getSymbolDisplay(), start, end, currentTick, combos.size()), 1.0);
      currentTick++;
    }
    if (cancelled) return null;
    Collections.sort(returnVal, new ReportComparator(SORT_ORDER));
    returnVal = CollectionUtil.subList(returnVal, 0, maxResults);
    return returnVal;
  }

  /** obtain a key for this parameter combination. */
  private String settingsKey(Settings settings) {
    // Joins the input, MA method and value entries of the settings with ':' to form a key;
    // settings with the same entries give the same key, which collapses duplicates in the genetic
    // population.
    String ret = "";
    for (String input : settings.getInputs()) {
      if (!CollectionUtil.isBlank(ret)) ret += ":";
      ret += settings.getInput(input);
    }
    for (String ma : settings.getMAMethods()) {
      if (!CollectionUtil.isBlank(ret)) ret += ":";
      ret += settings.getMAMethod(ma);
    }
    for (String val : settings.getValues()) {
      if (!CollectionUtil.isBlank(ret)) ret += ":";
      ret += settings.getValue(val);
    }
    return ret;
  }

  /** obtain the total number of possible combinations. */
  @SuppressWarnings("unchecked")
  private int countCombinations(List list) {
    // Multiplies the value counts of each range or list parameter, for example 5 doubles, 4
    // integers and 2 booleans give 40; an empty list gives 1, and parameters of other value types
    // add no factor.
    int val = 1;
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      NameValuePair pair = (NameValuePair) iter.next();
      Object value = pair.getValue();
      if (value instanceof DoubleRange) val *= ((DoubleRange) value).getValues().size();
      else if (value instanceof IntegerRange) val *= ((IntegerRange) value).getValues().size();
      else if (value instanceof List) val *= ((List) value).size();
    }
    return val;
  }

  /** mutate the settings. */
  private void mutate(Settings settings, List list, double mutationRate, double mutationAmount) {
    // A rate of zero or below leaves the settings untouched.
    if (mutationRate <= 0) return;
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      NameValuePair pair = (NameValuePair) iter.next();
      // Each parameter is tested separately, so one child can mutate several parameters or none.
      if (!CollectionUtil.randomChance(mutationRate)) continue;
      Object value = pair.getValue();
      if (value instanceof DoubleRange) {
        DoubleRange r = (DoubleRange) value;
        // Moves the value by a random number of steps through the range rather than drawing a new
        // value. For 10 values and amount 0.3, round(1.5) gives 2, so the index moves between -2
        // and 2 and is clamped to the range ends.
        int mutationRange = (int) Math.round(r.getValues().size() * mutationAmount / 2);
        if (mutationRange == 0) mutationRange = 1;
        int mutationAdjustment = CollectionUtil.randomInt(-mutationRange, mutationRange);
        // A zero step is drawn once more to make a change more likely, but the second draw can
        // also be 0.
        if (mutationAdjustment == 0) mutationAdjustment = CollectionUtil.randomInt(-mutationRange, mutationRange);
        int index = r.getValues().indexOf(settings.getDouble(pair.getName()));
        index += mutationAdjustment;
        if (index < 0) index = 0;
        if (index >= r.getValues().size()) index = r.getValues().size() - 1;
        Double val = (Double) r.getValues().get(index);
        settings.setDouble(pair.getName(), val);
      } else if (value instanceof IntegerRange) {
        IntegerRange r = (IntegerRange) value;
        int mutationRange = (int) Math.round(r.getValues().size() * mutationAmount / 2);
        if (mutationRange == 0) mutationRange = 1;
        int mutationAdjustment = CollectionUtil.randomInt(-mutationRange, mutationRange);
        if (mutationAdjustment == 0) mutationAdjustment = CollectionUtil.randomInt(-mutationRange, mutationRange);
        int index = r.getValues().indexOf(settings.getInteger(pair.getName()));
        index += mutationAdjustment;
        if (index < 0) index = 0;
        if (index >= r.getValues().size()) index = r.getValues().size() - 1;
        Integer val = (Integer) r.getValues().get(index);
        settings.setInteger(pair.getName(), val);
      } else if (value instanceof List) {
        // List parameters have no order to step through, so a random element is chosen; the type
        // of the first element decides which setter is used.
        List list2 = (List) value;
        Object o = list2.get(0);
        if (o instanceof Boolean) settings.setBoolean(pair.getName(), (Boolean) CollectionUtil.randomElement(list2));
        else if (o instanceof MAMethod) settings.setMAMethod(pair.getName(), (MAMethod) CollectionUtil.randomElement(list2));
        else if (o instanceof BarInput) settings.setInput(pair.getName(), CollectionUtil.randomElement(list2));
        else CollectionUtil.log.warning("StrategyBackTester::mutate() unknown type: " + o);
      }
    }
  }

  /** create new population by crossing each other. */
  private void crossOver(Settings newItem, Settings i, Settings j, List list, int crossOverIndex) {
    // Keeps at least the last parameter for the second parent. With 4 parameters and index 2 the
    // child takes parameters 0 and 1 from i and parameters 2 and 3 from j; runGeneticSearch calls
    // it again with the parents swapped for the second child.
    if (crossOverIndex >= list.size()) crossOverIndex = list.size() - 1;
    int index = 0;
    while (index < crossOverIndex) {
      NameValuePair pair = (NameValuePair) list.get(index++);
      Object value = pair.getValue();
      if (value instanceof DoubleRange) newItem.setDouble(pair.getName(), i.getDouble(pair.getName()));
      else if (value instanceof IntegerRange) newItem.setInteger(pair.getName(), i.getInteger(pair.getName()));
      else if (value instanceof List) {
        List list2 = (List) value;
        Object o = list2.get(0);
        if (o instanceof Boolean) newItem.setBoolean(pair.getName(), i.getBoolean(pair.getName()));
        else if (o instanceof MAMethod) newItem.setMAMethod(pair.getName(), i.getMAMethod(pair.getName()));
        else if (o instanceof BarInput) newItem.setInput(pair.getName(), i.getInput(pair.getName()));
        else CollectionUtil.log.warning("StrategyBackTester::crossOver() unknown type: " + o);
      }
    }
    index = crossOverIndex;
    // Starts at the cut point, so every parameter is set exactly once, from one parent or the
    // other.
    while (index < list.size()) {
      NameValuePair pair = (NameValuePair) list.get(index++);
      Object value = pair.getValue();
      if (value instanceof DoubleRange) newItem.setDouble(pair.getName(), j.getDouble(pair.getName()));
      else if (value instanceof IntegerRange) newItem.setInteger(pair.getName(), j.getInteger(pair.getName()));
      else if (value instanceof List) {
        List list2 = (List) value;
        Object o = list2.get(0);
        if (o instanceof Boolean) newItem.setBoolean(pair.getName(), j.getBoolean(pair.getName()));
        else if (o instanceof MAMethod) newItem.setMAMethod(pair.getName(), j.getMAMethod(pair.getName()));
        else if (o instanceof BarInput) newItem.setInput(pair.getName(), j.getInput(pair.getName()));
        else CollectionUtil.log.warning("StrategyBackTester::crossOver() unknown type: " + o);
      }
    }
  }

  /** generate a random combination. */
  private Settings randomCombination(List list, Settings start) {
    // Starting from a clone keeps every setting that is not being optimized at the model's current
    // value.
    Settings ret = start.clone();
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      NameValuePair pair = (NameValuePair) iter.next();
      Object value = pair.getValue();
      if (value instanceof DoubleRange) ret.setDouble(pair.getName(), (Double) CollectionUtil.randomElement(((DoubleRange) value).getValues()));
      else if (value instanceof IntegerRange) ret.setInteger(pair.getName(), (Integer) CollectionUtil.randomElement(((IntegerRange) value).getValues()));
      else if (value instanceof List) {
        Object o = CollectionUtil.randomElement((List) value);
        if (o instanceof Boolean) ret.setBoolean(pair.getName(), (Boolean) o);
        else if (o instanceof MAMethod) ret.setMAMethod(pair.getName(), (MAMethod) o);
        else if (o instanceof BarInput) ret.setInput(pair.getName(), o);
        else CollectionUtil.log.warning("StrategyBackTester::randomCombination() unknown type: " + o);
      }
    }
    return ret;
  }

  /** recursively build every combination of the parameter values. */
  @SuppressWarnings("unchecked")
  private void enumerateCombinations(List list, List combos, Settings start) {
    // Once every parameter has a value, the accumulated settings form one complete combination.
    if (CollectionUtil.isEmpty(list)) {
      combos.add(start);
      return;
    }
    // Takes the first parameter and recurses on the rest, so the first parameter changes slowest
    // in combos; for example values a and b by 1 and 2 give a1, a2, b1, b2.
    NameValuePair pair = (NameValuePair) list.get(0);
    List list2 = new ArrayList();
    for (int i = 1; i < list.size(); i++)
      list2.add((NameValuePair) list.get(i));
    Object value = pair.getValue();
    if (value instanceof DoubleRange) {
      for (double val : (List<Double>) ((DoubleRange) value).getValues()) {
        // Each value gets its own clone, so sibling branches of the recursion never share a
        // settings object.
        Settings settings = start.clone();
        settings.setDouble(pair.getName(), val);
        enumerateCombinations(list2, combos, settings);
      }
    } else if (value instanceof IntegerRange) {
      for (int val : (List<Integer>) ((IntegerRange) value).getValues()) {
        Settings settings = start.clone();
        settings.setInteger(pair.getName(), val);
        enumerateCombinations(list2, combos, settings);
      }
    } else if (value instanceof List) {
      for (Object val : ((List) value)) {
        Settings settings = start.clone();
        if (val instanceof Boolean) settings.setBoolean(pair.getName(), (Boolean) val);
        else if (val instanceof MAMethod) settings.setMAMethod(pair.getName(), (MAMethod) val);
        else if (val instanceof BarInput) settings.setInput(pair.getName(), val);
        enumerateCombinations(list2, combos, settings);
      }
    }
  }

  /** run the strategy over the given time range and return its executions. */
  private List runSimulation(SeriesPlayer chart, DataSettings dataSettings, Study strategy,
      StudyConfig model, long startTime, long endTime) throws MWException {
    // The same strategy object is reused for every simulation of an instrument, so it is
    // initialised again here with fresh defaults and the current model settings.
    StudyDefaults context = new StudyDefaults();
    if (cancelled) return null;
    strategy.initialize(context);
    strategy.setSettings(new StudySettingsWrapper(model.getSettings(), chart, null));
    strategy.onLoad(context);
    // The chart is configured after onLoad and before load so the data request covers the
    // strategy's instruments, intervals and minimum bars.
    configureChart(chart, strategy);
    chart.load(startTime, endTime, strategy.getMinBars());
    // Returns null when cancelled; the callers check the cancelled flag before they use the
    // result.
    if (cancelled) return null;
    BarType barType = BarType.CANDLESTICK;
    // Candlestick bars are used when the model is limited to candlesticks, otherwise the chart's
    // own bar type.
    if (!model.isCandlestickOnly()) barType = chart.getBarType();
    Ticker t = chart.getTicker();
    DataSeriesImpl series = new DataSeriesImpl(new ArrayList(), dataSettings.getBarSize(), dataSettings.getBarData(), barType, t);
    StudyFeed feed = new StudyFeed(strategy, series, chart);
    // The broker fills the strategy's orders during replay with the analysis's commission, bid/ask
    // fill and slippage options, and collects the executions returned below.
    BackTestBroker connection = new BackTestBroker(strategy, feed, analysis);
    connection.setIncludeCommission(analysis.isIncludeCommission());
    connection.setFillOnBidAsk(analysis.isFillOnBidAsk());
    connection.setSlippage(analysis.getSlippage());
    chart.setConnectionListener(connection);
    // The BarPlayer is shared by the feed and the chart so both route the replay through one tick
    // handler.
    BarPlayer tickEvent = new BarPlayer(strategy, model, chart, series, feed, connection);
    feed.setTickEvent(tickEvent);
    try {
      chart.startStream();
      chart.setTickEvent(tickEvent);
      strategy.onNewDataSeries(feed);
      tickEvent.start();
      if (cancelled) return null;
      // Published again so a cancel during the replay can reach this chart.
      currentDataFeed = chart;
      chart.setEndTime(endTime);
      // The replay is only resumed when the strategy is active or dormant after start; in any
      // other state no replay runs and the broker's executions list is returned as it stands.
      if (CollectionUtil.contains(strategy.getState(), new Object[] {StrategyState.ACTIVE, StrategyState.DORMANT}))
        tickEvent.resume();
      List executions = connection.getExecutions();
      return executions;
    } finally {
      // Detaches and closes the per-simulation objects even on an exception, so the next
      // combination starts clean; the chart itself stays for reuse and runInstrument destroys it.
      chart.removeTickEvent(tickEvent);
      series.destroy();
      feed.close();
      connection.destroy();
    }
  }

  /** collect the list of instruments. */
  private List<MWInstrument> collectInstruments() {
    // Single instruments are added directly, and each watch list contributes the instruments of
    // its active tickers that are not already in the list.
    List<MWInstrument> instruments = new ArrayList<>();
    for (Object info : analysis.getInstruments()) {
      if (info instanceof MWInstrument) instruments.add((MWInstrument) info);
      else if (info instanceof WatchList) {
        for (LiveTicker inst : ((WatchList) info).getActiveTickers())
          if (!instruments.contains(inst.getInstrument())) instruments.add(inst.getInstrument());
      }
    }
    return instruments;
  }

}
