/*
 * Static helpers for wave figures on a chart. They snap wave points to bar highs and lows, step
 * the hide-below degree, run automatic analysis and find wave points by time, price or screen
 * position. They also build wave data trees from pattern nodes, draw template waves, change
 * degrees, replace or recalculate sub-waves and toggle price and time ratios. Most edits open the
 * graph's data model with begin(), record UndoState entries and close it with end() in a finally
 * block, so an edit's changes are grouped. Several operations ask for confirmation synchronously
 * on the calling thread and then queue their work with CommonContext.addTask. The static ratio
 * group lists, filled at class load, decide which ratios switch each other off when one is
 * enabled.
 */
package app.wave;

import app.chart.Chart;
import app.config.RatioBase;
import app.config.WaveData;
import app.config.TimeRatioValue;
import app.config.WaveRatioValue;
import com.melsanex.platform.databean.Bar;
import app.dialog.AnalyzeDialog;
import app.chart2.PriceGraph;
import app.model.Transaction;
import app.pattern.PatternFactory;
import app.pattern.PatternResult;
import app.pattern.PatternSettings;
import app.pattern.SwingPoint2;
import com.melsanex.platform.databean.TaskRunner;
import com.melsanex.platform.ui.draw.Undo.UndoState;
import app.wave2.WaveBuilder;
import app.wave2.WaveNode;

import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.common.CommonContext;
import com.melsanex.common.CommonUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.component.ProgressListener;
import com.melsanex.platform.ui.draw.AnalysisActions;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.FigureContainer;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Has no instance state. The only shared state is the static ratio group lists filled by the
 * static initializer, which are only read after class load.
 */
public class WaveHelper
{
  /**
   * Moves unlocked points of active wave figures on the main graph onto the high or low of a bar
   * inside the loaded bar range. One transaction covers all waves, with one undo state per changed
   * wave. A point whose rounded price already equals its bar's rounded high or low is left alone.
   */
  public static void snapToExtremes(CompositeGraph container)
  {
    if (container == null) return;
    
    List bars = container.getBars();
    if (CommonUtil.isNullOrEmpty(bars)) return;
    
    PriceGraph graph = container.getMainGraph();
    List waves = new ArrayList();
    
    // Only active WaveFigure instances among the main figures are snapped; other figures and
    // inactive waves are skipped.
    for (Figure f : (List<Figure>) ((FigureContainer) graph).getMainFigures())
    {
      if ((f instanceof WaveFigure))
      {
        WaveFigure w = (WaveFigure)f;
        
        if (w.isActive()) waves.add(w);
      }
    }
    if (CommonUtil.isNullOrEmpty(waves)) return;
    
    // Points whose time is outside the span from the first bar to the last bar are not touched.
    long startTime = ((Bar)bars.get(0)).getTime();
    long endTime = 

      ((Bar)bars.get(bars.size() - 1)).getTime();
    
    // A point above or below its bar is searched for in at most maxBars - 1 following bars. It
    // moves only if the extreme found is within pts times the instrument's point size of the
    // point's price.
    int maxBars = 75;
    int pts = 5;
    BarData type = container.getSettings().getBarData();
    Enums.BarType barType = container.getSettings().getBarType();
    // With no bars drawn, highs and lows are read as for candlesticks, so getHighOf and getLowOf
    // still receive a concrete bar type.
    if (barType == Enums.BarType.NO_BARS) barType = Enums.BarType.CANDLESTICK;
    MWInstrument inst = container.getInstrument();
    try
    {
      // One begin/end pair wraps all waves, and end() is in finally so a failure midway still
      // closes the transaction.
      graph.getDataModel().begin();
      
      // move each unlocked point onto a nearby bar high or low
      for (WaveFigure w : (List<WaveFigure>) waves) {
        // The UndoState is created before any point of this wave moves. It is ended and added only
        // when changed is set.
        UndoState undo = new UndoState(w.getWaveData(), graph.getDataModel());
        boolean changed = false;
        for (WavePoint wp : (List<WavePoint>) w.getPoints())
        {
          if ((!wp.isLocked()) && (wp.getTime() >= startTime) && (wp.getTime() <= endTime))
          {
            // The upper bound check excludes the last bar, so a point resolved to it is never
            // snapped.
            int barIdx = findBarIndex(bars, wp.getTime());
            if ((barIdx >= 0) && (barIdx < bars.size() - 1))
            {
              Bar bar = (Bar)bars.get(barIdx);
              // All prices are compared after instrument rounding, so the exact equality tests
              // below are between rounded values.
              float prevHigh = inst.round(bar.getHighOf(type, barType));
              float prevLow = inst.round(bar.getLowOf(type, barType));
              float price = inst.round((float)wp.getPrice());
              if ((price != prevHigh) && (price != prevLow))
              {
                // Example with point size 0.25: the limit is 5 * 0.25 = 1.25. A point at 101.0
                // above a bar high of 100.5 scans later bars, and a bar with rounded high 101.0
                // ends the scan and receives the point. If no later bar rises above 100.5, the
                // point's own bar remains the best, the gap is 0.5 and the point moves to 100.5.
                if (price > prevHigh)
                {
                  Bar maxBar = bar;
                  for (int i = barIdx + 1; (i < barIdx + maxBars) && (i < bars.size()); i++)
                  {
                    Bar tmp = (Bar)bars.get(i);
                    float tmpHigh = inst.round(tmp.getHighOf(type, barType));
                    if (tmpHigh == price)
                    {
                      maxBar = tmp;
                      break;
                    }
                    // Without an exact match the scan keeps the bar with the highest rounded high;
                    // because the test is strict, ties keep the earlier bar.
                    if (tmpHigh > inst.round(maxBar.getHighOf(type, barType))) {
                      maxBar = tmp;
                    }
                  }
                  float high = inst.round(maxBar.getHighOf(type, barType));
                  double thresh = inst.round(Math.abs(wp.getPrice() - high));
                  if (thresh <= pts * inst.getPointSize()) {
                    wp.setTimeAndPrice(maxBar.getTime(), high);
                  }
                }
                else if (price < prevLow)
                {
                  // Mirror of the search above: looks forward for a bar whose rounded low equals
                  // the point's price, otherwise keeps the lowest low, earliest on ties.
                  Bar minBar = bar;
                  for (int i = barIdx + 1; (i < barIdx + maxBars) && (i < bars.size()); i++)
                  {
                    Bar tmp = (Bar)bars.get(i);
                    float tmpLow = inst.round(tmp.getLowOf(type, barType));
                    if (tmpLow == price)
                    {
                      minBar = tmp;
                      break;
                    }
                    if (tmpLow < inst.round(minBar.getLowOf(type, barType))) {
                      minBar = tmp;
                    }
                  }
                  float low = inst.round(minBar.getLowOf(type, barType));
                  double thresh = inst.round(Math.abs(wp.getPrice() - low));
                  if (thresh <= pts * inst.getPointSize()) {
                    wp.setTimeAndPrice(minBar.getTime(), low);
                  }
                } else if (Math.abs(price - prevHigh) < Math.abs(price - prevLow)) {
                  wp.setTimeAndPrice(bar.getTime(), inst.round(bar.getHighOf(type, barType)));
                } else {
                  wp.setTimeAndPrice(bar.getTime(), inst.round(bar.getLowOf(type, barType)));
                }
                // Set for any point that entered this branch, whichever sub-case ran, and it makes
                // the wave get a layout update and an undo entry.
                changed = true;
              }
            }
          }
        }
        if (changed)
        {
          w.updateLayout();
          undo.end();
          graph.getDataModel().add(undo);
        }
      }
    }
    finally
    {
      graph.getDataModel().end();
    }
    container.redraw();
  }
  
  /**
   * Returns the index of the first bar whose span contains the time. Otherwise it returns the
   * index of the last bar that starts before the time, or 0 when none does. Example: bar times 10,
   * 20, 30 with no span containing 25 give 1, and a time of 5 gives 0. The scan is linear over the
   * whole list.
   */
  private static int findBarIndex(List bars, long time) {
    int prevIdx = 0;
    for (int i = 0; i < bars.size(); i++)
    {
      Bar bar = (Bar)bars.get(i);
      if (bar.containsTime(time)) return i;
      if (bar.getTime() < time) {
        prevIdx = i;
      }
    }
    return prevIdx;
  }
  
  /**
   * Raises the hide-below degree one step above the current effective value and switches
   * visibility to HIDE_BELOW. When hide-below is unset or another visibility mode is active, the
   * effective value is the lowest degree among the main graph's node figures, or PICO if there are
   * none. Otherwise it is the stored hide-below raised to that lowest degree if it is lower. A
   * stored value below every wave's degree is therefore ignored and the step starts from the
   * lowest wave degree.
   */
  public static void raiseWaveDegree(CompositeGraph container)
  {
    if (container == null) return;
    ChartSettings settings = container.getSettings();
    Enums.WaveDegree hideBelow = settings.getHideBelow();
    
    Enums.WaveDegree lowestDegree = null;
    // Null entries are skipped; the first non-null figure seeds lowestDegree and later ones
    // replace it only when strictly lower.
    for (WaveFigure f : (List<WaveFigure>) container.getMainGraph().getNodeFigures())
    {
      if (f != null)
      {
        Enums.WaveDegree degree = f.getDegree();
        if ((lowestDegree == null) || (degree.isLower(lowestDegree))) {
          lowestDegree = degree;
        }
      }
    }
    if (lowestDegree == null) lowestDegree = Enums.WaveDegree.PICO;
    if ((hideBelow == null) || (settings.getWaveVisibility() != Enums.WaveVisibility.HIDE_BELOW)) {
      hideBelow = lowestDegree;
    } else if (hideBelow.isLower(lowestDegree)) {
      hideBelow = lowestDegree;
    }
    Enums.WaveDegree newHideBelow = hideBelow.nextHigherDegree();
    settings.setWaveVisibility(Enums.WaveVisibility.HIDE_BELOW);
    settings.setHideBelow(newHideBelow);
    // All figures are refreshed before the redraw so the redraw reflects the new hide-below
    // setting.
    container.refreshAllFigures();
    container.redraw();
  }
  
  /**
   * Resolves the effective hide-below degree exactly as raiseWaveDegree does, then steps one
   * degree lower; the two methods differ only in the step direction.
   */
  public static void lowerWaveDegree(CompositeGraph container)
  {
    if (container == null) return;
    ChartSettings settings = container.getSettings();
    Enums.WaveDegree hideBelow = settings.getHideBelow();
    
    Enums.WaveDegree lowestDegree = null;
    for (WaveFigure f : (List<WaveFigure>) container.getMainGraph().getNodeFigures())
    {
      if (f != null)
      {
        Enums.WaveDegree degree = f.getDegree();
        if ((lowestDegree == null) || (degree.isLower(lowestDegree))) {
          lowestDegree = degree;
        }
      }
    }
    if (lowestDegree == null) lowestDegree = Enums.WaveDegree.PICO;
    if ((hideBelow == null) || (settings.getWaveVisibility() != Enums.WaveVisibility.HIDE_BELOW)) {
      hideBelow = lowestDegree;
    } else if (hideBelow.isLower(lowestDegree)) {
      hideBelow = lowestDegree;
    }
    Enums.WaveDegree newHideBelow = hideBelow.nextLowerDegree();
    settings.setWaveVisibility(Enums.WaveVisibility.HIDE_BELOW);
    settings.setHideBelow(newHideBelow);
    container.refreshAllFigures();
    container.redraw();
  }
  
  /**
   * Shows the analysis dialog modally and switches to the chosen analysis graph when its name
   * differs. It applies the chosen bar size, queues doAnalyze as a task and shows a progress pane
   * meanwhile. It returns at once when the analysis feature flag is off, the container has no
   * chart or the dialog is cancelled.
   */
  public static void autoAnalyze(CompositeGraph container)
  {
    if (!FeatureFlags.isAnalysisEnabled()) return;
    Chart chart = container.getContext();
    if (chart == null) return;
    AnalyzeDialog dialog = new AnalyzeDialog(chart);
    dialog.showAndWait();
    if (dialog.isCancelled()) { return;
    }
    String name = dialog.getAnalysisName();
    // The bar size is parsed before any graph switch and is applied to whichever container ends up
    // in use.
    BarSize barSize = BarSizeUtil.parseBarSize(dialog.getBarSizeText());
    // A different analysis name opens and shows a separate graph. If opening it fails, nothing is
    // analysed.
    if (!CommonUtil.isEqual(container.getAnalysisName(), name)) {
      try {
        container = 

          chart.openGraph(name);
        chart.showGraph(container);
      }
      catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
    BarSizeUtil.applyBarSize(container, barSize);
    
    // The lambda needs effectively final copies because container may have been reassigned to the
    // newly opened graph above.
    final CompositeGraph finalContainer = container;
    final AnalyzeDialog finalDialog = dialog;
    // The same ProgressDialog is both the pane shown to the user and the listener that doAnalyze
    // reports to and polls for cancellation.
    ProgressDialog progress = new ProgressDialog(200, true);
    progress.setTitleKey("TITLE_ANALYZING");
    // Exceptions from doAnalyze are printed. The pane removal is scheduled outside the try, so the
    // progress pane is popped after a failure too; TaskRunner.runLater schedules popPane with a
    // delay argument of 50.
    CommonContext.addTask(() -> { try { doAnalyze(finalDialog, finalContainer, progress);
        } catch (Exception e) {
          e.printStackTrace();
        }
        TaskRunner.runLater((Runnable) () -> ((DialogHelper) finalContainer).getWindow().popPane(), 50L);
      });
    ((DialogHelper) container).getWindow().showPaneAndWait(progress);
  }
  
  /**
   * Loads bars, checks there are enough, optionally removes existing waves and trims the bar list.
   * It then picks the start bar at the earlier of the overall high and low, builds a wave tree
   * from a pattern starting there, walks it for progress and adds it as wave data. Each stage
   * checks progress.isCancelled() and returns early. When data is short or no wave matches, a
   * message is shown and nothing is added.
   */
  private static void doAnalyze(AnalyzeDialog dialog, CompositeGraph container, ProgressListener progress)
  {
    MWInstrument inst = container.getInstrument();
    DecoratedStage stage = ((DialogHelper) container).getWindow();
    progress.onMessage("MSG_ANALYZE_LOADING_DATA", 0.0D);
    if (progress.isCancelled()) return;
    int barCount = dialog.getBarCount();
    // Three loading modes: a date range from a fixed offset before the dialog's start date up to
    // the service's current time, a fixed number of required bars, or the dialog's bar count.
    if (dialog.isUseDate()) {
      container.loadRange(dialog.getStartDate() - 86400000L, com.melsanex.platform.service.ServiceHome.getCurrentTime());
    } else if (dialog.isUseFixedBars()) {
      container.ensureBars(dialog.getRequiredBars());
    } else {
      container.loadMarketData(barCount);
    }
    if (progress.isCancelled()) { return;
    }
    progress.onMessage("MSG_ANALYZE_LOADING_DATA", 20.0D);
    // A copy is taken, so trimming below removes entries from this local list only and not from
    // the list the container returned.
    List bars = new ArrayList(container.getBars());
    long startDate; if (dialog.isUseDate()) {
      startDate = dialog.getStartDate();
      // move the start past a weekend or outside trading hours
      if (BarSizeUtil.isWeekend(startDate)) startDate += 4L * 86400000L;
      if ((container.getBarSize().isIntraday()) && 
        (!inst.isInsideTradingHours(startDate, container.isPaused()))) { startDate += 43200000L;
      }
      // Data counts as short when no bars loaded or the first bar starts after the adjusted date.
      if ((CommonUtil.isNullOrEmpty(bars)) || (((Bar)bars.get(0)).getTime() > startDate)) {
        stage.showWarningMessage("TITLE_ANALYZE_NOT_ENOUGH_DATA", "MSG_ANALYZE_NOT_ENOUGH_DATA");
        return;
      }
    } else {
      // Outside date mode, fewer bars than the dialog's required count stops the analysis with the
      // same warning.
      if ((CommonUtil.isNullOrEmpty(bars)) || (bars.size() < dialog.getRequiredBars())) {
        stage.showWarningMessage("TITLE_ANALYZE_NOT_ENOUGH_DATA", "MSG_ANALYZE_NOT_ENOUGH_DATA");
        return;
      }
    }
    PriceGraph graph = container.getMainGraph();
    List existingWaves = graph.getNodeFigures();
    if (!CommonUtil.isNullOrEmpty(existingWaves)) {
      // Confirmation is requested only when the dialog asks to remove waves. Existing waves are
      // deleted only in that case, once confirmed.
      if (dialog.isRemoveExisting())
      {
        boolean confirm = stage.confirmSynchronously("TITLE_REMOVE_EXISTING_WAVES", "MSG_REMOVE_EXISTING_WAVES");
        if (!confirm) return;
        progress.onMessage("MSG_ANALYZE_REMOVING_WAVES", 0.0D);
        // deleteFigures receives a copy, not the list returned by getNodeFigures.
        graph.deleteFigures(new ArrayList(existingWaves));
      }
    }
    if (progress.isCancelled()) { return;
    }
    if (dialog.isUseDate()) {
      // In date mode bars earlier than the dialog's start date are dropped from the front until
      // the first bar is at or after it or the list is empty.
      do {
        if (((Bar)bars.get(0)).getTime() < dialog.getStartDate()) bars.remove(0); else
          break;
      } while (!CommonUtil.isNullOrEmpty(bars));
    } else if ((!dialog.isUseFixedBars()) && (barCount > 0) && (bars.size() > barCount)) {
      // Otherwise, with a positive bar count and no fixed-bar mode, the oldest bars are dropped
      // until barCount remain; 350 loaded bars with a count of 300 lose the first 50.
      CommonUtil.log.info("AutoAnalyzeAction::doAnalyze() trimming data");
      while (bars.size() > barCount) {
        bars.remove(0);
      }
    }
    progress.onMessage("MSG_ANALYZE_FINDING_TOP_PATTERN", 0.0D);
    BarData type = container.getDataModel().getBarData();
    
    // One pass finds the first bar holding the overall high and the first holding the overall low;
    // later equal values do not replace them because the tests are strict.
    int maxPtIdx = 0;
    double maxPrice = ((Bar)bars.get(0)).getHigh(type);
    int minPtIdx = 0;
    double minPrice = ((Bar)bars.get(0)).getLow(type);
    for (int i = 1; i < bars.size(); i++)
    {
      Bar bar = (Bar)bars.get(i);
      if (bar.getHigh(type) > maxPrice)
      {
        maxPtIdx = i;
        maxPrice = bar.getHigh(type);
      }
      if (bar.getLow(type) < minPrice)
      {
        minPtIdx = i;
        minPrice = bar.getLow(type);
      }
    }
    // start from whichever extreme comes first
    Bar startBar;
    // If one bar holds both extremes the indices are equal, so the high bar is chosen and inverse
    // is set to false below.
    if (minPtIdx < maxPtIdx) startBar = (Bar)bars.get(minPtIdx); else startBar = (Bar)bars.get(maxPtIdx);
    if (progress.isCancelled()) { return;
    }
    progress.onMessage("MSG_ANALYZE_FINDING_TOP_PATTERN", 5.0D);
    // The pattern spans from the start bar's time to the current time; inverse is true when the
    // low comes before the high.
    PatternSettings pattern = PatternFactory.create(container, startBar.getTime(), com.melsanex.platform.service.ServiceHome.getCurrentTime());
    pattern.setIncludeFutures(false);
    pattern.setInverse(minPtIdx < maxPtIdx);
    WaveNode waves = WaveBuilder.build(pattern, null, null, progress, 100, Enums.Wave.IMPULSE, Enums.Wave.CORRECTION);
    if (waves == null) {
      stage.showInfoMessage("TITLE_UNABLE_TO_MATCH_WAVE", "MSG_UNABLE_TO_MATCH_WAVE");
      return;
    }
    // The previous auto-scale flag is kept for the restore in the finally block and for the
    // refresh afterwards.
    boolean autoScale = graph.isAutoScale();
    
    // Auto-scale is turned off while waves are built and added, and restored afterwards, also on an
    // early return on cancel.
    graph.setAutoScale(false);
    try {
    
    if (progress.isCancelled()) { return;
    }
    // The decomposition's progress share is the current fraction truncated to an int minus 10; a
    // fraction of 45.6 gives 35.
    int totalPercent = (int)progress.getFraction() - 10;
    progress.onMessage("MSG_ANALYZE_DECOMPOSING", 0.0D);
    
    // Full decomposition walks up to 18 levels below the top wave. Otherwise the dialog's level
    // count minus one is passed: a count of 1 walks no level below the top, and 0 skips the walk.
    if (dialog.isFullDecompose()) {
      decompose(waves, progress, totalPercent, 18);
    } else if (dialog.getDecomposeLevels() > 0) {
      decompose(waves, progress, totalPercent, dialog.getDecomposeLevels() - 1);
    }
    graph.enableBase();
    if (progress.isCancelled()) { return;
    }
    // Progress is set to half the current fraction before the wave data is added and to the full
    // fraction after.
    progress.onMessage("MSG_ADDING_WAVES", progress.getFraction() / 2.0D);
    waves.prepare();
    Transaction txn = graph.getDataModel();
    // buildWave registers every node's data with txn, and the top wave's data is then passed to
    // addWave, all between one begin and end.
    try {
      txn.begin();
      txn.addWave(buildWave(waves, txn));
    } finally {
      txn.end();
    }
    progress.onMessage("MSG_ADDING_WAVES", progress.getFraction());
    } finally {
    graph.setAutoScale(autoScale);
    }
    // The refresh happens only when auto-scale was on before, and after it has been restored.
    if (autoScale) {
      graph.refreshIfVisible();
    }
  }
  
  /**
   * Walks the wave node tree to report progress and changes no node. Each level divides
   * progressIncr evenly among the children by integer division, and each leaf reached reports its
   * share. remainingLevels is decremented before descending, so a node with children reached with
   * 0 stops there. Example: 80 over 4 children gives 20 each, and each leaf under one of those
   * with 2 children reports 10.
   */
  private static void decompose(WaveNode parent, ProgressListener listener, int progressIncr, int remainingLevels)
  {
    if (parent == null) return;
    if (!parent.hasChildren())
    {
      listener.onMessage("MSG_ANALYZE_DECOMPOSING", progressIncr);
      return;
    }
    
    if (--remainingLevels < 0) return;
    progressIncr /= parent.getChildren().size();
    for (WaveNode child : (List<WaveNode>) parent.getChildren())
    {
      // Cancellation is checked before each child, so a cancel stops the remaining siblings at
      // every level on the way back up.
      if (listener.isCancelled()) return;
      decompose(child, listener, progressIncr, remainingLevels);
    }
  }
  

  /**
   * Collects visible node waves whose span overlaps the range with both ends included. A wave
   * ending exactly at start or starting exactly at end is kept.
   */
  public static List wavesInRange(Graph graph, long start, long end)
  {
    List waves = new ArrayList();
    for (WaveFigure wave : (List<WaveFigure>) graph.getNodeFigures()) {
      if ((wave != null) && 
        (!wave.isHidden()) && 
        (wave.getEndPoint().getTime() >= start) && (wave.getStartPoint().getTime() <= end)) {
        waves.add(wave);
      }
    }
    return waves;
  }
  
  /**
   * A fuzzy lookup matches by screen position within a 6 by 6 square around the point; an exact
   * lookup matches by time and rounded price.
   */
  public static List findFiguresAt(Graph graph, WavePoint wp, boolean fuzzy)
  {
    List w = fuzzy ? findPointsNear(graph, wp.getPosition(), 6) : findPointsAtTime(graph, wp.getTime(), wp.getPrice());
    return w;
  }
  
  /**
   * The price is rounded with the graph's instrument before matching, and only waves whose time
   * span includes the time are asked for a point. A point returned by several waves is added once.
   */
  public static List findPointsAtTime(Graph graph, long time, double price) {
    List points = new ArrayList();
    price = graph.getInstrument().round(price);
    for (WaveFigure wave : (List<WaveFigure>) graph.getNodeFigures()) {
      if ((wave != null) && 
        (!wave.isHidden()))
      {
        if ((wave.getStartPoint().getTime() <= time) && (wave.getEndPoint().getTime() >= time)) {
          WavePoint wp = wave.findPointAtPrice(time, price);
          if ((wp != null) && (!points.contains(wp))) points.add(wp);
        }
      }
    }
    return points;
  }
  
  /**
   * Same matching as findPointsAtTime, but over a given list of waves and without rounding the
   * price first.
   */
  public static List findPointsInList(List waves, long time, double price) {
    List points = new ArrayList();
    for (WaveFigure wave : (List<WaveFigure>) waves) {
      if ((wave != null) && 
        (!wave.isHidden()))
      {
        if ((wave.getStartPoint().getTime() <= time) && (wave.getEndPoint().getTime() >= time)) {
          WavePoint wp = wave.findPointAtPrice(time, price);
          if ((wp != null) && (!points.contains(wp))) points.add(wp);
        }
      }
    }
    return points;
  }
  
  /**
   * The search box is a size by size square centred on pt, using integer division of size. Size 6
   * at (100.7, 50.2) gives x 97, y 47, width 6 and height 6. Rectangle.contains includes the top
   * and left edges but not the bottom and right ones.
   */
  public static List findPointsNear(Graph graph, Point2D pt, int size) {
    List points = new ArrayList();
    Rectangle r = new Rectangle((int)pt.getX() - size / 2, 

      (int)pt.getY() - size / 2, size, size);
    
    for (WaveFigure wave : (List<WaveFigure>) graph.getNodeFigures()) {
      if ((wave != null) && 
        (!wave.isHidden()))
      {
        for (WavePoint wp : (List<WavePoint>) wave.getPoints()) {
          if ((r.contains(wp.getPosition())) && (!points.contains(wp))) points.add(wp);
        }
      }
    }
    return points;
  }
  
  /**
   * Returns null for a null root; otherwise returns the root's WaveData with the whole tree linked
   * and registered with the transaction.
   */
  public static WaveData buildWave(WaveNode root, Transaction txn) {
    if (root == null) return null;
    return buildWaveTree(null, root, null, txn);
  }
  

  /**
   * Reuses each node's own WaveData object, sets its settings and links it under its parent with
   * the given wave type. The top wave's degree comes from its duration, and every child gets its
   * parent's next lower degree, so two levels down is two steps lower. Children are built before
   * the node's data is added to the transaction, so the transaction receives the tree in
   * post-order with the top wave last.
   */
  private static WaveData buildWaveTree(WaveData parent, WaveNode node, Enums.WaveType type, Transaction txn)
  {
    if (node == null) return null;
    WaveData wave = (WaveData)node.getData();
    wave.setSettings(txn.getSettings());
    if (parent != null) {
      parent.addChild(type, wave);
      wave.setDegree(parent.getDegree().nextLowerDegree());
    } else {
      wave.setDegree(degreeForDuration(wave.getEndPoint().getTime() - wave.getStartPoint().getTime()));
    }
    wave.setComplete(true);
    // Null children in the child map are skipped; children are visited in the map's key order.
    Iterator it = node.getChildMap().keySet().iterator();
    while (it.hasNext()) {
      Enums.WaveType childType = (Enums.WaveType)it.next();
      WaveNode child = (WaveNode)node.getChildMap().get(childType);
      if (child != null)
      {

        buildWaveTree(wave, child, childType, txn);
      }
    }
    txn.addWaveData(wave);
    return wave;
  }
  
  /**
   * Picks a degree from a duration using strictly-greater thresholds checked from largest to
   * smallest. A duration equal to a threshold falls to the next smaller degree. Anything at or
   * below the smallest threshold, including zero or a negative value, is PICO.
   */
  public static Enums.WaveDegree degreeForDuration(long duration) {
    if (duration > 788940000000L) return Enums.WaveDegree.SUPERCYCLE;
    if (duration > 252460800000L) return Enums.WaveDegree.CYCLE;
    if (duration > 47336400000L) return Enums.WaveDegree.PRIMARY;
    if (duration > 21427200000L) return Enums.WaveDegree.INTERMEDIATE;
    if (duration > 8035200000L) return Enums.WaveDegree.MINOR;
    if (duration > 2678400000L) return Enums.WaveDegree.MINUTE;
    if (duration > 777600000L) return Enums.WaveDegree.MINUETTE;
    if (duration > 259200000L) return Enums.WaveDegree.SUBMINUETTE;
    if (duration > 86400000L) return Enums.WaveDegree.MICRO;
    if (duration > 28800000L) return Enums.WaveDegree.SUBMICRO;
    if (duration > 10800000L) return Enums.WaveDegree.MINISCULE;
    if (duration > 2700000L) return Enums.WaveDegree.NANO;
    if (duration > 900000L) return Enums.WaveDegree.SUBNANO;
    return Enums.WaveDegree.PICO;
  }
  
  /**
   * Dispatches on the wave kind to the template builders below; any kind not listed leaves the
   * result null.
   */
  public static WaveFigure createWave(Enums.Wave type, Graph graph, Point2D start, Point2D end)
  {
    WaveFigure wave = null;
    switch (type)
    {
    case IMPULSE: 
      wave = createImpulse(graph, start, end);
      break;
    
    case ENDING_DIAGONAL: 
      wave = createEndingDiagonal(graph, start, end);
      break;
    
    case LEADING_DIAGONAL: 
      wave = createLeadingDiagonal(graph, start, end);
      break;
    
    case TRIANGLE: 
      wave = createTriangle(graph, start, end);
      break;
    
    case CORRECTION: 
      wave = createCorrection(graph, start, end);
      break;
    
    case COMBINATION: 
      wave = createCombination(graph, start, end);
      break;
    
    case TRIPLE_COMBO: 
      wave = createTripleCombo(graph, start, end);
    }
    
    
    return wave;
  }
  
  /**
   * Places four inner points at fixed fractions of the width and height between start and end,
   * where the height is start y minus end y. Example: start (0, 100) and end (100, 0) give width
   * 100 and height 100, so the points are (20, 60), (40, 70), (60, 20) and (80, 30).
   */
  public static ImpulseWave createImpulse(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.2D, start.getY() - high * 0.4D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.4D, start.getY() - high * 0.3D);
    Point2D.Double pt3 = new Point2D.Double(start.getX() + width * 0.6D, start.getY() - high * 0.8D);
    Point2D.Double pt4 = new Point2D.Double(start.getX() + width * 0.8D, start.getY() - high * 0.7D);
    return new ImpulseWave(graph, start, pt1, pt2, pt3, pt4, end);
  }
  
  /**
   * Same scheme as the impulse with other fractions; with start (0, 100) and end (100, 0) the
   * points are (30, 35), (50, 65), (75, 15) and (85, 40).
   */
  public static LeadingDiagonalWave createLeadingDiagonal(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.3D, start.getY() - high * 0.65D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.5D, start.getY() - high * 0.35D);
    Point2D.Double pt3 = new Point2D.Double(start.getX() + width * 0.75D, start.getY() - high * 0.85D);
    Point2D.Double pt4 = new Point2D.Double(start.getX() + width * 0.85D, start.getY() - high * 0.6D);
    return new LeadingDiagonalWave(graph, start, pt1, pt2, pt3, pt4, end);
  }
  
  /**
   * Uses the same fractions as createLeadingDiagonal and differs only in the figure class built.
   */
  public static EndingDiagonalWave createEndingDiagonal(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.3D, start.getY() - high * 0.65D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.5D, start.getY() - high * 0.35D);
    Point2D.Double pt3 = new Point2D.Double(start.getX() + width * 0.75D, start.getY() - high * 0.85D);
    Point2D.Double pt4 = new Point2D.Double(start.getX() + width * 0.85D, start.getY() - high * 0.6D);
    return new EndingDiagonalWave(graph, start, pt1, pt2, pt3, pt4, end);
  }
  
  /**
   * Two inner points at one third and two thirds of the width; with start (0, 100) and end (100,
   * 0) they are (33, 25) and (66, 75).
   */
  public static CorrectionWave createCorrection(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.33D, start.getY() - high * 0.75D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.66D, start.getY() - high * 0.25D);
    return new CorrectionWave(graph, start, pt1, pt2, end);
  }
  
  /**
   * Same points as createCorrection, built as a ComboWave with two inner points.
   */
  public static ComboWave createCombination(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.33D, start.getY() - high * 0.75D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.66D, start.getY() - high * 0.25D);
    return new ComboWave(graph, start, pt1, pt2, end);
  }
  
  /**
   * Four inner points alternate between the end's y and the start's y at fifths of the width; with
   * start (0, 100) and end (100, 0) they are (20, 0), (40, 100), (60, 0) and (80, 100).
   */
  public static ComboWave createTripleCombo(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.2D, start.getY() - high);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.4D, start.getY());
    Point2D.Double pt3 = new Point2D.Double(start.getX() + width * 0.6D, start.getY() - high);
    Point2D.Double pt4 = new Point2D.Double(start.getX() + width * 0.8D, start.getY());
    return new ComboWave(graph, start, pt1, pt2, pt3, pt4, end);
  }
  
  /**
   * Points 1 and 3 go slightly past the end's y, and points 2 and 4 slightly past the start's y,
   * because subtracting a negated height adds to start y. With start (0, 100) and end (100, 0)
   * they are (30, -10), (50, 110), (70, -5) and (80, 105).
   */
  public static TriangleWave createTriangle(Graph graph, Point2D start, Point2D end)
  {
    double high = start.getY() - end.getY();
    double width = end.getX() - start.getX();
    Point2D.Double pt1 = new Point2D.Double(start.getX() + width * 0.3D, start.getY() - high * 1.1D);
    Point2D.Double pt2 = new Point2D.Double(start.getX() + width * 0.5D, start.getY() - -high * 0.1D);
    Point2D.Double pt3 = new Point2D.Double(start.getX() + width * 0.7D, start.getY() - high * 1.05D);
    Point2D.Double pt4 = new Point2D.Double(start.getX() + width * 0.8D, start.getY() - -high * 0.05D);
    return new TriangleWave(graph, start, pt1, pt2, pt3, pt4, end);
  }
  
  /**
   * Sets the node's minimum and maximum price to the lowest and highest swing prices of the
   * pattern for the given direction, then refreshes its layout and applies it. Without swings the
   * node is left unchanged.
   */
  public static void applyPriceRange(WaveNode wave, PatternSettings pattern, boolean inverse)
  {
    List swings = pattern.getSwingPoints(inverse);
    if (CommonUtil.isNullOrEmpty(swings)) return;
    double low = ((SwingPoint2)swings.get(0)).getPrice();
    double high = ((SwingPoint2)swings.get(0)).getPrice();
    for (SwingPoint2 swing : (List<SwingPoint2>) swings)
    {
      double price = swing.getPrice();
      // The continue skips the low test once a new high is found. No low is missed, because both
      // bounds start at the first swing's price and a price above the high cannot be below the
      // low.
      if (price > high) {
        high = price;
        continue;
      }
      if (price < low) {
        low = price;
      }
    }
    wave.setMinPrice(low);
    wave.setMaxPrice(high);
    wave.hasChildren();
    wave.refreshLayout();
    wave.apply();
  }
  

  /**
   * Queues a task that collects the distinct data models of the selected figures' containers,
   * begins each of them and raises each eligible wave one degree. Every model is ended in finally.
   * Iteration uses a copy of the selection, and non-wave figures and waves failing canRaiseDegree
   * are skipped.
   */
  public static void raiseDegrees(final List selection)
  {
    if (CommonUtil.isNullOrEmpty(selection)) return;
    CommonContext.addTask(() -> {
      ArrayList txns = new ArrayList();
      for (Figure f : (List<Figure>) selection) {
        if (!txns.contains(f.getContainer().getModel())) {
          txns.add(f.getContainer().getModel());
        }
      }
      try
      {
        for (Transaction t : (List<Transaction>) txns) {
          t.begin();
        }
        
        for (Figure wave : new ArrayList<Figure>(selection)) {
          if ((wave instanceof WaveFigure))
          {
            WaveFigure w = (WaveFigure)wave;
            if (!canRaiseDegree(w)) {} else {
              setDegree(w, w.getDegree().nextHigherDegree());
            }
          }
        }
      } finally {
        for (Transaction t : (List<Transaction>) txns) {
          t.end();
        }
      }
    });
  }
  

  /**
   * False for null or read-only waves, and for waves with no degree or no higher degree to move
   * to.
   */
  public static boolean canRaiseDegree(WaveFigure wave)
  {
    if ((wave == null) || (wave.isReadOnly())) return false;
    if ((wave.getDegree() == null) || (wave.getDegree().nextHigherDegree() == null)) return false;
    return true;
  }
  

  /**
   * Counterpart of raiseDegrees that steps each eligible wave one degree lower, with the same
   * transaction handling.
   */
  public static void lowerDegrees(final List selection)
  {
    if (CommonUtil.isNullOrEmpty(selection)) return;
    CommonContext.addTask(() -> {
      ArrayList txns = new ArrayList();
      for (Figure f : (List<Figure>) selection) {
        if (!txns.contains(f.getContainer().getModel())) {
          txns.add(f.getContainer().getModel());
        }
      }
      try
      {
        for (Transaction t : (List<Transaction>) txns) {
          t.begin();
        }
        
        for (Figure wave : new ArrayList<Figure>(selection)) {
          if ((wave instanceof WaveFigure))
          {
            WaveFigure w = (WaveFigure)wave;
            if (!canLowerDegree(w)) {} else {
              setDegree(w, w.getDegree().nextLowerDegree());
            }
          }
        }
      } finally {
        for (Transaction t : (List<Transaction>) txns) {
          t.end();
        }
      }
    });
  }
  

  /**
   * True only when otherWave is wave's parent and the last owner point of wave's start point and
   * of its end point both belong to otherWave.
   */
  private static boolean isLinkedTo(WaveFigure wave, WaveFigure otherWave)
  {
    if ((wave == null) || (otherWave == null)) return false;
    if (wave.getParent() != otherWave) return false;
    List points = wave.getStartPoint().getOwnerPoints();
    if (CommonUtil.isNullOrEmpty(points)) return false;
    if (((WavePoint)points.get(points.size() - 1)).getOwner() != otherWave) return false;
    points = wave.getEndPoint().getOwnerPoints();
    if (CommonUtil.isNullOrEmpty(points)) return false;
    return ((WavePoint)points.get(points.size() - 1)).getOwner() == otherWave;
  }
  

  /**
   * Sets every selected wave figure to the given degree in one queued task, with the same
   * transaction handling as raiseDegrees; no eligibility check is applied here.
   */
  public static void setDegreeForAll(final List selection, final Enums.WaveDegree degree)
  {
    if (CommonUtil.isNullOrEmpty(selection)) return;
    CommonContext.addTask(() -> {
      ArrayList txns = new ArrayList();
      for (Figure f : (List<Figure>) selection) {
        if (!txns.contains(f.getContainer().getModel())) {
          txns.add(f.getContainer().getModel());
        }
      }
      try
      {
        for (Transaction t : (List<Transaction>) txns) {
          t.begin();
        }
        
        for (Figure wave : new ArrayList<Figure>(selection)) {
          if ((wave instanceof WaveFigure))
          {
            WaveFigure w = (WaveFigure)wave;
            setDegree(w, degree);
          }
        }
      } finally {
        for (Transaction t : (List<Transaction>) txns) {
          t.end();
        }
      }
    });
  }
  
  /**
   * Applies a degree change as an offset. diff is the target's offset from the wave's current
   * degree, and that same offset is applied to the wave actually changed, which may be an
   * ancestor. Its child waves then re-derive their degree with initDegree. Each changed figure
   * saves and commits its own undo state.
   */
  private static void setDegree(WaveFigure wave, Enums.WaveDegree degree) {
    if (wave.getDegree() == degree) { return;
    }
    int diff = degree.getOffset(wave.getDegree());
    
    // climb to the highest ancestor the change should apply to
    WaveFigure parent = wave.getParent();
    if (parent != null) {
      // If the parent is at or below the target degree, the change moves up the chain while each
      // ancestor's offset from its child is at least diff, and it is applied to the topmost one
      // reached.
      if (parent.getDegree().isLowerOrEqual(degree))
      {
        WaveFigure grandParent = parent.getParent();
        while (grandParent != null && grandParent.getDegree().getOffset(parent.getDegree()) >= diff) {
          parent = grandParent;
          grandParent = parent.getParent();
        }
        wave = parent;
      } else if (isLinkedTo(wave, parent))
      {
        // Otherwise, if the wave is linked to its parent by both end points, the change goes to
        // the top of the chain of linked ancestors.
        WaveFigure grandParent = parent.getParent();
        while (grandParent != null && isLinkedTo(parent, grandParent)) {
          parent = grandParent;
          grandParent = parent.getParent();
        }
        wave = parent;
      }
    }
    wave.saveUndoState();
    wave.getWaveData().setDegree(wave.getDegree().getDegree(diff));
    wave.commitUndoState();
    // This loop covers the list returned by getChildWaves for the wave that was changed.
    List children = wave.getChildWaves();
    for (WaveFigure child : (List<WaveFigure>) children) {
      child.saveUndoState();
      child.initDegree();
      child.commitUndoState();
    }
  }
  
  /**
   * Mirror of canRaiseDegree for the next lower degree.
   */
  public static boolean canLowerDegree(WaveFigure wave) {
    if ((wave == null) || (wave.isReadOnly())) return false;
    if ((wave.getDegree() == null) || (wave.getDegree().nextLowerDegree() == null)) return false;
    return true;
  }
  
  /**
   * Replaces the sub-wave between the start and end points found at a location on the wave with a
   * new wave of the given kind. An existing sub-wave ending at that end point is deleted, with its
   * children, after a synchronous confirmation; declining changes nothing. The new wave comes from
   * pattern matching when the analysis feature is on, and from a template shape otherwise.
   */
  public static void replaceWave(final WaveFigure wave, final Enums.Wave type, Point location)
  {
    final WavePoint endPoint = wave.findEndPointAt(location);
    final WavePoint startPoint = wave.findStartPointAt(location);
    
    // Nothing happens unless both a start and an end point are found at the location.
    if ((startPoint == null) || (endPoint == null)) return;
    Graph graph = (Graph)wave.getContainer();
    WaveFigure oldSubwave = wave.findChildAt(endPoint);
    if (oldSubwave != null) {
      if (!wave.getWindow().confirmSynchronously("TITLE_REPLACE_WAVE", "MSG_REPLACE_WAVE")) return;
      ArrayList waves = new ArrayList(oldSubwave.getChildWaves());
      if (!CommonUtil.isNullOrEmpty(waves)) {
        graph.deleteFigures(waves);
      }
      graph.removeFigure(oldSubwave);
    }
    
    WaveFigure newWave = null;
    if (FeatureFlags.isAnalysisEnabled())
    {
      PatternSettings pattern = WaveBuilder.createPattern(graph.getChart(), startPoint, endPoint);
      
      if (pattern != null) {
        PatternResult result = WaveBuilder.matchPattern(pattern, null, null, type, !endPoint.isLocked());
        
        if (result != null) newWave = (WaveFigure)result.create(graph);
      }
    }
    // The template fallback also covers the feature being off, a null pattern and no match.
    if (newWave == null) {
      newWave = createWave(type, graph, startPoint.getPosition(), endPoint.getPosition());
    }
    if (newWave == null) { return;
    }
    Transaction txn = graph.getDataModel();
    try {
      txn.begin();
      
      // Inside one transaction the new wave is tied to the parent and both points by id, takes the
      // start point's values and gets the end point. Its degree is the parent's next lower one,
      // and the hide-below setting may then be updated for it.
      newWave.getWaveData().setParentId(wave.getID());
      newWave.getWaveData().setStartId(startPoint.getId());
      newWave.getWaveData().setEndId(endPoint.getId());
      newWave.getStartPoint().copyFrom(startPoint);
      newWave.setEndPoint(endPoint);
      newWave.getWaveData().setDegree(wave.getDegree().nextLowerDegree());
      newWave.getWaveData().setComplete(true);
      graph.getSettings().updateHideBelow(newWave.getDegree());
      newWave.updateLayout();
      // The wave data is registered before initialize and the undo commit. An undo state for the
      // parent wave is added to the same transaction.
      txn.addWaveData(newWave.getWaveData());
      newWave.initialize();
      newWave.commitUndoState();
      UndoState undo = new UndoState(wave.getWaveData(), txn);
      txn.add(undo);
      
      graph.updateFigureOrder();
    } finally {
      txn.end();
    }
  }
  
  /**
   * Refreshes each WaveFigure in the selection in turn, ignoring other figures; each refresh may
   * ask for its own confirmation.
   */
  public static void refreshWaves(List selection) {
    for (Figure f : (List<Figure>) selection)
    {
      if ((f instanceof WaveFigure))
      {
        refreshWave((WaveFigure)f);
      }
    }
  }
  
  public static void refreshWaveDegrees(List selection) {
    for (Figure f : (List<Figure>) selection)
    {
      if ((f instanceof WaveFigure))
      {
        refreshWaveDegree((WaveFigure)f);
      }
    }
  }
  
  /**
   * Asks on the calling thread whether to replace existing sub-waves, then queues a task that
   * removes them and recalculates the wave. Removal and recalculation are separate begin/end
   * pairs, each with an UndoState for the wave. With no sub-waves no confirmation is asked and
   * only the recalculation runs.
   */
  public static void refreshWave(WaveFigure wave) {
    final Graph graph = (Graph)wave.getContainer();
    final List waves = new ArrayList(wave.getChildWaves());
    if (!CommonUtil.isNullOrEmpty(waves)) {
      boolean confirm = wave.getWindow().confirmSynchronously("TITLE_REPLACE_WAVES", "MSG_REPLACE_WAVES");
      if (!confirm) { return;
      }
    }
    
    final WaveFigure finalRoot = wave;
    CommonContext.addTask(() -> {
      Transaction txn = graph.getDataModel();
      
      try
      {
        if (!CommonUtil.isNullOrEmpty(waves)) {
          txn.begin();
          for (Figure child : (List<Figure>) waves) {
            txn.removeWave(child.getModel());
          }
          UndoState undo = new UndoState(finalRoot.getWaveData(), txn);
          txn.add(undo);
          txn.end();
        }
        txn.begin();
        finalRoot.recalculate();
        UndoState undo = new UndoState(finalRoot.getWaveData(), txn);
        txn.add(undo);
      } finally {
        txn.end();
      }
      
      // If the wave reports related waves, the hide-below setting is updated from the first one's
      // degree; figure order is updated only when updateHideBelow returns true.
      List relatedWaves = finalRoot.getRelatedWaves();
      if ((!CommonUtil.isNullOrEmpty(relatedWaves)) && 
        (graph.getSettings().updateHideBelow(((WaveFigure)relatedWaves.get(0)).getDegree()))) {
        graph.updateFigureOrder();
      }
      
      graph.getChart().refreshAllFigures();
    });
  }
  
  /**
   * Like refreshWave, but after recalculating the wave it clears its child list and recalculates
   * every child it then reports. It adds one UndoState per child plus one for the root, and
   * finally updates the hide-below setting from the lowest degree among the children.
   */
  public static void refreshWaveDegree(WaveFigure root) {
    final Graph graph = (Graph)root.getContainer();
    final List waves = new ArrayList(root.getChildWaves());
    if (!CommonUtil.isNullOrEmpty(waves)) {
      boolean confirm = root.getWindow().confirmSynchronously("TITLE_REPLACE_WAVES", "MSG_REPLACE_WAVES");
      if (!confirm) { return;
      }
    }
    
    final WaveFigure finalRoot = root;
    CommonContext.addTask(() -> {
      Transaction txn = graph.getDataModel();
      
      try
      {
        if (!CommonUtil.isNullOrEmpty(waves)) {
          txn.begin();
          for (Figure wave : (List<Figure>) waves) {
            txn.removeWave(wave.getModel());
          }
          UndoState undo = new UndoState(finalRoot.getWaveData(), txn);
          txn.add(undo);
          txn.end();
        }
        txn.begin();
        finalRoot.recalculate();
        // The root's recalculation has its own begin/end with no UndoState added; the children's
        // recalculation follows in a separate transaction.
        txn.end();
        finalRoot.clearChildWaves();
        txn.begin();
        for (WaveFigure wave : (List<WaveFigure>) finalRoot.getChildWaves()) {
          wave.recalculate();
          UndoState undo = new UndoState(wave.getWaveData(), txn);
          txn.add(undo);
        }
        UndoState undo = new UndoState(finalRoot.getWaveData(), txn);
        txn.add(undo);
      } finally {
        txn.end();
      }
      
      List relatedWaves = finalRoot.getChildWaves();
      if (!CommonUtil.isNullOrEmpty(relatedWaves)) {
        // Seeds the minimum with the first child's degree and keeps any strictly lower one.
        Enums.WaveDegree minDegree = ((WaveFigure)relatedWaves.get(0)).getDegree();
        for (WaveFigure wave : (List<WaveFigure>) relatedWaves) {
          if (wave.getDegree().isLower(minDegree)) { minDegree = wave.getDegree();
          }
        }
        if (graph.getSettings().updateHideBelow(minDegree)) {
          graph.updateFigureOrder();
        }
      }
      graph.getChart().refreshAllFigures();
    });
  }
  
  /**
   * Across every graph of the container, hides and unlocks all price ratios and time ratios of
   * each wave figure among the main figures, through AnalysisActions.forEachFigure. Does nothing
   * when no wave figure is found.
   */
  public static void resetHighlights(CompositeGraph container) {
    if (container == null) return;
    List figures = new ArrayList();
    for (Graph graph : (Iterable<Graph>) container.getGraphs()) {
      for (Figure f : (List<Figure>) ((FigureContainer) graph).getMainFigures()) {
        if ((f instanceof WaveFigure)) {
          figures.add(f);
        }
      }
    }
    if (CommonUtil.isNullOrEmpty(figures)) return;
    AnalysisActions.forEachFigure(figures, (f) -> {
      WaveFigure wave = (WaveFigure)f;
      for (RatioBase r : (Set<RatioBase>) wave.getWaveData().getRatios()) {
        r.setVisible(false);
        r.setLocked(false);
      }
      for (RatioBase r : (Set<RatioBase>) wave.getWaveData().getTimeRatios()) {
        r.setVisible(false);
        r.setLocked(false);
      }
    });
  }
  
  /**
   * An enabled ratio is switched off and unlocked. Otherwise the other unlocked ratios in its
   * group are switched off, the ratio is added if the wave lacks it, and a present but disabled
   * value is enabled. The groups are checked in order and only the first group containing the
   * ratio is used.
   */
  public static void toggleWaveRatio(WaveFigure figure, final Enums.WaveRatio ratio) {
    AnalysisActions.modifyFigure(figure, () -> {
      WaveData wave = figure.getWaveData();
      WaveRatioValue r = wave.getRatioValue(ratio);
      if ((r != null) && (r.isEnabled())) {
        r.setEnabled(false);
        r.setLocked(false);
      }
      else {
        if (fiveRatios.contains(ratio)) {
          applyRatioGroup(fiveRatios, wave, ratio, false);
        } else if (fourRatios.contains(ratio)) {
          applyRatioGroup(fourRatios, wave, ratio, false);
        } else if (threeRatios.contains(ratio)) {
          applyRatioGroup(threeRatios, wave, ratio, false);
        } else if (zigZagRatios.contains(ratio)) {
          // Zig-zag and flat ratios exclude each other across groups. The opposite group is
          // switched off with override true, so locked ratios there are turned off too. Enabling
          // C_VS_A_ZIG_ZAG turns off C_VS_B_ZIG_ZAG if unlocked, and both flat ratios whether
          // locked or not.
          applyRatioGroup(zigZagRatios, wave, ratio, false);
          applyRatioGroup(flatRatios, wave, ratio, true);
        }
        else if (flatRatios.contains(ratio)) {
          applyRatioGroup(flatRatios, wave, ratio, false);
          applyRatioGroup(zigZagRatios, wave, ratio, true);
        }
        else if (endingRatios.contains(ratio)) {
          applyRatioGroup(endingRatios, wave, ratio, false);
        } else if (yRatios.contains(ratio)) {
          applyRatioGroup(yRatios, wave, ratio, false);
        } else if (xRatios.contains(ratio)) {
          applyRatioGroup(xRatios, wave, ratio, false);
        }
        // The two B versus A ratios belong to no group and exclude each other directly, again
        // overriding a lock.
        if (ratio == Enums.WaveRatio.B_VS_A_FLAT) {
          applyRatioExclusion(Enums.WaveRatio.B_VS_A_ZIG_ZAG, wave, ratio, true);
        }
        if (ratio == Enums.WaveRatio.B_VS_A_ZIG_ZAG) {
          applyRatioExclusion(Enums.WaveRatio.B_VS_A_FLAT, wave, ratio, true);
        }
        
        r = wave.getRatioValue(ratio);
        if (r == null) { wave.addRatio(ratio);
        } else {
          r.setEnabled(!r.isEnabled());
          if (!r.isEnabled()) r.setLocked(false);
        }
      } });
  }
  
  /**
   * Disables each listed ratio the wave has; lock state is left as it is and ratios the wave lacks
   * are skipped.
   */
  public static void clearWaveRatios(WaveFigure figure, final Enums.WaveRatio[] ratios) {
    AnalysisActions.modifyFigure(figure, () -> {
      WaveData wave = figure.getWaveData();
      for (Enums.WaveRatio ratio : ratios)
      {
        WaveRatioValue r = wave.getRatioValue(ratio);
        if (r != null) r.setEnabled(false);
      }
    });
  }
  
  /**
   * Time ratio counterpart of clearWaveRatios, with the same handling of locks and absent ratios.
   */
  public static void clearTimeRatios(WaveFigure figure, final Enums.TimeRatio[] ratios) {
    AnalysisActions.modifyFigure(figure, () -> {
      WaveData wave = figure.getWaveData();
      for (Enums.TimeRatio ratio : ratios)
      {
        TimeRatioValue r = wave.getTimeRatioValue(ratio);
        if (r != null) r.setEnabled(false);
      }
    });
  }
  
  private static void applyRatioGroup(List list, WaveData wave, Enums.WaveRatio exclude, boolean override)
  {
    for (Enums.WaveRatio ratio : (List<Enums.WaveRatio>) list)
      applyRatioExclusion(ratio, wave, exclude, override);
  }
  
  /**
   * Turns one ratio off, except when the wave lacks it, when it is the ratio being enabled, or
   * when it is locked and override is false.
   */
  private static void applyRatioExclusion(Enums.WaveRatio ratio, WaveData wave, Enums.WaveRatio exclude, boolean override) {
    if ((wave == null) || (ratio == null)) return;
    WaveRatioValue r = wave.getRatioValue(ratio);
    if (r == null) return;
    if (r.getRatio() == exclude) return;
    if ((r.isLocked()) && (!override)) return;
    r.setEnabled(false);
  }
  
  /**
   * Groups of price ratios that switch one another off when a member is enabled. They are filled
   * once by the static initializer, and no ratio appears in more than one of these lists.
   */
  private static List threeRatios = new ArrayList();
  private static List fourRatios; private static List fiveRatios; private static List zigZagRatios; private static List flatRatios; private static List endingRatios; private static List yRatios; private static List xRatios;
  /**
   * Time ratio groups used the same way by toggleTimeRatio. Unlike the price groups, C_VS_A_B is
   * in both cTimeRatios and cZigZagTimeRatios.
   */
  private static List threeTimeRatios = new ArrayList();
  private static List fourTimeRatios;
  private static List fiveTimeRatios;
  private static List cTimeRatios;
  private static List cZigZagTimeRatios;
  
  static { threeTimeRatios.add(Enums.TimeRatio.THREE_VS_1);
    threeTimeRatios.add(Enums.TimeRatio.THREE_VS_1_2);
    fourTimeRatios = new ArrayList();
    fourTimeRatios.add(Enums.TimeRatio.FOUR_VS_2);
    fourTimeRatios.add(Enums.TimeRatio.FOUR_VS_3);
    fiveTimeRatios = new ArrayList();
    fiveTimeRatios.add(Enums.TimeRatio.FIVE_VS_1);
    fiveTimeRatios.add(Enums.TimeRatio.FIVE_VS_3);
    fiveTimeRatios.add(Enums.TimeRatio.FIVE_VS_ALL);
    cTimeRatios = new ArrayList();
    cTimeRatios.add(Enums.TimeRatio.C_VS_A_FLAT);
    cTimeRatios.add(Enums.TimeRatio.C_VS_B_FLAT);
    cTimeRatios.add(Enums.TimeRatio.C_VS_A_B);
    cZigZagTimeRatios = new ArrayList();
    cZigZagTimeRatios.add(Enums.TimeRatio.C_VS_A_ZIG_ZAG);
    cZigZagTimeRatios.add(Enums.TimeRatio.C_VS_B_ZIG_ZAG);
    cZigZagTimeRatios.add(Enums.TimeRatio.C_VS_A_B);
    


    threeRatios.add(Enums.WaveRatio.THREE_VS_2);
    threeRatios.add(Enums.WaveRatio.THREE_VS_1);
    fourRatios = new ArrayList();
    fourRatios.add(Enums.WaveRatio.FOUR_VS_3);
    fourRatios.add(Enums.WaveRatio.FOUR_VS_2);
    fiveRatios = new ArrayList();
    fiveRatios.add(Enums.WaveRatio.FIVE_VS_3_1);
    fiveRatios.add(Enums.WaveRatio.FIVE_3_VS_1);
    fiveRatios.add(Enums.WaveRatio.FIVE_VS_1);
    fiveRatios.add(Enums.WaveRatio.FIVE_VS_4);
    fiveRatios.add(Enums.WaveRatio.FIVE_VS_3);
    fiveRatios.add(Enums.WaveRatio.FIVE_VS_1_4);
    zigZagRatios = new ArrayList();
    zigZagRatios.add(Enums.WaveRatio.C_VS_A_ZIG_ZAG);
    zigZagRatios.add(Enums.WaveRatio.C_VS_B_ZIG_ZAG);
    flatRatios = new ArrayList();
    flatRatios.add(Enums.WaveRatio.C_VS_A_FLAT);
    flatRatios.add(Enums.WaveRatio.C_VS_B_FLAT);
    endingRatios = new ArrayList();
    endingRatios.add(Enums.WaveRatio.E_VS_C);
    endingRatios.add(Enums.WaveRatio.E_VS_D);
    xRatios = new ArrayList();
    xRatios.add(Enums.WaveRatio.X_VS_W);
    xRatios.add(Enums.WaveRatio.X2_VS_W);
    yRatios = new ArrayList();
    yRatios.add(Enums.WaveRatio.Y_VS_X);
    yRatios.add(Enums.WaveRatio.Y_VS_W);
  }
  
  /**
   * Adjusts the wave's degree, not a visibility flag, to the current bounds. Under HIDE_ABOVE a
   * degree above the limit is set to the limit, and under HIDE_BELOW a degree below the limit is
   * set to the limit. A wave without a degree gets one from initDegree first. Nothing changes when
   * it still has none or the graph has no settings.
   */
  public static void applyVisibility(Graph graph, WaveFigure wave) {
    ChartSettings settings = graph.getSettings();
    if (wave.getDegree() == null) wave.initDegree();
    Enums.WaveDegree degree = wave.getDegree();
    if (degree == null) return;
    if (settings == null) return;
    
    // Outside AUTO_HIDE, a wave with dependents keeps its degree.
    if ((settings.getWaveVisibility() != Enums.WaveVisibility.AUTO_HIDE) && 
      (!CommonUtil.isNullOrEmpty(wave.getDependents()))) { return;
    }
    if (settings.getWaveVisibility() == Enums.WaveVisibility.HIDE_ABOVE) {
      if (settings.getHideAbove().isLower(degree)) {
        wave.getWaveData().setDegree(settings.getHideAbove());
      }
    } else if ((settings.getWaveVisibility() == Enums.WaveVisibility.HIDE_BELOW) && 
      (settings.getHideBelow().isHigher(degree))) {
      wave.getWaveData().setDegree(settings.getHideBelow());
    }
  }
  


  /**
   * Same toggle as toggleWaveRatio for time ratios, but every group containing the ratio is
   * checked, locks are never overridden, and there are no cross-group exclusions. Enabling
   * C_VS_A_B therefore turns off unlocked C_VS_A_FLAT, C_VS_B_FLAT, C_VS_A_ZIG_ZAG and
   * C_VS_B_ZIG_ZAG.
   */
  public static void toggleTimeRatio(WaveFigure figure, final Enums.TimeRatio ratio)
  {
    AnalysisActions.modifyFigure(figure, () -> {
      WaveData wave = figure.getWaveData();
      TimeRatioValue r = wave.getTimeRatioValue(ratio);
      if ((r != null) && (r.isEnabled())) {
        r.setEnabled(false);
        r.setLocked(false);
      }
      else {
        if (threeTimeRatios.contains(ratio)) {
          applyTimeRatioGroup(threeTimeRatios, ratio, wave);
        }
        if (fourTimeRatios.contains(ratio)) {
          applyTimeRatioGroup(fourTimeRatios, ratio, wave);
        }
        if (fiveTimeRatios.contains(ratio)) {
          applyTimeRatioGroup(fiveTimeRatios, ratio, wave);
        }
        if (cTimeRatios.contains(ratio)) {
          applyTimeRatioGroup(cTimeRatios, ratio, wave);
        }
        if (cZigZagTimeRatios.contains(ratio)) {
          applyTimeRatioGroup(cZigZagTimeRatios, ratio, wave);
        }
        r = wave.getTimeRatioValue(ratio);
        if (r == null) { wave.addTimeRatio(ratio);
        } else {
          r.setEnabled(!r.isEnabled());
          if (!r.isEnabled()) r.setLocked(false);
        }
      } });
  }
  
  /**
   * Turns off every unlocked time ratio of the list that the wave has, except the one being
   * enabled.
   */
  private static void applyTimeRatioGroup(List list, Enums.TimeRatio exclude, WaveData wave) {
    for (Enums.TimeRatio ratio : (List<Enums.TimeRatio>) list) {
      TimeRatioValue r = wave.getTimeRatioValue(ratio);
      if (((r == null) || (r.getRatio() != exclude)) && (r != null) && (!r.isLocked()))
        r.setEnabled(false);
    }
  }

  /** Hides the waves of one more degree (raises the hide-below degree). */
  public static void increaseHideBelow(CompositeGraph container) { raiseWaveDegree(container); }

  /** Shows the waves of one more degree (lowers the hide-below degree). */
  public static void decreaseHideBelow(CompositeGraph container) { lowerWaveDegree(container); }

  /** Splits the selected waves into sub-waves one degree lower (the legs not split yet). */
  public static void decomposeOneLevel(List selection) { decompose(selection, 1); }

  /** Splits the selected waves and their sub-waves, two degrees down. */
  public static void decomposeTwoLevels(List selection) { decompose(selection, 2); }

  /**
   * Splits the waves level by level: each level is one undoable step, ended before the next so
   * the sub-waves it made are on the graph when they are split in turn.
   */
  private static void decompose(final List selection, final int levels)
  {
    // Only writable wave figures from the selection are split. The first one's graph supplies the
    // settings and receives the final refresh.
    if (CommonUtil.isNullOrEmpty(selection)) return;
    final List<WaveFigure> start = new ArrayList<>();
    for (Object f : selection) if (f instanceof WaveFigure && !((WaveFigure)f).isReadOnly()) start.add((WaveFigure)f);
    if (start.isEmpty()) return;
    CommonContext.addTask(() -> {
      List<WaveFigure> level = start;
      Graph graph = start.get(0).getGraph();
      for (int i = 0; i < levels && !level.isEmpty(); i++) {
        List<WaveFigure> next = new ArrayList<>();
        for (WaveFigure w : level) {
          // Each wave's split gets its own transaction, with an UndoState created before the split
          // and ended after it.
          Transaction txn = w.getGraph().getDataModel();
          try {
            txn.begin();
            UndoState undo = new UndoState(w.getWaveData(), txn);
            w.split();
            undo.end();
            txn.add(undo);
          } finally {
            txn.end();
          }
        }
        // The next level is the children of every wave just split, and the loop stops early when
        // there are none. The hide-below setting is updated from the first child's degree.
        for (WaveFigure w : level) next.addAll(w.getChildWaves());
        if (!next.isEmpty()) graph.getSettings().updateHideBelow(((WaveFigure)next.get(0)).getDegree());
        level = next;
      }
      graph.updateFigureOrder();
      graph.getChart().refreshAllFigures();
    });
  }

  /** Keeps the points tied to the wave's points (in its parent and sub-waves) where the wave's are. */
  public static void update(Graph graph, WaveFigure wave)
  {
    // Each point is passed its own time and price through setTimeAndPrice, so the values stay the
    // same, and the graph is repainted afterwards.
    if (graph == null || wave == null) return;
    for (WavePoint p : (List<WavePoint>) wave.getPoints()) p.setTimeAndPrice(p.getTime(), p.getPrice());
    graph.repaint();
  }

  /**
   * Adds a wave found by the scanner, with the sub-waves found for it, to a graph of an analysis;
   * returns the top wave's model.
   */
  public static WaveData toWaves(PatternResult pattern, analysis.GraphDescriptor graph)
  {
    // The top wave's degree comes from its duration, as in buildWaveTree, and addWaves then links
    // the sub-waves one degree lower per level.
    if (pattern == null || graph == null) return null;
    WaveData root = pattern.toData();
    root.setDegree(degreeForDuration(root.getEndPoint().getTime() - root.getStartPoint().getTime()));
    addWaves(pattern, root, graph);
    return root;
  }

  /**
   * Recursively converts the pattern's sub-waves to WaveData and links each under its wave type
   * with the next lower degree. Each wave's data is added to the transaction after its children's.
   * A null sub-wave map makes the wave a leaf.
   */
  private static void addWaves(PatternResult pattern, WaveData wave, Transaction txn)
  {
    wave.setSettings(txn.getSettings());
    wave.setComplete(true);
    if (pattern.getSubWaveMap() != null) {
      for (java.util.Map.Entry<Enums.WaveType, PatternResult> e : pattern.getSubWaveMap().entrySet()) {
        WaveData child = e.getValue().toData();
        wave.addChild(e.getKey(), child);
        child.setDegree(wave.getDegree().nextLowerDegree());
        addWaves(e.getValue(), child, txn);
      }
    }
    txn.addWaveData(wave);
  }
}
