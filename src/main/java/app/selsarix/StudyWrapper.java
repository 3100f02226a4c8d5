/*
 * Connects one Study to a chart Graph. It builds the data and draw contexts the study runs
 * against, plus an order context for strategies. It feeds the study bar series and live bar, tick
 * and close events, and places its plots in the main price graph or in separate study graphs.
 * Chart data arrives through setData2 and onDataMoved, which rebuild or move the DataSeriesImpl
 * held in barData and decide whether the study starts over, recomputes fully or only extends. The
 * bar, tick and move handlers first check isDataReady, whose result is cached in dataReady until
 * settings, instrument or data changes clear it. For strategies, bar events then run session
 * checks and queued signals against the order context, guarded by the transitioning flag so
 * lifecycle callbacks cannot re-enter.
 */
package app.selsarix;

import app.config.GraphConfig;
import app.config.PlotConfig;
import app.config.StudyConfig;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;
import app.graph.GraphInput;
import app.chart2.PriceGraph;
import app.chart2.StudyGraph;
import app.orders.OrderPanel;
import app.ui.UiThread;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.sdk.draw.ResizePoint;
import com.melsanex.platform.sdk.order_mgmt.Order;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;
import com.melsanex.platform.sdk.study.Plot;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.OverlayScale;
import com.melsanex.platform.ui.draw.component.graph.OverlayScaleImpl;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Listens to its study's property events in propertyChange and to study class reloads in
 * studyClassLoaded. Registration with StudyFactory happens in the constructor and in copyWrapper,
 * and is removed in destroy and clearPriceMarkers.
 */
public class StudyWrapper extends StudyWrapper2 implements StudyHost, StudyClassListener, PropertyChangeListener
{
   /**
    * The wrapped study. studyClassLoaded replaces it and destroy sets it to null, which is why
    * many methods copy it into a local and check for null first.
    */
   private Study study;
   /**
    * Defaults helper. It is built around the node figure when one is found for the config's figure
    * key, otherwise around this wrapper itself.
    */
   private StudyDefaults wrapperHelper;
   /**
    * Holds the instrument and ticker the study computes on. It follows the config's instrument
    * when one is set, else the chart's.
    */
   private InstrumentHolder instrumentData;
   private boolean ownsTicker = false; // Whether this wrapper created and owns the ticker
   private boolean dataReady = false; // cached result of isDataReady() — invalidated on events
   /**
    * Series handed to the study. It stays null until the first setData2 call and is rebuilt when
    * bar size, bar data, bar type or instrument changes.
    */
   private DataSeriesImpl barData;
   private DrawContextImpl drawContext;
   private DataContextImpl dataContext;
   private OrderContextImpl orderContext;
   /**
    * Signals queued by queueSignal between bar events. flushSignals delivers and empties it, and
    * clearSignals drops it. The list is also the lock both of those methods use.
    */
   private List pendingSignals = new ArrayList(1);
   /**
    * Set while flushSignals is delivering, so a nested flush started from inside a study callback
    * is refused.
    */
   private boolean signalsInProgress = false;
   /**
    * Holds the study's price plot inside the chart's main graph while that plot is shown; null
    * while it is hidden.
    */
   private PlotWrapper pricePlotWrapper;
   /**
    * Plot key to PlotWrapper, one per separate study graph. syncPlotWrappers creates the map
    * lazily, so it is null until the first such graph exists.
    */
   private Map plotWrappers;
   /**
    * Cached result of updateInputsValid; refreshPlots and onSettingsChanged clear it to force a
    * re-check.
    */
   private boolean inputsValid = false;
   /**
    * True only when activateStrategy found session support, an intraday bar size and at least one
    * enabled session.
    */
   private boolean sessionsEnabled = false;
   /** Guards against nested/reentrant strategy lifecycle transitions (activate/deactivate callbacks). */   private boolean transitioning = false;
   /** Non-reentrant guard for updateSessionState(). Prevents reentrant session state mutations. */
   private boolean sessionCheckInProgress = false;
   /**
    * Panel refreshed after strategy events while a position is open.
    */
   private OrderPanel orderPanel;
   /** The <code>TimeFrame</code> of the session that is currently active. Or null if none. */
   private TimeFrame activeSession = null;
   private boolean needsFullUpdate = false; // Set on reset to trigger a full rebuild on the next data event
   /**
    * Node figure cached by getUiComponent once it has been found.
    */
   private com.melsanex.platform.ui.draw.component.FeatureComponent uiComponent;
   private boolean barUpdating = false; // Reentrancy guard for barUpdated()

   // Constructors
   public StudyWrapper(Study study, StudyConfig config, Graph graph)
   {
      super(config, graph);
      // Starts with the chart's own ticker; it is replaced below when the config names another
      // instrument.
      instrumentData = new InstrumentHolder(graph.getTicker());
      if (config.getInstrument() != null && !CollectionUtil.isEqual(config.getInstrument(), graph.getInstrument3()))
      {
         // A ticker built for another instrument belongs to this wrapper. ownsTicker makes destroy
         // and refreshInstrument destroy it along with its holder.
         Ticker ticker = graph.getBarSeries().toTicker(config.getInstrument());
         instrumentData = new InstrumentHolder(ticker);
         ownsTicker = true;
      }
      wrapperHelper = getUiComponent() == null ? new StudyDefaults(this) : new StudyDefaults(getUiComponent());
      wrapperHelper.attach(this);
      this.study = study;
      // The data context is created and given to the study before wrapSettings and onLoad, because
      // onLoad reads the context's defaults.
      dataContext = new DataContextImpl(this);
      this.study.setDataContext(dataContext);
      wrapSettings();
      this.study.addPropertyChangeListener(this);
      drawContext = new DrawContextImpl(this);
      // Only strategies get an order context. The P&L and position methods below return 0 or empty
      // text when it is null.
      if (getStudyInfo().isStrategy())
         orderContext = new OrderContextImpl(this);
      StudyFactory.addListener(this);
      this.study.onLoad(dataContext.getDefaults());

      boolean overlay = false;
      // A separate overlay scale is needed when the study does not overlay price and the config is
      // not compact. The exception is a study graph that is either empty or already holds a study
      // with this unique ID.
      if (!study.getHeader().overlay() && !config.isCompact())
      {
         overlay = true;
         if (graph instanceof StudyGraph)
         {
            // A study graph that holds no study yet is made for this one.
            StudyWrapper sw = ((StudyGraph)graph).getStudyWrapper();
            // A wrapper with the same unique ID counts as this study's own graph, so no overlay
            // scale is made in that case either.
            if (sw == null || CollectionUtil.isEqual(getStudyInfo().getUniqueID(), sw.getStudyInfo().getUniqueID()))
               overlay = false;
         }
      }

      if (overlay)
      {
         // The scale takes number formatting, minimum tick, chart settings and panel sizes from
         // the graph. Its insets come from the plot config stored under getStudyId when one
         // exists, else from the plot's pixel defaults.
         Plot plot = getPlot();
         OverlayScale scale = new OverlayScaleImpl();
         scale.setFormatMK(plot.isFormatMK());
         scale.setMinTick(getMinTick());
         scale.setSettings(getGraph().getSettings3());
         scale.setMaxPanelSize(getGraph().getMaxPanelSize());
         scale.setPanelSizeSum(getGraph().getPanelSizeSum());
         PlotConfig pc = getConfig().getPlotConfig(getStudyId());
         scale.setTopInset(pc == null ? plot.getTopInsetPixels() : pc.getTopInset());
         scale.setBottomInset(pc == null ? plot.getBottomInsetPixels() : pc.getBottomInset());
         setOverlayScale(scale);
      }
   }

   // Methods

   @Override
   public StudyWrapper getStudyComponent() { return this; }

   @Override
   public ResizePoint findResizePoint(java.awt.Point p)
   {
      // Returns the first resize point, in figure order, whose area contains the point. It returns
      // null before any figures were refreshed, and after destroy has cleared drawContext.
      if (p == null || resizePoints == null || drawContext == null) return null;
      for (Object o : resizePoints)
         if (o instanceof ResizePoint && ((ResizePoint)o).contains(p.getX(), p.getY(), drawContext)) return (ResizePoint)o;
      return null;
   }


   /**
    * Looks the node figure up by the config's figure key and caches it. While there is no key or
    * no figure is found, it returns null and tries again on the next call.
    */
   public com.melsanex.platform.ui.draw.component.FeatureComponent getUiComponent()
   {
      if (uiComponent != null)
         return uiComponent;
      
      Object key = getConfig().getFigureKey();
      if (key != null)
         uiComponent = (com.melsanex.platform.ui.draw.component.FeatureComponent)getGraph().getNodeFigure(key);
      return uiComponent;
   }

   /**
    * The id is stored only when an order context exists; for non-strategies it is ignored and
    * getStrategyId returns null.
    */
   public void setStrategyId(String id) { if (orderContext != null) orderContext.setCurrencyOverride(id); }

   public String getStrategyId() { return orderContext == null ? null : orderContext.resolveCurrency(); }

   @Override
   public DataContext getDataContext() { return dataContext; }

   public OrderContext getOrderContext() { return orderContext; }

   @Override
   public Plot getPlot()
   {
      // Default plot of the study's runtime descriptor, or null before a study or descriptor
      // exists.
      if (study != null && study.getRuntimeDescriptor() != null)
         return study.getRuntimeDescriptor().getDefaultPlot();
      return null;
   }

   /**
    * Key under which this study's PlotConfig is looked up: overlay studies use the price key and
    * all others the default key.
    */
   @Override
   public String getStudyId() { return getStudyInfo().isOverlay() ? "__PRICE__" : "__DEFAULT__"; }

   @Override
   public DrawContext getDrawContext() { return drawContext; }

   @Override
   public Study getStudy() { return study; }

   @Override
   public DataSeriesImpl getMainSeries() { return barData; }

   @Override
   public void studyClassLoaded(StudyInfo si)
   {
      // Acts only once data has been set, that is when barData is non-null. It also requires the
      // loaded class to match the current study info in both ID and namespace; any other load is
      // ignored.
      if (destroyed || studyInfo == null || barData == null)
         return;

      if (si == null || !CollectionUtil.isEqual(si.getID(), studyInfo.getID()) || !CollectionUtil.isEqual(si.getNamespace(), studyInfo.getNamespace()))
         return;

      // If the new class cannot produce a study, the current study stays in place unchanged.
      Study newStudy = StudyFactory.createStudy2(si, getGraph());
      if (newStudy == null)
      {
         CollectionUtil.LOG.warning("StudyWrapper::studyClassLoaded() unable to create study! "+si.getID());
         return;
      }
      // The new info is recorded before the swap so that getStudyInfo reflects the reloaded class
      // during onLoad and the reset that follow.
      studyInfo = si;
      // The old study is detached so that its property events no longer reach this wrapper, and
      // then destroyed.
      if (study != null)
      {
         study.removePropertyChangeListener(this);
         study.destroy();
      }
      study = newStudy;
      study.setDataContext(dataContext);
      study.addPropertyChangeListener(this);
      // The order matters: the settings are wrapped onto the new study and it is loaded first, then
      // state is reset, recomputed, and the bars are invalidated for redraw.
      try
      {
         wrapSettings();
         study.onLoad(dataContext.getDefaults());
         resetStudy();
         updateStudy();
         barData.invalidate();
         updateTimeAxis();
      }
      catch(Throwable ex){ logError(ex); }
   }

   @Override
   public void valueUpdated(Object key, Object oldValue, Object newValue)
   {
      // Only values the runtime descriptor exports are forwarded to the graph's listeners; changes
      // to other keys are dropped.
      ValueDescriptor vd = getRuntimeDescriptor().getExportedValue(key);
      if (vd == null)
         return;

      Graph graph = getGraph();
      if (graph == null)
         return;
      
      graph.fireStudyValueChanged(this, vd, oldValue, newValue);
   }

   /** Used to destroy this study and release all resources used by it including all listeners. */
   @Override
   public synchronized void destroy()
   {
      // Plot graphs are disposed first, while the graph is still reachable, and the superclass
      // teardown follows. Each context is then destroyed and its field nulled, so later events
      // stop at their null checks.
      disposePlots();
      super.destroy();
      StudyFactory.removeListener(this);
      listener = null;
      if (wrapperHelper != null)
      {
         wrapperHelper.destroy();
         wrapperHelper = null;
      }
      if (barData != null)
      {
         barData.destroy();
         barData = null;
      }
      if (drawContext != null)
      {
         drawContext.destroy();
         drawContext = null;
      }
      if (orderContext != null)
      {
         orderContext.destroy();
         orderContext = null;
      }
      if (dataContext != null)
      {
         dataContext.destroy();
         dataContext = null;
      }
      // The study is taken into a local, this wrapper is detached as its listener, and only then
      // is it destroyed and the field cleared.
      Study study = this.study;
      if (study != null)
      {
         study.removePropertyChangeListener(this);
         study.destroy();
         this.study = null;
      }
      if (instrumentData != null)
      {
         instrumentData.destroy();
         // The ticker is destroyed only when this wrapper built it; the chart's shared ticker is
         // left alone.
         if (ownsTicker)
            instrumentData.getTicker().destroy();
      }
      instrumentData = null;
   }

   /**
    * Used to create a copy of this study.
    */
   public StudyWrapper copyWrapper()
   {
      // The superclass copy then gets its own study clone, contexts and signal queue, and its own
      // factory registration. The copy therefore shares none of these objects with this wrapper.
      StudyWrapper sw = (StudyWrapper)super.copy();
      sw.study = study.clone();
      // The clone's listener is switched from this wrapper to the copy, so the clone's property
      // events reach the copy.
      sw.study.removePropertyChangeListener(this);
      sw.study.addPropertyChangeListener(sw);
      sw.pendingSignals = new ArrayList();
      // The series is cleared so the copy builds its own on its first setData2 call.
      sw.barData = null;
      sw.dataContext = new DataContextImpl(sw);
      sw.study.setDataContext(sw.dataContext);
      sw.drawContext = new DrawContextImpl(sw);
      if (getStudyInfo().isStrategy())
         sw.orderContext = new OrderContextImpl(sw);
      StudyFactory.addListener(sw);
      sw.study.onLoad(sw.dataContext.getDefaults());

      // The overlay scale is rebuilt with the same rules as in the constructor, and only when this
      // wrapper has one.
      if (getOverlayScale() != null)
      {
         Plot plot = getPlot();
         OverlayScale scale = new OverlayScaleImpl();
         scale.setFormatMK(plot.isFormatMK());
         scale.setMinTick(getMinTick());
         scale.setSettings(getGraph().getSettings3());
         scale.setMaxPanelSize(getGraph().getMaxPanelSize());
         scale.setPanelSizeSum(getGraph().getPanelSizeSum());
         PlotConfig pc = getConfig().getPlotConfig(getStudyId());
         scale.setTopInset(pc == null ? plot.getTopInsetPixels() : pc.getTopInset());
         scale.setBottomInset(pc == null ? plot.getBottomInsetPixels() : pc.getBottomInset());
         sw.setOverlayScale(scale);
      }

      return sw;
   }

   @Override
   public void clearPriceMarkers()
   {
      // Stops listening for study class reloads even when there is no graph or data. It then
      // removes the price plot from the chart's data source and, if the series had set price bar
      // colors, clears fill and outline for each bar from visibleStartIndex to visibleEndIndex
      // inclusive.
      StudyFactory.removeListener(this);
      Graph g = getGraph();
      DataSeriesImpl data = barData;
      if (g == null || data == null)
         return;
      if (pricePlotWrapper != null)
      {
         g.getChartDataSource().removePlotWrapper(pricePlotWrapper);
         pricePlotWrapper = null;
      }

      if (data.isPriceBarColorSet())
      {
         for(int i=visibleStartIndex; i <= visibleEndIndex; i++)
         {
            // Bar figures are found by each bar's start time; a time with no figure is skipped.
            BarFigure bic = g.getBarComponentAtTime(data.getStartTime(i));
            if (bic != null)
            {
               bic.setFillColor((Color)null);
               bic.setOutlineColor((Color)null);
            }
         }
      }
   }

   @Override
   public void fillValues(Map values, int index)
   {
      // Adds one entry to the given map for each exported value at the bar index. Values that are
      // null at that index are skipped, and nothing is added while the study, descriptor, graph or
      // bars are missing.
      final Graph graph = getGraph();
      final Study study = this.study;
      final List bars = this.bars;
      if (study == null || study.getRuntimeDescriptor() == null 
            || graph == null || graph.isDestroyed() || bars == null)
         return;
      List<ValueDescriptor> exportedValues = study.getRuntimeDescriptor().getExportedValues();
      if (CollectionUtil.isEmpty(exportedValues))
         return;
      ChartSettings settings = graph.getSettings3();
      Rectangle bounds = graph.getChartBounds();
      if (settings == null || bounds == null)
         return;
      StudyConfig config = getConfig();

      for(ValueDescriptor vd : exportedValues)
      {
         String txt = "";
         Object val = getValueAt(index, vd.getKey());
         if (val == null)
            continue;

         switch (vd.getType())
         {
            // Double values go through formatValue; every other type uses toString.
            case DOUBLE:
               txt = formatValue(CollectionUtil.toDouble(val));
               break;
            default:
               txt = val.toString();
         }

         // Label example: with instrument symbol display ABC, value label Avg and a config bar
         // size, the key becomes "ABC Avg [<bar size>]". Entries with equal labels overwrite each
         // other in the map.
         String label = "";
         if (config.getInstrument() != null)
            label += config.getInstrument().getSymbolDisplay() + " ";
         label += vd.getLabel(study.getSettings());
         if (config.getBarSize() != null)
            label += " [" + config.getBarSize() + "]";
         values.put(label, txt);
      }
   }

   @Override
   public void resetStudy()
   {
      try
      {
         DataSeriesImpl data = barData;
         Graph g = getGraph();
         Study study = this.study;
         if (data == null || g == null || study == null)
            return;
         // Clears study state and the series, then reloads the bar data setting from the chart.
         // needsFullUpdate makes the next setData2 recompute the whole series even when its bars
         // look unchanged.
         study.clearState();
         data.reset();
         data.setBarData(g.getSettings3().getBarData());
         dataContext.reset();
         dataReady = false;
         needsFullUpdate = true;
      } catch(Throwable ex){ logError(ex); }
   }

   @Override
   public void resetStrategy()
   {
      try
      {
         DataSeriesImpl data = barData;
         Study study = this.study;
         if (data == null || study == null)
            return;
         study.clearState();
         data.reset();
         dataContext.reset();
         if (orderContext != null)
         {
            orderContext.reset();
            if (orderPanel != null)
               orderPanel.update();
         }
         dataReady = false;
      } catch(Throwable ex){ logError(ex); }
   }

   /**
    * Returns the minimum number of bars required by this study.
    */
   @Override
   public int getMinBars() { return study == null ? 20 : study.getMinBars(dataContext); }

   /**
    * Get the minimum start of time of data required by this study.
    */
   @Override
   public Long getMinStartTime() { return study == null ? null : study.getMinStartTime(dataContext); }

   @Override
   public void updateStudy()
   {
      try
      {
         // Recomputes on the current series only when all required data is ready. It then updates
         // the range and figures and invalidates the series.
         if (!isDataReady())
            return;
         if (study == null)
            return;
         study.onDataSeriesUpdated(dataContext);
         updateRange();
         refreshFigures(false);
         barData.invalidate();
      } catch(Throwable ex){ logError(ex); }
   }

   public RuntimeDescriptor getRuntimeDescriptor() { return study == null ? null : study.getRuntimeDescriptor(); }
   public SettingsDescriptor getSettingsDescriptor() { return study == null ? null : study.getSettingsDescriptor(); }

   private void refreshInstrument()
   {
      // Does nothing before the first data set, since there is no series to rebuild yet.
      if (barData == null)
         return;
      // With no instrument in the config, the chart's instrument is the target.
      MWInstrument cfi = getConfig().getInstrument();
      if (cfi == null)
         cfi = getGraph().getInstrument3();
      // The instrument to use for this study
      // can be different from the chart's bar data
      if (instrumentData == null || instrumentData.getInstrument() != cfi)
      {
         if (instrumentData != null)
         {
            instrumentData.destroy();
            if (ownsTicker)
               instrumentData.getTicker().destroy();
         }
         if (!CollectionUtil.isEqual(cfi, getGraph().getInstrument3()))
         {
            instrumentData = new InstrumentHolder(getGraph().getBarSeries().toTicker(cfi));
            ownsTicker = true;
         }
         else
         {
            instrumentData = new InstrumentHolder(getGraph().getTicker());
            ownsTicker = false;
         }
         dataContext.updateInstrument();
      }
      dataReady = false;
      // The series is rebuilt only when its symbol differs from the target's. The new series takes
      // that symbol's bars with the chart series' bar size, bar data and bar type.
      if (CollectionUtil.isEqual(barData.getInstrument().getSymbol(), cfi.getSymbol()))
         return;
      // Instrument has changed
      SeriesPlayer data = getGraph().getBarSeries();
      barData = new DataSeriesImpl(data.getBars(cfi), data.getBarSize(), data.getBarData(), data.getBarType(), instrumentData.getTicker());
      barData.setListener(this);
   }

   public void refreshPlots()
   {
      // Forces inputs and readiness to be checked again, re-wraps the settings and re-resolves the
      // instrument. It then updates an existing overlay scale, except for its chart settings,
      // which are kept.
      inputsValid = false;
      dataReady = false;

      if (study == null)
         return;
      wrapSettings();
      refreshInstrument();
      OverlayScale scale = getOverlayScale();
      if (scale == null)
         return;
      Plot plot = getPlot();
      scale.setFormatMK(plot.isFormatMK());
      scale.setMinTick(getMinTick());
      scale.setMaxPanelSize(getGraph().getMaxPanelSize());
      scale.setPanelSizeSum(getGraph().getPanelSizeSum());
      PlotConfig pc = getConfig().getPlotConfig(getStudyId());
      scale.setTopInset(pc == null ? plot.getTopInsetPixels() : pc.getTopInset());
      scale.setBottomInset(pc == null ? plot.getBottomInsetPixels() : pc.getBottomInset());
   }

   @Override
   public void onPanelChanged()
   {
      // After the superclass handles the panel change, the plot graphs are brought in line with
      // it.
      super.onPanelChanged();
      syncPlotWrappers();
   }

   public Map getPlotWrappers() { return plotWrappers; }

   /** Builds the map of plots by key. */
   public Map buildPlotMap()
   {
      // A LinkedHashMap keeps the order: the default plot, then the price plot when shown, then
      // the other keys in descriptor order. Overlay studies yield only the default entry.
      Map plotMap = new LinkedHashMap();
      RuntimeDescriptor rd = study.getRuntimeDescriptor();
      plotMap.put("__DEFAULT__", rd.getDefaultPlot());
      if (getStudyInfo().isOverlay())
         return plotMap;

      Plot pricePlot = rd.getPricePlot();
      boolean showPricePlot = rd.isPricePlotRequired();

      // If not required explicitly, enable it if there are drawings, etc.
      if (!showPricePlot)
      {
         // The checks stop at the first non-empty kind. Unlike syncPlotWrappers, this map does not
         // look at whether the price plot is enabled.
         if (!CollectionUtil.isEmpty(study.getFigures("__PRICE__")))
            showPricePlot = true;
         else if (!CollectionUtil.isEmpty(pricePlot.getBars()))
            showPricePlot = true;
         else if (!CollectionUtil.isEmpty(pricePlot.getIndicators()))
            showPricePlot = true;
         else if (!CollectionUtil.isEmpty(pricePlot.getPaths()))
            showPricePlot = true;
         else if (!CollectionUtil.isEmpty(pricePlot.getGuides()))
            showPricePlot = true;
         else if (!CollectionUtil.isEmpty(pricePlot.getHorizontalLines()))
            showPricePlot = true;
      }

      if (showPricePlot)
         plotMap.put("__PRICE__", pricePlot);
      for(String key : rd.getPlotKeys())
      {
         // The price and default keys were placed above, so they are skipped here to keep their
         // position and to avoid adding a hidden price plot.
         if (CollectionUtil.isEqual(key, "__PRICE__") || CollectionUtil.isEqual(key, "__DEFAULT__"))
            continue;
         plotMap.put(key, rd.getPlot(key));
      }
      return plotMap;
   }

   private void syncPlotWrappers()
   {
      // Brings the chart's graphs in line with the runtime descriptor. The price plot lives inside
      // the main graph, and each other enabled plot gets its own StudyGraph, stored in
      // plotWrappers under its key.
      Study study = this.study;
      Graph graph = getGraph();
      if (study == null || graph == null || graph.isDestroyed())
         return;
      CompositeGraph chart = graph.getChart();
      if (chart == null)
         return;
      PriceGraph mainGraph = chart.getMainGraph();
      ChartSettings settings = graph.getSettings3();
      if (mainGraph == null || settings == null)
         return;
      RuntimeDescriptor rd = study.getRuntimeDescriptor();
      // Update price graph
      {
         boolean showPricePlot = rd.isPricePlotRequired();
   
         // If not required explicitly, enable it if there are drawings, etc.
         if (!showPricePlot)
         {
            Plot pricePlot = rd.getPricePlot();
            PlotConfig pc = getConfig().getPlotConfig("__PRICE__");
            // A plot config, when present, decides whether the plot is enabled; otherwise the
            // plot's own flag does. A disabled price plot stays hidden even when it has content.
            if (pc == null ? !pricePlot.isEnabled() : !pc.isEnabled())
               showPricePlot = false;
            else if (!CollectionUtil.isEmpty(study.getFigures("__PRICE__")))
               showPricePlot = true;
            else if (!CollectionUtil.isEmpty(pricePlot.getBars()))
               showPricePlot = true;
            else if (!CollectionUtil.isEmpty(pricePlot.getIndicators()))
               showPricePlot = true;
            else if (!CollectionUtil.isEmpty(pricePlot.getPaths()))
               showPricePlot = true;
            else if (!CollectionUtil.isEmpty(pricePlot.getGuides()))
               showPricePlot = true;
            else if (!CollectionUtil.isEmpty(pricePlot.getHorizontalLines()))
               showPricePlot = true;
         }
         if (showPricePlot)
         {
            // On the first show the wrapper is created, filled and attached. Later calls refresh
            // indicators and layout, then repaint the main graph.
            if (pricePlotWrapper == null)
            {
               pricePlotWrapper = new PlotWrapper(this, "__PRICE__", mainGraph);
               pricePlotWrapper.refreshPlot();
               mainGraph.addPlotWrapper(pricePlotWrapper);
            }
            else
            {
               pricePlotWrapper.refreshPlot();
               pricePlotWrapper.updateIndicators();
               mainGraph.refreshIndicators();
               pricePlotWrapper.layoutPlot();
               mainGraph.repaintAll();
            }
         }
         else if (pricePlotWrapper != null)
         {
            // Hiding the price plot detaches its wrapper from the main graph.
            mainGraph.removePlotWrapper(pricePlotWrapper);
            pricePlotWrapper = null;
         }
      }
      // Update other plots
      {
         // Works on a copy of the descriptor's keys, dropping the default and price keys handled
         // above. Keys with no plot are dropped, and disabled ones are collected for removal.
         List keys = new ArrayList(rd.getPlotKeys());
         List disabledKeys = new ArrayList();
         keys.remove("__DEFAULT__");
         keys.remove("__PRICE__");
         // Iterates over a second copy because keys is modified inside the loop.
         for(String key : new ArrayList<String>(keys))
         {
            Plot plot = rd.getPlot(key);
            if (plot == null)
            {
               keys.remove(key);
               continue;
            }
   
            PlotConfig pc = getConfig().getPlotConfig(key);
            if (pc == null ? !plot.isEnabled() : !pc.isEnabled())
            {
               keys.remove(key);
               disabledKeys.add(key);
            }
         }

         boolean needsLayout = false;
         // Remove any disabled plot graphs
         if (plotWrappers != null)
         {
            for(String key : (List<String>)disabledKeys)
            {
               // Only disabled plots that still have a graph are removed from the chart, and each
               // removal requires a new layout.
               if (!plotWrappers.containsKey(key))
                  continue;
               PlotWrapper pw = (PlotWrapper)plotWrappers.get(key);
               if (pw != null)
                  chart.removeGraph(pw.getGraph());
               plotWrappers.remove(key);
               needsLayout = true;
            }
         }

         // Refresh existing plot graphs and create the missing ones
         for(String key : (List<String>)keys)
         {
            PlotWrapper pw = plotWrappers == null ? null : (PlotWrapper)plotWrappers.get(key);
            if (pw != null)
            {
               // An existing graph is reused: the wrapper is rebound to it, then refreshed, laid
               // out and repainted in place.
               StudyGraph psg = (StudyGraph)pw.getGraph();
               psg.setPlotWrapper(pw);
               pw.refreshPlot();
               pw.updateIndicators();
               psg.refreshIndicators();
               pw.layoutPlot();
               psg.repaintAll();
               continue;
            }
   
            // There is no graph attached to this wrapper so create one
            GraphConfig gc = new GraphConfig(com.melsanex.platform.common.Enums.Graph.STUDY, getStudyInfo().isStrategy());
            // The graph id is the study's unique id, an underscore and the plot key, so each plot
            // of a study gets its own id.
            gc.setId(StudyFactory.buildUniqueId(this.study, getConfig()) + "_" + key);
            gc.setSettings(chart.getAnalysis().getAnalysisSettings());
            StudyGraph sg = new StudyGraph(gc);
            sg.setSettings(chart.getSettings());
            pw = new PlotWrapper(this, key, sg);
            sg.setPlotWrapper(pw);

            // The map is created lazily on the first new plot graph.
            if (plotWrappers == null)
               plotWrappers = new HashMap();
            plotWrappers.put(key, pw);
            chart.addGraph(sg);
            needsLayout = true;
         }

         if (needsLayout)
         {
            // Layout and redraw run through UiThread.runOnFxThread, and only when a graph was
            // added or removed; a pure refresh repaints in place.
            UiThread.runOnFxThread(() -> {
               chart.layoutGraphs();
               chart.redraw();
            });
         }
      }
   }

   @Override
   public void onSettingsChanged()
   {
      // Order of steps: inputs are marked for a re-check and the instrument is re-resolved. The
      // series is reset and the data context invalidated, then the settings are re-wrapped and the
      // study recomputes from cleared state. Plots, range and figure layout follow.
      super.onSettingsChanged();

      inputsValid = false;
      refreshInstrument();
      if (barData != null)
      {
         barData.reset();
         dataContext.invalidate();
      }
      if (study != null && barData != null)
      {
         try
         {
            wrapSettings();
            study.clearState();
            study.onSettingsUpdated(dataContext);
            refreshFigures(false);
         }
         catch(Throwable ex){ logError(ex); }
      }
      syncPlotWrappers();
      updateRange();
      layoutFigures();
   }

   @Override
   public void disposePlots()
   {
      Graph g = getGraph();
      // Skipped entirely once the graph is destroyed, so the chart is not touched during its own
      // teardown.
      if (g == null || g.isDestroyed())
         return;
      if (pricePlotWrapper != null)
      {
         // pricePlotWrapper is cleared only when the data source is found; otherwise it stays set.
         PriceGraph pg = g.getChartDataSource();
         if (pg != null)
         {
            pg.removePlotWrapper(pricePlotWrapper);
            pricePlotWrapper = null;
         }
      }
      if (!CollectionUtil.isEmpty(plotWrappers))
      {
         // Check destroyed again
         if (g.isDestroyed())
            return;
         CompositeGraph chart = g.getChart();
         if (chart == null)
            return;
         // Every plot graph is removed from the chart, a single layout is scheduled afterwards,
         // and the map is emptied but kept.
         for(Object key : plotWrappers.keySet())
         {
            PlotWrapper sgw = (PlotWrapper)plotWrappers.get(key);
            if (sgw != null)
               chart.removeGraph(sgw.getGraph());
         }
         if (!g.isDestroyed())
         {
            UiThread.runOnFxThread(() -> {
               chart.layoutGraphs();
               chart.redraw();
            });
         }
         plotWrappers.clear();
      }
   }

   private void updateInputsValid()
   {
      // Cached: the check runs only while inputsValid is false. Any GraphInput in the settings
      // that is not valid for this graph makes the result false; other input types do not count.
      if (inputsValid || getStudy() == null)
         return;

      boolean valid = true;
      for(String key : getStudy().getSettings().getInputs())
      {
         Object obj = getStudy().getSettings().getInput(key);
         if (obj instanceof GraphInput && !((GraphInput)obj).isValidFor(getGraph()))
            valid = false;
      }
      inputsValid = valid;
   }

   /************************************** DataSeriesListener **************************************/

   /** The graph hands its figures the bars and the range shown: a study takes them as its data. */
   @Override
   public void setBars(List bars, BarSize barSize, int first, int last) { setData2(bars, barSize, first, last); }

   @Override
   public void setVisibleRange(int first, int last) { onDataMoved(first, last); }

   /**
    * Main data entry point. It decides between a new series (init), a full recompute (full or
    * needsFullUpdate) and an incremental update, and attaches data for the study's extra
    * instruments. It then stores the visible window and, once data is ready, runs the matching
    * study callback.
    */
   @Override
   public void setData2(List bars, BarSize barSize, int startIndex, int endIndex)
   {
      if (destroyed)
         return;

      SeriesPlayer series = getGraph().getBarSeries();
      MWInstrument currentInstrument = getConfig().getInstrument();

      // The study uses another instrument than the chart: map the indexes onto its bars
      if (!isPrimaryInstrument())
      {
         // The chart's indexes refer to its own bars, so they are translated by time onto this
         // instrument's bars.
         bars = series.getBars(currentInstrument);
         startIndex = findStartIndex(bars, startIndex);
         endIndex = findEndIndex(bars, endIndex);
      }

      if (CollectionUtil.isEmpty(bars) || destroyed)
      {
         // With no bars, readiness is cleared and no other state changes. The destroyed check is
         // repeated after the bar lookup above.
         dataReady = false;
         return;
      }

      updateInputsValid();

      boolean init = false;
      boolean full = false;
      boolean update = false;
      // The chart's series player is given to the data context once, on the first call.
      if (dataContext.getSeriesPlayer() == null)
         dataContext.setSeriesPlayer(series);

      // A bar size change invalidates the data context; the series itself is rebuilt just below.
      if (!CollectionUtil.isEqual(barSize, this.barSize))
         dataContext.invalidate();

      // When the config has its own bar type, candlestick is used; otherwise the chart's current
      // bar type is used.
      com.melsanex.platform.common.Enums.BarType barType = com.melsanex.platform.common.Enums.BarType.CANDLESTICK;
      if (!getConfig().hasOwnBarType())
         barType = getGraph().getSettings3().getBarType();

      // Create a new data series when the bar size, bar data, bar type or instrument has changed
      if (barData == null || !CollectionUtil.isEqual(barSize, this.barSize) || barData.barData != getGraph().getSettings3().getBarData() || barData.getBarType() != barType
            || (currentInstrument != null && !barData.hasSameSymbol(currentInstrument)))
      {
         init = true;
         // A changed bar size, bar data, bar type or symbol builds a new series on the data
         // context's ticker. Setting init then starts the study over below.
         barData = new DataSeriesImpl(bars, barSize, getGraph().getSettings3().getBarData(), barType, (Ticker)dataContext.getInstrument());
         barData.setListener(this);
      }
      else
      {
         // These are the new bars that we want to update
         List newBars = bars;
         // Determine if first or last has changed
         if (((Bar)newBars.get(0)).getTime() != barData.getStartTime(0))
            full = true;
         // A reload: other bars stand where the series holds values (its last bar that both have is another)
         else if (newBars.get(Math.min(newBars.size(), barData.size()) - 1) != barData.getBars().get(Math.min(newBars.size(), barData.size()) - 1))
            full = true;
         else if (((Bar)newBars.get(bars.size() - 1)).getTime() > barData.getStartTime(barData.size() - 1))
            update = true;
         // Example of the decision above: the series holds 98 bars and the new list 100, with the
         // same first time. Bar 97 is compared as an object, and a different object means a
         // reload, so full is set. If it is the same object, a last-bar time later than the
         // series' last start time means bars were appended, so update is set. When neither
         // differs, all flags stay false and no study callback runs below.
         barData.setBars(bars, barSize);
      }

      // The visible window is set on the series before the data context syncs its bars.
      barData.setStartIndex(startIndex);
      barData.setEndIndex(endIndex);
      dataContext.syncBars();

      if (hasOtherInstruments())
      {
         // Each extra instrument of the study gets a list aligned to the primary bars by time. The
         // primary instrument, matched by reference, and unknown or unregistered instruments are
         // skipped.
         for(Instrument instrument : getStudy().getInstruments())
         {
            if (instrument == null)
               continue;
            MWInstrument is = ((Ticker)instrument).getInstrument();
            if (is == getPrimaryInstrument())
               continue;
            if (is == null)
            {
               CollectionUtil.LOG.warning("StudyWrapper::setData() instrument not found: "+instrument);
               continue;
            }
            if (!series.hasInstrument(is))
            {
               CollectionUtil.LOG.warning("StudyWrapper::setData() instrument not setup for DataManager: "+is);
               continue;
            }
            // Alignment example: primary bars at times t1, t2 and t3, where the extra instrument
            // has only a bar at t2, give the list [null, bar, null].
            List iData = new ArrayList();
            boolean hasAnyNonNullBar = false;
            for(Bar bar : (List<Bar>)bars)
            {
               Bar ib = series.getBar(is, bar.getTime());
               if (ib != null)
                  hasAnyNonNullBar = true;
               iData.add(ib);
            }
            // The first attachment of an instrument's data forces a full recompute. A list that is
            // all nulls is not attached at all.
            if (CollectionUtil.isEmpty(barData.getInstrumentData(instrument)))
               full = true;
            if (hasAnyNonNullBar)
               barData.setInstrumentData(iData, instrument);
            // The instrument may have no bars at all (all nulls)
         }
      }

      this.bars = bars;
      this.barSize = barSize;
      if (this.bars != null)
      {
         // The start index is clamped into the bar list, while the end index is only raised to 0.
         // An end index past the list falls back below to the start bar's time.
         if (startIndex >= this.bars.size())
            startIndex = this.bars.size() - 1;
         if (startIndex < 0)
            startIndex = 0;
         if (endIndex < 0)
            endIndex = 0;
      }
      visibleStartIndex = startIndex;
      visibleEndIndex = endIndex;
      dataContext.setBarData(barData);
      visibleStartTime = ((Bar)this.bars.get(startIndex)).getTime();
      if (endIndex >= 0 && endIndex < this.bars.size())
         visibleEndTime = ((Bar)this.bars.get(endIndex)).getEndTime();
      else
         visibleEndTime = visibleStartTime;

      // Readiness is recomputed against the new series before any study callback runs.
      dataReady = false;

      if (!isDataReady())
         return;

      try
      {  
         // A new series starts the study over with onNewDataSeries. A full recompute clears state
         // and calls onDataSeriesUpdated, while an update calls it without clearing. Pending
         // signals are flushed after any of these, and also when none ran.
         if (init)
         {
            barData.reset();
            dataContext.reset();
            study.clearState();
            study.onNewDataSeries(dataContext);
         }
         else if (full || needsFullUpdate)
         {
            barData.reset();
            dataContext.reset();
            study.clearState();
            study.onDataSeriesUpdated(dataContext);
            needsFullUpdate = false;
         }
         else if (update)
         {
            study.onDataSeriesUpdated(dataContext);
         }
         flushSignals();
         refreshFigures(false);
      } catch(Throwable ex){ logError(ex); }

      updateRange();
   }

   private int findStartIndex(List bars, int startIndex)
   {
      // Maps the chart's start index onto another instrument's bars using the start time of the
      // chart bar at that index. The chart index is clamped into range, and 0 is returned when
      // data is missing or findBarIndex finds no bar.
      Graph g = getGraph();
      if (g == null || CollectionUtil.isEmpty(bars))
         return 0;

      List gbars = g.getBarModels();
      if (CollectionUtil.isEmpty(gbars))
         return 0;

      if (startIndex >= gbars.size()) startIndex = gbars.size() - 1;
      if (startIndex < 0) startIndex = 0;

      int index = BarSizeUtil.findBarIndex(bars, ((Bar)gbars.get(startIndex)).getTime());
      if (index < 0) index = 0;
      return index;
   }

   private int findEndIndex(List bars, int endIndex)
   {
      // Uses the chart bar's end time, and turns a negative or out-of-range result into the last
      // bar. Example: with 50 chart bars, endIndex 60 becomes chart bar 49; if its end time has no
      // match among 30 bars, the result is 29.
      Graph g = getGraph();
      if (g == null || CollectionUtil.isEmpty(bars))
         return 0;

      List gbars = g.getBarModels();
      if (CollectionUtil.isEmpty(gbars))
         return 0;

      if (endIndex >= gbars.size()) endIndex = gbars.size() - 1;
      // A negative end index returns 0 directly, without a lookup.
      if (endIndex < 0) return 0;

      int index = BarSizeUtil.findBarIndex(bars, ((Bar)gbars.get(endIndex)).getEndTime());
      if (index < 0 || index >= bars.size()) index = bars.size() - 1;
      if (index < 0) index = 0;
      return index;
   }

   @Override
   public void onDataMoved(int startIndex, int endIndex)
   {
      // A scroll or zoom only moves the visible window of the existing series. Nothing is
      // recomputed, but onDataSeriesMoved lets the study react to the new window.
      if (CollectionUtil.isEmpty(bars))
         return;

      if (!isDataReady())
         return;

      Graph g = getGraph();
      List bars = this.bars;
      if (g == null || bars == null)
         return;

      // The study uses another instrument than the chart: map the indexes onto its bars
      if (!isPrimaryInstrument())
      {
         // The translation runs over the study's stored bars, which are this instrument's bars
         // when it is not the primary one.
         startIndex = findStartIndex(bars, startIndex);
         endIndex = findEndIndex(bars, endIndex);
      }

      long now = ServiceHome.getCurrentTime();

      visibleStartIndex = startIndex;
      visibleEndIndex = endIndex;
      // Clamp example: with 10 bars, start -3 and end 15 become 0 and 9.
      if (visibleStartIndex >= bars.size())
         visibleStartIndex = bars.size() - 1;
      if (visibleStartIndex < 0)
         visibleStartIndex = 0;
      if (visibleEndIndex >= bars.size())
         visibleEndIndex = bars.size() - 1;
      if (visibleEndIndex < 0)
         visibleEndIndex = 0;
      visibleStartTime = ((Bar)bars.get(visibleStartIndex)).getTime();
      visibleEndTime = ((Bar)bars.get(visibleEndIndex)).getEndTime();

      // hasFutureBars is set when the visible end lies past the service's current time.
      if (visibleEndTime > now)
         hasFutureBars = true;
      else
         hasFutureBars = false;

      barData.setStartIndex(visibleStartIndex);
      barData.setEndIndex(visibleEndIndex);
      dataContext.syncBars();

      try
      {
         study.onDataSeriesMoved(dataContext);
      } catch(Throwable ex){ logError(ex); }

      updateRange();
      refreshFigures(false);
   }

   /************************************** End DataSeriesListener **************************************/

   public void queueSignal(Object signal)
   {
      // Signals are queued only while the strategy is active. Signals sent while it is inactive,
      // dormant or transitioning are dropped, and a signal equal to one already waiting is not
      // added again.
      if (drawContext == null || destroyed)
         return;
      if (getStudyInfo().isStrategy() && isStrategyActive())
      {
         synchronized(pendingSignals)
         {
            if (pendingSignals.contains(signal))
               return;
            pendingSignals.add(signal);
         }
      }
   }

   @Override
   public void barClosed(Bar bar)
   {
      // The study runs first on the data context, inside a figure update. For strategies, sessions
      // are then checked, and only an active strategy gets the order context's onBar, the pending
      // signals and onBarClose on the order context, in that order.
      if (drawContext == null || destroyed)
         return;

      if (!isDataReady())
         return;

      // The begin and end calls are paired in finally, so a failing study call still closes both
      // the update and the figure update.
      dataContext.beginUpdate();
      try
      {
         study.beginFigureUpdate();
         study.onBarClose(dataContext);
      } catch(Throwable ex){ logError(ex); }
      finally
      {
         study.endFigureUpdate();
         dataContext.endUpdate();
      }

      StudyInfo si = getStudyInfo();
      if (si != null && si.isStrategy() && !transitioning)
         {
         updateSessionState();
         if (!isStrategyActive())
         {
            // An inactive or dormant strategy drops its queued signals rather than delivering them
            // later.
            clearSignals();
            return;
         }
         try
         {
            orderContext.onBar();
            flushSignals();
            study.onBarClose(orderContext);
         }
         catch(Throwable ex){ logError(ex); }
         // The order panel is refreshed only while a position is open.
         if (getPositionQuantity() != 0.0f)
            refreshOrderPanel();
      }
   }

   /**
    * Checks to see if the active session has ended.
    * Updates if there is one.
    * Call methods on study accordingly
    * 
    */
   private void updateSessionState()
   {
     // With sessions enabled, an ACTIVE strategy whose current time reaches the start of day plus
     // the session end offset becomes DORMANT and gets onSessionEnded. A DORMANT strategy becomes
     // ACTIVE when findActiveSession matches. Example: with start of day S and end offset 500, the
     // strategy stays active at S+499 and ends at S+500.
     if (!sessionsEnabled)
        return;
     if (sessionCheckInProgress) // Guard against reentrant calls
       return;
     sessionCheckInProgress = true;
     try
     {
       TimeFrame session = activeSession;
       if (study.getState() == Enums.StrategyState.ACTIVE && session != null)
       { // Going to check to see if the bar is outside the session time, if so stop the strategy
         // With no time zone in the settings, the application default zone decides the start of
         // day.
         TimeZone tz = getSettings().getTimeZone();
         if (tz == null)
           tz = AppSettings.getDefaultTimeZone();
         long now = ((DataContextImpl)dataContext).getCurrentTime();
         long nowSod = CollectionUtil.getStartOfDay(now, tz);
         if (now >= nowSod + session.getEndTime())
         { // Time has ended
           study.setState(Enums.StrategyState.DORMANT);
           // onSessionEnded receives the ending session before activeSession is cleared.
           study.onSessionEnded(orderContext, activeSession);
           activeSession = null;
         }
       }
       else if (study.getState() == Enums.StrategyState.DORMANT)
       { // DORMANT so we are going to see if we have entered a session
         TimeFrame tf = findActiveSession(((DataContextImpl)dataContext).getCurrentTime());
         if (tf != null)
         { // Entered the next active session
           // While transitioning is set, isStrategyActive() returns false and the bar callbacks skip their
           // strategy steps. This keeps onSessionStarted from re-entering the session logic
           // through a nested bar event.
           transitioning = true;
           try
           {
             study.setState(Enums.StrategyState.ACTIVE);
             activeSession = tf;
             study.onSessionStarted(orderContext, activeSession);
           }
           finally
           {
             transitioning = false;
           }
         }
       }
     }
     finally
     {
       sessionCheckInProgress = false;
     }
   }

   public void tickReceived(Tick2 tick)
   {
      // Ticks reach the study only when data is ready and the config enables updates. Strategies
      // get no order-context call from ticks in this method.
      DataContextImpl dc = dataContext;
      if (dc == null || destroyed)
         return;

      if (!isDataReady())
         return;

      if (!getConfig().isUpdateEnabled())
         return;

      dc.beginUpdate();
      try
      {
         study.onTick((DataContext)dataContext, tick);
      } 
      catch(Throwable ex)
      {
         logError(ex);
      }
      finally
      {
         dc.endUpdate();
      }
   }

   public void barUpdated(Bar lastBar, boolean allowUpdate)
   {
      // Live update of the last bar. With updates disabled, only order extremes and the panel are
      // refreshed. barUpdating drops a nested call that arrives while one is running, for example
      // through refreshBar from a study callback.
      DataContextImpl dc = dataContext;
      OrderContextImpl orderContext = this.orderContext;
      if (drawContext == null || destroyed || dc == null)
         return;

      if (!isDataReady())
         return;

      if (!getConfig().isUpdateEnabled())
      {
         if (orderContext != null)
            orderContext.updateExtremes();
         if (getPositionQuantity() != 0.0f)
            refreshOrderPanel();
         return;
      }

      if (barUpdating)
         return;
      barUpdating = true;

      try
      {
         dc.beginUpdate();
         try
         {
            study.beginFigureUpdate();
            study.onBarUpdate(dc);
         } catch(Throwable ex){ logError(ex); }
         finally
         {
            study.endFigureUpdate();
            dc.endUpdate();
         }

         StudyInfo si = getStudyInfo();
         // This return still runs the finally below, so non-strategy studies also get range and
         // layout updates when allowUpdate is set.
         if (si == null || !si.isStrategy() || transitioning)
            return;

         updateSessionState();
         if (!isStrategyActive())
         {
            clearSignals();
            return;
         }
         try
         {
            // Extremes are updated before signals are flushed and before the strategy's own
            // onBarUpdate.
            orderContext.updateExtremes();
            flushSignals();
            study.onBarUpdate(orderContext);
         } catch(Throwable ex){ logError(ex); }
         if (getPositionQuantity() != 0.0f)
            refreshOrderPanel();
      }
      finally
      {
         // Range and figure layout follow both study passes; callers passing false skip them. The
         // guard is released last.
         if (allowUpdate)
         {
            updateRange();
            layoutFigures();
         }
         barUpdating = false;
      }
   }

   @Override
   public void barOpened(Bar bar)
   {
      // Same shape as barUpdated, but without the reentrancy guard or the layout step. The
      // strategy part calls the order context's onTick before flushing signals and calling
      // onBarOpen.
      if (!isDataReady())
         return;

      if (!getConfig().isUpdateEnabled())
      {
         if (orderContext != null)
            orderContext.updateExtremes();
         if (getPositionQuantity() != 0.0f)
            refreshOrderPanel();
         return;
      }

      dataContext.beginUpdate();
      try
      {
         study.beginFigureUpdate();
         study.onBarOpen(dataContext);
      } catch(Throwable ex){ logError(ex); }
      finally
      {
         study.endFigureUpdate();
         dataContext.endUpdate();
      }

      StudyInfo si = getStudyInfo();
      if (si != null && si.isStrategy() && !transitioning)
      {
         updateSessionState();
         if (!isStrategyActive())
         {
            clearSignals();
            return;
         }
         try
         {
            orderContext.onTick();
            flushSignals();
            study.onBarOpen(orderContext);
         } catch(Throwable ex){ logError(ex); }
         if (getPositionQuantity() != 0.0f)
            refreshOrderPanel();
      }
   }

   @Override
   public void refreshBar()
   {
      // Runs a bar update with layout and no bar argument.
      barUpdated(null, true);
   }

   private void flushSignals()
   {
      // Delivers queued signals in arrival order to onSignal on the order context. The finally
      // empties the queue and clears signalsInProgress whether or not a signal throws.
      synchronized(pendingSignals)
      {
         if (pendingSignals.isEmpty())
            return;
         // The lock is reentrant, so the same thread reaches this check from inside onSignal. A
         // nested flush reports itself on stderr with a stack dump and leaves the queue to the
         // outer loop.
         if (signalsInProgress)
         {
            System.err.println("StudyWrapper::notifySignalsInProgress! ");
            CollectionUtil.dumpStack();
            return;
         }
         signalsInProgress = true;
         try
         {
            for(int i = 0; i < pendingSignals.size(); i++)
               study.onSignal(orderContext, pendingSignals.get(i));
         }
         finally
         {
            pendingSignals.clear();
            signalsInProgress = false;
         }
      }
   }

   private void clearSignals()
   {
      synchronized(pendingSignals)
      {
         pendingSignals.clear();
      }
   }

   private void refreshOrderPanel()
   {
      if (orderPanel == null)
         return;
      orderPanel.update();
   }

   /**
    * Used to reset all data in this study and call onSettingsUpdated.
    */
   public void resetState()
   {
      // Clears the series, the data context and the inherited value, layout and bar-layout caches.
      // The study then recomputes through onSettingsUpdated, and readiness is cleared last so the
      // next event checks data again.
      try
      {
         if (barData != null)
            barData.reset();
         if (dataContext != null)
            dataContext.reset();
         if (valueCache != null)
            valueCache.clear();
         if (layoutCache != null)
            layoutCache.clear();
         if (barLayouts != null)
            barLayouts.clear();
         if (study != null)
         {
            study.clearState();
            study.onSettingsUpdated(dataContext);
         }
         refreshFigures(false);
         dataReady = false;
      } catch(Throwable ex){ logError(ex); }
   }

   /**
    * Used to apply a new configuration to this study.
    */
   public void applySettings(StudyConfig config)
   {
      super.applySettings(config);
      // New settings may require other data, so readiness must be checked again on the next event.
      dataReady = false;
   }

   @Override
   public String getStudyName()
   {
      // The display name is the same unique id that syncPlotWrappers uses as the prefix of plot
      // graph ids.
      return StudyFactory.buildUniqueId(study, getConfig());
   }

   public void activateStrategy()
   {
      StudyInfo si = getStudyInfo();
      // Skipped for non-strategies and for an already active strategy. transitioning is set first,
      // so bar events arriving during onActivate or onSessionStarted skip their strategy steps.
      if (si == null || !si.isStrategy() || isStrategyActive())
         return;

      transitioning = true;

      sessionsEnabled = false;
      // Sessions count only for studies that support them on an intraday bar size, and only when
      // at least one configured session is enabled.
      if (si.isSupportsSessions() && dataContext.getDataSeries().getBarSize().isIntraday())
      {
         for(TimeFrame tf : getSettings().getSessions())
         {
            if (tf.isEnabled())
            {
               sessionsEnabled = true;
               break;
            }
         }
      }
      try
      {
         // Positions are cleared and the entry state reset before the new state is set. onActivate
         // then runs, followed by onSessionStarted when the current time falls inside a session.
         orderContext.clearPositions();
         study.setEntryState(Enums.EntryState.NONE);
         TimeFrame tf = null;
         if (sessionsEnabled)
         {
            tf = findActiveSession(((DataContextImpl)dataContext).getCurrentTime());
            // With sessions, the strategy starts ACTIVE only inside a session; otherwise it is
            // DORMANT, so updateSessionState can start it later.
            study.setState(tf == null ? Enums.StrategyState.DORMANT : Enums.StrategyState.ACTIVE);
         }
         else
            study.setState(Enums.StrategyState.ACTIVE);
         study.onActivate(orderContext);

         if (tf != null)
         {
            activeSession = tf;
            study.onSessionStarted(orderContext, activeSession);
         }
      }
      catch(Throwable ex){ logError(ex); }
      finally
      {
         transitioning = false;
      }
   }

   /**
    * Method will determine if a session is currently active, and if so will return that session.
    * Otherwise null is returned.
    * 
    * @param time the time to check
    * @return The <code>TimeFrame</code> of the active session or null if there is none.
    */
   private TimeFrame findActiveSession(long time)
   {
      // A session matches when the start of day plus its start offset is at or before the time,
      // and the time is before the start of day plus its end offset. Both bounds must also lie
      // inside the instrument's trading hours, using regular hours unless the chart shows extended
      // data. Example: offsets 100 and 500 match at S+300 but not at S+500. The first enabled
      // match wins.
      if (!studyInfo.isSupportsSessions() || !sessionsEnabled)
         return null;

      Settings settings = getSettings();
      TimeZone tz = settings.getTimeZone();
      if (tz == null)
         tz = AppSettings.getDefaultTimeZone();
      long sod = CollectionUtil.getStartOfDay(time, tz);
      MWInstrument instrument = getPrimaryInstrument();
      boolean rth = !getGraph().getSettings3().isExtendedData();
      
      for(TimeFrame tf : settings.getSessions())
      {
         if (!tf.isEnabled())
            continue;
         long start = sod + (tf.getStartTime());
         if (time < start)
            continue;
         long end = sod + (tf.getEndTime());
         if (time < end)
         // Check start and end time to make sure it's open
         if (instrument.isInsideTradingHours(start, rth) && instrument.isInsideTradingHours(end, rth))
         {
            return tf;
         }
      }
      return null;
   }

   public void deactivateStrategy()
   {
      StudyInfo si = getStudyInfo();
      // Unlike activation, this runs even when the strategy is already inactive. It ends the
      // session, calls onDeactivate, resets P&L and entry state, and marks the study INACTIVE.
      if (si == null || !si.isStrategy())
         return;
      try
      {
         transitioning = true;
         activeSession = null;
         study.onDeactivate(orderContext);
         orderContext.resetPnL();
         study.setEntryState(Enums.EntryState.NONE);
         study.setState(Enums.StrategyState.INACTIVE);
         orderPanel.update();
      }
      catch(Throwable ex){ logError(ex); }
      finally
      {
         transitioning = false;
      }
   }

   public boolean isInactive() {
      // Reports false while a transition runs, even if the state is already INACTIVE.
      if (transitioning)
         return false;
      return study == null ? false : study.getState() == Enums.StrategyState.INACTIVE;
   }

   /** Whether the strategy runs (neither while it changes state). */
   public boolean isStrategyActive() {
      if (transitioning)
         return false;
      return study == null ? false : study.getState() == Enums.StrategyState.ACTIVE;
   }

   public void cancelAllOrders()
   {
      // Cancels working orders and stops the strategy without closing any position.
      if (study == null || orderContext == null) return;
      try
      {
         orderContext.cancelOrders();
         study.setState(Enums.StrategyState.INACTIVE);
         study.setEntryState(Enums.EntryState.NONE);
      }
      catch(Throwable ex){ logError(ex); }
   }

   public void resetStrategyOrders()
   {
      // Resets the order context, lets the study react, and requests a full recompute on the next
      // setData2.
      try
      {
         orderContext.reset();
         study.onReset(orderContext);
         needsFullUpdate = true;
      }
      catch(Throwable ex){ logError(ex); }
   }

   public void closeStrategyPosition()
   {
      // Acts only with an open position: it cancels working orders, closes at market and stops the
      // strategy.
      if (orderContext == null) return;
      try
      {
         float pos = orderContext.getPositionAsFloat();
         if (pos != 0)
         {
            orderContext.cancelOrders();
            orderContext.closeAtMarket();
            study.setState(Enums.StrategyState.INACTIVE);
            study.setEntryState(Enums.EntryState.NONE);
         }
      }
      catch(Throwable ex){ logError(ex); }
   }

   public void enterNow()
   {
      try
      {
         // Hands the study the order context for an immediate entry; errors are logged, not
         // thrown.
         study.onEnterNow(orderContext);
      }
      catch(Throwable ex){ logError(ex); }
   }

   public double getTotalRealizedPnL()
   {
      if (orderContext == null)
         return 0;
      return orderContext.getTotalRealizedPnL();
   }

   public double getTargetPnL()
   {
      // Expected P&L at the target, in base currency. When the study has a target price, it is
      // applied to the whole position. Otherwise it is the sum over working limit orders on the
      // closing side, buys for a short and sells for a long, each valued from the average entry
      // price to its limit at its own quantity, with short results negated. Flat or no orders give
      // 0.
      if (orderContext == null)
         return 0;
      float pos = orderContext.getPositionAsFloat();
      if (pos == 0)
         return 0;

      if (study.getTargetPrice() != null)
         return orderContext.convertToBaseCurrency(orderContext.calcPnl(orderContext.getAvgEntryPrice(), study.getTargetPrice().floatValue(), pos));

      List<Order> orders = orderContext.getActiveOrders();
      if (CollectionUtil.isEmpty(orders))
         return 0;

      if (pos < 0)
      {
         float pnl = 0f;
         for(Order order : orders)
            if (order.isBuy() && order.getType() == Enums.OrderType.LIMIT)
               pnl += orderContext.calcPnl(orderContext.getAvgEntryPrice(), order.getLimitPrice().floatValue(), order.getQuantityAsFloat()) * -1;
         return orderContext.convertToBaseCurrency(pnl);
      }
      else
      {
         float pnl = 0f;
         for(Order order : orders)
            if (order.isSell() && order.getType() == Enums.OrderType.LIMIT)
               pnl += orderContext.calcPnl(orderContext.getAvgEntryPrice(), order.getLimitPrice().floatValue(), order.getQuantityAsFloat());
         return orderContext.convertToBaseCurrency(pnl);
      }
   }

   public double getStopPnL()
   {
      // Same scheme as getTargetPnL, using the study's stop price when set; otherwise it sums
      // closing-side stop and trailing orders at their stop prices. The sum is kept in double.
      if (orderContext == null)
         return 0;
      float pos = orderContext.getPositionAsFloat();
      if (pos == 0)
         return 0;

      if (study.getStopPrice() != null)
         return orderContext.convertToBaseCurrency(orderContext.calcPnl(orderContext.getAvgEntryPrice(), study.getStopPrice().floatValue(), pos));

      List<Order> orders = orderContext.getActiveOrders();
      if (CollectionUtil.isEmpty(orders))
         return 0;

      if (pos < 0)
      {
         double pnl = 0;
         for(Order order : orders)
            if (order.isBuy() && CollectionUtil.isAnyOf(order.getType(), Enums.OrderType.STOP, Enums.OrderType.TRAIL))
               pnl += orderContext.calcPnl(orderContext.getAvgEntryPrice(), order.getStopPrice().floatValue(), order.getQuantityAsFloat()) * -1;
         return orderContext.convertToBaseCurrency(pnl);
      }
      else
      {
         double pnl = 0;
         for(Order order : orders)
            if (order.isSell() && CollectionUtil.isAnyOf(order.getType(), Enums.OrderType.STOP, Enums.OrderType.TRAIL))
               pnl += orderContext.calcPnl(orderContext.getAvgEntryPrice(), order.getStopPrice().floatValue(), order.getQuantityAsFloat());
         return orderContext.convertToBaseCurrency(pnl);
      }
   }

   public List getInstruments3()
   {
      // The data context's ticker comes first, then each distinct instrument named in the study
      // settings. This order decides which position getPositionQuantity and getAvgEntryPriceText
      // report.
      List instruments = new ArrayList();
      instruments.add((Ticker)dataContext.getInstrument());
      for(String key : getStudy().getSettings().getInstruments())
      {
         Ticker instr = (Ticker)getStudy().getSettings().getInstrument(key);
         if (instr != null && !instruments.contains(instr))
            instruments.add(instr);
      }
      return instruments;
   }

   public float getPositionQuantity()
   {
      // Returns the first non-zero position in getInstruments3 order, or 0 when all are flat or
      // there is no order context.
      if (orderContext == null)
         return 0;

      List<Ticker> instruments = getInstruments3();
      for(Ticker instr : instruments)
      {
         float pos = orderContext.getPositionAsFloat(instr);
         if (pos != 0.0f)
            return pos;
      }
      return 0;
   }

   public String getAvgEntryPriceText()
   {
      if (orderContext == null)
         return "";

      // The first non-zero average entry price is formatted by its own ticker's price format.
      List<Ticker> instruments = getInstruments3();
      for(Ticker instr : instruments)
      {
         float avgPrice = orderContext.getAvgEntryPrice(instr);
         if (avgPrice != 0.0f)
            return instr.formatPrice(avgPrice);
      }
      return "";
   }

   public double getRealizedPnL()
   {
      if (orderContext == null)
         return 0;
      return orderContext.getRealizedPnL();
   }

   public double getUnrealizedPnL()
   {
      if (orderContext == null)
         return 0;
      return orderContext.getUnrealizedPnL();
   }

   public void setOrderPanel(OrderPanel orderPanel) {
      this.orderPanel = orderPanel;
   }

   public OrderPanel getOrderPanel() { return orderPanel; }

   @Override
   public String getStudyType()
   {
      // Label example: study label X, with a config instrument and a bar size that both differ
      // from the chart's, gives "X <symbol> [<bar size>]". The instrument and bar size are
      // compared by reference. Errors are logged and give an empty string.
      StudyConfig config = getConfig();
      if (config == null)
         return "";
      try
      {
         updateInputsValid();
         if (study == null)
            return "";
         String lbl = study.getLabel();
         MWInstrument instr = config.getInstrument();
         if (instr != null && instr != getGraph().getInstrument3())
            lbl += " "+instr.getSymbolDisplay();
         BarSize bs = config.getBarSize();
         if (bs != null && bs != dataContext.getChartBarSize())
            lbl += " ["+bs+"]";

         return lbl;
      }
      catch(Throwable ex){ logError(ex); }
      return "";
   }

   @Override
   public String toString()
   {
      return getStudyType();
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      // Three property names from the study are handled. "figures" refreshes figures with layout
      // and the time axis, "rangeUpdated" updates the range and refreshes the graph if visible,
      // and "redraw" recomputes and repaints all of the graph's studies; other names are ignored.
      if (evt == null || study == null)
         return;
      if (CollectionUtil.isEqual(evt.getPropertyName(), "figures"))
      {
         refreshFigures(true);
         updateTimeAxis();
      }
      if (CollectionUtil.isEqual(evt.getPropertyName(), "rangeUpdated"))
      {
         updateRange();
         getGraph().refreshIfVisible();
      }
      if (CollectionUtil.isEqual(evt.getPropertyName(), "redraw"))
      {
         getGraph().updateAllStudies();
         getGraph().repaintAll();
      }
   }

   @Override
   public boolean supportsDrawing() { return true; }

   @Override
   StudyDefaults getStudyDefaults() { return wrapperHelper; }

   InstrumentHolder getInstrumentData() { return instrumentData; }

   private void refreshFigures(boolean fireEvent)
   {
      // Rebuilds the figure lists from the study's visible figures, splitting resize points, used
      // by findResizePoint, from drawn figures. Every plot wrapper is then refreshed; with
      // fireEvent, plots and figures are also laid out.
      try
      {
         Study study = this.study;
         if (study == null)
            return;

         List figures = new ArrayList();
         List resizePoints = new ArrayList();

         for(Figure figure : study.getFigures())
         {
            if (figure == null || !figure.isVisible(drawContext))
               continue;
            if(figure instanceof ResizePoint)
               resizePoints.add((ResizePoint)figure);
            else
               figures.add(figure);
         }

         this.resizePoints = resizePoints;
         this.figures = figures;
         if (pricePlotWrapper != null)
         {
            pricePlotWrapper.refreshPlot();
            if (fireEvent)
               pricePlotWrapper.layoutPlot();
         }
         if (plotWrappers != null)
         {
            // Iterates over a copy of the wrappers, so changes to plotWrappers during a refresh do
            // not disturb the loop.
            for(PlotWrapper plotWrapper : new ArrayList<PlotWrapper>(plotWrappers.values()))
            {
               if (plotWrapper == null)
                  continue;
               plotWrapper.refreshPlot();
               if (fireEvent)
                  plotWrapper.layoutPlot();
            }
         }
         if (fireEvent)
            layoutFigures();
      } catch(Throwable ex){ logError(ex); }
   }

   /** Checks whether all data required by this study is available. */
   private boolean isDataReady()
   {
      // Once true, the result is cached. It needs settings, a data context and a series with data.
      // Every study instrument plus the config's instrument, except the primary, must have data in
      // the series, and a null instrument means not ready. Each available bar size must also have
      // a series with data.
      if (dataReady)
         return true;
      if (getSettings() == null)
         return false;
      DataContext dc = dataContext;
      if (dc == null)
         return false;
      DataSeriesImpl dataSeries = barData;
      if (dataSeries == null)
         return false;
      if (!dataSeries.hasData())
         return false;

      List<Instrument> instruments = study.getInstruments();
      MWInstrument cfgi = getConfig().getInstrument();
      if (cfgi != null)
      {
         // The configured instrument is checked as its live ticker and added to the list only when
         // absent.
         Ticker cfti = LiveTicker.get(cfgi);
         if (!instruments.contains(cfti))
            instruments.add(cfti);
      }

      Instrument ldsi = LiveTicker.get(getPrimaryInstrument());
      if (!CollectionUtil.isEmpty(instruments))
      {
         for(Instrument instrument : instruments)
         {
            if (instrument == null)
               return false;
            if (instrument.equals(ldsi)) // Skip the main instrument
               continue;
            if (!dataSeries.hasData(instrument))
               return false;
         }
      }

      List barSizes = getAvailableBarSizes();
      if (!CollectionUtil.isEmpty(barSizes))
      {
         for(Object b : barSizes)
         {
            BarSize bs = (BarSize)b;
            DataSeries ds = dc.getDataSeries(bs);
            if (ds == null || !ds.hasData())
               return false;
         }
      }
      dataReady = true;
      return true;
   }

   private void wrapSettings()
   {
      // The study ends up with the config's settings wrapped in a StudySettingsWrapper that also
      // holds the chart's bar series and this wrapper.
      SeriesPlayer series = getGraph().getBarSeries();
      Settings s = getConfig().getSettings();
      if (CollectionUtil.isEmpty(s.getInstruments()))
         study.setSettings(s);
      s = new StudySettingsWrapper(s, series, this);
      study.setSettings(s);
   }

   private boolean isPrimaryInstrument()
   {
      // True when there is no graph or no configured instrument, or when the configured instrument
      // equals the chart's.
      Graph graph = getGraph();
      if (graph == null)
         return true;

      MWInstrument cfgi = getConfig().getInstrument();
      if (cfgi == null)
         return true;

      return graph.getInstrument3().equals(cfgi);
   }

   /**
    * copy, copyObject and clone all return the result of copyWrapper.
    */
   @Override
   public com.melsanex.platform.ui.draw.Figure copy() { return copyWrapper(); }

   @Override
   public com.melsanex.platform.ui.draw.Drawable copyObject() { return copyWrapper(); }

   @Override
   public Object clone() { return copyWrapper(); }
}
