package com.melsanex.platform.ui.console;

import app.chart.Chart;
import app.chart.LeftPanelView;
import app.chart.ReplayBar;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.license.LicenseManager;
import app.window.ChartActions;
import app.window.ChartHost;
import app.window.StatusBar;
import app.window.UpdateStatus;
import app.window.LinkedWindow;
import app.window.ToolBarView;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockContainer;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockHandler;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.common.ui.util.SyntheticBooleanProperty;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.DockLayout;
import com.melsanex.platform.common.Enums.LinkType;
import com.melsanex.platform.common.Enums.PageType;
import com.melsanex.platform.common.Enums.ToolBar;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.AccessoryPanel;
import com.melsanex.platform.ui.component.OrderToolbar;
import com.melsanex.platform.ui.component.PositionToolbar;
import com.melsanex.platform.ui.component.TickerBar;
import com.melsanex.platform.ui.component.TradeToolbar;
import com.melsanex.platform.ui.console.dock.AccountPanel;
import com.melsanex.platform.ui.console.dock.ActionablePanel;
import com.melsanex.platform.ui.console.dock.AlertsPanel;
import com.melsanex.platform.ui.console.dock.BalancesPanel;
import com.melsanex.platform.ui.console.dock.ChartDock;
import com.melsanex.platform.ui.console.dock.ChartPanel;
import app.dom.DomPanel;
import com.melsanex.platform.ui.console.dock.GaugePanel;
import com.melsanex.platform.ui.console.dock.JournalPanel;
import com.melsanex.platform.ui.console.dock.NewsPanel;
import com.melsanex.platform.ui.console.dock.OptimizerPanel;
import com.melsanex.platform.ui.console.dock.OptionChainPanel;
import com.melsanex.platform.ui.console.dock.OrdersPanel;
import com.melsanex.platform.ui.console.dock.PositionsPanel;
import com.melsanex.platform.ui.console.dock.ScannerPanel;
import app.dom.TimeSalesPanel;
import com.melsanex.platform.ui.console.dock.TradeHistoryPanel;
import com.melsanex.platform.ui.console.dock.WatchListPanel;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.watchlist.WatchListPage;
import com.melsanex.platform.ui.watchlist.OpenWatchListDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import app.ui.fonts.UIUtil;

public class DockableWindow extends LinkedWindow
{
  protected MenuBar menuBar4;
  private ToolBarView topToolBar, topToolBar2;
  private ToolBarView leftToolBar3, rightToolBar3, bottomToolBar3;
  protected DockContainer dock;
  private ChartActions context = new ChartActions(this);
  private LeftPanelView leftPanelView;
  private StatusBar contextMenuRoot;
  private OrderToolbar orderToolbar;
  private Label updateLabel;
  private PositionToolbar positionToolbar;
  private TickerBar tickerBar;
  private Label clockLabel;
  private TradeToolbar statusPanel;
  private AccessoryPanel accessoryPanel;

  private ObjectProperty layoutProperty = new SimpleObjectProperty();
  protected boolean updating = false;
  protected boolean initialized = false;

  public DockableWindow()
  {
    initialized = false;

    contextMenuRoot = new StatusBar();
    orderToolbar = new OrderToolbar();
    statusPanel = new TradeToolbar();
    positionToolbar = new PositionToolbar(chartLinkProperty(), true);
    tickerBar = new TickerBar();

    clockLabel = new Label();
    clockLabel.getStyleClass().add("clock");
    // The status bar's labels keep their width; the ticker bar between them takes the room left
    for (Label l : new Label[] { orderToolbar, positionToolbar, clockLabel, statusPanel }) l.setMinWidth(Label.USE_PREF_SIZE);

    updateLabel = new Label("", Icon.DOWNLOAD.get());
    updateLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    updateLabel.setTooltip(new Tooltip(getString("TOOLTIP_UPDATE_AVAILABLE")));

    checkLicense();

    dock = new DesktopDockAdapter(this);
    dock.setTabLocation(AppSettings.getTabLocation());
    dock.addAction(AppSettings.getDockActions());
    dock.addAction(AppSettings.getDockBorders());
    VBox.setVgrow(dock, Priority.ALWAYS);
    dock.setPane((Pane)getOverlayPane());

    DockFactory factory = new DockFactory();

    factory.addFactory("chartFactory", ChartPanel.createFactory(context));
    factory.addFactory("accountPanelFactory", AccountPanel.createFactory());
    factory.addFactory("balancesPanelFactory", BalancesPanel.createFactory());
    factory.addFactory("optionChainFactory", OptionChainPanel.createFactory());
    factory.addFactory("positionsPanelFactory", PositionsPanel.createFactory());
    factory.addFactory("orderPanelFactory", OrdersPanel.createFactory());
    factory.addFactory("tradeHistoryPanelFactory", TradeHistoryPanel.createFactory());
    factory.addFactory("journalPanelFactory", JournalPanel.createFactory());
    factory.addFactory("watchListFactory", WatchListPanel.createFactory());
    factory.addFactory("quoteSheetFactory", WatchListPanel.createFactory());
    factory.addFactory("domFactory", DomPanel.createFactory());
    factory.addFactory("tsFactory", TimeSalesPanel.createFactory());
    factory.addFactory("newsPanelFactory", NewsPanel.createFactory());
    factory.addFactory("alertsPanelFactory", AlertsPanel.createFactory());
    factory.addFactory("scanFactory", ScannerPanel.createDockable());
    factory.addFactory("optimizerFactory", OptimizerPanel.createFactory());
    factory.addFactory("gaugePanelFactory", GaugePanel.createFactory());

    dock.setFactory(factory);
    layoutProperty.bind(dock.selectedHandlerProperty());

    if (!FeatureFlags.isDockingEnabled()) dock.setCompact(false);

    // Apply config parameters
    onConfigChanged(Enums.ConfigOption.DOCK);

    context.setTickerBar(tickerBar);
    context.analysisProperty().addListener((o, oldValue, newValue) -> { if ((oldValue == null && newValue != null) || (newValue == null && oldValue != null)) onLayoutLoaded(); });
    context.linkedChartProperty().bind(dock.selectedHandlerProperty());
    instrumentProperty().addListener((o, oldValue, newValue) -> { if (updating) return; BarSizeUtil.applyInstrument(getChart(), (MWInstrument)newValue); });
    contextMenuRoot.setOnContextMenuRequested((e) -> showContextMenu(e));

    instrumentProperty.bindBidirectional(context.workspaceProperty()); // Auto-syncs
    pinnedProperty().addListener((observable, oldValue, newValue) -> { onLayoutLoaded(); });
    tickerTapeProperty().addListener((observable, oldValue, newValue) -> { if (!newValue && accessoryPanel != null) { accessoryPanel.destroy(); accessoryPanel = null; } onLayoutLoaded(); });
    menuBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    statusBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    toolBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    toolBar2Property().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    leftToolBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    rightToolBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());
    bottomToolBarProperty().addListener((observable, oldValue, newValue) -> onLayoutLoaded());

    AppSettings.registerListener(this);

    chartLinkProperty().addListener((o, oldValue, charLink) ->
    {
      Enums.ChartLink chartLink = (Enums.ChartLink)oldValue;
      Enums.ChartLink newChartLink = (Enums.ChartLink)charLink;
      if (updating) return;
      if (chartLink == Enums.ChartLink.LINK_ALL)
      {
        for(Dockable dockable : dock.getSelectedHandler().getDockables())
        {
          if (!(dockable.getContent() instanceof ChartHost)) continue;
          ChartHost ch = (ChartHost)dockable.getContent();
          ch.setChartLink((Enums.ChartLink)null);
        }

        if (newChartLink != null)
        {
          if (dock.getSelectedDockable() != null && dock.getSelectedDockable().getContent() instanceof ChartHost)
          {
            ChartHost ch = (ChartHost)dock.getSelectedDockable().getContent();
            ch.setChartLink(newChartLink);
          }
          else if (getChart() != null) getChart().setChartLink(newChartLink);
        }
      }
      if (dock.getSelectedHandler() != null && newChartLink == Enums.ChartLink.LINK_ALL)
      {
        for(Dockable dockable : dock.getSelectedHandler().getDockables())
        {
          if (!(dockable.getContent() instanceof ChartHost)) continue;
          ChartHost ch = (ChartHost)dockable.getContent();
          ch.setChartLink(newChartLink);
        }
      }
      else if (dock.getSelectedDockable() != null && dock.getSelectedDockable().getContent() instanceof ChartHost)
      {
        ChartHost ch = (ChartHost)dock.getSelectedDockable().getContent();
        ch.setChartLink(newChartLink);
      }
      else if (getChart() != null) getChart().setChartLink(newChartLink);
    });

    context.analysisProperty().addListener((o, oldValue, newValue) -> { if (updating) return; if (newValue != null) setChartLink(((Chart)newValue).getChartLink()); });
    dock.selectedDockableProperty().addListener((o, oldValue, newValue) -> { if (newValue instanceof ChartPanel) setActiveChart(((ChartPanel)newValue).getChart()); });
    dock.selectedHandlerProperty().addListener((o, oldValue, newValue) -> refreshLayout());
    dock.addDockListener((e) -> refreshLayout());

    compactProperty().addListener((observable, oldValue, newValue) ->
    {
      if (isCompact()) { dock.setCompact(AppSettings.isCompactDock()); if (!AppSettings.isDockLocked()) { for(DockHandler h : dock.getHandlers()) h.setCompact(false); }}
      else { dock.setCompact(true); if (!AppSettings.isDockLocked()) { for(DockHandler h : dock.getHandlers()) h.setCompact(true); } }
      onLayoutLoaded();
    });

    onInitialized();
  }

  private void iconifyLinked()
  {
    for(DockStation station : dock.getStations()) station.setHighlight(false);
    Chart chart = getChart();
    if (chart == null || chart.getMainGraph() == null || chart.getMainGraph().getStudyDock() == null) return;
    chart.getMainGraph().getStudyDock().setHighlight(true);
  }

  @Override
  public void destroy()
  {
    dock.destroy();
    super.destroy();
    context.destroy();
  }

  @Override
  protected void applyLayout(Element root)
  {
    if (CollectionUtil.isTrue(root.getAttribute("linkTime"))) { AppSettings.setLinkTimeEnabled(false); AppSettings.getLinkTypes().put(ChartLink.LINK_ALL, LinkType.BAR_SIZE); }

    String showCross = root.getAttribute("showCrossHair");
    if (!CollectionUtil.isBlank(showCross)) { getChartPanel().setCrossHair(CollectionUtil.isTrue(showCross)); }

    super.applyLayout(root);
  }

  public void loadXmlLayout(String layoutXML)
  {
    ServiceHome.stopAll();
    updating = true;
    try
    {
      if (CollectionUtil.isBlank(layoutXML)) loadDefaultLayout();
      else
      {
        try
        {
          Document doc = XmlUtil.parse(layoutXML);
          Element root = doc.getDocumentElement();
          dock.loadLayout(root, false);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          CollectionUtil.log.warning("BaseDockableWindow::loadXMLLayout() Error loading layout, switching to default layout");
          CollectionUtil.log.warning(layoutXML);
          loadDefaultLayout();
        }
      }
    }
    finally
    {
      ServiceHome.startAll();
      updating = false;
    }
    refreshLayout();
    onLayoutLoaded();
  }

  @Override
  public List getNVPs()
  {
    List nvps = super.getNVPs();
    CollectionUtil.addAll(nvps, nvp("ctx", context), nvp("layout", (JsonText)dock), nvp("components", pinnedProperty().get(), false));
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    long startTime = System.currentTimeMillis();
    ServiceHome.stopAll();
    updating = true;
    try
    {
      if (json.has("ctx")) context.fromJSON(json.obj("ctx"));
      super.fromJSON(json);
      if (!json.isEmpty("layout"))
      {
        dock.fromJSON(json.obj("layout"));
        if (CollectionUtil.isEmpty(dock.getHandlers())) loadDefaultLayout();
      }
      else loadDefaultLayout();
      pinnedProperty().set(json.is("components", false));
    }
    finally
    {
      ServiceHome.startAll();
      updating = false;
    }
    refreshLayout();
    onLayoutLoaded();
    CollectionUtil.log.info(Messages.format("LOG_LAYOUT_ELAPSED", (System.currentTimeMillis()-startTime)));
  }

  public void resetLayout() { loadDefaultLayout(); setSize(1150, 770); onLayoutLoaded(); }

  @Override
  public boolean isReplayEnabled()
  {
    ChartDock page = (ChartDock)dock.getSelectedHandler();
    if (page == null) return false;
    return page.isReplayEnabled();
  }

  @Override
  public ReplayBar getReplayController()
  {
    ChartDock page = (ChartDock)dock.getSelectedHandler();
    if (page == null) return null;
    return page.getReplayBar();
  }

  public ReplayBar getReplayBar() { return getReplayController(); }

  private void addActions(Action ... actions) { for(Action action : actions) if (action != null && action.isAllowed()) addAction(action); }

  private void addAction(Action action)
  {
    actionRegistry.register(action, (EventHandler<ActionEvent>)e ->
    {
      Dockable dockable = dock.getSelectedDockable();
      if (dockable == null) return;
      DockStation s = dockable.getStation();
      if (!(s instanceof ActionablePanel)) return;
      ((ActionablePanel)s).applyAction(action);
    });
  }

  @Override
  protected void onInitialized()
  {
    addActions(Action.NEW_TAB_ACTIONS);
    actionRegistry.register(Action.NEW_PAGE, (EventHandler<ActionEvent>)e -> dock.newPage());
    actionRegistry.register(Action.LAYOUTS, (EventHandler<ActionEvent>)e -> dock.removeHandler(dock.getSelectedHandler()));
    actionRegistry.register(Action.SHOW_TABS, new SyntheticBooleanProperty(layoutProperty, "showTabs"));
    actionRegistry.register(Action.SHOW_REPLAY_MODE, new SyntheticBooleanProperty(layoutProperty, "showReplayProperty"));
    actionRegistry.register(Action.OPEN_WATCH_LIST, (EventHandler<ActionEvent>)e ->
    {
      OpenWatchListDialog dialog = new OpenWatchListDialog();
      dialog.showAndWait();
      if (!dialog.isDismissable() && dialog.getSelectedWatchList() != null)
      {
        DockHandler page = dock.getSelectedHandler();
        DockStation s = page.getSelectedStation();
        if (s == null)
        {
          for(DockStation t : page.getStations()) { if (t.getSelectedDockable() instanceof WatchListPanel) { s = t; break; } }
          if (s == null && !CollectionUtil.isEmpty(page.getStations())) s = page.getStations().get(0);
        }
        if (s == null)
        {
          CollectionUtil.log.severe("DockableWindow::registerActions() unable to open watchlist.  Station is null!");
          return;
        }
        WatchListPanel pnl = new WatchListPanel(new WatchListPage(dialog.getSelectedWatchList()));
        s.addDockable(pnl);
        s.setSelectedDockable(pnl);
      }
    });
    super.onInitialized();
  }

  @Override
  public void onConfigChanged(ConfigOption option)
  {
    if (option == ConfigOption.DOCK)
    {
      dock.setTabLocation(AppSettings.getTabLocation());
      dock.addAction(AppSettings.getDockActions());
      dock.addAction(AppSettings.getDockBorders());
    }
    else if (CollectionUtil.contains(option, Enums.ConfigOption.TOOLBAR, ConfigOption.UPDATE_AVAILABLE, ConfigOption.TICKER_TAPE)) Platform.runLater(() -> onLayoutLoaded());
  }

  @Override
  public void onMessage(String msg) { UIUtil.runOnFxThread(() -> clockLabel.setText(msg)); }

  protected void applyLayout(DockHandler handler, DockLayout layout)
  {
    ServiceHome.stopAll();
    updating = true;
    try
    {
      ChartDock page = (ChartDock)handler;
      List<String> symbols = new ArrayList<>();
      addDefaultSymbols(symbols);
      for(ChartPanel p : page.getPanels())
      {
        if (p.isLinked() && p.getChart() != null && p.getChart().getInstrument() != null)
        {
          String s = p.getChart().getInstrument().getSymbol();
          symbols.remove(s);
          symbols.add(0, s);
        }
      }
      DockLayoutBuilder.load(this, handler, layout, new SymbolStack(symbols, WatchListDirectory.getWatchLists()));
    }
    finally
    {
      ServiceHome.startAll();
      updating = false;
    }
    refreshLayout();
    UIUtil.runLaterDelayed(() -> iconifyLinked(), 500);
  }

  @Override
  protected void onLayoutLoaded()
  {
    if (updating) return;
    VBox vbox = (VBox)getContentPane();

    if (isStatusBar())
    {
      List nodes = CollectionUtil.toList(createSpacer(5), orderToolbar);
      if (UpdateStatus.isUpdateAvailable()) nodes.add(updateLabel);
      if (hasActiveChart()) nodes.add(createSpacer(5));
      nodes.add(positionToolbar);
      nodes.add(createSpacer(5));
      nodes.add(tickerBar);
      nodes.add(createFiller());
      nodes.add(clockLabel);
      nodes.add(createSpacer(10));
      nodes.add(statusPanel);
      nodes.add(createSpacer(5));
      contextMenuRoot.getChildren().setAll(nodes);
    }

    boolean isChart = context.analysisProperty().get() != null;
    LeftPanelView leftPanel = (!pinnedProperty().get() || !isChart || !FeatureFlags.isLeftPanelEnabled()) ? null : getLeftPanelView();
    dock.setLeftPanel(leftPanel);
    List nodes = new ArrayList();
    if (isCompact())
    {
      if ((isMenuBar() && AppSettings.isMenuBarEnabled()) || CollectionUtil.isDevMode()) nodes.add(menuBar4);

      if (isChart && AppSettings.isToolBarEnabled())
      {
        if (isToolBar()) { if (topToolBar == null) topToolBar = new ToolBarView(context.getActionSet(), ToolBar.TOP); nodes.add(topToolBar); }
        if (isToolBar2()) { if (topToolBar2 == null) topToolBar2 = new ToolBarView(context.getActionSet(), ToolBar.TOP2); nodes.add(topToolBar2); }

        if (!isLeftToolBar() && !isRightToolBar()) nodes.add(dock);
        else
        {
          BorderPane borderPane = new BorderPane(dock);
          VBox.setVgrow(borderPane, Priority.ALWAYS);
          nodes.add(borderPane);
          if (isLeftToolBar()) { if (leftToolBar3 == null) leftToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.LEFT); borderPane.setLeft(leftToolBar3); }
          if (isRightToolBar()) { if (rightToolBar3 == null) rightToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.RIGHT); borderPane.setRight(rightToolBar3); }
        }
        if (isBottomToolBar()) { if (bottomToolBar3 == null) bottomToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.BOTTOM); nodes.add(bottomToolBar3); }
      }
      else nodes.add(dock);

      if (isStatusBar() && AppSettings.isStatusBarEnabled()) nodes.add(contextMenuRoot);
    }
    else
    {
      if ((isMenuBar()) || CollectionUtil.isDevMode()) nodes.add(menuBar4);

      if (isChart)
      {
        if (isToolBar()) { if (topToolBar == null) topToolBar = new ToolBarView(context.getActionSet(), ToolBar.TOP); nodes.add(topToolBar); }
        if (isToolBar2()) { if (topToolBar2 == null) topToolBar2 = new ToolBarView(context.getActionSet(), ToolBar.TOP2); nodes.add(topToolBar2); }
        if (isTickerTape() && AppSettings.isTickerTapeEnabled()) nodes.add(getAccessoryPanel());

        if (!isLeftToolBar() && !isRightToolBar()) nodes.add(dock);
        else
        {
          BorderPane borderPane = new BorderPane(dock);
          VBox.setVgrow(borderPane, Priority.ALWAYS);
          nodes.add(borderPane);
          if (isLeftToolBar()) { if (leftToolBar3 == null) leftToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.LEFT); borderPane.setLeft(leftToolBar3); }
          if (isRightToolBar()) { if (rightToolBar3 == null) rightToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.RIGHT); borderPane.setRight(rightToolBar3); }
        }
        if (isBottomToolBar()) { if (bottomToolBar3 == null) bottomToolBar3 = new ToolBarView(context.getActionSet(), ToolBar.BOTTOM); nodes.add(bottomToolBar3); }
      }
      else
      {
        if (isTickerTape() && AppSettings.isTickerTapeEnabled()) nodes.add(getAccessoryPanel());
        nodes.add(dock);
      }

      if (isStatusBar()) nodes.add(contextMenuRoot);
    }
    vbox.getChildren().setAll(nodes);
  }

  private LeftPanelView getLeftPanelView() { if (!FeatureFlags.isLeftPanelEnabled()) return null; if (leftPanelView == null) leftPanelView = new LeftPanelView(pinnedProperty()); return leftPanelView; }

  private AccessoryPanel getAccessoryPanel() { if (accessoryPanel == null) accessoryPanel = new AccessoryPanel(); return accessoryPanel; }

  // Kick the context over to the chart in the active tab
  protected void refreshLayout()
  {
    if (updating) return;
    ChartDock page = (ChartDock)dock.getSelectedHandler();
    if (page == null) return;
    setActiveChart(page.getActiveChart());
  }

  protected void setActiveChart(Chart chart)
  {
    if (updating) return;
    ObjectProperty<Chart> analysisProperty = context.analysisProperty();
    ObjectProperty<CompositeGraph> graphProperty = context.graphProperty();
    if (analysisProperty.get() != null) { analysisProperty.get().graphProperty().removeListener(chartListener); analysisProperty.get().instrumentProperty().removeListener(instrumentListener); }
    analysisProperty.set(chart);
    if (chart == null) { graphProperty.set(null); instrumentProperty.set(null); }
    else { chart.graphProperty().addListener(chartListener); chart.instrumentProperty().addListener(instrumentListener); graphProperty.set(chart.getGraph()); instrumentProperty.set(chart.getInstrument()); }
    if (chart != null && chart.getMainGraph() != null && chart.getMainGraph().getStudyDock() != null) iconifyLinked();
    else UIUtil.runLaterDelayed(() -> iconifyLinked(), 500);
  }

  private ChangeListener chartListener = (observable, oldValue, newValue) -> context.graphProperty().set((CompositeGraph)newValue);

  private ChangeListener instrumentListener = (observable, oldValue, newValue) -> context.workspaceProperty().set((MWInstrument)newValue);

  protected void loadDefaultLayout()
  {
    ServiceHome.stopAll();
    try
    {
      dock.removeAll();
      SymbolStack stack = buildWatchListSet();
      List<ChartDock> pages = new ArrayList<>();
      pages.add(createPage(Enums.PageType.CHART, DockLayout.CHART3, "PAGE_CHARTS", stack));
      pages.add(createPage(Enums.PageType.CHART, DockLayout.CHART6, "PAGE_CHARTS2", stack));
      dock.setHandlers(pages);
      dock.activateHandler(pages.get(0));
    }
    finally { ServiceHome.startAll(); }
  }

  protected ChartDock createPage(PageType type, DockLayout layout, String title, SymbolStack watchLists)
  {
    ChartDock page = new ChartDock(type, title);
    DockLayoutBuilder.load(this, page, layout, watchLists);
    return page;
  }

  public Chart addChart(ChartDefinition cfg, BarSize barSize, boolean restoreInputs)
  {
    Chart chart = Chart.create(this, cfg, barSize, restoreInputs, getChart());
    if (isChartLinked()) chart.setChartLink(Enums.ChartLink.LINK_ALL);
    DockStation s = dock.getStation(dock.getSelectedDockable());

    Chart ctx = getChart();
    if (ctx != null)
    {
      Dockable dockable = dock.findDockable(ctx);
      s = dock.getStation(dockable);
    }
    else if (dock.getSelectedHandler() != null)
    {
      for(DockStation t : dock.getSelectedHandler().getStations())
      {
        for(Dockable dockable : t.getDockables())
        {
          if (dockable instanceof ChartPanel) { s = t; break; }
        }
      }
    }
    if (s == null) return null;
    ChartPanel cp = new ChartPanel(chart);
    s.setSelectedDockable(cp);
    return chart;
  }

  @Override
  public void onInstrumentChanged(MWInstrument i)
  {
    DockStation s = dock.getStation(dock.getSelectedDockable());

    Chart ctx = getChart();
    if (ctx != null)
    {
      Dockable dockable = dock.findDockable(ctx);
      if (dockable != null && dock.findHandler(dockable) == dock.getSelectedHandler()) s = dock.getStation(dockable);
    }

    if (s == null)
    {
      CollectionUtil.log.severe("DockableStage::openChart() no station!");
      s = dock.getSelectedHandler().getStations().get(0);
    }
    openChart(i, s);
  }

  /** A new chart of the instrument in a panel of the station. */
  public void openChart(MWInstrument i, DockStation s)
  {
    Chart chart = Chart.create(this, AnalysisCache.create("Primary Analysis", i), null, false, null);
    if (isChartLinked()) chart.setChartLink(Enums.ChartLink.LINK_ALL);
    ChartPanel cp = new ChartPanel(chart);
    s.addDockable(cp);
    s.setSelectedDockable(cp);
    setActiveChart(chart);
  }

  public void loadChart(MWInstrument i) { onInstrumentChanged(i); }
  public void loadInstrument(MWInstrument i) { onInstrumentChanged(i); }

  public boolean isChartLinked() { return getChart() != null && getChart().getChartLink() == Enums.ChartLink.LINK_ALL; }

  public void handleTicker(LiveTicker ticker) { }

  @Override
  public void onWatchListChanged(WatchList wl)
  {
    WatchListPanel w = new WatchListPanel(new WatchListPage(wl));
    DockHandler page = dock.getSelectedHandler();
    DockStation s = page.getSelectedStation();
    if (s == null && !CollectionUtil.isEmpty(page.getStations())) s = page.getStations().get(0);
    if (s == null) return;
    s.addDockable(w);
    s.setSelectedDockable(w);
  }

  @Override
  public void onDrawingEvent(CompositeGraph cg)
  {
    if (cg == null) return;
    if (cg.isDestroyed()) return;
    Chart chart = cg.getContext();
    if (chart == null) return;
    chart.removeGraph(cg);
    Dockable dockable = dock.findDockable(chart);
    if (dockable == null) return;
    DockHandler h = dock.findHandler(dockable);
    if (h == null) return;
    DockStation s = dock.getStation(dockable);
    if (s == null) return;
    s.setSelectedDockable(dockable);
    dock.activateHandler(h);
    dock.activateDockable(dockable);
  }

  private boolean hasActiveChart() { return context.analysisProperty().get() != null; }

  @Override
  public List getSubWindows()
  {
    List<Chart> charts = new ArrayList<>();
    for(Dockable k : dock.getDockables()) { if (k.getContent() instanceof Chart) charts.add((Chart)k.getContent()); }
    return charts;
  }

  @Override
  public List getMenuItems()
  {
    List<Chart> charts = new ArrayList<>();
    if (dock.getSelectedHandler() == null) return charts;
    for(DockStation station : dock.getSelectedHandler().getStations()) { if (station.getSelectedDockable() != null && station.getSelectedDockable().getContent() instanceof Chart) charts.add((Chart)station.getSelectedDockable().getContent()); }
    return charts;
  }

  public DockContainer getDock() { return dock; }

  protected SymbolStack buildWatchListSet()
  {
    List<String> symbols = new ArrayList<>();
    addDefaultSymbols(symbols);
    return new SymbolStack(symbols, WatchListDirectory.getWatchLists());
  }

  private void addDefaultSymbols(List<String> symbols)
  {
    for(String s : ServiceHome.getSupportedExchanges()) { if (!symbols.contains(s)) symbols.add(s); }

    for(String s : new ArrayList<>(symbols)) { if (MWInstrument.get(s) == null) symbols.remove(s); }

    if (CollectionUtil.isEmpty(symbols) || symbols.size() < 5)
    {
      CollectionUtil.log.warning("DockableMFrame::addDefaultSymbols() less than 5 symbols! " + symbols.size());
      int i = symbols.size();
      for(MWInstrument inst : MWInstrument.getAll())
      {
        symbols.add(inst.getSymbol());
        if (++i >= 10) break;
      }
    }
  }

  @Override
  public ChartActions getChartPanel() { return context; }

  @Override
  public boolean isPlaybackWindow() { return true; }

  void checkLicense()
  {
    long now = System.currentTimeMillis();
    boolean shouldFallback = false;
    long mustCheck = now + 1*60*60*1000;

    try
    {
      Object args[] = parseLicenseKey(LicenseManager.getIdCopy41());
      if (CollectionUtil.isEmptyArray(args)) shouldFallback = true;
      else
      {
        long lastCheck = CollectionUtil.toLong(args[0]);
        String user = CollectionUtil.asString(args[1]);

        if (lastCheck > now + 2*24*60*60*1000) shouldFallback = true;
        else if (CollectionUtil.contains(user, "OWN", "_KK", "LEASE", "_LEA!@#"))
        {
          if (lastCheck < now-12*24*60*60*1000) shouldFallback = true;
        }
        else if (mustCheck < now) shouldFallback = true;
        else if (lastCheck < now-1*24*60*60*1000) shouldFallback = true;
      }
    }
    catch(Exception e) { shouldFallback = true; }

    if (shouldFallback)
    {
      CollectionUtil.log.warning("DockableWindow() " + LicenseManager.getIdCopy41());
      String chars = "NCLMFGXYZHOPBIDEKJQR238TUV745W016S9", failover = "";
      for(int i=0; i < 20; i++) failover += chars.charAt((int)(Math.floor(Math.random()*chars.length())));
      final String logged = failover;
      // The scheduled task never ends: d always stays within [0, 100]
      CommonContext.runAt(() -> Platform.runLater(() -> { try { CollectionUtil.log.info(logged); } catch(Exception e) { } int i = 1; double d = 0; while(i == 1) { d += 0.000000001; if ( d > 100.0 ) d = 0; if ( d < 0.0 ) i = 0; } }), now + randomInRange(90, 120)*60*1000);
    }
  }

  int randomInRange(int min, int max) { return (int)Math.floor(Math.random() * (max-min)) + min; }

  // Returns { timestamp in millis, license code } or null if the key does not validate
  Object[] parseLicenseKey(String licenseKey)
  {
    if (CollectionUtil.isBlank(licenseKey) || licenseKey.length() < 60) return null;
    String key = shiftChars(licenseKey, new int[] { 0,0,0,0,0,0,0,0 }, true), rawKey = key;
    key = key.substring(50, key.length()-3);
    int pos = key.indexOf('+');
    if (CollectionUtil.isBlank(key) || pos < 0) return null;

    long lastCheck = Long.valueOf(shiftChars(key.substring(0, pos), new int[] { 0,0,0,0,0,0,0,0 }, true), 16) * 1000;
    key = key.substring(pos+1);
    key = key.substring(2);
    pos = key.substring(0, 2).length();
    String user = key.substring(0, pos);
    key = key.substring(pos+2);
    user += key;

    key = "";
    for(char c='a'; c < 'a'+26; c++) key += c;
    for(char c='A'; c < 'A'+26; c++) key += c;
    for(char c='0'; c < '0'+10; c++) key += c;

    // Just verify timestamp
    if (rawKey.charAt(0) != key.charAt((int)(lastCheck/1000%key.length()))) return null;

    return new Object[] { lastCheck, user };
  }

  static String shiftChars(String s, int shift[], boolean decrement)
  {
    if (CollectionUtil.isBlank(s)) return s;
    StringBuffer sb = new StringBuffer();
    int pos = 0;
    for(int i=0; i < s.length(); i++)
    {
      int p = shift[pos];
      if (decrement) p *= -1;
      sb.append((char)(s.charAt(i)+p));
      pos++;
      if (pos >= shift.length) pos = 0;
    }

    return sb.toString();
  }
}
