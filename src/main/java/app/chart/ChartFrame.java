/*
 * Builds and runs a chart window that shows either one chart directly or several charts as tabs in
 * a dock station, all sharing one ChartActions manager. setChart makes a chart the manager's
 * active analysis and hooks that chart's graph, instrument, label and modified state into the
 * window's instrument box and title. Most visibility and config property changes call
 * onLayoutLoaded, which rebuilds the whole content pane from the menu bar, lazily built toolbars,
 * ticker, bar-size selector, main panel and status bar. State is saved and restored through
 * getNVPs/fromJSON or an XML layout; which entry is present decides between the single-chart and
 * tabbed forms. Replay mode adds a ReplayBar below the chart, created the first time the mode
 * turns on.
 */
package app.chart;

import app.export.NewChartDialog;

import app.config.AnalysisCache;
import app.config.ChartDefinition;

import app.ui.fonts.UIUtil;

import app.window.ChartActions;
import app.window.StatusBar;
import app.window.UpdateStatus;
import app.window.LinkedWindow;
import app.window.ToolBarView;

import com.melsanex.platform.common.xml.XmlUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ChartUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.ToolBar;
import com.melsanex.platform.common.PlatformAction;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.CrosshairInfoLabel;
import com.melsanex.platform.ui.component.NewsPanel;
import com.melsanex.platform.ui.component.OrderToolbar;
import com.melsanex.platform.ui.component.PositionToolbar;
import com.melsanex.platform.ui.component.TickerPanel;
import com.melsanex.platform.ui.component.TradeToolbar;
import com.melsanex.platform.ui.console.dock.ChartDockable;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ChartFrame extends LinkedWindow 
{
  private MenuBar menuBar2;
  private ToolBarView topToolBar, secondaryToolBar, leftToolBar2, rightToolBar2, bottomToolBar2, barSizeSelector;
  private ChartActions chartManager = new ChartActions(this);
  private LeftPanelView leftPanel;
  private DockStation dockStation = new DockStation();
  /**
   * Set only in single-chart form; null means the dock station's tabs hold the charts, and
   * onLayoutLoaded, getSubWindows and getMenuItems all branch on this.
   */
  private Chart activeChart;
  private StatusBar sidebar;
  private OrderToolbar headerBar;
  private Label updateLabel;
  private PositionToolbar quoteBar;
  private NewsPanel newsPanel;
  private CrosshairInfoLabel clockLabel;
  private TradeToolbar footerPanel;
  private TickerPanel tickerPanel;
  /**
   * Checked by the instrument, link, analysis listeners and setChart, which do nothing while it is
   * true.
   */
  private boolean suppressEvents = false;

  /**
   * Attached by setChart to the active chart only, so the manager's graph follows whichever graph
   * that chart makes active.
   */
  private ChangeListener chartChangeListener = (v, ov, nv) -> chartManager.graphProperty().set((CompositeGraph)nv);
  /**
   * Pushes the chart's instrument into the manager; through the bidirectional binding made in the
   * constructor, this also updates the window's instrumentProperty.
   */
  private ChangeListener instrumentListener = (v, ov, nv) -> chartManager.instrumentProperty().set((MWInstrument)nv);
  /**
   * One listener serves both the modified and label properties, so either change recomputes the
   * title.
   */
  private ChangeListener titleListener = (v, ov, nv) -> onSettingsChanged();
  private ReplayBar replayPanel;
  private BooleanProperty replayMode = new SimpleBooleanProperty(false);
  
  public ChartFrame()
  {
    // The window keeps its own size; the chart-definition constructor sets 800x600 explicitly.
    autoSize = false;
    applyIcon(Icon.CHART);
    
    menuBar2 = new MainMenuBar(this, this);
    sidebar = new StatusBar();
    headerBar = new OrderToolbar();
    footerPanel = new TradeToolbar();
    quoteBar = new PositionToolbar(chartLinkProperty(), true);
    newsPanel = new NewsPanel();
    clockLabel = new CrosshairInfoLabel();
    // The crosshair label receives the manager's events, so it can show values under the cursor in
    // the status bar.
    chartManager.setEventListener(clockLabel);
    updateLabel = new Label("", Icon.DOWNLOAD.get());
    updateLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    updateLabel.setTooltip(new Tooltip(localize("TOOLTIP_UPDATE_AVAILABLE")));
    
    DockFactory factory = new DockFactory();
    // Tabs restored by the dock station are rebuilt through this factory, bound to this window's
    // shared chart manager.
    factory.register("chartFactory", ChartDockable.createFactory(chartManager));
    dockStation.setFactory(factory);
    dockStation.setTabAction(new PlatformAction("NEW_CHART_TAB", Icon.PLUS), e -> newChartTab());
    dockStation.resetState();
    dockStation.setHeaderVisible(false);
    // When only one tab remains, take its chart out of the dock and show it directly
    dockStation.addListener(event -> {
      // Fires on every dock change, but only acts when exactly one tab is left.
      if (dockStation.getDockables().size() != 1) return;
      Dockable dockable = (Dockable)dockStation.getDockables().get(0);
      activeChart = (Chart)dockable.getContent();
      // The chart node is detached from its dockable before the dockable is removed, so it can be
      // shown on its own.
      dockable.setContent(null);
      dockStation.removeDockable(dockable);
      UIUtil.runOnFxThread(() -> onLayoutLoaded());
    });
    
    chartManager.setNewsPanel(newsPanel);
    chartManager.analysisProperty().addListener((v, ov, nv) -> {
      // Relayout only when the window gains its first chart or loses its last one: null to chartA
      // relayouts, chartA to chartB does not.
      if (ov == null && nv != null || nv == null && ov != null)
        onLayoutLoaded();
    });    
    
    instrumentProperty.addListener((v, ov, nv) -> {
      if (suppressEvents) return;
      // Puts the newly chosen instrument on the current chart and refreshes the title.
      ChartUtil.setInstrument(getChart(), (MWInstrument)nv);
      onSettingsChanged();
    });    
    
    sidebar.setOnContextMenuRequested(e -> showContextMenu(e));
    // Window and manager instrument now mirror each other, so a change on either side fires the
    // listener above.
    instrumentProperty.bindBidirectional(chartManager.instrumentProperty());
    pinnedProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    getTickerTapeProperty().addListener((v, ov, nv) -> {
      // Turning the ticker tape off destroys the panel; getTickerPanel builds a fresh one if it is
      // turned back on.
      if (!(Boolean)nv && tickerPanel != null)
      {
        tickerPanel.destroy();
        tickerPanel = null;
      }
      onLayoutLoaded();
    });
    getMenuBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    getStatusBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    toolBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    toolBar2Property().addListener((v, ov, nv) -> onLayoutLoaded());    
    getLeftToolBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    getRightToolBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    getBottomToolBarProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    chartManager.showBarSizeProperty().addListener((v, ov, nv) -> onLayoutLoaded());
    // Registers the window for onConfigChanged callbacks.
    AppSettings.register(this);
    chartLinkProperty().addListener((v, ov, nv) -> {
      if (suppressEvents) return;
      ChartLink link = (ChartLink)nv;
      if (getChart() != null) getChart().setLink(link);
      // With no link group the window shows the plain chart icon; otherwise it shows the link's
      // own icon.
      if (link == null) applyIcon(Icon.CHART);
      else applyIcon(link.getFXIcon());
    });
    
    chartManager.analysisProperty().addListener((v, ov, nv) -> {
      if (suppressEvents) return;
      // A newly active chart hands its link group to the window, which fires the link listener
      // above and updates the icon.
      if (nv != null)
        setChartLink(((Chart)nv).getChartLink());
    });
    
    dockStation.getSelectedDockableProperty().addListener((v, ov, nv) -> {
      // Selecting a tab makes its chart the active one.
      if (nv instanceof ChartDockable)
        setChart(((ChartDockable)nv).getChart());
    });

    // Runs after the listeners above exist, so action handlers bound here see a fully wired
    // window.
    onInitialized();
    compactProperty().addListener((v, ov, on) -> onLayoutLoaded());
    replayModeProperty().addListener((v, ov, on) -> {
      // The ReplayBar is made once, on the first switch into replay mode, and kept afterwards.
      if (isReplayEnabled() && replayPanel == null)
        replayPanel = new ReplayBar(this);
      if (replayPanel != null) 
      {
        // Every toggle, on or off, powers the replay off and re-enables the bar, so a mode change
        // always starts from a stopped replay.
        replayPanel.powerOff();
        replayPanel.setDisable(false);
      }
      onLayoutLoaded();
    });
  }

  public ChartFrame(MWInstrument i)
  {
    // Opens the instrument with its "Primary Analysis" definition at the bar size the settings
    // give for that instrument.
    this(AnalysisCache.get("Primary Analysis", i), BarSize.getBarSize(AppSettings.getDefaultBarSize(i)));
  }

  public ChartFrame(ChartDefinition c, BarSize bs)
  {
    this();
    
    activeChart = new Chart(chartManager);
    // The chart is initialized before setChart so its instrument and graph already exist when
    // listeners and the title read them.
    activeChart.initialize(c, bs, false);
    // A chart whose definition names no account gets the default account for the instrument.
    if (activeChart.getAccount() == null)
      activeChart.setAccount(ServiceHome.getDefaultAccountForInstrument(getInstrument()));
    setChart(activeChart);
    // Layout comes after setChart so the main panel wraps this chart rather than the empty dock
    // station.
    onLayoutLoaded();
    setSize(800, 600);
    onSettingsChanged();
  }

  @Override
  public void close()
  {
    // When ServiceHome.isSessionReady() is true the window closes at once, skipping the
    // confirmation dialog and the per-chart canClose checks below.
    if (ServiceHome.isSessionReady())
    {
      super.close();
      return;
    }

    // The window is restored from the taskbar first, so the confirmation dialog appears over a
    // visible window.
    setIconified(false);
    
    if (AppSettings.confirmChartClose())
      if (!confirmSynchronously("TITLE_CONFIRM_CLOSE_CHART", "MSG_CONFIRM_CLOSE_CHART"))
        return;

    // Any chart, single or tabbed, can veto the close.
    for (Chart c : (List<Chart>)getSubWindows())
      if (!c.canClose()) return;
    super.close();
  }

  @Override
  public void destroy()
  {
    // The chart manager is destroyed after the charts, dock station and replay bar that were built
    // on it; the replay's run ends first, as at Power off.
    if (replayPanel != null) replayPanel.powerOff();
    if (activeChart != null) activeChart.destroy();
    dockStation.destroy();
    if (replayPanel != null) replayPanel.destroy();
    chartManager.destroy();
    super.destroy();
  }

  @Override
  protected String getType()
  {
    return "chart";
  }

  @Override
  public List getNVPs()
  {
    // Saves the manager state plus either the single chart or the whole dock station; fromJSON
    // tells the two apart by whether "chart" is empty.
    List nvps = super.getNVPs();
    CollectionUtil.addAll(nvps, nvp("ctx", chartManager));
    if (activeChart != null)
      nvps.add(jsonNvp("chart", activeChart.toJson()));
    else
      nvps.add(jsonNvp("station", dockStation.toJson()));
    // Replay settings and start time are written only once a ReplayBar exists.
    nvps.add(nvp("replay", isReplayEnabled(), false));
    if (replayPanel != null)
    {
      CollectionUtil.addAll(nvps, nvp("replaySettings", replayPanel.getSettings()), jsonNvp("startDate", replayPanel.getStartTime()));
    }
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    // Services are stopped during restore and restarted in the finally block, so they resume even
    // if parsing throws.
    ServiceHome.stopAll();
    try
    {
      if (json.has("ctx"))
        chartManager.fromJSON(json.obj("ctx"));
      if (json.isEmpty("chart"))
      {
        dockStation.fromJSON(json.obj("station"));
        // The dock's selected tab becomes the active chart; activeChart stays null, keeping the
        // tabbed form.
        setChart((Chart)dockStation.getSelectedDockable().getContent());
      }
      else
      {
        activeChart = new Chart(chartManager);
        activeChart.fromJSON(json.obj("chart"));
        setChart(activeChart);
      }
      if (json.is("replay", false))
      {
        // Turning the mode on fires the replay listener from the constructor, which creates
        // replayPanel, so the lines below can use it.
        setReplayMode(true);
        if (json.has("replaySettings"))
          replayPanel.getSettings().fromJSON(json.obj("replaySettings"));
        if (json.has("startDate"))
          replayPanel.setStartTime(json.getLong("startDate"));
        replayPanel.refreshInfo();
      }
      // The base window state is restored last, after the charts it may refer to exist.
      super.fromJSON(json);
    }
    finally
    {
      ServiceHome.startAll();
    }
  }
  
  @Override
  public void applyLayout(Element layout)
  {
    // A layout holding a tabbed station restores every tab; otherwise a single chart element is
    // loaded into single-chart form.
    Element stationElem = XmlUtil.findChild("tabbed_station", layout);
    if (stationElem != null)
    {
      for (Element tabElem : (List<Element>)XmlUtil.findChildren("tab", stationElem))
      {
        Element chartElem = XmlUtil.findChild("chart", tabElem);
        // Tabs without a chart element are skipped.
        if (chartElem == null) continue;
        Chart c = new Chart(chartManager);
        c.loadFromElement(chartElem);
        ChartDockable chart = new ChartDockable(c);
        dockStation.addDockable(chart);
        String selected = tabElem.getAttribute("selected");
        // A tab is selected only when its "selected" attribute is present and true; the selection
        // listener then calls setChart.
        if (!CollectionUtil.isBlank(selected) && CollectionUtil.isTrue(selected))
          dockStation.setSelectedDockable(chart);
      }
    }
    else
    {
      Element chartElem = XmlUtil.findChild("chart", layout);
      if (chartElem != null)
      {
        activeChart = new Chart(chartManager);
        activeChart.loadFromElement(chartElem);
        setChart(activeChart);
      }
    }
    super.applyLayout(layout);
  }
  
  @Override
  public void onConfigChanged(ConfigOption key)
  {
    // Only these four options affect the layout; the rebuild is deferred to a later FX pulse.
    if (CollectionUtil.isOneOf(key, ConfigOption.TOOLBAR, ConfigOption.DOCK, ConfigOption.UPDATE_AVAILABLE, ConfigOption.TICKER_TAPE))
      UIUtil.runLaterOnFx(() -> onLayoutLoaded());
  }

  @Override
  public boolean isReplayEnabled()
  {
    return replayMode.get();
  }

  public void setReplayMode(boolean enable)
  {
    replayMode.set(enable);
  }

  public BooleanProperty replayModeProperty()
  {
    return replayMode;
  }
  
  @Override
  public ReplayBar getReplayController()
  {
    return replayPanel;
  }

  // Set the active chart (delegate to chart manager)
  private void setChart(Chart chart)
  {
    if (suppressEvents) return;
    // Listeners come off the previous chart before the new one is installed, so a replaced chart
    // stops driving the window.
    ObjectProperty cp = chartManager.analysisProperty();
    ObjectProperty gp = chartManager.graphProperty();
    if (cp.get() != null)
    {
      ((Chart)cp.get()).activeGraphProperty().removeListener(chartChangeListener);
      ((Chart)cp.get()).instrumentProperty().removeListener(instrumentListener);
      ((Chart)cp.get()).modifiedProperty().removeListener(titleListener);
      ((Chart)cp.get()).labelProperty().removeListener(titleListener);
    }
    // Setting the analysis fires the constructor's analysis listeners, which may relayout and take
    // the new chart's link.
    cp.set(chart);
    // A null chart clears the graph and, below, the instrument too.
    if (chart == null)
      gp.set(null);
    else
    {
      chart.activeGraphProperty().addListener(chartChangeListener);
      // The window's instrument (its symbol box) follows the chart's, as when an import switches it
      chart.instrumentProperty().addListener(instrumentListener);
      gp.set(chart.getGraph());
    }
    // Sets the window instrument, which fires the instrument listener and refreshes the title.
    if (chart == null) instrumentProperty.set(null);
    else instrumentProperty.set(chart.getInstrument());
    if (chart != null)
    {
      // These listeners are removed from the previous chart above, so each chart carries at most
      // one of them.
      chart.modifiedProperty().addListener(titleListener);
      chart.labelProperty().addListener(titleListener);
    }
    onSettingsChanged();
  }

  @Override
  protected void onLayoutLoaded()
  {
    // The content pane is rebuilt from scratch on each call; toolbars are created once and reused
    // across calls.
    VBox container = (VBox)getContentPane();
    // The status bar's contents are refilled each time, so the update label appears only while an
    // update is available.
    if (isStatusBar())
    {
      List footerItems = CollectionUtil.listOf(createSpacer(5), headerBar);
      if (UpdateStatus.isUpdateAvailable()) footerItems.add(updateLabel);
      footerItems.add(createSpacer(5));
      footerItems.add(quoteBar);
      footerItems.add(createSpacer(5));
      footerItems.add(newsPanel);
      footerItems.add(createDivider());
      footerItems.add(clockLabel);
      footerItems.add(createSpacer(10));
      footerItems.add(footerPanel);
      footerItems.add(createSpacer(5));
      sidebar.getChildren().setAll(footerItems);
    }
    
    // Either the single chart or the dock station fills the centre; putting it into a new
    // BorderPane moves it out of the previous one, since a JavaFX node has one parent.
    BorderPane mainPanel = new BorderPane(activeChart == null ? dockStation : activeChart);
    // The left panel shows only while the window is pinned.
    mainPanel.setLeft(pinnedProperty().get() ? getLeftPanel() : null);
    if (isReplayEnabled())
      mainPanel.setBottom(replayPanel);
    VBox.setVgrow(mainPanel, Priority.ALWAYS);
    
    List children = new ArrayList();
    // Compact mode adds two settings gates the other branch lacks: the menu bar also needs
    // AppSettings.shouldShowMenu and the status bar AppSettings.isSidebarEnabled, and all toolbars
    // sit under AppSettings.isToolBarEnabled.
    if (isCompact())
    {
      if (CollectionUtil.isMenuBarForced() || isMenuBar() && AppSettings.shouldShowMenu())
        children.add(menuBar2);
      if (AppSettings.isToolBarEnabled())
      {
        if (isToolBar())
        {
          if (topToolBar == null)
            topToolBar = new ToolBarView(chartManager.getActionSet(), ToolBar.TOP);
          children.add(topToolBar);
        }
        if (isToolBar2())
        {
          if (secondaryToolBar == null)
            secondaryToolBar = new ToolBarView(chartManager.getActionSet(), ToolBar.TOP2);
          children.add(secondaryToolBar);
        }
        if (isTickerTape() && AppSettings.isTickerTapeEnabled())
          children.add(getTickerPanel());
        if (chartManager.showBarSizeProperty().get())
          children.add(getBarSizeSelector());
        if (isLeftToolBar() || isRightToolBar())
        {
          // Side toolbars need an extra BorderPane around the main panel; it takes the main
          // panel's vertical growth.
          BorderPane container2 = new BorderPane(mainPanel);
          VBox.setVgrow(container2, Priority.ALWAYS);
          children.add(container2);
          if (isLeftToolBar())
          {
            if (leftToolBar2 == null)
              leftToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.LEFT);
            container2.setLeft(leftToolBar2);
          }
          if (isRightToolBar())
          {
            if (rightToolBar2 == null)
              rightToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.RIGHT);
            container2.setRight(rightToolBar2);
          }
        }
        else
          children.add(mainPanel);
        if (isBottomToolBar())
        {
          if (bottomToolBar2 == null)
            bottomToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.BOTTOM);
          children.add(bottomToolBar2);
        }
      }
      else
        children.add(mainPanel); 
      if (isStatusBar() && AppSettings.isSidebarEnabled())
        children.add(sidebar);
    }
    else
    {
      // Outside compact mode the menu, toolbars and status bar follow only the window's own flags,
      // plus the forced-menu setting.
      if (CollectionUtil.isMenuBarForced() || isMenuBar()) children.add(menuBar2);
      if (isToolBar())
      {
        if (topToolBar == null)
          topToolBar = new ToolBarView(chartManager.getActionSet(), ToolBar.TOP);
        children.add(topToolBar);
      }
      if (isToolBar2())
      {
        if (secondaryToolBar == null)
          secondaryToolBar = new ToolBarView(chartManager.getActionSet(), ToolBar.TOP2);
        children.add(secondaryToolBar);
      }
      if (isTickerTape() && AppSettings.isTickerTapeEnabled())
        children.add(getTickerPanel());
      if (chartManager.showBarSizeProperty().get())
        children.add(getBarSizeSelector());
      
      // Same side-toolbar wrapping as in compact mode.
      if (isLeftToolBar() || isRightToolBar())
      {
        BorderPane container2 = new BorderPane(mainPanel);
        VBox.setVgrow(container2, Priority.ALWAYS);
        children.add(container2);
        if (isLeftToolBar())
        {
          if (leftToolBar2 == null)
            leftToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.LEFT);
          container2.setLeft(leftToolBar2);
        }
        if (isRightToolBar())
        {
          if (rightToolBar2 == null)
            rightToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.RIGHT);
          container2.setRight(rightToolBar2);
        }
      }
      else
        children.add(mainPanel);
      if (isBottomToolBar())
      {
        if (bottomToolBar2 == null)
          bottomToolBar2 = new ToolBarView(chartManager.getActionSet(), ToolBar.BOTTOM);
        children.add(bottomToolBar2);
      }
      if (isStatusBar()) children.add(sidebar);
    }

    // Replaces the window's children in one step, in the order they were collected.
    container.getChildren().setAll(children);
  }

  private LeftPanelView getLeftPanel()
  {
    // Built once on first pin and bound to the pinned property.
    if (leftPanel == null)
      leftPanel = new LeftPanelView(pinnedProperty());
    return leftPanel;
  }
  
  /** View's SHOW_BAR_SIZE_SELECTOR: the bar sizes of the settings and the selector's actions. */
  private ToolBarView getBarSizeSelector()
  {
    if (barSizeSelector == null)
      barSizeSelector = new ToolBarView(chartManager.getActionSet(), ToolBar.BS_SELECTOR, chartManager.barSizeProperty());
    return barSizeSelector;
  }

  /** Lazy load only when needed*/
  private TickerPanel getTickerPanel()
  {
    if (tickerPanel == null)
      tickerPanel = new TickerPanel();
    return tickerPanel;
  }
  
  @Override
  public void onInstrumentChanged(MWInstrument i)
  {
    // A new instrument opens as a new selected tab on its primary analysis, leaving the current
    // chart unchanged.
    Chart c = Chart.create(this, AnalysisCache.get("Primary Analysis", i), null, false, null);
    ChartDockable chart = new ChartDockable(c);
    dockStation.addDockable(chart);
    dockStation.setSelectedDockable(chart);
  }

  @Override
  public void onDrawingEvent(CompositeGraph g)
  {
    // Null or destroyed graphs are ignored.
    if (g == null || g.isDestroyed()) return;
    Chart c = g.getContext();
    c.addDrawing(g);
    // The chart owning the drawing becomes the selected tab when it is in the dock.
    Dockable dockable = dockStation.findDockable(c);
    if (dockable != null)
      dockStation.setSelectedDockable(dockable);
  }

  public boolean hasChart()
  {
    // True when the manager has an active analysis, in either single or tabbed form.
    return chartManager.analysisProperty().get() != null;
  }

  @Override
  public List getSubWindows()
  {
    // Returns the single chart alone, or every tab's chart in dock order.
    List children = new ArrayList();
    if (activeChart != null)
    {
      children.add(activeChart);
      return children;
    }
    for (Dockable d : (List<Dockable>)dockStation.getDockables())
      children.add((Chart)d.getContent());
    return children;
  }

  @Override
  public List getMenuItems()
  {
    // The single chart, or else the selected tab's chart; the tabbed branch expects a selected
    // tab.
    List children = new ArrayList();
    if (activeChart != null)
      children.add(activeChart);
    else
      children.add((Chart)dockStation.getSelectedDockable().getContent());
    return children;
  }

  @Override
  public ChartActions getChartPanel()
  {
    return chartManager;
  }

  @Override
  public void onSettingsChanged()
  {
    // The title reads "symbol - analysis - name", with "*" added when modified, e.g. "ABC -
    // Primary Analysis - Main*"; it is empty until chart, instrument and graph all exist.
    Chart c = getChart();
    String text = "";
    if (c != null && c.getInstrument() != null && c.getGraph() != null)
    {
      text = c.getInstrument().getSymbolDisplay() + " - " + c.getGraph().getAnalysisName() + " - " + c.nameProperty().get();
      if (c.isModified()) text += "*";
    }
    final String title = text;
    // The title is set on the FX thread.
    UIUtil.runOnFxThread(() -> setTitle(title));
  }

  @Override
  protected void onInitialized()
  {
    super.onInitialized();
    actionRegistry.setHandler(Action.NEW_CHART_TAB, e -> newChartTab());
    // The replay toggle action and replayMode share one state, so either one switches the other.
    actionRegistry.bindToggle(Action.SHOW_REPLAY_MODE, replayMode);
  }
  
  private void newChartTab()
  {
    // The dialog starts from the current chart's instrument, bar size, analysis and link group,
    // which requires an active chart with a graph.
    NewChartDialog dialog = new NewChartDialog(this, "TITLE_NEW_CHART_TAB", true);
    Chart chart = getChart();
    dialog.setInstrument(chart.getInstrument());
    dialog.setBarSize(chart.getGraph().getBarSize());
    dialog.setAnalysisName(chart.getGraph().getAnalysisName());
    dialog.setChartLink(chart.getChartLink());
    dialog.showAndWait();
    // A dismissed dialog adds nothing; a null chart from Chart.create is likewise dropped.
    if (dialog.isDismissable()) return;
    Chart c = Chart.create(this, dialog.getInstrument(), dialog.getTimeFrame(), dialog.isPrimary(), !dialog.getInstrument().isShowExtendedData(), chart);
    if (c == null) return;
    c.setLink(dialog.getChartLink());
    
    ChartDockable dockable = new ChartDockable(c);
    // Leaving single-chart form: the current chart becomes the first tab, the new one the second
    // and selected, and the relayout swaps in the dock station.
    if (activeChart != null)
    {
      dockStation.addDockable(new ChartDockable(activeChart));
      dockStation.addDockable(dockable);
      dockStation.setSelectedDockable(dockable);
      activeChart = null;
      onLayoutLoaded();
    }
    else
    {
      dockStation.addDockable(dockable);
      dockStation.setSelectedDockable(dockable);
    }
    
    // Replay chart - attach the new chart to the replay control
    if (isReplayEnabled() && replayPanel != null)
      replayPanel.bindChart(c);
  }

  /** What is set on a chart window opened from another chart: that chart and the bar size. */
  public class Controller
  {
    /** Links the window's chart to the chart it was opened from (and takes its link group). */
    public void setChart(Chart source)
    {
      // Ignored in tabbed form, where activeChart is null, or when no source chart is given.
      if (source == null || activeChart == null) return;
      activeChart.setLinkedChart(source);
      setChartLink(source.getChartLink());
    }

    public void setBarSize(BarSize barSize)
    {
      // Applied only when the window has a single chart with a graph and a size is given.
      if (activeChart != null && activeChart.getGraph() != null && barSize != null) BarSizeUtil.applyBarSize(activeChart.getGraph(), barSize);
    }
  }

  /**
   * Each call returns a new Controller that acts on this frame's current state.
   */
  public Controller getController() { return new Controller(); }
}
