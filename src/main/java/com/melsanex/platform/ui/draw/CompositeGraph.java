package com.melsanex.platform.ui.draw;

import analysis.AnalysisFactory;
import analysis.AnalysisListener;
import analysis.BundledStudy;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import analysis.ComponentFactory;
import analysis.EditGroup;
import analysis.GraphDescriptor;
import app.config.StudyConfig;
import analysis.SyncedComponent;

import app.chart.Chart;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.ui.dock.DockPane;
import com.melsanex.common.ui.dock.DockSelectionListener;
import com.melsanex.common.ui.util.QueryProperty;
import com.melsanex.platform.common.ActionInfo;
import com.melsanex.platform.common.Actions;
import com.melsanex.platform.common.ChartUtil;
import com.melsanex.platform.common.ChartView;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.PercentChangeBar;
import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.common.Enums.TimeSpan;
import com.melsanex.platform.common.Features;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.ui.draw.component.graph.VerticalGuide;
import com.melsanex.platform.common.Fonts;
import com.melsanex.platform.common.Prefs;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.IndicatorInfo;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;
import com.melsanex.platform.ui.draw.component.graph.AlertComponent;
import com.melsanex.platform.ui.draw.component.graph.Marker;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;
import com.melsanex.platform.ui.draw.component.graph.ValueAxis;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TickData;

import app.window.DecoratedStage;
import app.window.DialogHelper;

import drawing.DrawingFigure;

import edits.ComponentEdit;

import fx.FxUtil;

import app.chart2.PriceGraph;
import app.chart2.StudyGraph;

import app.license.LicenseInfo;

import model.ComponentConfig;
import model.ModelListener;

import overlay.CursorDataPanel;
import overlay.HiddenComponentsPanel;
import overlay.StrategyPanel;

import studies.InstrumentStudy;
import studies.StrategyStudy;
import studies.StudyFigure;

import support.IdleListener;
import support.ListModel;
import com.melsanex.platform.common.xml.XmlUtil;


import tools.TextEntry;
import app.chart.tools.Tool;
import app.chart.tools.ToolFactory;
import tools.ZoomState;

import trading.PositionFigure;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.StackPane;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Implements DialogHelper itself, so getDialogHelper returns this chart, and DataModelListener,
 * through which the SeriesPlayer made in createDataModel reports bars, ticks and loading.
 */
public class CompositeGraph extends StackPane implements DialogHelper, com.melsanex.platform.common.MWJsonUtil, QueryProperty, ConfigListener, ChartView, DataModelListener, app.window.ChartHost
{
  /** if set to true bundled studies will not be persisted */
  public static boolean skipBundledStudies = false;
  private static final int MIN_CHART_HEIGHT = 100;

  /**
   * Repaints the price graph when the host chart's link group changes; it is added to the Chart in
   * the constructor and removed in destroy, because the Chart holds it otherwise.
   */
  private ChangeListener<ChartLink> chartLinkListener = (src,oldValue,newValue)-> { if (getMainGraph()!=null) getMainGraph().repaint(); };
  /**
   * Non-null only while the loading overlay is a child; showLoadingPane and hideLoadingPane change
   * it on the FX thread, so a second show adds nothing and a hide with none shown does nothing.
   */
  private LoadingPane loadingPane;
  /**
   * Added to each graph's descriptor in addGraph and removed in removeGraph and destroy, so
   * descriptors of removed graphs no longer reach this chart.
   */
  private ModelListener graphEventListener = new GraphModelHandler(this);
  private AnalysisListener analysisListener = new AnalysisHandler(this);
  private FigureListener graphListener = new FigureHandler(this);
  private BorderPane rootPane;
  /**
   * Holds one StudyDockItem per shown study graph while studies are grouped; destroy sets it to
   * null, which is why removeGraph, getNVPs and the undo listener check it first.
   */
  DockPane studyDock = new DockPane();
  /**
   * Graphs in top-to-bottom order: layoutGraphs builds the split panes in this order, getMainGraph
   * returns its first price graph and getGraphWidth measures the plot with its first entry.
   */
  ListModel graphList = new ListModel();
  /**
   * One TimeAxis for every graph; addGraph hands it to each, and the crosshair, markers and hover
   * rows read times and bar indexes from it.
   */
  private TimeAxis timeAxis;
  ChartSettings settings;
  private ChartDefinition analysisModel;
  /**
   * ZoomState entries pushed by zoom and popped by zoomOut; as a java.util.Stack it throws
   * EmptyStackException when popped empty, so zoomOut needs an earlier zoom.
   */
  private Stack zoomStack = new Stack<>();
  /** The bars were loaded up to a time before now (a zoom's range, a view zoomed out to): their last one is not the latest. */
  private boolean endsInPast = false;

  /**
   * Set by initialize or by the first layoutChart; most settings listeners and the data loads
   * return early until it is true.
   */
  private boolean loaded = false;
  /** The size chosen while no history was stored (the chart fell back to ticks); taken again once bars are. */
  private BarSize chosenBarSize;
  /**
   * Set by layoutGraphs; resize lays the graphs out itself only while this is false, and
   * loadFromJSON lays them out again only when it is true.
   */
  private boolean layoutDone = false;
  /**
   * Cleared by the first refresh, which fits the price scale once (auto-scaled unless a saved
   * price range was restored) before ordinary layouts take over.
   */
  private boolean pendingFirstLayout = true;
  /**
   * Saved chart JSON held back when it allows a deferred load; initialize or the first layoutChart
   * applies it and then clears it.
   */
  private JSONObject deferredJson;
  /**
   * Player of bars for the chart's instrument; createDataModel replaces it when the instrument
   * changes and destroy sets it to null, which is why many methods copy it to a local and check
   * for null.
   */
  SeriesPlayer dataModel;
  private Chart context;
  private boolean destroyed = false;
  /**
   * Both listeners are registered with global services in the constructor and removed in destroy;
   * each starts a reload through loadData(null).
   */
  private ServiceListener serviceListener;
  private IdleListener idleListener;
  /** A list of markers on the chart */
  private ListModel markers = new ListModel();

  /**
   * True once a price range came from saved state or from the price graph's updateAutoRange; while
   * true the first refresh keeps that range instead of auto-scaling.
   */
  private boolean priceRangeSet = false;
  /**
   * Set after a reload, zoom or instrument change; the next refresh then resets the price scale
   * (or keeps it when the graph asks to) and clears the flag.
   */
  private boolean graphsDirty = false;

  /**
   * One-shot callback set by the first layoutChart load; loadingEnd runs it once and clears it,
   * and while it is set loadingEnd also updates the model's preload count at the latest bar.
   */
  private Callback2 loadCallback = null;
  /**
   * Time around which the first replay load is centred in layoutChart; set from outside through
   * setAnchorTime.
   */
  private long anchorTime = 0;

  /**
   * While true loadDataIfNeeded does nothing; destroy sets it so teardown starts no loads.
   */
  private boolean updatesSuspended = false;

  /**
   * Width and height from saved state, used for bar counts and layout before the pane has a real
   * size, and written back by getNVPs while the pane is 100 pixels wide or less.
   */
  private Dimension preferredSize = null;
  /**
   * Start of the 200 ms slot of the last live bar update; updateBar compares against it to limit
   * redraws.
   */
  private long lastPaintTime = 0;
  /**
   * Size of the last layoutChart; resize skips the relayout when called again with the same size.
   */
  private double lastWidth = 0, lastHeight = 0;

  /**
   * Every strategy added through addStrategyAt, overlay or not; hasActiveStrategy and
   * resetStrategies walk it and removeStrategy takes entries out.
   */
  private List<StrategyStudy> overlayStrategies = new ArrayList<StrategyStudy>(1);
  /**
   * One StrategyPanel per strategy in overlayStrategies, shown on the overlay pane and saved with
   * its location; destroy destroys each panel and sets the list to null.
   */
  private List<StrategyPanel> strategyPanels = new ArrayList<StrategyPanel>(1);
  /**
   * Created when the cursor-data property turns on (or beforehand by a restore) and set to null
   * when it turns off.
   */
  CursorDataPanel cursorOverlay;
  /**
   * Position of the cursor-data panel when it was last hidden, put back when it is shown again.
   */
  private Point2D savedCursorPosition;
  HiddenComponentsPanel hiddenOverlay;

  /**
   * Hover rows for cachedBarIndex; buildHoverInfo reuses them for the same bar, and setGraphData
   * clears both whenever the graphs get new bars.
   */
  private Map cachedHoverInfo;

  private int cachedBarIndex = -1;
  /**
   * Time in milliseconds at which the cursor-data panel was last shown.
   */
  long cursorTime = 0;

  /**
   * Reentrancy guard shared by refresh, redraw, updateAndRedraw, scroll and onBarOpen; each
   * returns early or skips its layout while another of them runs.
   */
  private boolean inUpdate = false;
  /**
   * Guards that drop nested bar callbacks from the model; bar open and update callbacks still run
   * nested during replay, bar close does not.
   */
  private boolean barUpdating = false, barOpening = false, barClosing = false;
  /**
   * Set from outside or by destroy; layoutChart then skips its first load and does not load more
   * bars when the window outgrows the loaded ones.
   */
  private boolean scrollLocked = false;
  /**
   * True from zoomFrom until its load callback finishes; loadingEnd only notifies the host chart
   * while it is set, and destroy sets it so later load ends stop there.
   */
  private boolean zooming = false;
  /**
   * Set by loadAllData so that the next loadingEnd recalculates every graph once on the full
   * history.
   */
  private boolean loadingAllData = false;
  /**
   * Set around bulk loads of graphs and components; loadDataIfNeeded returns while it is true.
   */
  private boolean deferUpdates = false;
  /**
   * True while loadFromJSON or loadFromXML runs; the settings listeners return while it is set, so
   * restored values start no reloads, redraws or modified flag.
   */
  private boolean restoring = false;
  /**
   * The current drawing tool, built from the host chart's tool mode and handed to every graph; it
   * is replaced, and the old one destroyed, when the mode changes.
   */
  private Tool selectionManager;
  /**
   * Listeners added with addSelectionListener; the selection listener below forwards each graph's
   * selection to them.
   */
  private ListModel selectionListeners = new ListModel();
  private SelectionListener selectionListener = selected->
  {
    // The chart's selected figure is its graphs' first selected one, so the actions on it follow.
    selectedFigureProperty().set(Util.isEmpty((Collection)selected) ? null : selected.get(0));
    for(SelectionListener l : (List<SelectionListener>)selectionListeners.getItems())
      l.selected(selected);
  };
  /**
   * Holds the shown instrument; its listener passes changes to the time axis, and setAnalysis sets
   * it from the analysis.
   */
  private ObjectProperty instrumentProperty = new SimpleObjectProperty();
  /**
   * The model's ticker, set by createDataModel; destroy destroys it.
   */
  private ObjectProperty tickerProperty = new SimpleObjectProperty();
  /**
   * Bound to the host chart's crosshair setting; crosshairActive follows each change and is
   * further switched by updateCrosshair and clearCrosshair.
   */
  private BooleanProperty crosshairVisible = new SimpleBooleanProperty(Prefs.isShowCrosshair());
  private BooleanProperty crosshairActive = new SimpleBooleanProperty(Prefs.isShowCrosshair());
  /**
   * Whether the price graph fits its scale to the data; its listener applies a change only once
   * loaded and not restoring.
   */
  private BooleanProperty autoScale = new SimpleBooleanProperty(Prefs.isAutoScale());
  /**
   * Bound to the analysis's modified flag by setAnalysis; each change tells the host chart.
   */
  private BooleanProperty modifiedProperty = new SimpleBooleanProperty();
  private BooleanProperty canUndoProperty = new SimpleBooleanProperty(false);
  private BooleanProperty canRedoProperty = new SimpleBooleanProperty(false);
  private BooleanProperty groupStudiesProperty = new SimpleBooleanProperty(Prefs.isGroupStudies());
  private BooleanProperty cursorDataProperty = new SimpleBooleanProperty(false);
  private BooleanProperty hiddenComponentsProperty = new SimpleBooleanProperty(false);
  /**
   * Read-only mirror of the host chart's bar size, bound in the constructor.
   */
  private ObjectProperty barSizeProperty = new SimpleObjectProperty();
  /**
   * Bound to the host chart's tool mode; each new non-null value builds a new drawing tool.
   */
  private ObjectProperty drawingConfigProperty = new SimpleObjectProperty();
  /**
   * Set by zoom and restoreZoomState so that the bar-size change their own load makes does not
   * start a second reload: reloadForBarSize clears it and returns.
   */
  private boolean settingBarSize = false;
  /**
   * The first selected figure of the graphs, or null; addGraph also sets it to a highlighted
   * position when a price graph is added with trading on.
   */
  private ObjectProperty selectedFigureProperty = new SimpleObjectProperty();

  /**
   * Registered in the constructor for KEY_PRESSED on this pane.
   */
  private EventHandler<KeyEvent> keyHandler = event -> handleKeyPressed(event);

  /**
   * Runs for every undoable edit of the analysis: it refreshes canUndo and canRedo, and when
   * studies are grouped and the chart is loaded it looks through the edit, or each edit of an
   * EditGroup, for one changing a study config that is not temporary.
   */
  private UndoableEditListener undoListener = evt ->
  {
    updateUndoState();
    if (!isGroupStudies() || !isLoaded()) return;
    List edits = Util.listOf(new UndoableEdit[] { evt.getEdit() });
    if (evt.getEdit() instanceof EditGroup)
      edits = ((EditGroup)evt.getEdit()).getEdits();
    boolean studiesChanged = false;
    for(UndoableEdit edit : (List<UndoableEdit>)edits)
    {
      if (!(edit instanceof ComponentEdit)) continue;
      ComponentConfig config = ((ComponentEdit)edit).getConfig();
      if (config instanceof StudyConfig && !((StudyConfig)config).isTemporary())
      {
        studiesChanged = true;
        break;
      }
    }
    // When one is found the dock tabs are refreshed 100 ms later from the scheduler; the loop
    // stops at the first match, so one refresh is scheduled per edit.
    if (studiesChanged && studyDock != null)
    {
      Scheduler.schedule(()->
      {
        for(DockItem o : (List<DockItem>)studyDock.getItems())
          if (o instanceof StudyDockItem) ((StudyDockItem)o).refresh();
      }, 100L);
    }
  };
  // Keeps track of all charts per instrument
  private static Map instrumentCharts = new HashMap<>();

  /**
   * Chart of an analysis at the default linear bar size from preferences for its instrument, with
   * no bars-back override.
   */
  public CompositeGraph(ChartDefinition analysis, Chart context)
  {
    this(analysis, context, BarSize.getBarSize(BarSizeType.LINEAR, Prefs.getDefaultBarMinutes(analysis.getInstrument())), null);
  }

  /**
   * Opens a saved analysis: its settings first, then the passed bar size and bars-back override
   * them, then the graphs and saved components are built with updates deferred.
   */
  public CompositeGraph(ChartDefinition analysis, Chart context, BarSize barSize, Integer barsBack)
  {
    this(context, analysis.getInstrument(), barSize);

    // The saved settings go in before the bar size so that the passed size wins over the saved
    // one.
    if (analysis.getSettingsConfig()!=null)
      settings.applyJSON(analysis.getSettingsConfig().toJSON());
    settings.setBarSize(barSize);
    if (barsBack!=null)
      settings.setBarsBack(barsBack.intValue());
    // The private constructor builds no data model, so it is made here before the graphs that read
    // it.
    createDataModel(analysis.getInstrument());
    setAnalysis(analysis);
    setDeferUpdates(true);
    try
    {
      loadGraphsFromModel();
      // Components saved as the analysis's JSON data are attached to the graphs just built.
      if (analysis.getAnalysis().getData()!=null)
        loadComponents(new JSONObject(analysis.getAnalysis().getData()));
      loadDataIfNeeded();
    }
    finally
    {
      // In a finally block so a failure while loading cannot leave updates deferred.
      setDeferUpdates(false);
    }
    // Indicator lines and template tabs are set up once the graphs exist.
    updateIndicatorLines();
    updateChartTemplates();
    // A chart of a new analysis takes the default template (Preferences > Chart Templates)
    if (analysis.isNew())
      applyDefaultTemplate(false);
  }

  /**
   * Restores a chart saved by getNVPs; with allowDeferLoad only the bar size is read now and the
   * rest waits in deferredJson until initialize or the first layout.
   */
  public CompositeGraph(Chart context, MWInstrument instrument, JSONObject json)
  {
    this(context, instrument, BarSize.getBarSize(BarSizeType.LINEAR, Prefs.getDefaultBarMinutes(instrument)));

    String name = "Primary Analysis";
    if (!Util.isBlank(json.str("name"))) name = json.str("name");
    // "unshared" makes the analysis one of this chart's own rather than a shared one.
    setAnalysis(AnalysisFactory.createAnalysis(name, getInstrument(), json.is("unshared")));

    if (json.is("allowDeferLoad"))
    {
      JSONObject ctx = json.obj("ctx");
      settings.setBarSize(readBarSize(ctx, "barSize"));
      // A saved bar size that charts can't show falls back to 15-minute linear bars.
      if (!ChartUtil.isSupported(getBarSize()))
        settings.setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, 15));
      this.deferredJson = json;
    }
    else
    {
      createDataModel(instrument);
      fromJSON(json);
    }
  }

  /**
   * Restores a chart from the older XML form; the name defaults as in the JSON path.
   */
  public CompositeGraph(Chart context, MWInstrument instrument, Element xml)
  {
    this(context, instrument, BarSize.getBarSize(BarSizeType.LINEAR, Prefs.getDefaultBarMinutes(instrument)));
    String name = xml.getAttribute("name");
    if (Util.isBlank(name)) name = "Primary Analysis";
    setAnalysis(AnalysisFactory.createAnalysis(name, getInstrument()));
    createDataModel(instrument);
    loadFromXML(xml);
  }

  /**
   * Common setup for every public constructor: builds the dock, settings and time axis, hooks the
   * listeners and bindings and registers the chart; it creates no data model and sets no analysis.
   */
  private CompositeGraph(Chart context, MWInstrument instrument, BarSize size)
  {
    if (size==null)
      size = BarSize.getBarSize(BarSizeType.LINEAR, Prefs.getDefaultBarMinutes(instrument));

    this.context = context;

    rootPane = new BorderPane();
    // The border pane stays the first child; overlays, the loading pane and strategy panels are
    // added after it so they draw on top.
    this.getChildren().setAll(new Node[] { rootPane });

    // The dock does not grow with the split pane; the price graph takes the extra height.
    SplitPane.setResizableWithParent(studyDock, false);
    studyDock.setFloatable(false);
    studyDock.setClosable(false);
    studyDock.setDraggable(false);
    studyDock.setMaximizable(false);
    studyDock.setTabsVisible(true);
    studyDock.setCompact(true);
    studyDock.setShowTitle(false);
    studyDock.setTabLocation(TabLocation.BOTTOM);
    // The dock's plus action opens Add Study for this chart.
    studyDock.addAction(new ActionInfo("ADD_STUDY", Icon.PLUS), event -> Actions.addStudy(this));
    studyDock.setSelectionListener((DockSelectionListener) item ->
    {
      if (item==null || destroyed) return;
      Actions.showStudy(((StudyDockItem)item).getGraph());
    });
    // The x on a study's tab removes the study, as the pane's REMOVE_GRAPH does.
    studyDock.addDockListener(d -> Actions.removeGraph(((StudyDockItem)d).getGraph()));
    // Minimum dock height: the minimum study height plus a tab strip of 24 pixels scaled for the
    // display.
    studyDock.setMinHeight(Prefs.getMinStudyHeight()+scale(24));

    this.instrumentProperty.set(instrument);
    settings = new ChartSettings(this);

    int barWidth = Prefs.getDefaultBarWidth();
    // Preferred widths below one pixel are raised to 1.
    if (barWidth < 1) barWidth = 1;
    settings.setBarWidth(barWidth);
    // The time axis starts at the passed bar size; the bar-size check further down sets it again.
    timeAxis = new TimeAxis(settings, instrument, size);
    // The listener passes the new instrument to the time axis.
    instrumentProperty.addListener((ChangeListener)(src, oldValue, newValue) -> timeAxis.setInstrument((MWInstrument)newValue));
    // When the data service for this chart's instrument connects and data is already showing, the
    // data is reloaded on the UI thread; at a disconnect the chart keeps its bars.
    serviceListener = service ->
    {
      if (service==ServiceHome.getService(getInstrument()) && loaded && service.isConnected())
      {
        // Without bars there is nothing to reload, so a reconnect of an empty chart waits for its
        // first load.
        if (!dataModel.hasData()) return;
        Platform.runLater(()-> loadData(null));
      }
    };
    ServiceHome.addListener(serviceListener);

    // After the application has been idle, a chart still showing data reloads 5 seconds later on
    // the FX thread.
    idleListener = () ->
    {
      if (!isDestroyed() && dataModel!=null && dataModel.hasData())
        Scheduler.schedule(()-> Platform.runLater(()-> loadData(null)), 5000L);
    };
    ChartUtil.addIdleListener(idleListener);

    // Registered before the analysis is set, under the instrument passed in here; setInstrument
    // moves the entry to its new instrument, which unregister looks up.
    register(this);

    context.chartLinkProperty().addListener(chartLinkListener);
    // The binding takes the host chart's current crosshair state; the listener below copies every
    // change into crosshairActive.
    crosshairVisible.bind(context.crosshairProperty());
    crosshairVisible.addListener((ChangeListener) (src, oldValue, newValue) -> crosshairActive.set((Boolean)newValue));
    // Turning auto-scale on puts the preferred top and bottom insets back and refreshes; turning
    // it off keeps the current scale.
    autoScale.addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      PriceGraph pg = getMainGraph();
      if (restoring || !isLoaded() || isDestroyed()) return;
      pg.setAutoScale(((Boolean)newValue).booleanValue());
      if ((Boolean)newValue)
      {
        pg.getValueAxis().setTopInset((double)Prefs.getTopInset());
        pg.getValueAxis().setBottomInset(Prefs.getBottomInset());
        refresh();
      }
    });
    // A changed axis option resets the price axis and redraws.
    settings.axisOptionProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      PriceGraph pg = getMainGraph();
      if (pg==null) return;
      pg.getValueAxis().reset();
      redraw();
    });
    // Each graph takes the new study options before the redraw.
    settings.studyOptionProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      for(Graph g1 : (List<Graph>)graphList.getItems()) g1.updateStudyOptions();
      redraw();
    });
    // The listener returns when the model already matches: extended hours on while the model is
    // not regular-only is no change. Otherwise the model's regular-hours flag flips and the bars
    // are reloaded.
    settings.extendedHoursProperty().addListener((ChangeListener)(src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      if (dataModel!=null)
      {
        if (((Boolean)newValue).booleanValue()!=dataModel.isRegularHoursOnly())
          return;
        dataModel.setRegularHoursOnly(!((Boolean)newValue).booleanValue());
      }
      if (getMainGraph()==null) return;
      redraw();
      loadData(null);
    });
    settings.displayOptionProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      redraw();
    });
    // Wide bars mean 90 pixels, otherwise 30; setBarWidth anchors the change at the last bar.
    settings.wideBarsProperty().addListener((ChangeListener)(src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      setBarWidth(((Boolean)newValue).booleanValue() ? 90 : 30);
      refresh();
    });
    // The grid shown or not (View > Show Grid) is a setting the analysis keeps, so it marks the analysis changed
    settings.showGridProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (!restoring && isLoaded() && !isDestroyed() && analysisModel!=null) analysisModel.setModified(true);
    });
    // Every bar-size change, including replacements made by barSizeUpdated itself, runs through
    // barSizeUpdated.
    settings.barSizeProperty().addListener((ChangeListener)(src, oldValue, newValue) -> barSizeUpdated((BarSize)newValue));
    settings.repaintOptionProperty().addListener((ChangeListener) (src, oldValue, newValue) -> redraw());
    groupStudiesProperty.addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      // Grouping moves every study graph into a dock tab. Ungrouping puts the price graph first,
      // then the dock's graphs in tab order, then those the dock doesn't hold (a lone study, laid
      // out as a plain pane, or a hidden one).
      if ((Boolean)newValue)
      {
        updateStudyDockHeight();
        List dockItems = new ArrayList<>();
        for(Graph g1 : (List<Graph>)getVisibleGraphs())
        {
          if (g1.isPriceGraph()) continue;
          dockItems.add(new StudyDockItem((StudyGraph)g1));
        }
        studyDock.setItems(dockItems);
      }
      else
      {
        // Ungrouping order starts with the price graph.
        List graphs = Util.listOf(new Graph[] { getMainGraph() });
        for(DockItem o : (List<DockItem>)studyDock.getItems())
          graphs.add((Graph)((GraphPanel)o.getContent()).getGraph());
        for(Graph g1 : (List<Graph>)graphList.getItems())
          if (!graphs.contains(g1)) graphs.add(g1);
        graphList.replaceAll(graphs);
        // The dock's current height becomes its preferred height for the next grouping, when above
        // the minimum.
        if (studyDock.getHeight() > Prefs.getMinStudyHeight())
          studyDock.setPrefHeight(studyDock.getHeight());
      }
      layoutGraphs();
      redraw();
    });
    // Showing cursor data reuses a panel made by a restore, fills it for the pointer's current
    // position and puts back its last position; hiding remembers the position, destroys the panel
    // and removes the overlay pane once nothing else is on it, so it no longer covers the chart.
    cursorDataProperty.addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      AnchorPane pane = getOverlayPane();
      if ((Boolean)newValue)
      {
        if (cursorOverlay == null)
          cursorOverlay = new CursorDataPanel(this);
        cursorTime = System.currentTimeMillis();
        Map m = getHoverInfo();
        cursorOverlay.setData(m);
        pane.getChildren().add(cursorOverlay);
        if (savedCursorPosition!=null)
          cursorOverlay.setPosition(savedCursorPosition);
      }
      else
      {
        savedCursorPosition = cursorOverlay.getPosition();
        pane.getChildren().remove(cursorOverlay);
        cursorOverlay.destroy();
        cursorOverlay = null;
        if (Util.isEmpty((Collection)pane.getChildren()))
          getChildren().remove(pane);
      }
    });
    // Same pattern for the hidden-components panel, which is refreshed each time it is shown.
    hiddenComponentsProperty.addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      AnchorPane pane = getOverlayPane();
      if ((Boolean)newValue)
      {
        if (hiddenOverlay==null)
          hiddenOverlay = new HiddenComponentsPanel();
        pane.getChildren().add(hiddenOverlay);
        hiddenOverlay.refresh();
      }
      else
      {
        pane.getChildren().remove(hiddenOverlay);
        hiddenOverlay.destroy();
        hiddenOverlay = null;
        if (Util.isEmpty((Collection)pane.getChildren()))
          getChildren().remove(pane);
      }
    });
    modifiedProperty.addListener((ChangeListener) (src, oldValue, newValue) -> context.modifiedChanged());
    // A new tool mode replaces the tool on every graph before the old tool is destroyed, so no
    // graph is left holding a destroyed tool; null values are ignored.
    drawingConfigProperty.addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (newValue==null) return;
      Tool oldTool = this.selectionManager;
      this.selectionManager = ToolFactory.create2((action.ActionItem)newValue, this);
      for(Graph g1 : (List<Graph>)graphList.getItems())
        g1.setTool(this.selectionManager);
      if (oldTool!=null)
        oldTool.destroy();
    });
    // Binding after the listener is added makes the host chart's current mode, if not null, build
    // the first tool right away.
    drawingConfigProperty.bind(context.toolModeProperty());
    // New bar data: the model takes it, graphs and studies recalculate and indicators update;
    // range, Renko, hybrid Renko and OFA sizes also reload their bars before the redraw.
    settings.barDataProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      if (dataModel!=null)
        dataModel.setBarData((BarData)newValue);
      if (getMainGraph()==null) return;
      recalculateGraphs();
      getMainGraph().updateIndicators();
      BarSize barSize = settings.getBarSize();
      if (barSize==null) return;
      if (barSize.isRange() || barSize.isRenko() || barSize.isHybridRenko() || barSize.isOFA())
        reloadForBarSize(barSize);
      redraw();
    });
    // A chart with no bar data yet takes its graph's (the bind gives the graph the chart's)
    if (context.barDataProperty().get() == null) context.barDataProperty().set(settings.getBarData());
    // bindBidirectional copies the host chart's value into the settings first; the line above
    // makes sure that value is not null.
    settings.barDataProperty().bindBidirectional(context.barDataProperty());
    // A new bar type goes to the model (percent change restarts from a fresh base), then every
    // instrument study drops its cache and recalculates and the price graph rebuilds its
    // components.
    settings.barTypeProperty().addListener((ChangeListener) (src, oldValue, newValue) ->
    {
      if (restoring || !isLoaded() || isDestroyed()) return;
      BarType oldType = (BarType)oldValue;
      BarType newType = (BarType)newValue;
      if (dataModel!=null)
      {
        dataModel.setBarType(newType);
        if (newType==BarType.PERCENT_CHANGE)
          dataModel.resetPercentChange();
      }
      for(Graph g1 : (List<Graph>)graphList.getItems())
      {
        for(InstrumentStudy s : (List<InstrumentStudy>)g1.getInstrumentStudies())
        {
          s.clearCache();
          s.recalculate();
        }
      }
      PriceGraph pg = getMainGraph();
      if (pg==null) return;
      pg.initComponents();
      // With a fixed scale, switching to percent change fits the scale once with auto-scale
      // briefly on, then fixes it again at the new range.
      if (!pg.isAutoScale() && newType==BarType.PERCENT_CHANGE)
      {
        for(InstrumentStudy s : (List<InstrumentStudy>)pg.getInstrumentStudies())
          s.resetAxis();
        pg.setAutoScale(true);
        redraw();
        pg.setAutoScale(false);
      }
      refresh();
      // A switch into or out of percent change refreshes once more 100 ms later.
      if (oldType==BarType.PERCENT_CHANGE || newType==BarType.PERCENT_CHANGE)
        FxUtil.runLater((Runnable)() -> refresh(), 100L);
    });
    // These bindBidirectional calls also start the settings at the host chart's values; destroy
    // unbinds each of them.
    settings.contextOptionProperty().bindBidirectional(context.chartOptionProperty());
    settings.contextDisplayProperty().bindBidirectional(context.chartDisplayProperty());
    settings.contextLayoutProperty().bindBidirectional(context.chartLayoutProperty());
    settings.contextStyleProperty().bindBidirectional(context.chartStyleProperty());
    settings.studyOptionProperty().bindBidirectional(context.chartStudyOptionProperty());
    // The bar size is set after the bar-size listener has been added, so barSizeUpdated checks it
    // and the time axis takes it; settings already at that size (they start at the default) fire
    // no change, so it is checked here.
    if (size.equals(settings.getBarSize())) barSizeUpdated(size);
    else settings.setBarSize(size);
    barSizeProperty.bind(context.barSizeProperty());
    // These layout options refresh only a loaded chart.
    settings.timeLayoutProperty().addListener((ChangeListener) (src, oldValue, newValue) -> { if (loaded) refresh(); });
    settings.sessionLayoutProperty().addListener((ChangeListener) (src, oldValue, newValue) -> { if (loaded) refresh(); });
    settings.layoutOptionProperty().addListener((ChangeListener) (src, oldValue, newValue) -> { if (loaded) refresh(); });
    settings.semiLogProperty().addListener((ChangeListener) (src, oldValue, newValue) -> { if (loaded) refresh(); });
    addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
    // Registered so configChanged hears preference changes; removed in destroy.
    Prefs.addConfigListener(this);
    checkLicense();
  }

  /**
   * Loads a chart whose JSON was deferred; it runs only when no model exists and the chart is not
   * loaded, so charts built with a model (every path but the deferred JSON one) skip it.
   */
  public void initialize()
  {
    if (dataModel!=null || loaded) return;
    loaded = true;
    createDataModel(getInstrument());
    if (deferredJson!=null)
    {
      fromJSON(deferredJson);
      deferredJson = null;
    }
    if (getHeight() > 100)
      layoutGraphs();
  }

  /**
   * The dock's preferred height is the tallest shown study graph, at least the default and minimum
   * study heights, plus the tab strip. Example: default 120, minimum 60, studies 80 and 150 tall,
   * tab strip 24: height 150, preferred 174, minimum 84.
   */
  private void updateStudyDockHeight()
  {
    int minHeight = Prefs.getMinStudyHeight();
    int defHeight = Prefs.getDefaultStudyHeight();
    int height = defHeight;
    for(Graph g : (List<Graph>)getVisibleGraphs())
    {
      if (!(g instanceof StudyGraph)) continue;
      StudyGraph sg = (StudyGraph)g;
      // Study graphs taller than the minimum keep their own height as their preferred height
      // inside the dock.
      if (sg.getGraphHeight() > Prefs.getMinStudyHeight())
        sg.getNode().setPrefHeight(sg.getGraphHeight());
      if (sg.getGraphHeight() > height)
        height = sg.getGraphHeight();
      sg.refreshLayout();
    }
    if (height < defHeight)
      height = defHeight;
    if (height < minHeight)
      height = minHeight;
    int h = studyDock.getTabHeight();
    // Before the dock has shown its tabs their height is 0, so 24 scaled pixels are used.
    if (h <= 0)
      h = scale(24);
    studyDock.setMinHeight(minHeight+h);
    studyDock.setPrefHeight(height+h);
  }

  /**
   * Returns the topmost child when it is already an AnchorPane, otherwise adds a new one on top;
   * returns null only when the pane has no children.
   */
  private AnchorPane getOverlayPane()
  {
    ObservableList children = getChildren();
    if (Util.isEmpty((Collection)children))
      return null;
    Node last = (Node)children.get(children.size()-1);
    if (last instanceof AnchorPane)
      return (AnchorPane)last;
    AnchorPane pane = new AnchorPane();
    // Not picked on its bounds, so clicks on empty parts of the overlay reach the graphs below.
    pane.setPickOnBounds(false);
    pane.setMaxHeight(Double.MAX_VALUE);
    pane.setMaxWidth(Double.MAX_VALUE);
    children.add(pane);
    return pane;
  }

  public @Override void destroy()
  {
    // A second call returns at once.
    if (destroyed) return;
    try
    {
      // An analysis closed unsaved keeps what the chart showed, as Save All and the quit save it from there
      if (analysisModel!=null && !analysisModel.isDestroyed() && analysisModel.isModified())
        analysisModel.updateFrom(this);
      // Marked destroyed before anything is released so model and service callbacks arriving
      // during teardown return early.
      destroyed = true;
      ChartUtil.removeIdleListener(idleListener);
      for(StrategyPanel sp : strategyPanels)
        sp.destroy();
      strategyPanels = null;

      Prefs.removeConfigListener(this);
      unregister(this);
      if (tickerProperty.get()!=null)
        ((Ticker)tickerProperty.get()).destroy();
      selectionListeners.clear();
      // These flags make later load ends, data loads, layouts and scrolls stop short.
      zooming = true;
      updatesSuspended = true;
      scrollLocked = true;
      if (dataModel!=null)
        dataModel.destroy();
      ServiceHome.removeListener(serviceListener);
      timeAxis.destroy();
      if (studyDock!=null)
      {
        // Dock events are off while its tabs are removed, so the dock's handlers do not act on the
        // removals.
        studyDock.setEventsEnabled(false);
        studyDock.removeAll();
        studyDock = null;
      }
      // Each graph stops sending descriptor events before it is destroyed.
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        if (g.getDescriptor()!=null)
          g.getDescriptor().removeModelListener(graphEventListener);
        g.destroy();
      }
      graphList.clear();
      // The analysis is left alive and only unhooked from this chart, as other charts may show it.
      if (analysisModel!=null && !analysisModel.isDestroyed())
      {
        analysisModel.removeChart(this);
        modifiedProperty.unbind();
        analysisModel.removeUndoableEditListener(undoListener);
        analysisModel.removeAnalysisListener(analysisListener);
        analysisModel = null;
      }

      // Unbinding leaves the host chart's properties at their last values before the settings are
      // destroyed.
      settings.barDataProperty().unbindBidirectional(context.barDataProperty());
      settings.contextOptionProperty().unbindBidirectional(context.chartOptionProperty());
      settings.contextDisplayProperty().unbindBidirectional(context.chartDisplayProperty());
      settings.contextLayoutProperty().unbindBidirectional(context.chartLayoutProperty());
      settings.contextStyleProperty().unbindBidirectional(context.chartStyleProperty());
      settings.studyOptionProperty().unbindBidirectional(context.chartStudyOptionProperty());
      settings.destroy();
      settings = null;
      if (selectionManager!=null)
        selectionManager.destroy();
      selectionManager = null;
      serviceListener = null;
      markers = null;
      zoomStack = null;
      dataModel = null;
      cursorOverlay = null;
      hiddenOverlay = null;
      crosshairVisible.unbind();
      drawingConfigProperty.unbind();
      modifiedProperty.unbind();
      canUndoProperty.unbind();
      canRedoProperty.unbind();
      groupStudiesProperty.unbind();
      barSizeProperty.unbind();
      autoScale.unbind();
      context.chartLinkProperty().removeListener(chartLinkListener);
      context = null;
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /**
   * Names for a title, joined with commas: before any graph exists they come from the analysis
   * descriptors, afterwards from the graphs, leaving out auxiliary graphs and auto study graphs.
   */
  public String getAnalysisNames()
  {
    List names = Util.listOf(new String[0]);
    if (graphList.isEmpty())
    {
      for(GraphDescriptor c : (List<GraphDescriptor>)analysisModel.getGraphDescriptors())
        names.add(c.getName());
    }
    else
    {
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        if (g.isAuxiliary()) continue;
        if (g instanceof StudyGraph && ((StudyGraph)g).isAuto())
          continue;
        names.add(g.getDescriptor().getName());
      }
    }
    return joinNames(names);
  }

  public boolean isLoaded() { return loaded; }

  /**
   * The first resize above 100 pixels lays out the graphs. Any size change after that re-lays out
   * the chart; a resize to the same size does nothing. A split pane not yet laid out (a restored
   * window's first layout is at another height than the one it shows at) takes its dividers from
   * this height.
   */
  public @Override void resize(double width, double height)
  {
    super.resize(width, height);
    // Zero sizes and a pane not yet in a scene are ignored.
    if (isDestroyed() || width==0 || height==0) return;
    if (getScene()==null) return;
    if (!layoutDone && height > 100)
      layoutGraphs();
    else if (rootPane.getCenter() instanceof SplitPane && ((SplitPane)rootPane.getCenter()).getHeight()==0)
      FxUtil.setDividerPositions((SplitPane)rootPane.getCenter(), height);
    // A resize to the size last laid out stops here.
    if (lastWidth==width && lastHeight==height) return;
    layoutChart(width, height);
  }

  /**
   * The first call (not loaded) does the load: makes the model, applies deferred JSON and requests
   * bars with a one-shot callback; every call then sizes the model's window of visible bars to the
   * new width.
   */
  private void layoutChart(double width, double height)
  {
    lastWidth = width;
    lastHeight = height;
    if (!loaded)
    {
      createDataModel(getInstrument());
      if (deferredJson!=null)
      {
        fromJSON(deferredJson);
        deferredJson = null;
        if (height > 100)
          layoutGraphs();
      }
      loaded = true;
      if (!scrollLocked)
      {
        // The model needs the visible count before the first request so the loaded window fits the
        // plot.
        dataModel.setVisibleBars(getVisibleBarCount());
        // After the first load the price scale is fitted again when bars are percent change or the
        // rounded axis range is at most one tick (min 100.00 and max 100.00 with a 0.25 tick give
        // 0), otherwise the graph is redrawn when it asks for it.
        loadCallback = ()->
        {
          if (destroyed || getMainGraph()==null) return;
          boolean pct = getSettings().getBarType()==BarType.PERCENT_CHANGE;
          ValueAxis axis = getMainGraph().getValueAxis();
          MWInstrument instr = getInstrument();
          if (instr==null) return;
          double min = instr.round(axis.getMin());
          double max = instr.round(axis.getMax());
          if (pct || instr.round(max-min) <= instr.getMinTick())
            resetPriceScale();
          else if (getMainGraph().needsRedraw())
            redraw();
        };
        // A replay loads around anchorTime with half a screen of bars, then reloadReplay puts them
        // on the graphs.
        if (dataModel.isReplay())
          dataModel.loadReplay(anchorTime, (int)(getVisibleBarCount()*0.5), ()-> reloadReplay());
        else
          loadData(null);
      }
    }
    int visibleBars = getVisibleBarCount();
    // At the latest bar, a model with fewer loaded bars than visible ones keeps that gap. Example:
    // new visible count 250, model visible 200, loaded 150: reduction 50, numBars 200.
    int reduction = dataModel.isAtLatest() ? dataModel.getVisibleBars()-dataModel.getLoadedBars() : 0;
    int numBars = visibleBars-reduction;
    // A count of zero or less falls back to the preload count at the latest bar (at least 1), or
    // to the whole visible count otherwise.
    if (numBars <= 0)
    {
      if (dataModel.isAtLatest())
      {
        numBars = getPreloadBars();
        if (numBars == 0)
          numBars = 1;
      }
      else
        numBars = visibleBars;
    }

    dataModel.setVisibleBars(visibleBars);
    if (dataModel.hasData() && !dataModel.isLoading())
    {
      timeAxis.refresh();
      timeAxis.setWidth(getGraphWidth());
      int w = numBars;
      // diff is the start index the window would get. Negative: too few bars, so more are loaded
      // to the same end time. Below the bars the studies need back: more are requested and the
      // start is set afterwards. Otherwise only the start moves. Example: end 500, 200 bars shown,
      // 350 needed back: 300 - 350 < 0, so a request.
      int diff = dataModel.getEndIndex()-w;
      if (diff < 0 && !scrollLocked)
        dataModel.loadTo(dataModel.getEndTime(), w, null);
      else if (diff-dataModel.getRequiredBarsBack() < 0)
        requestData(settings.getBarSize(), dataModel.getEndTime(), w, true,
            ()-> { dataModel.setStartIndex(dataModel.getEndIndex()-(getVisibleBarCount()-reduction)); refresh(); });
      else
      {
        dataModel.setStartIndex(dataModel.getEndIndex()-w);
        Platform.runLater(()-> refresh());
      }
    }
    else
    {
      // No bars yet: only the axis width, insets and vertical offsets are set so the empty graphs
      // line up.
      timeAxis.setPreferredWidth(getGraphWidth());
      timeAxis.refresh();
      for(Graph g : (List<Graph>)graphList.getItems())
        g.setVerticalOffset(0);
      alignInsets();
      timeAxis.setWidth(getGraphWidth());
    }
  }

  public Tool getDrawingManager()
  {
    return selectionManager;
  }

  /**
   * Finds the graph panel under the mouse's screen position and builds the hover rows for that
   * point; an empty map when the pointer is over no graph panel.
   */
  private Map getHoverInfo()
  {
    Point2D point = FxUtil.getMouseScreenLocation();
    GraphPanel panel = (GraphPanel)FxUtil.findNodeAt(this, GraphPanel.class, point.getX(), point.getY());
    if (panel==null || !(panel.getGraph() instanceof Graph))
      return Collections.EMPTY_MAP;
    Point2D local = panel.screenToLocal(point);
    return buildHoverInfo((Graph)panel.getGraph(), new Point((int)local.getX(), (int)local.getY()));
  }

  /**
   * Rows for the cursor-data panel in insertion order: a time and value row when the point lies
   * outside the bars, then each graph's rows for the bar index. A failing graph's rows are printed
   * and skipped so the others still show.
   */
  private Map buildHoverInfo(Graph graph, Point point)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return new HashMap<>();
    List bars = model.getBars();
    if (Util.isEmpty((Collection)bars))
      return Collections.emptyMap();
    int idx = timeAxis.getBarIndex(point.x);
    // The rows of a bar are cached, except for the last bar, whose values still change with live
    // updates.
    if (idx >= 0 && idx==cachedBarIndex && idx != bars.size() - 1 && cachedHoverInfo != null)
      return cachedHoverInfo;
    BarSize barSize = settings.getBarSize();
    Map map = new LinkedHashMap<>();
    if (idx < 0 || idx >= bars.size())
    {
      DataPoint dp = graph.getDataPointAt(point);
      if (dp!=null)
      {
        long time = dp.getTime(graph);
        TimeZone tz = settings.getTimeZone();
        // Intraday sizes show a time, rounded to the minute except for second bars; sizes of whole
        // days (multiples of 1440 minutes) show a date, others a date and time.
        if (barSize.isIntraday())
        {
          if (barSize.getIntervalType()!=IntervalType.SECOND)
            time = Util.roundToMinute(time);
          map.put(getString("LBL_TIME", new Object[0]), ChartUtil.formatTime(time, tz));
        }
        else
          map.put(getString("LBL_TIME", new Object[0]), (barSize.getIntervalMinutes()%1440==0) ? ChartUtil.formatDate(time, getInstrument(), tz) : Util.formatDateTime(time, tz));
        map.put(getString("LBL_VALUE", new Object[0]), graph.formatValue(dp.getValue(graph)));
      }
    }
    for(Graph g1 : (List<Graph>)graphList.getItems())
    {
      try { g1.addHoverInfo(map, idx); }
      catch(Exception e) { e.printStackTrace(); }
    }
    // Only a valid bar other than the last is cached.
    if (idx >= 0 && idx != bars.size() - 1)
    {
      cachedBarIndex = idx;
      cachedHoverInfo = map;
    }
    return map;
  }

  /**
   * Zooms to a span ending one hour past now (the replay time during replay), with the bar size
   * ChartUtil.calcBarSize picks for the span and plot width. Fixed spans use fixed lengths of 7,
   * 14, 31, 62, 93 and 186 days, and years of 365.25 days (31,557,600,000 ms). A span with no case
   * keeps a start of 0.
   */
  public void applyTimeSpan(TimeSpan ts)
  {
    MWInstrument i = getInstrument();
    boolean regularHours = isRegularHoursOnly();
    TradingHours hours = ChartUtil.getTradingHours(i);
    long start = 0;
    long end = getCurrentTime()+3600000L;
    long now = getCurrentTime();

    switch(ts)
    {
      case TODAY:
        start = i.getStartOfDay(now, regularHours);
        break;
      // ONE_DAY steps back a day at a time until a day with trading hours: from a Monday, with no
      // hours on the weekend, Sunday and Saturday are skipped and Friday is used.
      case ONE_DAY:
        start = now-86400000L;
        for(DailyHours dh = hours.getHours(start, regularHours); dh==null; dh = hours.getHours(start, regularHours))
          start -= 86400000L;
        break;
      // TWO_DAY finds the last trading day before now as above, then the trading day before that
      // one.
      case TWO_DAY:
      {
        long tmp = now-86400000L;
        for(DailyHours dh = hours.getHours(tmp, regularHours); dh==null; dh = hours.getHours(tmp, regularHours))
          tmp -= 86400000L;
        start = tmp-86400000L;
        for(DailyHours dh = hours.getHours(start, regularHours); dh==null; dh = hours.getHours(start, regularHours))
          start -= 86400000L;
        break;
      }
      case THIS_WEEK:
        start = Util.getStartOfWeek(now);
        break;
      case ONE_WEEK:
        start = now-604800000L;
        break;
      case TWO_WEEKS:
        start = now-1209600000L;
        break;
      case THIS_MONTH:
        start = Util.getStartOfMonth(now);
        break;
      case ONE_MONTH:
        start = now-2678400000L;
        break;
      case TWO_MONTH:
        start = now-5356800000L;
        break;
      case THREE_MONTH:
        start = now-8035200000L;
        break;
      case SIX_MONTH:
        start = now-16070400000L;
        break;
      case THIS_YEAR:
        start = Util.getStartOfYear(now);
        break;
      case ONE_YEAR:
        start = now-31557600000L;
        break;
      case TWO_YEAR:
        start = now-63115200000L;
        break;
      case FIVE_YEAR:
        start = now-157788000000L;
        break;
      case TEN_YEAR:
        start = now-315576000000L;
        break;
      case FIFTEEN_YEAR:
        start = now-473364000000L;
        break;
      case TWENTY_YEAR:
        start = now-631152000000L;
        break;
      default:
        break;
    }
    zoomFrom(start, ChartUtil.calcBarSize(i, start, end, getPlotWidth(), 4, regularHours));
  }

  /**
   * Fits the price scale once with auto-scale on, then puts the graph's previous auto-scale back,
   * so a fixed scale is refit but stays fixed. Needs a price graph.
   */
  public void resetPriceScale()
  {
    PriceGraph g = getMainGraph();
    g.setTopInset(Prefs.getTopInset());
    g.setBottomInset(Prefs.getBottomInset());
    boolean fixed = g.isAutoScale();
    g.setAutoScale(true);
    redraw();
    g.setAutoScale(fixed);
  }

  public boolean hasData()
  {
    return dataModel==null ? false : dataModel.hasData();
  }

  /**
   * True with any graph besides the first, or with studies on the price graph.
   */
  public boolean hasExtraGraphs()
  {
    if (graphList.size()>1) return true;
    PriceGraph g = getMainGraph();
    return g!=null && !Util.isEmpty((Collection)g.getStudies());
  }

  public Chart getContext()
  {
    return context;
  }

  public SeriesPlayer getDataModel()
  {
    return dataModel;
  }

  public DockPane getStudyDock()
  {
    return studyDock;
  }

  /**
   * Gives the price graph the templates its strategy studies use and refreshes the dock tabs;
   * skipped without a price graph or while it is busy.
   */
  public void updateChartTemplates()
  {
    PriceGraph g = getMainGraph();
    if (g==null || g.isBusy()) return;
    g.setChartTemplates(collectChartTemplates());
    for(DockItem o : (List<DockItem>)studyDock.getItems())
      if (o instanceof StudyDockItem)
        ((StudyDockItem)o).refresh();
  }

  /** Collects the chart templates used by the studies on the graphs */
  private List collectChartTemplates()
  {
    // Only strategy studies with a config count, each template once, in graph order; empty when
    // chart templates are turned off.
    List templates = new ArrayList<>();
    if (!Features.isChartTemplatesEnabled())
      return templates;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (Util.isEmpty((Collection)g.getStudies())) continue;
      for(StudyFigure f : (List<StudyFigure>)g.getStudies())
      {
        if (!(f instanceof StrategyStudy)) continue;
        StudyConfig c = (StudyConfig)f.getConfig();
        if (c==null) continue;
        ChartTemplate t = c.getTemplate();
        if (t!=null && !templates.contains(t)) templates.add(t);
      }
    }
    return templates;
  }

  /**
   * Each id goes through removeMarker, then the graphs drop those ids too, including ones the
   * chart's own list does not hold.
   */
  public void removeMarkers(String... markerIds)
  {
    for(String id : markerIds)
      removeMarker(id);
    for(Graph g : (List<Graph>)graphList.getItems())
      g.removeMarkers(markerIds);
  }

  /**
   * An unknown id changes nothing; a known one leaves the list, the graphs and the axis before
   * every graph repaints.
   */
  public void removeMarker(String id)
  {
    Marker m = findMarker(id);
    if (m==null) return;
    markers.remove(m);
    for(Graph g : (List<Graph>)graphList.getItems())
      g.removeMarker(id);
    timeAxis.removeMarker(id);
    for(Graph g : (List<Graph>)graphList.getItems())
      g.repaint();
  }

  /**
   * Copies a marker's time and colours to the time axis; unknown ids are ignored.
   */
  public void updateMarker(String id)
  {
    Marker m = findMarker(id);
    if (m==null || timeAxis==null) return;
    timeAxis.setMarkerTime(id, m.getTime().longValue());
    timeAxis.setMarkerColors(m.getId(), m.getColor(), m.getTextColor(getMainGraph()), m.getBackground(getMainGraph()));
  }

  /**
   * Moves a marker, or creates it, to the time at x and repaints shown graphs; the "barWidth"
   * marker is left alone while the crosshair shows. New markers use the theme's crosshair colour
   * with a 1-pixel line dashed 3 on, 3 off.
   */
  public void moveMarker(String id, int x)
  {
    if (isCrosshairVisible() && Util.isEqual((Object)id, (Object)"barWidth")) return;
    Marker marker = findMarker(id);
    long time = timeAxis.getTimeAt((double)x);
    if (marker==null)
    {
      marker = new Marker(id, settings.getTheme().CROSS_HAIR, 1.0F, new float[] {3.0F, 3.0F});
      marker.setTime(Long.valueOf(time));
      markers.add(marker);
    }
    marker.setTime(Long.valueOf(time));
    for(Graph g : (List<Graph>)graphList.getItems())
      if (g.isDisplayed()) g.repaint();
  }

  /** Places the given markers at the time of the x coordinate, creating any that don't exist */
  public void placeMarkers(int x, String... ids)
  {
    // The time is read once, so every id lands at the same time; the time axis takes each marker's
    // time as well.
    long time = timeAxis.getTimeAt((double)x);
    for(String id : ids)
    {
      if (isCrosshairVisible() && Util.isEqual((Object)id, (Object)"barWidth")) continue;
      Marker marker = findMarker(id);
      if (marker==null)
      {
        Marker newMarker = new Marker(id, settings.getTheme().CROSS_HAIR, 1.0F, new float[] {3.0F, 3.0F});
        newMarker.setTime(Long.valueOf(time));
        markers.add(newMarker);
      }
      else
        marker.setTime(Long.valueOf(time));
      timeAxis.setMarkerTime(id, time);
    }
    for(Graph g : (List<Graph>)graphList.getItems())
      if (g.isDisplayed()) g.repaint();
  }

  /**
   * Keeps the model when it already shows the instrument; otherwise destroys the old one and
   * configures a new one from the settings before making this chart its listener, so callbacks
   * reach the chart only from a configured model. After destroy no new model is made.
   */
  private void createDataModel(MWInstrument instr)
  {
    if (dataModel!=null && dataModel.getInstrument().equals(instr))
      return;
    if (dataModel!=null)
      dataModel.destroy();
    if (isDestroyed()) return;
    dataModel = new SeriesPlayer(instr);
    dataModel.setBarSize(settings.getBarSize());
    dataModel.setDataSettings(settings.getDataSettings());
    dataModel.setBarData(settings.getBarData());
    dataModel.setSessionInfo(settings.getSessionInfo());
    dataModel.setBarType(settings.getBarType());
    dataModel.setRegularHoursOnly(!settings.isExtendedHours());
    dataModel.setVisibleBars(getVisibleBarCount());
    dataModel.setListener(this);
    // The ticker property follows the model's ticker, which onTick and refreshQuotes read.
    tickerProperty.set(dataModel.getTicker());
  }

  /**
   * Copies the model's bars into the graphs, tells each graph, then lays out and repaints unless
   * one of the inUpdate methods is already running. A nested open is dropped except in replay.
   */
  public @Override void onBarOpen(Bar barData)
  {
    if (isDestroyed()) return;
    if (barOpening && !dataModel.isReplay()) return;
    barOpening = true;
    try
    {
      setGraphData();
      for(Graph g : (List<Graph>)graphList.getItems())
        g.onBarOpen(barData);
      if (inUpdate) return;
      try { inUpdate = true; layoutAxesAndGraphs(); repaintGraphs(); }
      finally { inUpdate = false; }
    }
    finally
    {
      barOpening = false;
    }
  }

  /**
   * Each graph hears the close; only when the closed bar is the model's last does it also update
   * its last bar, its instrument studies and, for a price graph only when auto-scaled, its scale
   * before repainting. The host chart is told afterwards, outside the guard.
   */
  public @Override void onBarClose(Bar barData)
  {
    if (isDestroyed()) return;
    if (barClosing) return;
    barClosing = true;
    try
    {
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        g.onBarClose(barData);
        if (dataModel.getLastBar()!=barData) continue;
        g.updateLastBar(barData);
        boolean full = true;
        if (g.isPriceGraph())
          full = ((PriceGraph)g).isAutoScale();
        List studies = g.getInstrumentStudies();
        if (!Util.isEmpty((Collection)studies))
          for(InstrumentStudy s : (List<InstrumentStudy>)studies)
            s.update();
        if (full && g.needsRescale())
          g.rescale();
        g.repaint();
      }
      updateTimeAxisHeight();
    }
    finally
    {
      barClosing = false;
    }
    if (context!=null)
      context.barClosed(this);
  }

  public @Override void onTick(TickData td)
  {
    if (isDestroyed()) return;
    // A replayed trade is a trade of the chart's ticker, as Time & Sales lists it (a copy: the ticker may move its time),
    // and its price is the ticker's market, at which a replay account's orders fill (that of the instrument's chart of
    // the smallest bars: a larger bar's ticks are its extremes spread over it, not the prices of their times)
    com.melsanex.platform.databean.Tick2 t = td.getTick();
    if (dataModel!=null && dataModel.isReplay() && getTicker() instanceof com.melsanex.platform.databean.LiveTicker && dataModel.isReplayedTrade(t))
    {
      com.melsanex.platform.databean.LiveTicker lt = (com.melsanex.platform.databean.LiveTicker)getTicker();
      lt.recordTick(com.melsanex.platform.databean.TickFactory.create(t.getPrice(), t.getVolume(), t.getBidPrice(), t.getAskPrice(), t.getTime()));
      // a live feed may move the shared ticker too: a replay account trades at the replayed tick (SeriesPlayer.advance sets it)
      if (t.getBidPrice()>0) lt.update(com.melsanex.platform.service.TickType.BID_PRICE, t.getBidPrice());
      if (t.getAskPrice()>0) lt.update(com.melsanex.platform.service.TickType.ASK_PRICE, t.getAskPrice());
      lt.update(com.melsanex.platform.service.TickType.LAST_PRICE, t.getPrice());
    }
    for(Graph g : (List<Graph>)graphList.getItems())
      g.onTick(td);
  }

  /**
   * Dropped while another bar callback is running, except in replay.
   */
  public @Override void onBarUpdate(Bar barData)
  {
    if (isDestroyed()) return;
    if (barData==null || dataModel==null) return;
    if ((barUpdating || barClosing || barOpening) && !dataModel.isReplay()) return;
    barUpdating = true;
    try
    {
      updateBar(barData);
    }
    finally
    {
      barUpdating = false;
    }
  }

  /**
   * Called when a load finishes. While zooming only the host chart is told, as zoomFrom's own
   * callback sets the width and refreshes. Otherwise it recalculates after a full-history load,
   * runs and clears the one-shot first-load callback, refreshes, updates percent-change bars and
   * tells the host chart.
   */
  public @Override void loadingEnd()
  {
    // settings and context are read into locals before the destroyed check, as destroy sets both
    // fields to null.
    ChartSettings settings = getSettings();
    Chart context = this.context;
    if (settings==null || isDestroyed()) return;
    if (loadCallback!=null && dataModel.isAtLatest())
      dataModel.setPreloadBars(getPreloadBars());
    hideLoadingPane();
    if (zooming)
    {
      if (context!=null)
        context.chartLoaded(this);
      return;
    }
    if (loadingAllData)
    {
      try
      {
        for(Graph g : (List<Graph>)graphList.getItems())
          g.recalculate();
      }
      finally { loadingAllData = false; }
    }
    if (loadCallback!=null)
    {
      loadCallback.loadingEnd();
      loadCallback = null;
    }
    refresh();
    if (settings.getBarType()==BarType.PERCENT_CHANGE)
      dataModel.updatePercentChange();
    if (context!=null)
      context.chartLoaded(this);
  }

  /**
   * A successful load hides the loading pane and refreshes; the host chart hears of either
   * outcome.
   */
  public @Override void dataLoaded(int start, int end, boolean success)
  {
    if (isDestroyed()) return;
    if (success)
      hideLoadingPane();
    if (!success)
      updateAndRedraw(start, end);
    else
      refresh();
    if (getSettings().getBarType()==BarType.PERCENT_CHANGE)
      dataModel.updatePercentChange();
    if (context!=null)
      context.dataLoaded(this, success);
  }

  /**
   * Errors show in a dialog except in the service's quiet mode.
   */
  public @Override void loadingError(String title, String msg)
  {
    if (!ServiceHome.isQuietMode())
    {
      DialogHelper dlg = getDialogHelper();
      if (dlg!=null)
        dlg.showError(title, msg);
    }
  }

  public @Override void loadingStarted()
  {
    showLoadingPane();
  }

  public @Override void instrumentUpdated(MWInstrument instrument)
  {
    if (graphList==null) return;
    for(Graph g : (List<Graph>)graphList.getItems())
      g.instrumentUpdated(instrument);
  }

  public @Override void dataCleared()
  {
  }

  /**
   * Handles live updates of the model's current bar only. Graphs always get the update and
   * live-update studies always recalculate, but scaling and repainting happen at most once per 200
   * ms slot: the time is floored to a multiple of 200, so updates at 1,010 and 1,150 share slot
   * 1,000 and only the first can draw, while one at 1,210 (slot 1,200) draws again.
   */
  private void updateBar(Bar barData)
  {
    SeriesPlayer model = dataModel;
    if (barData==null || model==null || destroyed) return;
    if (model.getCurrentBar()!=barData) return;
    long curTime = System.currentTimeMillis()/200L*200L;
    boolean allowDraw = curTime-lastPaintTime >= 200L;
    lastPaintTime = curTime;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      g.onBarUpdate(barData, allowDraw);
      if (model.getLastBar()!=barData) continue;
      if (allowDraw)
        g.updateLastBar(barData);
      boolean full = true;
      if (g.isPriceGraph())
        full = ((PriceGraph)g).isAutoScale();
      for(InstrumentStudy s : (List<InstrumentStudy>)g.getInstrumentStudies())
      {
        if (s.getConfig().isLiveUpdate())
        {
          s.update();
          g.studyUpdated(s);
        }
      }
      if (!allowDraw) continue;
      if (full && g.needsRescale())
        g.rescale();
      g.repaint();
    }
    updateTimeAxisHeight();
  }

  /**
   * Hides the crosshair on this chart's graphs and, with linked crosshairs, on every chart of the
   * same instrument; nothing happens while the crosshair setting is off.
   */
  public void clearCrosshair()
  {
    if (!crosshairVisible.get()) return;
    crosshairActive.set(false);
    for(Graph g : (List<Graph>)graphList.getItems())
      g.repaint();
    if (!Prefs.isLinkCrosshairs()) return;
    for(CompositeGraph chart : (List<CompositeGraph>)getCharts(getInstrument()))
    {
      chart.crosshairActive.set(false);
      chart.repaintGraphs();
    }
  }

  /**
   * Draws the crosshair at the mouse on every shown graph and moves the axis's crosshair indicator
   * to its time. When snapping, the vertical line becomes a band around the bar: half the bar
   * width minus half the crosshair width, kept within 1 to 8 pixels; bar width 12 and crosshair
   * width 2 give 5, so x runs from the bar's x minus 5 to plus 5.
   */
  public void updateCrosshair(MouseEvent event)
  {
    if (!isCrosshairVisible()) return;
    PriceGraph g = getMainGraph();
    if (g==null) return;
    crosshairActive.set(true);

    int x = (int)g.getNode().sceneToLocal(event.getSceneX(), event.getSceneY()).getX();
    int x2 = -1;
    long crosshairTime;
    if (Prefs.isSnapCrosshair())
    {
      crosshairTime = timeAxis.getBarTimeAt((double)x);
      int barX = (int)timeAxis.getX(crosshairTime);
      int barWidth = timeAxis.getBarWidth();
      int crosshairSize = Prefs.getCrosshairWidth();
      int w = barWidth/2-crosshairSize/2;
      if (w < 1) w = 1;
      if (w > 8) w = 8;
      x = barX-w;
      x2 = barX+w;
    }
    else
      crosshairTime = timeAxis.getTimeAt((double)x);
    // The axis indicator is made on first use with the theme's indicator colours.
    if (!timeAxis.hasIndicator("crosshair"))
    {
      ChartTheme theme = settings.getTheme();
      timeAxis.addIndicator("crosshair", 0L, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND);
    }
    timeAxis.setMarkerTime("crosshair", crosshairTime);
    for(Graph g1 : (List<Graph>)graphList.getItems())
    {
      Point2D point = g1.getNode().sceneToLocal(event.getSceneX(), event.getSceneY());
      if (g1.isDisplayed()) g1.drawCrosshair(x, x2, (int)point.getY(), false);
    }
    // Linked crosshairs reach every open chart, of any instrument: the data point under the mouse
    // is mapped into each other chart's price graph, and a chart whose mapped x falls outside its
    // plot hides its crosshair instead.
    if (!Prefs.isLinkCrosshairs()) return;
    Point2D point = g.getNode().sceneToLocal(event.getSceneX(), event.getSceneY());
    DataPoint dp = g.getDataPoint(point.getX(), point.getY());
    long myTime = dp.getTimestamp();

    for(CompositeGraph chart : (List<CompositeGraph>)getAllCharts())
    {
      if (chart==this || chart.isDestroyed() || chart.getScene()==null) continue;
      PriceGraph g1 = chart.getMainGraph();
      if (g1==null) continue;
      java.awt.geom.Point2D pt = dp.toPoint(g1);
      if (pt==null) continue;
      Rectangle r1 = g1.getPlotBounds();
      int x1 = (int)pt.getX();
      if (x1 < r1.getMinX() || x1 > r1.getMaxX())
      {
        chart.crosshairActiveProperty().set(false);
        continue;
      }
      int otherX2 = -1;
      long time = myTime;
      if (Prefs.isSnapCrosshair())
      {
        time = chart.timeAxis.getBarTimeAt((double)x1);
        int barX = (int)chart.timeAxis.getX(time);
        int barWidth = chart.timeAxis.getBarWidth();
        int crosshairSize = Prefs.getCrosshairWidth();
        int w = barWidth/2-crosshairSize/2;
        if (w < 1) w = 1;
        if (w > 8) w = 8;
        x1 = barX-w;
        otherX2 = barX+w;
      }
      chart.crosshairActiveProperty().set(true);
      if (!chart.timeAxis.hasIndicator("crosshair"))
      {
        ChartTheme theme = chart.settings.getTheme();
        chart.timeAxis.addIndicator("crosshair", 0L, theme.IND_FOREGROUND, theme.IND_OUTLINE, theme.IND_BACKGROUND);
      }
      chart.timeAxis.setMarkerTime("crosshair", time);
      for(Graph g2 : (List<Graph>)chart.getGraphs())
      {
        if (g2.isDisplayed()) g2.drawCrosshair(x1, otherX2, (int)pt.getY(), true);
      }
      // Another chart's open cursor-data panel shows the rows for the mapped point.
      if (chart.getCursorDataProperty().get())
        chart.cursorOverlay.setData(chart.buildHoverInfo(g1, new Point((int)pt.getX(), (int)pt.getY())));
    }
  }

  /**
   * Moves the crosshair to the current mouse position without a mouse event, updating only each
   * graph's y line; snapping uses the time of the bar under the mouse, or the raw time where there
   * is none.
   */
  public void refreshCrosshair()
  {
    if (!crosshairVisible.get()) return;
    PriceGraph g = getMainGraph();
    if (g==null) return;
    long time;
    Point2D point = FxUtil.getMouseLocation(g.getNode());
    if (Prefs.isSnapCrosshair())
    {
      Bar data = g.getBarAt((int)point.getX());
      time = data==null ? timeAxis.getTimeAt(point.getX()) : data.getTime();
    }
    else
      time = timeAxis.getTimeAt(point.getX());
    timeAxis.setMarkerTime("crosshair", time);
    for(Graph g1 : (List<Graph>)graphList.getItems())
    {
      Point2D p = FxUtil.getMouseLocation(g1.getNode());
      if (g1.isDisplayed()) g1.moveCrosshair((int)p.getY());
    }
  }

  public void activateGraphs()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
      g.activate();
  }

  public void deactivateGraphs()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
      g.deactivate();
  }

  /**
   * Paints the shown graphs into an ARGB image the width of the price graph, or returns null
   * before the pane has a size.
   */
  public BufferedImage getAsImage()
  {
    if (getWidth() <= 0 || getHeight() <= 0)
      return null;

    if (getScene()==null)
      Util.log.warning("CompositeGraph::getAsImage() scene is null!");

    ChartTheme theme = settings.getTheme();
    Map hintsMap = new HashMap<>();
    hintsMap.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    hintsMap.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
    hintsMap.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    // The desktop's font hints are added over the quality hints, then text antialiasing is forced
    // on.
    Map wh = (Map)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    if (wh!=null)
    {
      for(RenderingHints.Key key : (Set<RenderingHints.Key>)wh.keySet())
        hintsMap.put(key, wh.get(key));
    }
    hintsMap.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    List graphs = getVisibleGraphs();
    PriceGraph g1 = getMainGraph();
    int height = 0;
    // Height: with grouped studies and more than two graphs, the price graph, a divider and the
    // selected study only; otherwise all shown graphs with a divider between each. Example: graphs
    // 400, 100 and 100 tall with a 5-pixel divider give 610.
    if (groupStudiesProperty.get() && graphs.size()>2)
    {
      StudyGraph g = ((StudyDockItem)studyDock.getSelected()).getGraph();
      height = g1.getGraphHeight() + Prefs.getDividerSize() + g.getGraphHeight();
    }
    else for(Graph g : (List<Graph>)graphs)
    {
      if (height>0) height += Prefs.getDividerSize();
      height += g.getGraphHeight();
    }
    BufferedImage bufferedImage = new BufferedImage(g1.getGraphWidth(), height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = bufferedImage.createGraphics();
    g2d.addRenderingHints(hintsMap);

    // The printing flag is on only while painting; finally clears it even when a graph throws.
    settings.setPrinting(true);
    try
    {
      Paint bg = theme.BACKGROUND;
      // A gradient theme's colours are stretched over the whole image height.
      if (theme.isGradient())
      {
        LinearGradientPaint lg = (LinearGradientPaint)theme.BG_GRADIENT;
        bg = new LinearGradientPaint(new java.awt.geom.Point2D.Double(0,0), new java.awt.geom.Point2D.Double(0,height), lg.getFractions(), lg.getColors());
      }
      g2d.setPaint(bg);
      g2d.fill(new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight()));
      // Caches are cleared so each graph paints again rather than from its caches.
      clearGraphCaches();
      if (groupStudiesProperty.get() && graphs.size()>2)
      {
        StudyGraph g = ((StudyDockItem)studyDock.getSelected()).getGraph();
        g2d.setClip(new Rectangle(0,0,bufferedImage.getWidth(), g1.getGraphHeight()));
        g1.paintGraph(g2d);
        g2d.setClip(null);
        g2d.setPaint(new Color(130,130,130));
        g2d.fill(new Rectangle(0,g1.getGraphHeight(),bufferedImage.getWidth(), Prefs.getDividerSize()));
        g2d.translate(0, g1.getGraphHeight() + Prefs.getDividerSize());
        g.paintGraph(g2d);
      }
      else for(Graph g : (List<Graph>)graphs)
      {
        // Each graph is clipped to its own height, a grey divider is filled below it, and the
        // origin moves down past both for the next graph.
        g2d.setClip(new Rectangle(0,0,bufferedImage.getWidth(),g.getGraphHeight()));
        g.paintGraph(g2d);
        g2d.setClip(null);
        g2d.setPaint(new Color(130,130,130));
        g2d.fill(new Rectangle(0,g.getGraphHeight(),bufferedImage.getWidth(),Prefs.getDividerSize()));
        g2d.translate(0,g.getGraphHeight()+Prefs.getDividerSize());
      }
    }
    finally
    {
      g2d.dispose();
      settings.setPrinting(false);
    }

    // A second Graphics2D adds a watermark label boxed at the bottom right and a 1-pixel border
    // around the image.
    Graphics2D labelG = bufferedImage.createGraphics();
    labelG.addRenderingHints(hintsMap);
    String lbl = "charts.example";
    labelG.setFont(Fonts.getWatermarkFont());
    Rectangle2D rect = labelG.getFontMetrics().getStringBounds(lbl, labelG);
    int lblHeight = (int)(rect.getHeight()-3.0);
    rect.setRect(bufferedImage.getWidth()-rect.getWidth()-4.0, bufferedImage.getHeight()-lblHeight-2, rect.getWidth(), lblHeight);
    labelG.setColor(Colors.getMwaveLabelBg());
    labelG.fill(rect);
    labelG.setColor(Colors.getMwaveLabel());
    labelG.drawString(lbl, (int)rect.getX(), (int)rect.getMaxY()-2);
    labelG.setStroke(Strokes.SOLID_LINE);
    labelG.setColor(Colors.getImgBorder());
    labelG.drawRect(0,0,bufferedImage.getWidth()-1,bufferedImage.getHeight()-1);
    labelG.dispose();
    return bufferedImage;
  }

  /**
   * True when a graph holds an alert on this chart's own instrument object that is neither global
   * nor a replay alert.
   */
  public boolean hasLocalAlerts()
  {
    for(Graph g : (List<Graph>)getGraphs())
    {
      List comps = g.getAnalysisComponents();
      if (Util.isEmpty((Collection)comps)) continue;
      for(AnalysisComponent ac : (List<AnalysisComponent>)comps)
      {
        if (!(ac instanceof AlertComponent)) continue;
        AlertComponent alertComp = (AlertComponent)ac;
        if (alertComp.getAlert()==null || alertComp.getAlert().getInstrument()!=getInstrument())
          continue;
        Alert a = alertComp.getAlert();
        if (a!=null && !a.isGlobal() && !a.isReplay()) return true;
      }
    }
    return false;
  }

  public @Override void fromJSON(JSONObject json)
  {
    loadFromJSON(json, true);
  }

  /**
   * Restores the chart from saved JSON with the property listeners muted. An existing analysis is
   * kept; settings, model options, graph order and heights, price scale, axis insets, indicator
   * lines, strategies (when asked), overlays and components follow, then data is loaded and the
   * chart laid out unless the load is deferred.
   */
  public void loadFromJSON(JSONObject json, boolean loadStrategies)
  {
    restoring = true;
    try
    {
      String name = "Primary Analysis";
      if (!Util.isBlank(json.str("name"))) name = json.str("name");
      // A chart keeps its analysis: a template's saved chart puts its layout on it, not its analysis
      if (analysisModel==null) setAnalysis(AnalysisFactory.createAnalysis(name, getInstrument(), json.is("unshared")));
      MWInstrument instr = getInstrument();
      setDeferUpdates(true);
      if (json.has("width"))
        preferredSize = new Dimension(json.getInt("width"), json.getInt("height"));
      // Settings first: the bar size, bar data, hours and bar type the model takes next come from
      // them.
      settings.fromJSON(json.obj("ctx"));
      // autoScale is set while restoring, so its listener leaves the graph alone; the graph takes
      // the value below.
      if (json.has("autoScale"))
        autoScale.set(json.is("autoScale"));
      timeAxis.setBarSize(settings.getBarSize());
      dataModel.setBarData(settings.getBarData());
      dataModel.setRegularHoursOnly(!settings.isExtendedHours());
      dataModel.setBarType(settings.getBarType());
      if (settings.getBarType()==BarType.PERCENT_CHANGE && settings.getPercentChangeBar()!=null)
        dataModel.setPercentChange(settings.getPercentChangeBar(), settings.getPercentChangeTime());

      // Graphs are rebuilt from the analysis's descriptors before the saved per-graph entries are
      // matched to them by id.
      loadGraphsFromModel();
      PriceGraph mainGraph = getMainGraph();
      if (mainGraph!=null)
      {
        mainGraph.setAutoScale(autoScale.get());
        if (mainGraph.isAutoScale())
        {
          mainGraph.getValueAxis().setTopInset((double)Prefs.getTopInset());
          mainGraph.getValueAxis().setBottomInset(Prefs.getBottomInset());
        }
      }
      // The graphs take their saved order; ones the JSON does not name follow in their current
      // order, and unknown ids are skipped. Example: saved [price, B] and graphs [price, A, B]
      // give [price, B, A].
      List orderedGraphs = new ArrayList<>();
      for(JSONObject gj : (List<JSONObject>)json.getObjList("graphs"))
      {
        // The price graph is saved under its descriptor's id (getNVPs), though its own id is "priceGraph"
        Graph g = mainGraph!=null && gj.str("id").equals(String.valueOf(mainGraph.getDescriptor().getId())) ? mainGraph : findGraph(gj.str("id"));
        if (g==null) continue;
        orderedGraphs.add(g);
        // A study graph's saved height is raised to at least the minimum study height.
        if (!g.isPriceGraph())
          g.getNode().setPrefHeight(Util.max(gj.getInt("height"), Prefs.getMinStudyHeight()));
        else
        {
          mainGraph.setScaling(gj.has("scaleType") ? Scaling.valueOf(gj.str("scaleType")) : Scaling.AUTO_SCALE);
          if (gj.has("autoScalePrice"))
            mainGraph.setAutoScalePrice(gj.is("autoScalePrice"));
          // A saved price range is rounded to the instrument's ticks and marks priceRangeSet so
          // the first refresh does not auto-fit over it.
          if (mainGraph.getScaling()==Scaling.PRICE_RANGE)
          {
            mainGraph.setRange(gj.getDoubleObj("range"));
            mainGraph.setLockRange(gj.is("lockRange"));
            mainGraph.getValueAxis().setRange(instr.round(gj.getDouble("min")), instr.round(gj.getDouble("max")));
            priceRangeSet = true;
          }
          else if (mainGraph.getScaling()==Scaling.SQUARE)
          {
            mainGraph.setSquarePrice(gj.getDoubleObj("squarePrice"));
            mainGraph.setSquareBars(gj.getInteger("squareBars"));
          }
          // Axis insets are keyed by "price" for the price axis or by a study id; ids of studies
          // no longer present are skipped.
          for(JSONObject ap : (List<JSONObject>)gj.getObjList("axes"))
          {
            String id = ap.str("id");
            ValueAxis axis;
            if (id.equals("price"))
              axis = mainGraph.getValueAxis();
            else
            {
              InstrumentStudy is = g.findStudy(id);
              if (is==null) continue;
              axis = is.getAxis();
            }
            axis.setTopInset(ap.getDouble("top"));
            axis.setBottomInset(ap.getDouble("bottom"));
          }
        }
        // Saved indicator lines replace the defaults; only a price graph without the key takes
        // bid, ask and midpoint lines from preferences, and the last-price line only when the
        // instrument has a last price.
        if (gj.has("indicatorLines"))
        {
          for(String s : (List<String>)Util.split(gj.str("indicatorLines"), ','))
            g.showIndicatorLine(s);
          continue;
        }
        if (g.isPriceGraph())
        {
          IndicatorInfo ii = Prefs.getIndicatorInfo("BID_INDICATOR");
          if (ii!=null && ii.isShowLine())
            g.showIndicatorLine("bidPrice");
          ii = Prefs.getIndicatorInfo("ASK_INDICATOR");
          if (ii!=null && ii.isShowLine())
            g.showIndicatorLine("askPrice");
          ii = Prefs.getIndicatorInfo("MIDPOINT_INDICATOR");
          if (ii!=null && ii.isShowLine())
            g.showIndicatorLine("midpoint");
          if (ServiceHome.hasLastPrice(getInstrument()))
          {
            ii = Prefs.getIndicatorInfo("LAST_INDICATOR");
            if (ii!=null && ii.isShowLine())
              g.showIndicatorLine("lastPrice");
          }
        }
      }
      if (!Util.isEmpty((Collection)orderedGraphs))
      {
        for(Graph g1 : (List<Graph>)graphList.getItems())
          if (!orderedGraphs.contains(g1))
            orderedGraphs.add(g1);
        graphList.setAll(orderedGraphs);
      }

      if (loadStrategies)
      {
        for(JSONObject j : (List<JSONObject>)json.getObjList("strategies"))
        {
          // Entries without a strategy are logged and skipped, as are configs whose header is
          // missing or unsupported.
          if (!j.has("strategy"))
          {
            Util.log.warning("CompositeGraph::fromJSON() strategy not found: "+j);
            continue;
          }
          StudyConfig sc = new StudyConfig();
          sc.fromJSON(j.obj("strategy"));
          if (sc.getHeader()==null || !sc.getHeader().isSupported()) continue;
          StrategyStudy study;
          // An overlay strategy replaces any overlay strategy on the price graph that matches its
          // config, iterating over a copy so removal is allowed.
          if (sc.getHeader().isOverlay())
          {
            study = sc.createStrategy(mainGraph);
            if (study==null) continue;
            for(Object f : new ArrayList(mainGraph.getOverlays()))
            {
              if (!(f instanceof StrategyStudy) || !sc.matches(((StrategyStudy)f).getStudyConfig())) continue;
              mainGraph.removeFigure((Figure)f);
            }
            mainGraph.addFigure(study);
          }
          else
          {
            // A non-overlay strategy gets a new graph descriptor and a fresh config id;
            // addStrategyAt then builds the graph the chart shows.
            GraphDescriptor desc = new GraphDescriptor(Graph.STUDY, true);
            sc.assignNewId();
            desc.setStudyConfig(sc);
            study = (StrategyStudy)((StudyGraph)desc.createGraph(settings)).getStrategy();
          }
          java.awt.geom.Point2D location = j.getPoint("location");
          addStrategyAt(study, Util.toInt(location.getX()), Util.toInt(location.getY()));
        }
      }
      // The panel is made before the property turns on so its listener reuses it with the saved
      // position.
      if (json.has("cursorData"))
      {
        JSONObject data = json.obj("cursorData");
        cursorOverlay = new CursorDataPanel(this);
        if (data.has("location"))
          cursorOverlay.setPosition(FxUtil.toFxPoint(data.getPoint("location")));
        getCursorDataProperty().set(true);
      }
      if (json.has("hiddenComponents"))
      {
        JSONObject data = json.obj("hiddenComponents");
        hiddenOverlay = new HiddenComponentsPanel();
        if (data.has("location"))
        {
          hiddenOverlay.setPosition(FxUtil.toFxPoint(data.getPoint("location")));
          hiddenOverlay.setWidth(data.getInt("width"));
          hiddenOverlay.setHeight(data.getInt("height"));
        }
        hiddenComponentsProperty.set(true);
      }
      // Attach the components
      loadComponents(json);
      // Grouping is set while restoring, so its listener does nothing; the dock is built here
      // instead when more than two graphs show.
      groupStudiesProperty.set(json.is("groupStudies", false));
      if (isGroupStudies() && getVisibleGraphs().size()>2)
      {
        rebuildStudyDock();
        StudyDockItem fs = findDockItem(findGraph(json.str("frontStudy")));
        if (fs!=null)
          studyDock.select(fs);
        if (json.has("studyHeight"))
        {
          double sh = json.getDouble("studyHeight");
          if (sh > Prefs.getMinStudyHeight()) studyDock.setPrefHeight(sh);
        }
      }
      // Layout is invalidated and redone on every graph after all restored parts are attached.
      for(Graph g1 : (List<Graph>)graphList.getItems())
      {
        g1.invalidateLayout();
        g1.refreshLayout();
      }
      loadDataIfNeeded();
      setDeferUpdates(false);
      // The model is marked ready only after the graphs and components are in place.
      dataModel.setReady(true);
      updateChartTemplates();

      // A chart already laid out (a template applied to it) puts its rebuilt graphs in place now;
      // with a deferred load, the first layout waits for the chart to be shown.
      if (layoutDone) layoutGraphs();
      // A deferred load lays out when the chart is shown; otherwise the first layout uses the
      // saved size, then the current size, and 800 by 600 when either side is 10 pixels or less.
      if (json.is("allowDeferLoad")) return;
      if (deferredJson==null)
      {
        int width = preferredSize!=null ? preferredSize.width : (int)getWidth();
        int height = preferredSize!=null ? preferredSize.height : (int)getHeight();
        if (width <= 10) width = 800;
        if (height <= 10) height = 600;
        layoutChart((double)width, (double)height);
      }
    }
    finally
    {
      restoring = false;
    }
  }

  /** Puts the saved components (drawings and studies) on the graphs they were saved with. */
  private void loadComponents(JSONObject json)
  {
    // Components are grouped per graph id; a failing component is printed and the rest still load.
    for(JSONObject gj : (List<JSONObject>)json.getObjList("components"))
    {
      Graph g = findGraph(gj.str("graphId"));
      if (g==null)
      {
        // A study in a graph of its own: its graph is made again under its saved id, as Add Study
        // made it (a graph of the analysis model is already there)
        GraphDescriptor desc = new GraphDescriptor(Graph.STUDY, false);
        desc.setId(gj.str("graphId"));
        addGraph(g = desc.createGraph(settings));
      }
      int maxDaysBack = 0;
      for(JSONObject ctx : (List<JSONObject>)gj.getObjList("components"))
      {
        try
        {
          ComponentConfig config = ComponentFactory.createFromJSON(ctx);
          if (!Util.isNullOrEmpty(config.getDaysBack()))
          {
            int daysBack = Util.toIntValue(config.getDaysBack());
            if (daysBack > maxDaysBack)
              maxDaysBack = daysBack;
          }
          attachComponent(g, config.createComponent(g));
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /** Puts a saved chart's drawings (not its studies) back on those of their graphs the chart has. */
  public void loadDrawings(JSONObject json)
  {
    // Updates are deferred while the drawings are attached and released after; graph ids the chart
    // lacks are skipped and null configs ignored.
    setDeferUpdates(true);
    for(JSONObject gj : (List<JSONObject>)json.getObjList("components"))
    {
      Graph g = findGraph(gj.str("graphId"));
      if (g==null) continue;
      for(JSONObject ctx : (List<JSONObject>)gj.getObjList("components"))
      {
        ComponentConfig config = ComponentFactory.createFromJSON(ctx);
        if (config!=null && !(config instanceof StudyConfig)) attachComponent(g, config.createComponent(g));
      }
    }
    setDeferUpdates(false);
  }

  /** A saved drawing goes back into the graph's model, as its tool put it there; a study is shown on top. */
  private static void attachComponent(Graph g, Figure f)
  {
    if (f instanceof app.selsarix.StudyWrapper2) g.addFigure(f);
    else g.addNewFigure(f);
  }

  /**
   * Builds the name/value pairs the chart is saved as, read back by loadFromJSON: name,
   * instrument, flags, settings, size, grouping, whether the load can be deferred, components per
   * graph, strategies with panel positions, overlay panels and one entry per graph with its
   * height, scale and indicator lines.
   */
  public @Override List getNVPs()
  {
    List list = Util.listOf(new String[] {
        stringNVP("name", getAnalysisName()),
        formatMWInstrument("instr", getInstrument()),
        boolNVPDefault("groupStudies", groupStudiesProperty.get(), false),
        // An analysis of the chart's own, never saved, comes back as one of its own
        boolNVPDefault("unshared", analysisModel!=null && analysisModel.isNew() && AnalysisCache.find(analysisModel.getAnalysis())!=analysisModel, false),
        boolNVP("autoScale", autoScale.get()),
        objNVP("ctx", settings) });
    // The pane's size once it is wider than 100 pixels, otherwise the size it was restored with,
    // if any.
    if (getWidth() > 100)
      Util.addAll((Collection)list, (Object[])new String[] { intNVP("width", (int)getWidth()), intNVP("height", (int)getHeight()) });
    else if (preferredSize!=null)
      Util.addAll((Collection)list, (Object[])new String[] { intNVP("width", preferredSize.width), intNVP("height", preferredSize.height) });

    // The selected study is saved unless its graph is busy, together with the dock's height.
    if (groupStudiesProperty.get() && studyDock!=null)
    {
      StudyDockItem dock = (StudyDockItem)studyDock.getSelected();
      if (dock!=null && !dock.getGraph().isBusy())
        list.add(stringNVP("frontStudy", dock.getGraph().getId()));
      list.add(doubleNVP("studyHeight", studyDock.getHeight()));
    }
    // A deferred load is allowed only if no component refuses it and no strategy of any graph
    // needs history; the loops stop at the first one that does.
    boolean canDeferLoad = true;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      for(AnalysisComponent c : (List<AnalysisComponent>)g.getAnalysisComponents())
      {
        if (!c.supportsDeferredLoad())
        {
          canDeferLoad = false;
          break;
        }
      }
      if (!canDeferLoad) break;
      for(StudyConfig c : (List<StudyConfig>)g.getDescriptor().getStrategies())
      {
        if (c.requiresHistory())
        {
          canDeferLoad = false;
          break;
        }
      }
      if (!canDeferLoad) break;
    }
    list.add(boolNVP("allowDeferLoad", canDeferLoad));
    // Per graph, only persistent component configs: strategies are saved with their panels, and
    // bundled studies are left out while skipBundledStudies is set. A graph with none writes no
    // entry.
    List components = Util.listOf(new String[0]);
    for(Graph g : (List<Graph>)getGraphs())
    {
      List comps = g.getAnalysisComponents();
      if (Util.isEmpty((Collection)comps)) continue;
      List componentList = Util.listOf(new String[0]);
      for(AnalysisComponent ac : (List<AnalysisComponent>)comps)
      {
        ComponentConfig cc = ac.getConfig();
        // A strategy is saved with its panel (under "strategies" below), not again as a component
        if (cc!=null && cc.isPersistent() && !(ac instanceof StrategyStudy) && (!(cc instanceof BundledStudy) || !skipBundledStudies))
          componentList.add(cc.toJSON());
      }
      if (!componentList.isEmpty())
        components.add(toObject(new String[] { stringNVP("graphId", g.getId()), listNVP("components", componentList) }));
    }
    list.add(listNVP("components", components));

    List items = Util.listOf(new String[0]);
    for(StrategyPanel sp : strategyPanels)
      items.add(toObject(new String[] { pointNVP("location", sp.getLocation()), objNVP("strategy", sp.getStrategy().getStudyConfig()) }));
    list.add(listNVP("strategies", items));

    if (cursorOverlay!=null)
      list.add(rawNVP("cursorData", toObject(new String[] { pointNVP("location", cursorOverlay.getPosition()) })));
    if (hiddenOverlay!=null)
      list.add(rawNVP("hiddenComponents", toObject(new String[] { pointNVP("location", hiddenOverlay.getPosition()),
          intNVP("width", (int)hiddenOverlay.getWidth()), intNVP("height", (int)hiddenOverlay.getHeight()) })));

    // items is emptied and reused for the per-graph entries.
    items.clear();
    for(Graph g : (List<Graph>)getGraphs())
    {
      // a strategy's graph too: its strategy, saved under "strategies", makes it again
      if (g instanceof StudyGraph && (((StudyGraph)g).isAuto() || g.getDescriptor().isStrategy()))
        continue; // skip auto graphs
      List l = Util.listOf(new String[] { stringNVP("id", g.getDescriptor().getId()), enumNVP("type", g.getDescriptor().getType(), Graph.PRICE) });
      // The price graph saves its scaling, its price range or square settings, and the top and
      // bottom insets of its own axis and of each instrument study's axis.
      if (g.isPriceGraph())
      {
        PriceGraph pg = (PriceGraph)g;
        l.add(enumNVP("scaleType", pg.getScaling(), Scaling.AUTO_SCALE));
        if (pg.hasAutoScalePrice())
          l.add(boolNVP("autoScalePrice", pg.isAutoScalePrice()));
        if (pg.getScaling()==Scaling.PRICE_RANGE)
        {
          Util.addAll((Collection)l, (Object[])new String[] { numberNVP("range", pg.getRange()), boolNVP("lockRange", pg.isLockRange()),
              doubleNVP("max", pg.getValueAxis().getMax()), doubleNVP("min", pg.getValueAxis().getMin()) });
        }
        else if (pg.getScaling()==Scaling.SQUARE)
        {
          Util.addAll((Collection)l, (Object[])new String[] { numberNVP("squarePrice", pg.getSquarePrice()), numberNVP("squareBars", pg.getSquareBars()) });
        }
        ValueAxis axis = pg.getValueAxis();
        List axes = Util.listOf(new String[] { toObject(new String[] { rawNVP("id", "price"), doubleNVP("top", axis.getTopInset()), doubleNVP("bottom", axis.getBottomInset()) }) });
        for(InstrumentStudy s : (List<InstrumentStudy>)g.getInstrumentStudies())
        {
          ValueAxis studyAxis = s.getAxis();
          axes.add(toObject(new String[] { valueNVP("id", s.getID()), doubleNVP("top", studyAxis.getTopInset()), doubleNVP("bottom", studyAxis.getBottomInset()) }));
        }
        l.add(listNVP("axes", axes));
        l.add(stringNVP("indicatorLines", Util.join((Collection)g.getIndicatorLines(), ",")));
        items.add(listToObject((Collection)l));
        continue;
      }
      // With grouped studies and more than two graphs, study graphs are written from the dock
      // below, in tab order.
      if (isGroupStudies() && getGraphs().size()>2) continue;
      // A study graph shorter than the minimum saves its preferred height when larger, else the
      // minimum. Example with minimum 60: height 40 and preferred 90 save 90; preferred 50 saves
      // 60.
      int height = g.getGraphHeight();
      if (height < Prefs.getMinStudyHeight())
      {
        int pHeight = (int)g.getNode().getPrefHeight();
        if (pHeight > height)
          height = pHeight;
        else
          height = Prefs.getMinStudyHeight();
      }
      l.add(intNVP("height", height));
      l.add(stringNVP("indicatorLines", Util.join((Collection)g.getIndicatorLines(), ",")));
      items.add(listToObject((Collection)l));
    }
    if (isGroupStudies() && getGraphs().size()>2)
    {
      for(DockItem o : (List<DockItem>)studyDock.getItems())
      {
        if (!(o instanceof StudyDockItem)) continue;
        StudyGraph g = ((StudyDockItem)o).getGraph();
        if (g.isAuto() || g.getDescriptor().isStrategy()) continue;

        List l = Util.listOf(new String[] { stringNVP("id", g.getDescriptor().getId()), enumNVP("type", g.getDescriptor().getType(), Graph.PRICE) });
        // Dock graphs save at least the minimum, and their preferred height when that is larger.
        int height = g.getGraphHeight();
        if (height < Prefs.getMinStudyHeight())
          height = Prefs.getMinStudyHeight();
        int pHeight = (int)g.getNode().getPrefHeight();
        if (pHeight > height) height = pHeight;
        l.add(intNVP("height", height));
        l.add(stringNVP("indicatorLines", Util.join((Collection)g.getIndicatorLines(), ",")));
        items.add(listToObject((Collection)l));
      }
    }
    list.add(listNVP("graphs", items));
    return list;
  }

  /**
   * Restores from XML with the listeners muted; an unreadable width or height is printed and
   * ignored.
   */
  private void loadFromXML(Element xml)
  {
    restoring = true;
    try
    {
      String name = xml.getAttribute("name");
      if (Util.isBlank(name)) name = "Primary Analysis";
      setAnalysis(AnalysisFactory.createAnalysis(name, getInstrument()));

      String width = xml.getAttribute("width");
      if (!Util.isBlank(width))
      {
        try
        {
          preferredSize = new Dimension(Util.parseInt(width), Util.parseInt(xml.getAttribute("height")));
        }
        catch(Exception e) { e.printStackTrace(); }
      }

      loadGraphsFromXML(xml);
      if (getHeight() > 100)
        layoutGraphs();
      for(Graph g1 : (List<Graph>)graphList.getItems())
      {
        g1.invalidateLayout();
        g1.refreshLayout();
      }
      // Registering again changes nothing when the chart is already listed under its instrument,
      // as register checks.
      register(this);
    }
    finally
    {
      restoring = false;
    }
  }

  /**
   * Reads the XML settings, graph entries, strategies, cursor panel and components, with updates
   * deferred until the end.
   */
  private void loadGraphsFromXML(Element xml)
  {
    setDeferUpdates(true);
    Element settingsXML = XmlUtil.getChild("settings", xml);
    if (settingsXML!=null)
    {
      settings.loadFromXML(settingsXML, getInstrument());
      dataModel.setRegularHoursOnly(!settings.isExtendedHours());
      dataModel.setBarType(settings.getBarType());
      if (settings.getBarType()==BarType.PERCENT_CHANGE && settings.getPercentChangeBar()!=null)
        dataModel.setPercentChange(settings.getPercentChangeBar(), settings.getPercentChangeTime());
    }

    loadGraphsFromModel();
    for(Element graph : (List<Element>)XmlUtil.getChildren("graph", xml))
    {
      String id = graph.getAttribute("id");
      GraphDescriptor mc = analysisModel.findGraphDescriptor((Object)id);
      // Graphs whose descriptor is disabled are skipped.
      if (mc!=null && mc.isDisabled()) continue;
      Graph g = findGraph(id);
      if (g==null) continue;
      int height;
      // Height comes from "height", or from the second value of "size" ("800,250" gives 250), and
      // is raised to the minimum study height.
      if (!Util.isBlank(graph.getAttribute("height")))
        height = Util.parseInt(graph.getAttribute("height"));
      else
      {
        StringTokenizer st = new StringTokenizer(graph.getAttribute("size"),",");
        st.nextToken();
        height = Util.parseInt(st.nextToken());
      }
      if (height <= Prefs.getMinStudyHeight()) height = Prefs.getMinStudyHeight();
      if (!g.isPriceGraph())
        g.getNode().setPrefHeight(height);
      else
      {
        PriceGraph pg = (PriceGraph)g;
        String auto = graph.getAttribute("autoscale");
        // The older "autoscale" attribute picks auto or price-range scaling; without it
        // "scaleType" is used, and an unknown name leaves the scaling as it was.
        if (!Util.isBlank(auto))
        {
          if (Util.parseBoolean(auto))
            pg.setScaling(Scaling.AUTO_SCALE);
          else
            pg.setScaling(Scaling.PRICE_RANGE);
        }
        else
        {
          try { pg.setScaling(Scaling.valueOf(graph.getAttribute("scaleType"))); }
          catch(Exception e) {}
        }
        String autoscalePrice = graph.getAttribute("autoScalePrice");
        if (!Util.isBlank(autoscalePrice))
          pg.setAutoScalePrice(Util.parseBoolean(autoscalePrice).booleanValue());
        if (pg.getScaling()==Scaling.PRICE_RANGE)
        {
          String range = graph.getAttribute("range");
          if (!Util.isBlank(range))
            pg.setRange(Double.valueOf(Util.parseDouble(range)));
          String lockRange = graph.getAttribute("lockRange");
          if (!Util.isBlank(lockRange))
            pg.setLockRange(Util.parseBoolean(lockRange).booleanValue());
          double max = getInstrument().round(Util.parseDouble(graph.getAttribute("max")));
          double min = getInstrument().round(Util.parseDouble(graph.getAttribute("min")));
          pg.getValueAxis().setRange(min, max);
          priceRangeSet = true;
        }
        else if (pg.getScaling()==Scaling.SQUARE)
        {
          pg.setSquarePrice(Double.valueOf(Util.parseDouble(graph.getAttribute("squarePrice"))));
          pg.setSquareBars(Integer.valueOf(Util.parseInt(graph.getAttribute("squareBars"))));
        }
        Element eAxes = XmlUtil.getChild("axes", graph);
        if (eAxes!=null)
        {
          for(Element eAxis : (List<Element>)XmlUtil.getChildren("axis", eAxes))
          {
            String axisId = eAxis.getAttribute("id");
            if (Util.isBlank(axisId)) continue;
            if (axisId.equals("price"))
            {
              g.getValueAxis().setTopInset(Util.toDouble(eAxis.getAttribute("topInset")));
              g.getValueAxis().setBottomInset(Util.toDouble(eAxis.getAttribute("bottomInset")));
              continue;
            }
            InstrumentStudy is = g.findStudy(axisId);
            if (is==null)
            {
              Util.log.warning("CompositeGraph::loadFromXML() Instrument Study not found: "+axisId);
              continue;
            }
            is.getAxis().setTopInset(Util.toDouble(eAxis.getAttribute("topInset")));
            is.getAxis().setBottomInset(Util.toDouble(eAxis.getAttribute("bottomInset")));
          }
        }
      }
      // Listed indicator lines are shown; defaults from preferences apply only when the price
      // graph has no such attribute at all, so an empty attribute shows none.
      String indicatorLines = graph.getAttribute("indicatorLines");
      if (!Util.isBlank(indicatorLines))
      {
        for(String s : (List<String>)Util.split(indicatorLines, ','))
          g.showIndicatorLine(s);
        continue;
      }
      if (!graph.hasAttribute("indicatorLines") && g.isPriceGraph())
      {
        IndicatorInfo ii = Prefs.getIndicatorInfo("BID_INDICATOR");
        if (ii!=null && ii.isShowLine())
          g.showIndicatorLine("bidPrice");
        ii = Prefs.getIndicatorInfo("ASK_INDICATOR");
        if (ii!=null && ii.isShowLine())
          g.showIndicatorLine("askPrice");
        ii = Prefs.getIndicatorInfo("MIDPOINT_INDICATOR");
        if (ii!=null && ii.isShowLine())
          g.showIndicatorLine("midpoint");
        if (ServiceHome.hasLastPrice(getInstrument()))
        {
          ii = Prefs.getIndicatorInfo("LAST_INDICATOR");
          if (ii!=null && ii.isShowLine())
            g.showIndicatorLine("lastPrice");
        }
      }
    }
    Element strategiesXML = XmlUtil.getChild("strategies", xml);
    if (strategiesXML!=null)
    {
      PriceGraph g = getMainGraph();
      for(Element sxml : (List<Element>)XmlUtil.getChildren("strategy", strategiesXML))
      {
        StudyConfig sc = StudyConfig.fromXML(XmlUtil.toXMLString((org.w3c.dom.Node)sxml));
        if (sc==null || sc.getHeader()==null || !sc.getHeader().isSupported()) continue;
        StrategyStudy study;
        // As in the JSON path, an overlay strategy replaces matching ones on the price graph.
        if (sc.getHeader().isOverlay())
        {
          study = sc.createStrategy(g);
          if (study==null) continue;
          for(Figure f : (List<Figure>)g.getOverlays())
          {
            if (!(f instanceof StrategyStudy) || !sc.matches(((StrategyStudy)f).getStudyConfig())) continue;
            g.removeFigure(f);
          }
          g.addFigure(study);
        }
        else
        {
          // A non-overlay strategy reuses the analysis's descriptor for its graph id, or gets a
          // new temporary one with a fresh config id.
          String id = sc.getGraphId();
          GraphDescriptor desc = analysisModel.findGraphDescriptor((Object)id);
          if (desc==null)
          {
            desc = new GraphDescriptor(Graph.STUDY, true);
            sc.assignNewId();
            desc.setStudyConfig(sc);
            desc.setTemporary(true);
          }
          StudyGraph studyGraph = new StudyGraph(desc);
          studyGraph.setSettings(settings);
          studyGraph.initStudy();
          study = (StrategyStudy)studyGraph.getStrategy();
          addGraph(studyGraph);
        }
        addStrategyAt(study, Util.parseInt(sxml.getAttribute("x")), Util.parseInt(sxml.getAttribute("y")));
      }
    }
    Element cursorXML = XmlUtil.getChild("cursor_data", xml);
    if (cursorXML!=null && Util.parseBoolean(cursorXML.getAttribute("visible")))
    {
      cursorOverlay = new CursorDataPanel(this);
      cursorOverlay.setPosition(new Point2D(Util.parseInt(cursorXML.getAttribute("x")), Util.parseInt(cursorXML.getAttribute("y"))));
      getCursorDataProperty().set(true);
    }
    // Attach the components
    Element components = XmlUtil.getChild("components", xml);
    if (components!=null)
    {
      // Components for a graph id the chart lacks are logged and skipped; a failing component is
      // printed and the rest load.
      for(Element g : (List<Element>)XmlUtil.getChildren("graph", components))
      {
        Graph g1 = findGraph(g.getAttribute("id"));
        if (g1==null)
        {
          Util.log.warning("CompositeGraph::reload() graph not found: "+g.getAttribute("id"));
          continue;
        }
        int maxDaysBack = 0;
        for(Element ctx : (List<Element>)XmlUtil.getChildElements(g))
        {
          try
          {
            ComponentConfig config = ComponentFactory.createFromXML(ctx);
            if (config==null) continue;
            if (!Util.isNullOrEmpty(config.getDaysBack()))
            {
              int daysBack = Util.toIntValue(config.getDaysBack());
              if (daysBack > maxDaysBack)
                maxDaysBack = daysBack;
            }
            attachComponent(g1, config.createComponent(g1));
          }
          catch(Exception e) { e.printStackTrace(); }
        }
      }
    }
    loadDataIfNeeded();
    setDeferUpdates(false);
    dataModel.setReady(true);
    updateChartTemplates();
  }

  public void clearGraphCaches()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
      g.clearCache();
  }

  /**
   * Chart-level properties by id; any other id goes to the settings, giving null after destroy.
   */
  public @Override Property getProperty(String id)
  {
    switch(id)
    {
      case "autoScale": return autoScale;
      case "modified": return modifiedProperty;
      case "canUndo": return canUndoProperty;
      case "canRedo": return canRedoProperty;
      case "groupStudies": return groupStudiesProperty;
      case "cursorData": return cursorDataProperty;
      case "hiddenComponents": return hiddenComponentsProperty;
      default:
      {
        ChartSettings settings = getSettings();
        if (settings==null) return null;
        return settings.getProperty(id);
      }
    }
  }

  public ReadOnlyObjectProperty getBarSizeProperty() { return barSizeProperty; }

  public CursorDataPanel getCursorOverlay() { return cursorOverlay; }
  public Point2D getSavedCursorPosition() { return savedCursorPosition; }
  public void setSavedCursorPosition(Point2D point) { savedCursorPosition = point; }

  public boolean isModified() { return modifiedProperty.get(); }
  public BooleanProperty getModifiedProperty() { return modifiedProperty; }

  public BooleanProperty getCanUndoProperty() { return canUndoProperty; }
  public BooleanProperty getCanRedoProperty() { return canRedoProperty; }

  public boolean isGroupStudies() { return groupStudiesProperty.get(); }
  public void setGroupStudies(boolean b) { groupStudiesProperty.set(b); }
  public BooleanProperty groupStudiesProperty() { return groupStudiesProperty; }

  public BooleanProperty getCursorDataProperty() { return cursorDataProperty; }
  public BooleanProperty hiddenComponentsProperty() { return hiddenComponentsProperty; }

  public boolean isCrosshairVisible() { return crosshairVisible.get(); }
  public BooleanProperty crosshairVisibleProperty() { return crosshairVisible; }
  public BooleanProperty crosshairActiveProperty() { return crosshairActive; }

  public ObjectProperty selectedFigureProperty() { return selectedFigureProperty; }

  /**
   * The undo runs between the analysis's beginUpdate and endUpdate, and endUpdate runs even when
   * the undo throws, since the exception is caught first.
   */
  public void undo()
  {
    UndoManager um = getUndoManager();
    ChartDefinition analysis = getAnalysis();
    if (um==null || analysis==null || !um.canUndo()) return;
    analysis.beginUpdate();
    try { um.undo(); }
    catch (Exception e) { e.printStackTrace(); }
    analysis.endUpdate();
    updateUndoState();
  }

  /**
   * Same bracketing as undo.
   */
  public void redo()
  {
    UndoManager um = getUndoManager();
    ChartDefinition analysis = getAnalysis();
    if (um==null || analysis==null || !um.canRedo()) return;
    analysis.beginUpdate();
    try { um.redo(); }
    catch (Exception e) { e.printStackTrace(); }
    analysis.endUpdate();
    updateUndoState();
  }

  public boolean isDestroyed() { return destroyed; }
  public MWInstrument getInstrument() { return (MWInstrument)instrumentProperty.get(); }
  public Ticker getTicker() { return (Ticker)tickerProperty.get(); }
  public ReadOnlyObjectProperty getTickerProperty() { return tickerProperty; }
  public ChartDefinition getAnalysis() { return analysisModel; }

  /**
   * "Primary Analysis" when there is no analysis or no analysis info.
   */
  public String getAnalysisName()
  {
    if (analysisModel!=null && analysisModel.getAnalysisInfo()!=null)
      return analysisModel.getAnalysisInfo().getName();
    return "Primary Analysis";
  }

  public String getSymbolTitle()
  {
    return getInstrument().getSymbolDisplay()+" - "+settings.getBarSize();
  }

  /**
   * Empty without an analysis; an untitled one uses the UNTITLED text; the bar size is appended
   * either way.
   */
  public String getAnalysisTitle()
  {
    if (analysisModel==null) return "";
    if (Util.isBlank(analysisModel.getTitle()))
      return getString("UNTITLED", new Object[0])+" - "+settings.getBarSize();
    return analysisModel.getTitle()+" - "+settings.getBarSize();
  }

  /**
   * The model and the settings both take the new percent-change base before a refresh.
   */
  public void setPercentChangeBar(PercentChangeBar type, long startTime)
  {
    if (destroyed || dataModel==null) return;
    dataModel.setPercentChange(type, startTime);
    getSettings().setPercentChangeBar(type);
    getSettings().setPercentChangeTime(startTime);
    refresh();
  }

  /**
   * Invalid bar sizes are replaced, and the settings listener runs again with the new value. Sizes
   * that cannot be charted are swapped, non-tick sizes without history become 10-tick bars where the
   * instrument has intraday data, and intraday sizes without intraday data become daily bars.
   */
  void barSizeUpdated(BarSize barSize)
  {
    // getSupportedBarSize returns another object for an unsupported size; setting it fires the
    // listener again, which runs this with the new size, so this call stops.
    BarSize supportedBarSize = ChartUtil.getSupportedBarSize(barSize);
    if (supportedBarSize!=barSize)
    {
      settings.setBarSize(supportedBarSize);
      return;
    }
    // The chosen size is kept so setInstrument or reloadAfter can return to it once history is
    // available.
    if (!barSize.isTick() && getInstrument().hasIntradayData() && !ServiceHome.supportsHistoricalData(getInstrument()))
    {
      Util.log.warning("barSizeUpdated() historical data not supported set bar size to tick(10) (bs="+barSize+")");
      settings.setBarSize(BarSize.getBarSize(BarSizeType.TICK, 10));
      chosenBarSize = barSize;
      return;
    }
    chosenBarSize = null;
    if (barSize.isIntraday() && !getInstrument().hasIntradayData())
    {
      Util.log.warning("barSizeUpdated() instrument does not support intraday data: "+getInstrument().getSymbol() + " bs="+barSize+" setting to daily bars");
      settings.setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, 1440));
      return;
    }
    // A loaded chart reloads at the new size; before loading the model only takes the size and
    // clears its bars.
    timeAxis.setBarSize(barSize);
    if (loaded)
      reloadForBarSize(barSize);
    else if (dataModel!=null)
    {
      dataModel.setBarSize(barSize);
      dataModel.clear();
    }
    for(Graph g : (List<Graph>)graphList.getItems())
      g.invalidateLayout();
  }

  /**
   * Consumes settingBarSize: the change a zoom makes itself clears the flag here without
   * reloading.
   */
  private void reloadForBarSize(BarSize barSize)
  {
    SeriesPlayer model = dataModel;
    if (settingBarSize || model==null || destroyed) { settingBarSize = false; return; }
    BarSize supportedBarSize = ChartUtil.getSupportedBarSize(barSize);
    clearGraphCaches();
    model.setBarSize(supportedBarSize);
    reloadData();
  }

  /**
   * Clears the model and loads again at its bar size, keeping the number of bars loaded (or the
   * preload count when none). In replay the bars load at the replay time, otherwise up to a minute
   * past now. With no bars the model reverts and an error shows; otherwise graphsDirty makes the
   * next refresh reset the scale after a layout.
   */
  public void reloadData()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    int numBars = model.getLoadedBars();
    if (numBars <= 0)
      numBars = getPreloadBars();
    long startTime = getCurrentTime();
    BarSize barSize = model.getBarSize();
    model.clear();
    updateDataRequirements();
    if (model.isReplay())
    {
      model.loadReplay(startTime, numBars, ()->
      {
        if (!model.hasData()) hideLoadingPane();
        if (!model.hasData())
        {
          model.revert();
          getDialogHelper().showError("TITLE_NO_DATA", "E_BAR_SIZE_NO_DATA");
          return;
        }
        reloadReplay();
        graphsDirty = true;
        Platform.runLater(()-> layoutGraphs());
      });
      return;
    }
    long endTime = startTime+60000L;
    if (barSize.isLinear() && endTime > dataModel.getEndTime() && dataModel.hasData() && !dataModel.isAtLatest())
    {
      endTime = dataModel.getEndTime();
      numBars = getVisibleBarCount();
    }
    // The callback hides the loading pane in finally, whatever the outcome.
    requestData(barSize, endTime, numBars, true, ()->
    {
      try
      {
        SeriesPlayer current = dataModel;
        if (current==null) return;
        if (!current.hasData())
        {
          current.revert();
          getDialogHelper().showError("TITLE_NO_DATA", "E_BAR_SIZE_NO_DATA");
          return;
        }
        graphsDirty = true;
        Platform.runLater(()-> layoutGraphs());
      }
      finally { hideLoadingPane(); }
    });
  }

  public List getBars()
  {
    return dataModel==null ? null : dataModel.getBars();
  }

  public void setAutoScale(boolean b) { autoScale.set(b); }
  public boolean isAutoScale() { return autoScale.get(); }

  public int getBarWidth()
  {
    return settings.getBarWidth();
  }

  /**
   * Anchors the change at the last bar, with the loaded share of the visible count as the anchor.
   */
  public void setBarWidth(int barWidth)
  {
    if (destroyed || dataModel==null) return;
    setBarWidthAnchored(barWidth, (double)dataModel.getLoadedBars()/dataModel.getVisibleBars(), dataModel.getLastBar());
  }

  /**
   * Keeps barData in place while the width changes: cnt bars show before it, or, when it is the
   * last bar, the visible count times anchor. Example: an 800-pixel plot at width 10 holds 80
   * bars; with anchor 0.5 and the last bar, 40 show before it. With fewer bars before it, more are
   * loaded up to the last bar's end.
   */
  public void setBarWidthAnchored(int barWidth, double anchor, Bar barData)
  {
    if (barWidth < 1) barWidth = 1;
    settings.setBarWidth(barWidth);
    SeriesPlayer model = dataModel;
    if (model==null || destroyed || !model.hasData()) return;
    int idx = model.getBars().indexOf(barData);
    int cnt = barsForWidth(barWidth);
    model.setVisibleBars(barsForWidth(barWidth));
    if (idx==model.getBars().size()-1)
      cnt = (int)(barsForWidth(barWidth)*anchor);
    if (idx-cnt < 0)
    {
      List bars = model.getBars();
      int numBars = cnt+(bars.size()-idx);
      model.loadTo(((Bar)bars.get(bars.size()-1)).getEndTime(), numBars, ()-> { hideLoadingPane(); refresh(); });
    }
    else
    {
      model.setEndIndex(idx);
      model.setStartIndex(idx-cnt);
      setGraphData();
      timeAxis.refresh();
      refresh();
    }
  }

  public boolean isLoadingData()
  {
    return dataModel!=null && dataModel.isLoading();
  }

  /**
   * Scrolls by pixels and returns the pixels actually moved. A horizontal move under one bar width
   * becomes a vertical-only scroll when the scale is fixed. Whole bars only: x of 25 at width 10
   * asks for 2 bars and returns the bars the model moved times 10.
   */
  public int scroll(int x, int y)
  {
    SeriesPlayer model = dataModel;
    if (inUpdate || model==null || destroyed) return 0;
    if (Math.abs(x) < getBarWidth())
    {
      if (getMainGraph().isAutoScale()) return 0;
      updateAndRedraw(0, y);
      return 0;
    }
    if (model.isLoading()) return 0;
    int bars = x/getBarWidth();
    // The bars move from those shown: the window takes the count that fits but keeps its start
    int start = model.getStartIndex();
    model.setVisibleBars(getVisibleBarCount());
    model.setStartIndex(start);
    return model.scroll(bars, y)*getBarWidth();
  }

  /**
   * Loads the preload count of bars up to now.
   */
  public void loadData(Callback2 cb)
  {
    requestData(settings.getBarSize(), getCurrentTime(), getPreloadBars(), true, cb);
  }

  /**
   * Does nothing when the last bar already contains the time; otherwise requestData scrolls to it
   * if loaded or loads up to it, and a short load shows from the first bar.
   */
  public void scrollToTime(long time)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    Bar barData = model.getLastBar();
    if (barData!=null && barData.contains(time))
      return;
    requestData(settings.getBarSize(), time, getVisibleBarCount(), false, ()->
    {
      hideLoadingPane();
      if (model.getLoadedBars() < getVisibleBarCount())
      {
        model.setStartIndex(0);
        model.setEndIndex(getVisibleBarCount());
        refresh();
      }
    });
  }

  /**
   * Bars to load for a screen: the visible count times the preference factor, e.g. 200 visible and
   * factor 1.5 load 300.
   */
  private int getPreloadBars()
  {
    return (int)(getVisibleBarCount()*Prefs.getPreloadFactor());
  }

  public void loadFrom(long start, Callback2 cb)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    model.loadFrom(start, 0L, getPreloadBars(), cb);
  }

  /**
   * Raises the model's minimum bar count to numBars when higher, then loads.
   */
  public void loadBars(int numBars)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    if (numBars > model.getMinBars())
      model.setMinBars(numBars);
    model.loadBars(getPreloadBars(), null);
  }

  public void loadRange(long startTime, long endTime)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    model.loadBetween(startTime, endTime, getPreloadBars(), null);
  }

  /**
   * numDays raises the same minimum count as loadBars.
   */
  public void loadDays(int numDays)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    if (numDays > model.getMinBars())
      model.setMinBars(numDays);
    model.loadDays(ServiceHome.getCurrentTime(), getPreloadBars(), null);
  }

  /**
   * Clears the model and reloads; the next loadingEnd recalculates every graph.
   */
  public void loadAllData(Callback2 callback)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    model.clear();
    loadingAllData = true;
    loadData(callback);
  }

  public boolean isRegularHoursOnly()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return false;
    return model.isRegularHoursOnly();
  }

  /**
   * Central data request. Weekend skipping trims the count: 700 becomes 500. If studies are
   * synced, it loads from the earliest synced component start within the search window. Without
   * scrollFromStart, a time already loaded, with a window of bars before it, is scrolled to and nothing is fetched.
   */
  private void requestData(BarSize barSize, long endTime, int numBars, boolean scrollFromStart, Callback2 callback)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    // A load ending before now marks the bars as not reaching the latest one.
    endsInPast = endTime < getCurrentTime();
    if (timeAxis.isSkipWeekends())
      numBars = 5*numBars/7;
    // Load far enough back for any synchronized components
    ChartDefinition analysis = getAnalysis();
    if (getSettings().isSyncToStudies() && analysis!=null && analysis.getPriceGraphDescriptor()!=null
        && !Util.isEmpty((Collection)analysis.getPriceGraphDescriptor().getComponents()))
    {
      // The search window ends at the ticker's last tick, else now (or the replay time during
      // replay).
      long lastTime = getTicker().getLastTimestamp();
      if (lastTime==0L)
      {
        lastTime = ServiceHome.getCurrentTime();
        if (model.isReplay())
          lastTime = model.getReplayTime();
      }
      long searchTime;
      // Linear sizes search back 2.5 times the bars' span: 5-minute bars and 500 bars give 5 ×
      // 60,000 × 500 × 2.5 = 375,000,000 ms, about 4.3 days. Other sizes search 2 days back.
      if (barSize.isLinear())
        searchTime = (long)(lastTime-barSize.getIntervalMinutes()*60000L*numBars*2.5);
      else
        searchTime = lastTime-172800000L;
      long minDate = Long.MAX_VALUE;
      for(ComponentConfig cc : (List<ComponentConfig>)analysis.getPriceGraphDescriptor().getComponents())
      {
        if (!(cc instanceof SyncedComponent)) continue;
        SyncedComponent sc = (SyncedComponent)cc;
        // Only synchronized components count; unless the instrument has local data only, one
        // synced before the window is skipped. The earliest start inside the window wins.
        if (!sc.isSynchronized() || !getInstrument().isLocalDataOnly() && sc.getSyncTime() < searchTime) continue;
        long date = sc.getStartTime();
        if (date > searchTime || date >= minDate) continue;
        minDate = date;
      }
      if (minDate != Long.MAX_VALUE)
      {
        model.loadFrom(minDate, endTime, numBars, callback);
        return;
      }
    }
    if (!scrollFromStart)
    {
      List bars = model.getBars();
      if (!Util.isEmpty((Collection)bars))
      {
        int idx = ChartUtil.findBarIndex(bars, endTime);
        // Scrolled to where the window (as wide as it is) ends at the bar at the time, the last one the graphs draw;
        // with fewer bars before it than the window holds, the bars up to the time are loaded
        int w = Math.max(model.getVisibleBars(), model.getEndIndex()-model.getStartIndex());
        if (idx >= w)
        {
          // Scrolling by idx - w - start puts the window's start at idx - w. Example: bar 400,
          // window 100, start 100: scroll 200, window 300 to 400.
          model.scroll(idx-w-model.getStartIndex(), 0);
          return;
        }
      }
    }
    model.loadTo(endTime, numBars, callback);
  }

  /**
   * Reloads from startTime at the given size, then picks a bar width that fits the loaded bars
   * into the plot.
   */
  private void zoomFrom(long startTime, BarSize barSize)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    model.setVisibleBars(20);
    model.setBarSize(barSize);
    model.clear();
    zooming = true;
    try
    {
      model.loadFrom(startTime, getCurrentTime()+60000L, getPreloadBars(), ()->
      {
        try
        {
          if (!model.hasData())
          {
            getDialogHelper().showError("TITLE_NO_DATA", "E_ZOOM_NO_DATA");
            return;
          }
          // Bars after the start index fill the plot: width = round(plot width × preload factor /
          // bars), lowered until the bars fit. Example: plot 800, factor 1.5, 150 bars:
          // round(1200/150) = 8, lowered to 5 (750 < 800).
          int numBars = model.getBars().size()-model.getStartIndex()-1;
          model.setEndIndex(model.getBars().size()-1);
          int barWidth = (int)Math.round((double)(int)(getPlotWidth()*Prefs.getPreloadFactor())/numBars);
          while (barWidth*numBars >= getPlotWidth())
            barWidth--;
          if (barWidth < 1) barWidth = 1;
          settings.setBarWidth(barWidth);
          model.setVisibleBars(getVisibleBarCount());
          settings.setBarSize(barSize);
          refresh();
        }
        finally { zooming = false; }
      });
    }
    catch(Exception e)
    {
      // A failure to start the load clears zooming and shows the message.
      zooming = false;
      showWarning("TITLE_NO_DATA", e.getMessage());
    }
  }

  /**
   * Needs a prior zoom: popping an empty stack throws.
   */
  public void zoomOut()
  {
    restoreZoomState((ZoomState)zoomStack.pop());
  }

  /**
   * At the latest bar only the size and width are kept, so zooming out returns to the live edge.
   * Otherwise the end of the last bar shown whole is kept as well: the start of the bar at the end
   * index, which the plot shows only in part (or of the bar after the last).
   */
  private ZoomState captureZoomState()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return null;
    if (model.isAtLatest() && !endsInPast)
      return new ZoomState(settings.getBarSize(), settings.getBarWidth());
    // The end index is capped at the number of loaded bars.
    return new ZoomState(timeAxis.getStartTimeAt(Math.min(model.getEndIndex(), model.getLoadedBars())), settings.getBarSize(), settings.getBarWidth());
  }

  /**
   * Reloads at the saved size and width, either to the latest bar or up to the saved end time,
   * then sets both in the settings again; settingBarSize keeps that bar-size change from reloading
   * once more.
   */
  private void restoreZoomState(ZoomState state)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    settings.setBarWidth(state.getBarWidth());
    model.setVisibleBars(barsForWidth(state.getBarWidth()));
    model.setBarSize(state.getBarSize());
    model.clear();
    settingBarSize = true;
    Callback2 scrollCb = ()->
    {
      settings.setBarWidth(state.getBarWidth());
      settings.setBarSize(state.getBarSize());
      settingBarSize = false;
      graphsDirty = true;
      refresh();
    };
    endsInPast = !state.isLatest();
    if (state.isLatest())
      loadData(scrollCb);
    else
      model.loadTo(state.getEndTime(), getVisibleBarCount(), scrollCb);
  }

  public Stack getZoomStack()
  {
    return zoomStack;
  }

  /**
   * Saves the current view first so zoomOut can return; when the load brings no data, zoomOut pops
   * that state again.
   */
  public void zoom(long startTime, long endTime, BarSize barSize, int barWidth)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    zoomStack.push(captureZoomState());
    endsInPast = endTime < getCurrentTime();
    model.setVisibleBars(barsForWidth(barWidth));
    model.setBarSize(barSize);
    model.clear();
    settingBarSize = true;
    model.loadRange(startTime, endTime, ()->
    {
      if (!model.hasData())
      {
        zoomOut();
        getDialogHelper().showError("TITLE_NO_DATA", "E_ZOOM_NO_DATA");
        return;
      }
      settings.setBarWidth(barWidth);
      settings.setBarSize(barSize);
      settingBarSize = false;
      graphsDirty = true;
      refresh();
    });
  }

  public void setScrollLocked(boolean b)
  {
    scrollLocked = b;
  }

  public boolean isScrollLocked()
  {
    return scrollLocked;
  }

  /**
   * Rebuilds the graphs from the analysis: adds a price descriptor when missing, removes every
   * graph, then creates one per enabled descriptor not yet shown.
   */
  public void loadGraphsFromModel()
  {
    if (analysisModel.getPriceGraphDescriptor()==null)
    {
      Util.log.warning("CompositeGraph::_loadGraphsFromModel() PriceGraph not found!, adding default");
      analysisModel.addGraphDescriptor(new GraphDescriptor(Graph.PRICE));
    }
    for(Graph g : (List<Graph>)graphList.getItems())
      removeGraph(g);
    for(GraphDescriptor c : (List<GraphDescriptor>)analysisModel.getGraphDescriptors())
    {
      if (c!=null && !c.isDisabled() && findGraph(c.getId())==null)
        addGraph(c.createGraph(settings));
    }
  }

  /**
   * Shows each price line only when its indicator exists, is enabled and shows a line; otherwise
   * hides it.
   */
  public void updateIndicatorLines()
  {
    PriceGraph g = getMainGraph();
    if (g==null)
    {
      Util.log.severe("CompositeGraph::updateIndicatorLines() Price Graph is null!");
      return;
    }
    IndicatorInfo ii = Prefs.getIndicatorInfo("HIGH_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("high");
    else
      g.hideIndicatorLine("high");

    ii = Prefs.getIndicatorInfo("LOW_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("low");
    else
      g.hideIndicatorLine("low");

    ii = Prefs.getIndicatorInfo("BID_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("bidPrice");
    else
      g.hideIndicatorLine("bidPrice");

    ii = Prefs.getIndicatorInfo("ASK_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("askPrice");
    else
      g.hideIndicatorLine("askPrice");

    ii = Prefs.getIndicatorInfo("LAST_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("lastPrice");
    else
      g.hideIndicatorLine("lastPrice");

    ii = Prefs.getIndicatorInfo("MIDPOINT_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("midpoint");
    else
      g.hideIndicatorLine("midpoint");

    ii = Prefs.getIndicatorInfo("OPEN_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("open");
    else
      g.hideIndicatorLine("open");

    ii = Prefs.getIndicatorInfo("CLOSE_INDICATOR");
    if (ii!=null && ii.isEnabled() && ii.isShowLine())
      g.showIndicatorLine("close");
    else
      g.hideIndicatorLine("close");
  }

  /**
   * Ignores null and graphs already listed. The graph takes the shared axis, the tool, the
   * listeners and the chart's current bars before its components start.
   */
  public void addGraph(Graph g)
  {
    if (graphList.contains(g) || g==null) return;
    graphList.add(g);
    g.setTimeAxis(timeAxis);
    // What the graph took before it had the axis (a price graph's orders, reloaded by setSettings) is listed for painting now
    g.updateVisibleFigures();
    g.setTool(selectionManager);
    PriceGraph pg = getMainGraph();
    // A further graph shows at least three value labels when the price graph has panels.
    if (g!=pg && pg!=null && !Util.isEmpty((Collection)pg.getPanels()))
      g.getValueAxis().setMinLabels(3);
    g.addFigureListener(graphListener);
    if (context!=null && context.getManager()!=null) g.addFigureListener(context.getManager());
    g.addSelectionListener(selectionListener);
    if (context!=null)
      g.setGraphContext(context.getGraphContext());
    updateGraphData(g);
    g.invalidateLayout();
    if (g.isPriceGraph())
      ((PriceGraph)g).updateIndicators();
    g.initComponents();
    // With trading on, a highlighted position on a price graph becomes the selected figure.
    if (Features.isTradingEnabled() && g.isPriceGraph())
    {
      for(Figure f : (List<Figure>)((FigureContainer)g).getFigures())
      {
        if (f instanceof PositionFigure && ((PositionFigure)f).getPosition().isHighlighted())
          selectedFigureProperty().set((PositionFigure)f);
      }
    }
    g.getDescriptor().addModelListener(graphEventListener);
  }

  /**
   * Removes and destroys a graph, its dock tab (dock events off so the removal runs no dock
   * handlers) and its descriptor listener.
   */
  public void removeGraph(Graph g)
  {
    if (graphList==null || g==null) return;
    graphList.remove(g);
    if (studyDock!=null)
    {
      studyDock.setEventsEnabled(false);
      studyDock.remove(findDockItem(g));
      studyDock.setEventsEnabled(true);
    }
    if (g.getDescriptor()!=null)
      g.getDescriptor().removeModelListener(graphEventListener);
    g.destroy();
    updateChartTemplates();
  }

  /**
   * The top graph, and one not listed (index -1), stay where they are.
   */
  public void moveGraphUp(Graph g)
  {
    if (graphList==null || g==null) return;
    int idx = graphList.indexOf(g);
    if (idx < 1) return;
    graphList.remove(g);
    graphList.insert(idx-1, g);
  }

  /**
   * The bottom graph stays where it is.
   */
  public void moveGraphDown(Graph g)
  {
    if (graphList==null || g==null) return;
    int idx = graphList.indexOf(g);
    if (idx >= graphList.size()-1) return;
    graphList.remove(g);
    graphList.insert(idx+1, g);
  }

  public boolean canMoveGraphDown(Graph g)
  {
    if (graphList==null || g==null) return false;
    return graphList.indexOf(g) != graphList.size()-1;
  }

  public boolean canMoveGraphUp(Graph g)
  {
    if (graphList==null || g==null) return false;
    return graphList.indexOf(g) >= 1;
  }

  /**
   * Loads only when the model exists, no instrument is loading, updates are neither suspended nor
   * deferred and the chart is loaded. With pending requests, the graphs hear onDataLoaded
   * afterwards.
   */
  public void loadDataIfNeeded()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    boolean requirementsChanged = updateDataRequirements();
    boolean loadingInstrument = model.isLoadingInstrument();
    if (loadingInstrument && !requirementsChanged) return;
    if (loadingInstrument || isUpdatesSuspended() || isDeferUpdates() || !loaded) return;
    Callback2 callback = null;
    if (!Util.isEmpty((Collection)model.getPendingRequests()))
    {
      callback = ()->
      {
        for(Graph g : (List<Graph>)graphList.getItems())
          g.onDataLoaded();
      };
    }
    int numBars = model.getLoadedBars();
    if (numBars <= 0)
      numBars = getPreloadBars();
    requestData(settings.getBarSize(), getCurrentTime(), numBars, true, callback);
  }

  /**
   * Collects what the graphs need and gives it to the model: the most bars back, the earliest
   * start time, every extra bar size with the most bars any graph needs of it, and every
   * instrument. Returns whether any of this calls for a new load.
   */
  public boolean updateDataRequirements()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return false;
    int barsBack = 0;
    Long startTime = null;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      // Graphs needing 100 and 250 bars back give 250.
      int x = g.getRequiredBars();
      if (x > barsBack)
        barsBack = x;
      Long dt = g.getRequiredStartTime();
      if (dt!=null && (startTime==null || dt < startTime))
        startTime = dt;
    }
    // More bars back than before, or any change of start time, calls for new bars.
    boolean loadNewBars = barsBack > model.getRequiredBarsBack() || !Util.isEqual((Object)model.getRequiredStartTime(), (Object)startTime);

    if (settings.getBarsBack() > model.getMinBars())
      loadNewBars = true;
    model.setMinBars(settings.getBarsBack());
    model.setRequiredBarsBack(barsBack);
    model.setRequiredStartTime(startTime);
    Set barSizes = new HashSet<>();
    List instruments = new ArrayList<>();
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      barSizes.addAll(g.getRequiredBarSizes());
      for(MWInstrument i : (List<MWInstrument>)g.getInstruments())
        if (!instruments.contains(i))
          instruments.add(i);
    }
    // Drops a bar size of 0 from the set of Integer sizes.
    barSizes.remove(0);
    Map numBars = new HashMap<>();
    for(Integer o : (Set<Integer>)barSizes)
    {
      if (o==null) continue;
      int n = 0;
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        int p = g.getRequiredBarsFor(o);
        if (p > n) n = p;
      }
      numBars.put(o, n);
    }
    if (model.setRequiredBarSizes(barSizes, numBars))
      loadNewBars = true;
    if (model.setInstruments(instruments))
      loadNewBars = true;
    return loadNewBars;
  }

  /**
   * Null when no tab holds the graph.
   */
  final StudyDockItem findDockItem(Graph g)
  {
    for(DockItem o : (List<DockItem>)studyDock.getItems())
      if (((GraphPanel)o.getContent()).getGraph()==g)
        return (StudyDockItem)o;
    return null;
  }

  /**
   * Rebuilds the dock's tabs from the shown study graphs and selects the same graph's tab again
   * when it is still there.
   */
  public void rebuildStudyDock()
  {
    List items = new ArrayList<>();
    StudyDockItem selected = (StudyDockItem)studyDock.getSelected();
    for(Graph g : (List<Graph>)getVisibleGraphs())
    {
      if (g.isPriceGraph()) continue;
      items.add(new StudyDockItem((StudyGraph)g));
    }
    studyDock.setItems(items);
    if (selected!=null)
    {
      StudyDockItem item = findDockItem(selected.getGraph());
      if (item!=null)
        studyDock.select(item);
    }
  }

  /**
   * Lays out the shown graphs: one graph fills the pane alone; with grouped studies and more than
   * two graphs, the price graph sits above the dock in a two-part split; otherwise every graph
   * gets its own split part.
   */
  public void layoutGraphs()
  {
    if (isDestroyed() || getHeight()<=0) return;
    layoutDone = true;
    List graphs = getVisibleGraphs();
    if (graphs.size()==1)
    {
      rootPane.setCenter(((Graph)graphs.get(0)).getNode());
      return;
    }
    if (groupStudiesProperty.get() && graphs.size()>2)
    {
      // The dock is rebuilt when its tab count differs from the shown studies or a shown study has
      // no tab.
      boolean refresh = studyDock.getItems().size()!=graphs.size()-1;
      if (!refresh)
      {
        for(Graph g : (List<Graph>)graphs)
        {
          if (g.isPriceGraph() || findDockItem(g)!=null) continue;
          refresh = true;
          break;
        }
      }
      if (studyDock.getPrefHeight() <= 0)
        updateStudyDockHeight();
      if (refresh)
        rebuildStudyDock();
      // Only the price graph grows and shrinks with the window.
      SplitPane.setResizableWithParent(getMainGraph().getNode(), true);
      SplitPane splitPane = new SplitPane(new Node[] { getMainGraph().getNode(), studyDock });
      splitPane.getStyleClass().add("chart");
      splitPane.setOrientation(Orientation.VERTICAL);
      FxUtil.setDividerPositions(splitPane, getHeight());
      rootPane.setCenter(splitPane);
      return;
    }

    List paneList = new ArrayList<>();
    for(Graph g : (List<Graph>)graphs)
    {
      if (g instanceof StudyGraph)
      {
        StudyGraph sg = (StudyGraph)g;
        // Studies draw a top border unless first and a bottom border unless last.
        sg.setTopBorder(g!=graphs.get(0));
        sg.setBottomBorder(g!=graphs.get(graphs.size()-1));
        sg.refreshLayout();
      }
      paneList.add(g.getNode());
      SplitPane.setResizableWithParent(g.getNode(), g.isPriceGraph());
    }
    SplitPane splitPane = new SplitPane((Node[])paneList.toArray(new Node[0]));
    splitPane.getStyleClass().add("chart");
    splitPane.setOrientation(Orientation.VERTICAL);
    FxUtil.setDividerPositions(splitPane, getHeight());
    rootPane.setCenter(splitPane);
  }

  public List<Figure> getSelectedFigures()
  {
    List<Figure> l = new ArrayList<>();
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (g==null) continue;
      List figures = g.getSelectedFigures();
      if (!Util.isEmpty((Collection)figures))
        l.addAll(figures);
    }
    return l;
  }

  /**
   * Null when no price graph is listed.
   */
  public PriceGraph getMainGraph()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
      if (g.isPriceGraph()) return (PriceGraph)g;
    return null;
  }

  public Account getAccount() { return getMainGraph().getAccount(); }

  public void refreshDrawings()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      for(Figure f : (List<Figure>)((FigureContainer)g).getFigures())
      {
        if (f==null || !(f instanceof DrawingFigure)) continue;
        ((DrawingFigure)f).refreshDrawing();
      }
    }
  }

  /**
   * The price graph always counts, study graphs only when shown, and other graph kinds not at all.
   */
  private List getVisibleGraphs()
  {
    List list = new ArrayList<>();
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (g.isPriceGraph())
      {
        list.add(g);
        continue;
      }
      if (g instanceof StudyGraph)
      {
        StudyGraph sg = (StudyGraph)g;
        if (sg.isShown())
          list.add(sg);
      }
    }
    return list;
  }

  /**
   * Runs on the FX thread; a pane already shown is not added twice.
   */
  private void showLoadingPane()
  {
    FxUtil.runOnFxThread((Runnable)()->
    {
      if (loadingPane!=null) return;
      loadingPane = new LoadingPane(this);
      getChildren().add(loadingPane);
    });
  }

  /**
   * Also refreshes the drawing tool once the pane is gone.
   */
  void hideLoadingPane()
  {
    FxUtil.runOnFxThread((Runnable)()->
    {
      if (loadingPane==null) return;
      getChildren().remove(loadingPane);
      loadingPane = null;
      if (selectionManager!=null)
        selectionManager.refresh();
    });
  }

  /**
   * Gives the time axis and every graph a copy of the model's bars and its window, under this
   * chart's monitor; the hover cache belongs to the old bars, so it is cleared.
   */
  private void setGraphData()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    synchronized(this)
    {
      cachedBarIndex = -1;
      cachedHoverInfo = null;
      List bars = model.getBars() == null ? Collections.EMPTY_LIST : new ArrayList<>(model.getBars());
      // No bars: the axis takes the bar size and every graph is emptied.
      if (Util.isEmpty((Collection)bars))
      {
        timeAxis.setBarSize(model.getBarSize());
        timeAxis.setData((List)null, 0);
        for(Graph g : (List<Graph>)graphList.getItems())
          g.setData(null, 0, 0);
        return;
      }

      int startIdx = model.getStartIndex();
      int endIdx = model.getEndIndex();
      // A negative start index is logged (with a stack trace while loading) and the graphs keep
      // their old data.
      if (startIdx < 0)
      {
        Util.log.warning("CompositeGraph::setGraphData() start < 0 start: "+startIdx+" end: "+endIdx+" loading data: "+isLoadingData()+" data: "+bars.size()+" barSize: "+getBarSize());
        if (isLoadingData())
          Util.logStackTrace();
        return;
      }
      timeAxis.setData(bars, startIdx);
      for(Graph g : (List<Graph>)graphList.getItems())
        g.setData(bars, startIdx, endIdx);
    }
  }

  /**
   * True when the window reaches the last bar; false with no model or no bars.
   */
  public boolean isAtEnd()
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return false;
    List bars = model.getBars();
    if (Util.isEmpty((Collection)bars)) return false;
    return model.getEndIndex() >= bars.size()-1;
  }

  /**
   * Runs on the FX thread; gradient themes also reset the pane background.
   */
  public void repaintGraphs()
  {
    FxUtil.runOnFxThread((Runnable)()->
    {
      if (destroyed) return;
      if (settings.getTheme().isGradient())
        setBackground(new Background(new BackgroundFill[] { new BackgroundFill(settings.getTheme().BG_FX, CornerRadii.EMPTY, FxUtil.insets(0)) }));
      for(Graph g : (List<Graph>)graphList.getItems())
        g.repaint();
    });
  }

  /**
   * Full update guarded by inUpdate: invalidates layouts, copies bars, fits scales as needed and
   * repaints. The first pass auto-fits unless a range was saved; after graphsDirty the scale
   * resets, or, when the graph keeps its scale, fits once with auto-scale on.
   */
  public void refresh()
  {
    PriceGraph pg = getMainGraph();
    if (inUpdate || pg==null || destroyed) return;
    inUpdate = true;
    try
    {
      for(Graph g : (List<Graph>)graphList.getItems())
        g.invalidateLayout();

      setGraphData();
      // A price graph that set its own range marks priceRangeSet.
      if (pg.updateAutoRange())
        priceRangeSet = true;
      if (pendingFirstLayout)
      {
        boolean wasAuto = pg.isAutoScale();
        if (!priceRangeSet)
          pg.setAutoScale(true);
        pg.resetScale();
        layoutAxesAndGraphs();
        if (!priceRangeSet)
          pg.setAutoScale(wasAuto);
        pendingFirstLayout = false;
      }
      if (graphsDirty)
      {
        if (pg.isKeepScale())
        {
          boolean wasAuto = pg.isAutoScale();
          if (!wasAuto)
            pg.setAutoScale(true);
          layoutAxesAndGraphs();
          if (!wasAuto)
            pg.setAutoScale(wasAuto);
        }
        else
        {
          pg.resetScale();
          layoutAxesAndGraphs();
        }
        graphsDirty = false;
      }
      else
        layoutAxesAndGraphs();
      repaintGraphs();
    }
    catch(Exception e) { e.printStackTrace(); return; }
    finally { inUpdate = false; }
  }

  /**
   * Updates scales, resets vertical offsets, aligns insets and sets the axis width before
   * rescaling; the time axis height is checked before and after the rescale, and the axis
   * refreshes when either check changed it. Exceptions are printed.
   */
  private void layoutAxesAndGraphs()
  {
    try
    {
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        g.updateScale();
        g.setVerticalOffset(0);
      }
      PriceGraph pg = getMainGraph();
      if (pg!=null)
        pg.updateAutoRange();
      alignInsets();
      boolean updated = updateTimeAxisHeight();
      timeAxis.setWidth(getGraphWidth());
      for(Graph g1 : (List<Graph>)graphList.getItems())
        g1.rescale();
      if (updateTimeAxisHeight()) updated = true;
      if (updated) timeAxis.refresh();
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  /** Adjusts the time axis based on the height of the panels shown on the graphs */
  private boolean updateTimeAxisHeight()
  {
    // Uses the largest right inset of the graphs as the axis's data height while any graph has
    // panels, else 0, and returns whether the height changed.
    if (timeAxis==null) return false;
    boolean hasPanels = false;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (!Util.isEmpty((Collection)g.getPanels()))
        hasPanels = true;
    }
    if (!hasPanels)
    {
      if (timeAxis.getDataHeight()==0) return false;
      timeAxis.setDataHeight(0);
    }
    else
    {
      int maxHeight = 0;
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        int h = g.getRightInset();
        if (h > maxHeight)
          maxHeight = h;
      }
      if (timeAxis.getDataHeight()==maxHeight) return false;
      timeAxis.setDataHeight(maxHeight);
    }
    return true;
  }

  /** Updates the data of all graphs and then does a full redraw. */
  public void updateAndRedraw() { updateAndRedraw(0, 0); }

  /** "name":number, or "" for no number. */
  private String numberNVP(String name, Number value) { return nvp(name, value); }

  /** Updates the data of all graphs and then does a full redraw */
  private void updateAndRedraw(int x, int y)
  {
    // x scrolls the shown bars by pixels and y shifts the graphs vertically. When any graph's data
    // is empty or differs in size from the model's bars, all graphs are given the bars afresh
    // instead of scrolled.
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    if (inUpdate)
    {
      Util.log.warning("CompositeGraph::updateAndRedraw() update in progress");
      return;
    }
    // Zero in both directions changes nothing.
    if (x==0 && y==0) return;
    try
    {
      inUpdate = true;
      List bars = model.getBars();
      if (!Util.isEmpty((Collection)bars))
      {
        boolean outOfSync = false;
        for(Graph g : (List<Graph>)graphList.getItems())
        {
          if (Util.isEmpty((Collection)g.getData()) || g.getData().size() != bars.size())
          {
            Util.log.warning("CompositeGraph::updateAndRedraw() graph data is out of sync!");
            outOfSync = true;
            break;
          }
        }
        if (outOfSync)
          setGraphData();
        else
        {
          int startIdx = model.getStartIndex();
          int endIdx = model.getEndIndex();
          timeAxis.scroll(x);
          for(Graph g : (List<Graph>)graphList.getItems())
            g.setVisibleRange(startIdx, endIdx);
        }
      }
      else
      {
        for(Graph g : (List<Graph>)graphList.getItems())
          g.setData(null, 0, 0);
      }

      for(Graph g : (List<Graph>)graphList.getItems())
      {
        g.updateScale();
        g.setVerticalOffset(-y);
      }
      alignInsets();
      timeAxis.setWidth(getGraphWidth());
      for(Graph g : (List<Graph>)graphList.getItems())
        g.rescale();
      repaintGraphs();
    }
    finally { inUpdate = false; }
  }

  /** Updates the data for the passed in graph, assumes the chart is already showing data */
  private void updateGraphData(Graph g)
  {
    SeriesPlayer model = dataModel;
    if (model==null || destroyed) return;
    List bars = model.getBars();
    // Skipped until the model has bars; the graph then gets a copy of them and the model's window.
    if (Util.isEmpty((Collection)bars)) return;
    g.setData(new ArrayList(bars), model.getStartIndex(), model.getEndIndex());
  }

  /**
   * Runs in this order: graphs get bars, the model prepares, graphs update their current bar, the
   * model finishes the replay, then the price graph refreshes and all repaint.
   */
  public void reloadReplay()
  {
    setGraphData();
    getDataModel().prepareReplay();
    for(Graph g : (List<Graph>)graphList.getItems())
      g.updateCurrentBar();
    dataModel.finishReplay();
    getMainGraph().refreshView();
    repaintGraphs();
  }

  /**
   * Refreshes values and tells the ticker's listeners that its six prices changed; the ticker must
   * be an InstrumentImpl.
   */
  public void refreshQuotes()
  {
    setGraphData();
    for(Graph g : (List<Graph>)graphList.getItems())
      g.refreshValues();
    InstrumentImpl instrument = (InstrumentImpl)getTicker();
    instrument.notifyProperty(instrument, "open");
    instrument.notifyProperty(instrument, "high");
    instrument.notifyProperty(instrument, "low");
    instrument.notifyProperty(instrument, "bidPrice");
    instrument.notifyProperty(instrument, "askPrice");
    instrument.notifyProperty(instrument, "lastPrice");
    getMainGraph().refreshView();
    repaintGraphs();
  }

  public boolean hasActiveStrategy()
  {
    if (Util.isEmpty((Collection)overlayStrategies)) return false;
    for(StrategyStudy strategy : overlayStrategies)
      if (strategy.isStrategyActive()) return true;
    return false;
  }

  public void resetStrategies()
  {
    if (Util.isEmpty((Collection)overlayStrategies)) return;
    for(StrategyStudy strategy : overlayStrategies)
      strategy.reset();
  }

  public void recalculateGraphs()
  {
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      g.recalculate();
      g.recalculateStudies();
    }
  }

  /**
   * Redraw without new data: invalidates layouts, updates scales, then rescales before and again
   * after aligning insets and setting the axis width.
   */
  public void redraw()
  {
    if (inUpdate) return;
    try
    {
      inUpdate = true;
      for(Graph g : (List<Graph>)graphList.getItems())
        g.invalidateLayout();
      PriceGraph mainGraph = getMainGraph();
      boolean hasPanels = mainGraph!=null && !Util.isEmpty((Collection)mainGraph.getPanels());
      for(Graph g : (List<Graph>)graphList.getItems())
      {
        // Same three-label minimum as addGraph when the price graph has panels.
        if (g!=mainGraph && hasPanels)
          g.getValueAxis().setMinLabels(3);
        g.updateScale();
        g.setVerticalOffset(0);
      }
      for(Graph g : (List<Graph>)graphList.getItems())
        g.rescale();
      alignInsets();
      timeAxis.setWidth(getGraphWidth());
      for(Graph g : (List<Graph>)graphList.getItems())
        g.rescale();
      repaintGraphs();
    }
    finally { inUpdate = false; }
  }

  public BarSize getBarSize()
  {
    return settings==null ? null : settings.getBarSize();
  }

  /**
   * Insets are aligned first so the plot width is current. Example: an 800-pixel plot at width 6
   * holds 133 bars.
   */
  public int getVisibleBarCount()
  {
    alignInsets();
    return barsForWidth(getBarWidth());
  }

  public int getPlotWidth()
  {
    return timeAxis.getPlotWidth(getGraphWidth());
  }

  /**
   * Widths of 0 or less count as 1.
   */
  private int barsForWidth(int barWidth)
  {
    if (barWidth <= 0) barWidth = 1;
    return getPlotWidth()/barWidth;
  }

  /**
   * Plot width for bar counts: 1000 without graphs (or the saved width if at least 100); a pane
   * narrower than 50 uses the saved width; a plot of 10 pixels or less uses the host chart's width
   * minus 100, or 1000.
   */
  private int getGraphWidth()
  {
    if (graphList.isEmpty())
    {
      if (preferredSize!=null && preferredSize.width >= 100)
        return preferredSize.width;
      return 1000;
    }
    int width = (int)getWidth();
    if (width < 50 && preferredSize!=null)
      width = preferredSize.width;
    int plotWidth = ((Graph)graphList.get(0)).calcPlotWidth(width);
    if (plotWidth <= 10)
    {
      plotWidth = (int)getContext().getWidth()-100;
      if (plotWidth <= 10)
        return 1000;
    }
    return plotWidth;
  }

  /**
   * Gives every graph the largest left and right insets any graph needs so their plots line up;
   * skipped while the pane has no size.
   */
  private void alignInsets()
  {
    int left = -1, right = -1;
    if (getHeight()==0 || getWidth()==0) return;
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      int l = g.getRequiredLeftInset();
      if (l > left)
        left = l;
      int r = g.getRequiredRightInset();
      if (r > right)
        right = r;
    }
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (left == g.getLeftInset() && right == g.getRightInset()) continue;
      g.setLeftInset(left);
      g.setRightInset(right);
    }
  }

  public List<Graph> getGraphs()
  {
    return (List<Graph>)graphList.getItems();
  }

  public Graph findGraph(String graphId)
  {
    for(Graph g : (List<Graph>)graphList.getItems())
    {
      if (g.getId().equals(graphId))
        return g;
    }
    return null;
  }

  public UndoManager getUndoManager()
  {
    return analysisModel==null ? null : analysisModel.getUndoManager();
  }

  /**
   * Moves the chart to another analysis: the instrument follows it, the old analysis (unless
   * destroyed) loses the listeners, the modified binding and this chart, and the new one gains
   * them.
   */
  private void setAnalysis(ChartDefinition analysis)
  {
    if (this.analysisModel==analysis) return;
    instrumentProperty.set(analysis.getInstrument());
    if (this.analysisModel!=null && !this.analysisModel.isDestroyed())
    {
      modifiedProperty.unbind();
      this.analysisModel.removeUndoableEditListener(undoListener);
      this.analysisModel.removeChart(this);
      this.analysisModel.removeAnalysisListener(analysisListener);
    }
    this.analysisModel = analysis;
    this.analysisModel.addUndoableEditListener(undoListener);
    this.analysisModel.addChart(this);
    modifiedProperty.bind(this.analysisModel.modifiedProperty());
    this.analysisModel.addAnalysisListener(analysisListener);
  }

  /**
   * Applies the preferred default template unless that is turned off, the template is not found,
   * or a strategy on the chart already uses it.
   */
  public void applyDefaultTemplate(boolean force)
  {
    if (!Prefs.isApplyDefaultTemplate()) return;
    ChartTemplate template = ChartTemplate.find(Prefs.getDefaultTemplate());
    if (template==null) return;
    for(ChartTemplate t : (List<ChartTemplate>)collectChartTemplates())
      if (t==template) return;
    template.applyTemplate(this, false, force);
  }

  public ChartSettings getSettings() { return settings; }

  /**
   * Save errors show in a dialog.
   */
  public void saveAnalysis()
  {
    if (analysisModel==null) return;
    try { analysisModel.save(this); }
    catch (MWException e) { showErrorMessage("TITLE_ERROR_SAVE_ANALYSIS", e.getMessage()); }
  }

  /**
   * A marker already listed is ignored; only markers shown on the axis reach it.
   */
  public void addMarker(Marker m)
  {
    if (markers.contains(m)) return;
    markers.add(m);
    if (m.isShowOnAxis() && timeAxis!=null)
    {
      timeAxis.addMarker(m.getId(), m.getTime().longValue());
      timeAxis.setMarkerColors(m.getId(), m.getColor(), m.getTextColor(getMainGraph()), m.getBackground(getMainGraph()));
    }
  }

  public List getMarkers()
  {
    return markers.getItems();
  }

  public boolean hasMarker(String id)
  {
    return findMarker(id)!=null;
  }

  /**
   * A null id finds nothing.
   */
  public Marker findMarker(String id)
  {
    if (id==null) return null;
    for(Marker m : (List<Marker>)markers.getItems())
      if (Util.isEqual((Object)m.getId(), (Object)id))
        return m;
    return null;
  }

  public boolean isReplay()
  {
    return dataModel!=null && dataModel.isReplay();
  }

  public boolean hasStrategies()
  {
    return !Util.isEmpty((Collection)overlayStrategies);
  }

  /** The strategy that runs on the chart (a non-overlay's is its new graph's): the one given to its panel. */
  public StrategyStudy addStrategy(StrategyStudy strategy)
  {
    strategy = addStrategyAt(strategy, -1, -1);
    loadDataIfNeeded();
    return strategy;
  }

  /**
   * A strategy already listed is returned as is. A non-overlay one gets a new graph from its
   * descriptor; the passed strategy and its graph are destroyed and the new graph's strategy takes
   * their place. The panel goes at x, y unless either is -1.
   */
  private StrategyStudy addStrategyAt(StrategyStudy strategy, int x, int y)
  {
    if (overlayStrategies.contains(strategy)) return strategy;
    if (!strategy.getHeader().isOverlay())
    {
      StudyGraph studyGraph = (StudyGraph)strategy.getGraph().getDescriptor().createGraph(settings);
      studyGraph.initStudy();
      addGraph(studyGraph);
      if (getHeight() > 100)
        layoutGraphs();
      strategy.getGraph().destroy();
      strategy.destroy();
      strategy = (StrategyStudy)studyGraph.getStrategy();
      strategy.redraw();
    }
    overlayStrategies.add(strategy);
    StrategyPanel panel = new StrategyPanel(strategy);
    if (x!=-1 && y!=-1)
      panel.setLocation(x, y);
    strategyPanels.add(panel);
    getOverlayPane().getChildren().add(panel);
    return strategy;
  }

  /**
   * Returns false only for an active strategy (after a warning); a null or unlisted one counts as
   * removed. A non-overlay strategy also takes its graph and descriptor out.
   */
  public boolean removeStrategy(app.selsarix.StudyWrapper study)
  {
    if (study==null) return true;
    if (!overlayStrategies.contains(study)) return true;
    if (study.isStrategyActive())
    {
      showWarning("TITLE_ACTIVE_STRATEGY", "MSG_ACTIVE_STRATEGY");
      return false;
    }
    overlayStrategies.remove(study);
    for(StrategyPanel panel : new ArrayList<StrategyPanel>(strategyPanels))
    {
      if (panel.getStrategy()==study)
      {
        panel.destroy();
        strategyPanels.remove(panel);
        getOverlayPane().getChildren().remove(panel);
      }
    }
    if (!study.isDestroyed())
    {
      if (study.getStudyInfo() != null && study.getStudyInfo().isOverlay())
      {
        if (getMainGraph()!=null) getMainGraph().removeStudy(study);
      }
      else
      {
        analysisModel.removeGraphDescriptor(study.getGraph().getDescriptor());
        removeGraph(study.getGraph());
        layoutGraphs();
      }
    }
    return true;
  }

  public void setUpdatesSuspended(boolean b) { updatesSuspended = b; }
  public boolean isUpdatesSuspended() { return updatesSuspended; }
  public void setAnchorTime(long time) { anchorTime = time; }

  /**
   * The replay time during replay, else the service's time.
   */
  public long getCurrentTime()
  {
    if (isReplay() && dataModel!=null)
      return dataModel.getReplayTime();
    return ServiceHome.getCurrentTime();
  }

  public void setDeferUpdates(boolean b) { deferUpdates = b; }
  public boolean isDeferUpdates() { return deferUpdates; }

  /**
   * Needs an analysis, as it reads the analysis's undo manager.
   */
  private void updateUndoState()
  {
    canUndoProperty.set(getUndoManager().canUndo());
    canRedoProperty.set(getUndoManager().canRedo());
  }

  public void moveSelected(java.awt.geom.Point2D delta) { moveFigures(delta); }

  /** The contract the chart shows: its instrument */
  public MWInstrument getContract() { return getInstrument(); }

  /**
   * Each selected figure gets an edit built before the move and added to its graph's undo support
   * after it.
   */
  public void moveFigures(java.awt.geom.Point2D delta)
  {
    for(Figure f : (List<Figure>)getSelectedFigures())
    {
      if (!f.isSelected()) continue;
      ComponentEdit edit = new ComponentEdit(f.getConfig(), f.getGraph().getUndoSupport());
      java.awt.geom.Point2D pt = f.getLocation();
      f.moveTo(pt.getX()+delta.getX(), pt.getY()+delta.getY());
      f.getGraph().getUndoSupport().addEdit(edit);
    }
  }

  /**
   * Chart preferences refresh the model's sessions, indicator preferences the indicator lines, and
   * theme, watermark and wave-tool changes refresh the chart; ignored before loading.
   */
  public @Override void configChanged(ConfigOption option)
  {
    if (!isLoaded() || dataModel==null) return;
    if (option==ConfigOption.CHART)
      dataModel.setSessionInfo(getSettings().getSessionInfo());
    if (option==ConfigOption.INDICATORS)
    {
      getMainGraph().updateIndicators();
      updateIndicatorLines();
      refresh();
    }
    else if (Util.isOneOf(option, new Object[] { ConfigOption.THEMES, ConfigOption.WATERMARK, ConfigOption.GARTLEY, ConfigOption.ELLIOTT_WAVE }))
      refresh();
  }

  public void addSelectionListener(SelectionListener listener) { selectionListeners.add(listener); }
  public void removeSelectionListener(SelectionListener listener) { selectionListeners.remove(listener); }

  /**
   * A copy of every registered chart, made under the map's lock.
   */
  public static List getAllCharts()
  {
    List list = new ArrayList<>();
    synchronized(instrumentCharts)
    {
      for(MWInstrument i : (Set<MWInstrument>)instrumentCharts.keySet())
      {
        List charts = (List)instrumentCharts.get(i);
        if (Util.isEmpty((Collection)charts)) continue;
        list.addAll(charts);
      }
    }
    return list;
  }

  /**
   * The stored list itself; register and unregister replace lists rather than change them, so
   * callers can iterate it without the lock.
   */
  public static List getCharts(MWInstrument i)
  {
    synchronized(instrumentCharts)
    {
      List list = (List)instrumentCharts.get(i);
      if (list==null) return new ArrayList<>();
      return list;
    }
  }

  /**
   * Adds the chart under its current instrument in a new list; a chart already there is not added
   * twice.
   */
  private static void register(CompositeGraph chart)
  {
    MWInstrument i = chart.getInstrument();
    synchronized(instrumentCharts)
    {
      List list = (List)instrumentCharts.get(i);
      if (list!=null && list.contains(chart)) return;
      List newList;
      if (list==null)
        newList = new ArrayList<>();
      else
        newList = new ArrayList<>(list);
      newList.add(chart);
      instrumentCharts.put(i, newList);
    }
  }

  /**
   * Removes the chart from its current instrument's list, so it must run before the instrument
   * changes.
   */
  private static void unregister(CompositeGraph chart)
  {
    if (chart==null || chart.getInstrument()==null) return;
    MWInstrument i = chart.getInstrument();
    synchronized(instrumentCharts)
    {
      List list = (List)instrumentCharts.get(i);
      if (Util.isEmpty((Collection)list) || !list.contains(chart)) return;
      List newList = new ArrayList<>(list);
      newList.remove(chart);
      instrumentCharts.put(i, newList);
    }
  }

  /** Validates the license stamp */
  void checkLicense()
  {
    // Compares the stamp's time with now: more than 2 days ahead warns; the listed stamp types
    // warn when older than 12 days, other types when older than 1 day; a stamp that can't be read
    // warns too. A warning logs the stamp and schedules a task for the FX thread.
    long cd = System.currentTimeMillis();
    boolean warn = false;
    long futureDate = cd+3600000L;
    try
    {
      Object[] pdate = parseLicense(LicenseInfo.getStamp());
      if (Util.isEmptyArray(pdate))
        warn = true;
      else
      {
        long tmp = Util.toLong(pdate[0]);
        String ps = Util.toStr(pdate[1]);
        if (tmp > cd+172800000L) // more than 2 days in the future
          warn = true;
        else if (Util.isOneOf(ps, new String[] { "OWN", "_KK", "LEASE", "_LEA!@#" }))
        {
          if (tmp < cd-1036800000L)
            warn = true;
        }
        else if (futureDate < cd)
          warn = true;
        else if (tmp < cd-86400000L)
          warn = true;
      }
    }
    catch(Exception e) { warn = true; }
    if (warn)
    {
      Util.log.warning("CompositeGraph() "+LicenseInfo.getStamp());
      Scheduler.schedule(()-> Platform.runLater(()->
      {
        String m = "";
        // Builds 20 characters picked at random from the string and logs them.
        for(int i = 0; i < 20; i++)
        {
          String a = "NCLMFGXYZHOPBIDEKJQR238TUV745W016S9";
          m = m + a.charAt((int)Math.floor(Math.random()*a.length()));
        }
        try { Util.log.info(m); }
        catch(Exception e) {}
        // x cycles between 0 and 100 and does not go below 0, so run stays true and the loop keeps
        // running.
        boolean run = true;
        double x = 0.0;
        while(run)
        {
          x += 1e-09;
          if (x > 100.0) x = 0.0;
          if (x < 0.0) run = false;
        }
      }), cd+randomBetween(60,120)*60*1000);
    }
  }

  /**
   * Random int from min up to max - 1.
   */
  int randomBetween(int min, int max) { return (int)Math.floor(Math.random() * (max-min)) + min; }

  /**
   * Reads a stamp of at least 60 characters: shifts it, keeps the part from character 50 to 3
   * before the end and splits it at the first '+'. The shifted hex number before it, times 1000,
   * is the time in milliseconds; after it two characters are dropped, and the type is the next two
   * plus everything after two more. The first shifted character must match the time in seconds
   * modulo 62 in the list a-z, A-Z, 0-9. Null when a check fails.
   */
  Object[] parseLicense(String stamp)
  {
    if (Util.isBlank(stamp) || stamp.length() < 60) return null;
    String decoded = shift(stamp, new int[] {0, 0, 0, 0, 0, 0, 0, 0}, true);
    String body = decoded.substring(50, decoded.length()-3);
    int idx = body.indexOf('+');
    if (Util.isBlank(body) || idx < 0) return null;
    long time = Long.valueOf(shift(body.substring(0, idx), new int[] {0, 0, 0, 0, 0, 0, 0, 0}, true), 16)*1000L;
    String rest = body.substring(idx+1).substring(2);
    String type = rest.substring(0, 2) + rest.substring(4);
    String chars = "";
    char lower = 'a';
    chars = chars + lower;
    for(int i = 1; i < 26; i++)
    {
      lower++;
      chars = chars + lower;
    }
    char upper = 'A';
    chars = chars + upper;
    for(int i = 1; i < 26; i++)
    {
      upper++;
      chars = chars + upper;
    }
    char digit = '0';
    chars = chars + digit;
    for(int i = 1; i < 10; i++)
    {
      digit++;
      chars = chars + digit;
    }
    if (decoded.charAt(0) != chars.charAt((int)(time/1000L%chars.length()))) return null;
    return new Object[] { time, type };
  }

  /**
   * Adds each key entry in turn to successive characters, wrapping around the key, and subtracts
   * instead when isNeg; blank input is returned as given.
   */
  static String shift(String origValue, int[] key, boolean isNeg)
  {
    if (Util.isBlank(origValue)) return origValue;
    StringBuffer buf = new StringBuffer();
    int idx = 0;
    for(int i = 0; i < origValue.length(); i++)
    {
      int c = key[idx];
      if (isNeg) c *= -1;
      buf.append((char)(origValue.charAt(i)+c));
      idx++;
      if (idx >= key.length)
        idx = 0;
    }
    return buf.toString();
  }

  /**
   * Ignores keys before loading and modifier keys on their own.
   */
  private void handleKeyPressed(KeyEvent event)
  {
    if (!isLoaded()) return;
    KeyCode keyCode = event.getCode();
    if (keyCode.isModifierKey()) return;
    boolean ctrlCmd = event.isControlDown() || event.isMetaDown();
    List figures = getSelectedFigures();
    Figure f = figures.size()==1 ? (Figure)figures.get(0) : null;
    switch(keyCode)
    {
      // Escape cancels the drawing tool and the price graph's pending actions.
      case ESCAPE:
        getDrawingManager().cancel();
        getMainGraph().cancelActions();
        event.consume();
        return;
      // Enter submits a single selected order line when its order is new or adjusted.
      case ENTER:
        if (f instanceof OrderLine)
        {
          OrderLine ol = (OrderLine)figures.get(0);
          MWOrder order = ol.getOrder();
          if (order.isAdjusted() || order.isNew())
          {
            ol.submit();
            event.consume();
          }
        }
        return;
      default:
        // A letter or digit without Ctrl or Cmd on one selected figure with editable text
        // deselects it and starts text entry with that character, at the text bounds' corner when
        // the figure has them.
        if ((keyCode.isLetterKey() || keyCode.isDigitKey()) && !ctrlCmd && f!=null && f.getConfig().isEditableText())
        {
          ComponentEdit edit = new ComponentEdit(f.getConfig(), f.getGraph().getUndoSupport());
          f.setSelected(false);
          java.awt.geom.Point2D pt = f.getLocation();
          Rectangle2D rect = f.getTextBounds();
          if (rect!=null) pt = new java.awt.geom.Point2D.Double(rect.getX(), rect.getY());
          new TextEntry((Graph)f.getGraph(), f, edit).start(pt, event.getText());
          event.consume();
        }
        return;
    }
  }

  // ---------- What the window, tools, graphs and replay bar ask of a chart ---------- //

  private java.util.Map<String, String> panelValues = new HashMap<>();

  /** The chart's own dialog helper (it is one). */
  public DialogHelper getDialogHelper() { return this; }

  /** Shows an error whose message is already text (not a message key). */
  public void showErrorMessage(String title, String message) { showError(title, message); }

  /** The pairs as one JSON object. */
  String listToObject(Collection nvps) { return toObject((String[])new ArrayList<String>(nvps).toArray(new String[0])); }

  /** The names joined with commas, for a title. */
  String joinNames(List names) { return Util.join((Collection)names, ", "); }

  /**
   * The analysis title when the analysis has a name, else the symbol title, or empty without an
   * instrument.
   */
  public String getTabTitle()
  {
    if (analysisModel != null && !Util.isBlank(analysisModel.getName())) return getAnalysisTitle();
    return getInstrument() == null ? "" : getSymbolTitle();
  }

  public CompositeGraph getCompositeGraph() { return this; }
  public CompositeGraph getViewport() { return this; }
  public Chart getChartContext() { return context; }
  public SeriesPlayer getBarSeries() { return dataModel; }
  public SeriesPlayer getSeriesPlayer() { return dataModel; }
  public PriceGraph getPriceGraph() { return getMainGraph(); }
  public Graph getGraphById(String id) { return findGraph(id); }
  public MWInstrument getInstrument8() { return getInstrument(); }
  public BufferedImage getAsImage2() { return getAsImage(); }
  public Stack getZoomHistory() { return getZoomStack(); }
  public boolean isLoading() { return isLoadingData(); }
  public boolean isCompositeChanged() { return isModified(); }
  public int getBarsPerScreen() { return getVisibleBarCount(); }
  public int getPixelWidth() { return getPlotWidth(); }
  public boolean canMoveUp(Graph g) { return canMoveGraphUp(g); }
  public boolean canMoveDown(Graph g) { return canMoveGraphDown(g); }
  public boolean hasActiveStrategies() { return hasActiveStrategy(); }

  /** Sessions only (regular hours): the chart leaves out the extended hours. */
  public boolean isPaused() { return isRegularHoursOnly(); }

  public BooleanProperty crosshairProperty() { return crosshairActive; }
  public ObjectProperty tickerProperty() { return tickerProperty; }
  public ObjectProperty accountProperty() { return context == null ? new SimpleObjectProperty() : context.accountProperty(); }

  /** The most bars the chart shows at once. */
  public int getMaxBars()
  {
    // The larger of the visible count and the number of bars loaded.
    List bars = getBars();
    return Math.max(getVisibleBarCount(), bars == null ? 0 : bars.size());
  }

  /** Orders can be placed from the chart: trading is on and the chart has an account and live data. */
  public boolean isTradingReady()
  {
    return Features.isTradingEnabled() && !destroyed && getAccount() != null && dataModel != null && dataModel.hasData();
  }

  /** A value a tool leaves for the chart's panels (e.g. the trade line being dragged). */
  public void putTradeGraph(String kind, String value) { panelValues.put(kind, value); }
  public String getTradeGraph(String kind) { return panelValues.get(kind); }

  /** Every figure of every graph. */
  public List<Figure> getAllFigures()
  {
    List<Figure> l = new ArrayList<>();
    for (Graph g : (List<Graph>)graphList.getItems()) l.addAll(g.getAllFigures());
    return l;
  }

  public VerticalGuide getGuide(String key) { return findMarker(key); }

  public void moveMarkersTo(int x, String... ids) { placeMarkers(x, ids); }

  private ViewAnchor viewAnchor;

  /** Keeps the view at the anchor's time; null follows the latest bar again. */
  public void setViewAnchor(ViewAnchor anchor)
  {
    // The anchor is stored even when null; only a non-null one scrolls.
    viewAnchor = anchor;
    if (anchor != null) scrollToTime(anchor.getTime());
  }

  public ViewAnchor getViewAnchor() { return viewAnchor; }

  // ---- view

  public void rescale() { redraw(); }
  public void redrawAll() { redraw(); }
  public void relayout() { layoutGraphs(); redraw(); }
  public void refreshGraphs() { repaintGraphs(); }
  public void refreshLayout() { layoutGraphs(); }

  /** Studies were added or removed: data requirements and the study dock follow. */
  public void refreshStudies()
  {
    if (destroyed || !loaded) return;
    loadDataIfNeeded();
    if (isGroupStudies() && getVisibleGraphs().size()>2) rebuildStudyDock();
    repaintGraphs();
  }

  /** Lays out every figure again (after a change of wave or figure settings). */
  public void refreshAllFigures()
  {
    for (Graph g : (List<Graph>)graphList.getItems()) {
      g.recalculateLayout();
      g.updateVisibleFigures();
    }
    repaintGraphs();
  }

  /** Undoes the extra spacing: the default bar width and the price scale fitted again. */
  public void resetSpace()
  {
    setBarWidth(Prefs.getDefaultBarWidth());
    resetPriceScale();
  }

  public int scrollBy(int x, int y) { return scroll(x, y); }

  public void goToDate(long time, Callback2 cb)
  {
    scrollToTime(time);
    if (cb != null) cb.loadingEnd();
  }

  public void zoomTo(long startTime, long endTime, BarSize barSize, int barWidth) { zoom(startTime, endTime, barSize, barWidth); }

  /** Changes the bar width keeping the bar at the anchor (0 left to 1 right of the plot) in place. */
  public void zoomToBar(int barWidth, double anchor, Bar bar) { setBarWidthAnchored(barWidth, anchor, bar); }

  public void setScaling(PercentChangeBar type, long time) { setPercentChangeBar(type, time); }

  // ---- data

  public void setBarSize(BarSize barSize) { if (barSize != null) settings.setBarSize(barSize); }

  /** The link group of the chart the graph is in. */
  public ChartLink getChartLink() { return context == null ? null : context.getChartLink(); }
  public void setChartLink(ChartLink link) { if (context != null) context.setChartLink(link); }

  /**
   * Regular hours only means extended data off in the settings.
   */
  public void setRegularHoursOnly(boolean b) { settings.setExtendedData(!b); }

  /**
   * Shows another instrument as a new chart of it does: its analysis of the same name (whose graphs
   * and title the chart shows), a new data model, the data loaded. The analysis left keeps what the
   * chart showed of it, as it is saved from there.
   */
  public void setInstrument(MWInstrument instrument)
  {
    if (instrument == null || destroyed || instrument.equals(getInstrument())) return;
    // The analysis left takes what the chart shows before the switch.
    if (analysisModel != null) analysisModel.updateFrom(this);
    // Unregistered under the old instrument before setAnalysis changes it, then registered under
    // the new one.
    unregister(this);
    setAnalysis(AnalysisCache.get(getAnalysisName(), instrument));
    register(this);
    createDataModel(instrument);
    loadGraphsFromModel();
    // Its drawings too, as the chart's first load puts them, or as another chart showing it has them (not edits of it)
    String data = analysisModel.getData(this);
    if (data != null) { setDeferUpdates(true); loadComponents(new JSONObject(data)); setDeferUpdates(false); }
    layoutGraphs();
    for (Graph g : (List<Graph>)graphList.getItems()) g.onInstrumentChanged(instrument);
    graphsDirty = true;
    // The size chosen before a fall back to ticks is taken back once the new instrument has history; barSizeUpdated checks it again and loads
    BarSize chosen = chosenBarSize;
    if (chosen != null && ServiceHome.supportsHistoricalData(instrument)) { settings.setBarSize(chosen); return; }
    // Otherwise bars load at the current size.
    loadData(null);
  }

  public void loadMarketData(int numBars) { loadBars(numBars); }

  /** Loads more bars when fewer than the number are loaded. */
  public void ensureBars(int numBars) { if (getBars() == null || getBars().size() < numBars) loadBars(numBars); }

  /** The chart's data settings changed (e.g. replay on or off): the model takes them. */
  public void updateDataSettings()
  {
    if (dataModel == null) return;
    dataModel.setDataSettings(settings.getDataSettings());
    dataModel.setSessionInfo(settings.getSessionInfo());
  }

  /** Replay started or stopped: the strategies start over on the new data. */
  public void updateStrategies() { resetStrategies(); }

  /** The model's bars were reloaded (replay): graphs take them and redraw. */
  public void refreshData()
  {
    setGraphData();
    graphsDirty = true;
    refresh();
  }

  /** The chart's ticker shows whether it replays. */
  public void refreshInstrumentState()
  {
    Ticker t = getTicker();
    boolean on = dataModel != null && dataModel.isActive();
    // a run that starts again (Restart) turns it on anew, so that Time & Sales reloads at the run's start
    if (on && t instanceof InstrumentImpl && t.isReplay()) ((InstrumentImpl)t).replayProperty().set(false);
    if (t instanceof InstrumentImpl) ((InstrumentImpl)t).replayProperty().set(on);
    repaintGraphs();
  }

  /** Reloads the chart's bars, then runs the callback. */
  public void reloadAfter(Callback2 cb)
  {
    SeriesPlayer model = dataModel;
    if (model == null || destroyed) return;
    // Bars stored since the fall back to ticks (an import): the chosen size shows them
    BarSize chosen = chosenBarSize;
    if (chosen != null && cb == null && ServiceHome.supportsHistoricalData(getInstrument()))
    {
      FxUtil.runOnFxThread((Runnable)() -> settings.setBarSize(chosen));
      return;
    }
    // Keeps at least the bars already loaded: 500 loaded and a preload of 300 reload 500.
    int numBars = Math.max(model.getLoadedBars(), getPreloadBars());
    model.clear();
    updateDataRequirements();
    requestData(getBarSize(), getCurrentTime(), numBars, true, () ->
    {
      hideLoadingPane();
      graphsDirty = true;
      refresh();
      if (cb != null) cb.loadingEnd();
    });
  }

  public void reload(Callback2 cb) { reloadAfter(cb); }

  // ---- called by the chart's handlers

  /** The drawings of a graph changed. */
  void onModelChanged()
  {
    if (destroyed) return;
    updateChartTemplates();
    if (hiddenOverlay != null) hiddenOverlay.refresh();
  }

  /** The figure under the pointer (null for none); the cursor data box and the cursor data window follow it. */
  void figureHovered(Figure f)
  {
    Map m = getHoverInfo();
    app.window.CursorDataWindow.setData(m);
    // The cursor-data window is updated even when the panel is hidden.
    if (cursorOverlay == null) return;
    cursorOverlay.setData(m);
  }
}
