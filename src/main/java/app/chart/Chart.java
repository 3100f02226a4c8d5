package app.chart;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.chart2.StudyGraph;
import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.dom.DomPanel;
import app.dom.OrderEntryPanel;
import app.dom.TimeSalesPanel;
import app.util.JsonPersistable;
import app.util.JsonText;
import app.window.ChartActions;
import app.window.LinkedWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.QueryProperty;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.CompositeGraph;


/**
 * A chart window's content: one or more analyses of an instrument, each shown by a CompositeGraph
 * (several in tabs), with the chart-wide state the graphs and trading panels share: instrument,
 * account, tool, bar data, display options, the link to other charts, and the order quantity and
 * entry/exit strategies of the trade panel.
 */
public class Chart extends BorderPane implements JsonText, JsonPersistable, study.StudyContext, QueryProperty
{
  private final ChartActions manager;
  private final List<CompositeGraph> graphs = new ArrayList<>();
  // A press on a graph gives the graph the focus, and then the tab pane's own press handler asks for it; the tab
  // pane takes none, so the keys typed on the chart reach the graph (Escape, a text typed into a figure)
  private final TabPane tabs = new TabPane() { @Override public void requestFocus() {} };
  private ObjectProperty<CompositeGraph> graphProperty = new SimpleObjectProperty<>();
  private ObjectProperty activeGraphProperty = new SimpleObjectProperty();
  private ObjectProperty instrumentProperty = new SimpleObjectProperty();
  private ObjectProperty tickerProperty = new SimpleObjectProperty();
  private ObjectProperty accountProperty = new SimpleObjectProperty();
  private ObjectProperty toolModeProperty = new SimpleObjectProperty();
  private ObjectProperty barDataProperty = new SimpleObjectProperty();
  private ObjectProperty barSizeProperty = new SimpleObjectProperty();
  private ObjectProperty chartLinkProperty = new SimpleObjectProperty();
  private ObjectProperty chartDisplayProperty = new SimpleObjectProperty(), chartLayoutProperty = new SimpleObjectProperty(),
      chartOptionProperty = new SimpleObjectProperty(), chartStyleProperty = new SimpleObjectProperty(),
      chartStudyOptionProperty = new SimpleObjectProperty();
  private BooleanProperty crosshairProperty = new SimpleBooleanProperty(true);
  private BooleanProperty alertHistoryProperty = new SimpleBooleanProperty(false);
  private BooleanProperty modifiedProperty = new SimpleBooleanProperty(false);
  private StringProperty nameProperty = new SimpleStringProperty("");
  private StringProperty labelProperty = new SimpleStringProperty("");
  // The trade, DOM and Time & Sales panels beside the graphs, each shown while its one state is on: the window's
  // toggles (showTradePanel, showDOMPanel, showTSPanel), the display tab's flags and the panels' CLOSE_PANEL set it
  private BooleanProperty showTradePanelProperty = new SimpleBooleanProperty(false), showDomPanelProperty = new SimpleBooleanProperty(false),
      showTsPanelProperty = new SimpleBooleanProperty(false);
  // The window's View toggles of orders, trade history and positions: bound to the settings of the graph shown, whichever it is
  private BooleanProperty showOrdersProperty = new SimpleBooleanProperty(true), showHistoryProperty = new SimpleBooleanProperty(false),
      showPositionsProperty = new SimpleBooleanProperty(false);
  private final HBox panels = new HBox();
  private OrderEntryPanel tradePanel;
  private DomPanel domPanel;
  private TimeSalesPanel tsPanel;
  private boolean showBirdsEye, showOfaAlgox;
  private boolean busy, active;
  private Chart linkedChart;
  private int quantity = 1;
  private int entryExitIndex = 0;
  private EntryExitStrategy entryExit = new EntryExitStrategy();
  private MWInstrument tradeInstrument;
  private Image logo;

  public Chart(ChartActions manager)
  {
    this.manager = manager;
    // The graphs draw with the tool chosen in the window's actions.
    if (manager != null) toolModeProperty.bind(manager.toolProperty());
    // and show the crosshair as the window's View > SHOW_CROSS_HAIR says
    if (manager != null) crosshairProperty.bind(manager.crossHairProperty());
    setCenter(tabs);
    tabs.getSelectionModel().selectedIndexProperty().addListener((o, a, b) -> {
      int i = b.intValue();
      if (i >= 0 && i < graphs.size()) selectGraph(graphs.get(i));
    });
    graphProperty.addListener((o, a, b) -> {
      for (String id : new String[] { "showOrders", "showHistory", "showPositions" }) {
        Property p = getPanelProperty(id), from = a == null ? null : a.getProperty(id), to = b == null ? null : b.getProperty(id);
        if (from != null) p.unbindBidirectional(from);
        if (to != null) p.bindBidirectional(to);
      }
      activeGraphProperty.set(b);
      if (b != null) {
        instrumentProperty.set(b.getInstrument());
        // A chart with no account trades on the default account for its instrument (a console page's chart as a chart window's)
        if (getAccount() == null) setAccount(com.melsanex.platform.service.ServiceHome.getDefaultAccountForInstrument(b.getInstrument()));
        // The chart's ticker is its graph's (Time & Sales and the DOM of the chart follow it)
        tickerProperty.bind(b.tickerProperty());
        labelProperty.set(b.getTabTitle());
      }
      if (manager != null) manager.graphProperty().set(b);
      modifiedChanged();
    });
    showTradePanelProperty.addListener((o, a, b) -> showPanels());
    showDomPanelProperty.addListener((o, a, b) -> showPanels());
    showTsPanelProperty.addListener((o, a, b) -> showPanels());
  }

  /** Makes the panels that are on, for the chart (they follow its instrument, ticker and account), and destroys those turned off. */
  private void showPanels()
  {
    if (isShowTradePanel() && tradePanel == null) tradePanel = new OrderEntryPanel(this);
    if (!isShowTradePanel() && tradePanel != null) { tradePanel.destroy(); tradePanel = null; }
    if (isShowDomPanel() && domPanel == null) {
      domPanel = new DomPanel(this, getInstrument());
      // the ladder follows its ticker's book and quotes, as a DOM window's
      domPanel.setShowExtra(true);
    }
    if (!isShowDomPanel() && domPanel != null) { domPanel.destroy(); domPanel = null; }
    if (isShowTsPanel() && tsPanel == null) tsPanel = new TimeSalesPanel(this);
    if (!isShowTsPanel() && tsPanel != null) { tsPanel.destroy(); tsPanel = null; }
    panels.getChildren().clear();
    if (tradePanel != null) panels.getChildren().add(tradePanel);
    if (domPanel != null) panels.getChildren().add(domPanel);
    if (tsPanel != null) panels.getChildren().add(tsPanel);
    setRight(panels.getChildren().isEmpty() ? null : panels);
  }

  /** A chart with one analysis, linked to another chart when given. */
  public static Chart create(LinkedWindow owner, ChartDefinition definition, BarSize barSize, boolean restoreInputs, Chart linked)
  {
    Chart c = new Chart(owner == null ? null : owner.getChartPanel());
    c.initialize(definition, barSize, restoreInputs);
    c.linkedChart = linked;
    return c;
  }

  /** A chart of the instrument in the bar size, with its primary (or a new) analysis. */
  public static Chart create(LinkedWindow owner, MWInstrument instrument, BarSize barSize, boolean primary, boolean rthOnly, Chart linked)
  {
    if (instrument == null) return null;
    ChartDefinition def = primary ? AnalysisCache.get("Primary Analysis", instrument) : AnalysisCache.create("Primary Analysis", instrument);
    Chart c = create(owner, def, barSize, false, linked);
    CompositeGraph g = c.getGraph();
    if (g != null) g.setRegularHoursOnly(rthOnly);
    return c;
  }

  public ChartActions getManager() { return manager; }

  // ---------- Graphs ---------- //

  public void initialize(ChartDefinition definition, BarSize barSize, boolean restoreInputs)
  {
    load(definition, barSize, restoreInputs);
  }

  /** Opens the analysis in a new graph and shows it. */
  public CompositeGraph load(ChartDefinition definition, BarSize barSize, boolean restoreInputs)
  {
    if (definition == null) return null;
    CompositeGraph g = barSize == null ? new CompositeGraph(definition, this) : new CompositeGraph(definition, this, barSize, null);
    addDrawing(g);
    return g;
  }

  public CompositeGraph showAnalysis(ChartDefinition definition, BarSize barSize, boolean restoreInputs) { return load(definition, barSize, restoreInputs); }

  /** Adds a graph as a tab and selects it. */
  public void addDrawing(CompositeGraph g)
  {
    if (g == null || graphs.contains(g)) return;
    graphs.add(g);
    Tab t = new Tab();
    t.setContent(g);
    t.setText(g.getTabTitle());
    t.setOnClosed(e -> removeGraph(g));
    tabs.getTabs().add(t);
    tabs.getSelectionModel().select(t);
    selectGraph(g);
  }

  public void showGraph(CompositeGraph g)
  {
    int i = graphs.indexOf(g);
    if (i >= 0) tabs.getSelectionModel().select(i);
  }

  /** Opens the analysis with the name for the chart's instrument, in the chart's bar size. */
  public CompositeGraph openGraph(String analysisName)
  {
    for (CompositeGraph g : graphs) if (CollectionUtil.isEqual((Object)g.getAnalysisName(), (Object)analysisName)) { showGraph(g); return g; }
    CompositeGraph cur = getGraph();
    return load(AnalysisCache.get(analysisName, getInstrument()), cur == null ? null : cur.getBarSize(), false);
  }

  public void removeGraph(CompositeGraph g)
  {
    int i = graphs.indexOf(g);
    if (i < 0) return;
    graphs.remove(i);
    // the graph's own tab (a closed tab is already gone)
    tabs.getTabs().removeIf(t -> t.getContent() == g);
    if (graphProperty.get() == g) graphProperty.set(graphs.isEmpty() ? null : graphs.get(Math.min(i, graphs.size() - 1)));
    g.destroy();
  }

  /** Adds a study graph to the current analysis. */
  public void addGraph(StudyGraph g)
  {
    CompositeGraph cg = getGraph();
    if (cg != null) cg.addGraph(g);
  }

  private void selectGraph(CompositeGraph g) { graphProperty.set(g); }

  public CompositeGraph getGraph() { return graphProperty.get(); }
  public CompositeGraph getCompositeGraph() { return getGraph(); }
  public CompositeGraph getMainGraph() { return getGraph(); }
  public CompositeGraph getActiveGraph() { return getGraph(); }
  public List<CompositeGraph> getGraphs() { return new ArrayList<>(graphs); }
  public List<CompositeGraph> getChartPanels() { return getGraphs(); }
  public ObjectProperty graphProperty() { return graphProperty; }
  public ObjectProperty activeGraphProperty() { return activeGraphProperty; }
  public Object getGraphContext() { return this; }

  public ChartDefinition getAnalysis()
  {
    CompositeGraph g = getGraph();
    return g == null ? null : g.getAnalysis();
  }

  public Object getSettings()
  {
    CompositeGraph g = getGraph();
    return g == null ? null : g.getSettings();
  }

  public void layoutGraphs() { CompositeGraph g = getGraph(); if (g != null) g.layoutGraphs(); }
  public void redraw() { CompositeGraph g = getGraph(); if (g != null) g.redraw(); }

  /** Steps to the next or previous analysis of the instrument. */
  public void nextAnalysis() { stepAnalysis(1); }
  public void previousAnalysis() { stepAnalysis(-1); }

  private void stepAnalysis(int d)
  {
    if (graphs.size() < 2) return;
    int i = graphs.indexOf(getGraph());
    showGraph(graphs.get(Math.floorMod(i + d, graphs.size())));
  }

  /** Steps the current graph to the next or previous bar size of the bar size list. */
  public void nextBarSize() { stepBarSize(1); }
  public void previousBarSize() { stepBarSize(-1); }

  private void stepBarSize(int d)
  {
    CompositeGraph g = getGraph();
    if (g == null) return;
    int[] sizes = { 1, 2, 3, 5, 10, 15, 30, 60, 120, 240, 1440, 10080, 43200 };
    int cur = g.getBarSize() == null ? 15 : g.getBarSize().getIntervalMinutes(), i = 0;
    while (i < sizes.length - 1 && sizes[i] < cur) i++;
    int next = sizes[Math.max(0, Math.min(sizes.length - 1, sizes[i] == cur || d < 0 ? i + d : i))];
    g.setBarSize(BarSize.getBarSize(next));
  }

  // ---------- Chart events ---------- //

  /** A graph loaded (again, e.g. in another bar size): its tab and the chart's label show its title. */
  public void chartLoaded(CompositeGraph g)
  {
    int i = graphs.indexOf(g);
    if (i >= 0 && i < tabs.getTabs().size()) tabs.getTabs().get(i).setText(g.getTabTitle());
    if (g == getGraph()) labelProperty.set(g.getTabTitle());
  }
  public void dataLoaded(CompositeGraph g, boolean success) {}
  public void barClosed(CompositeGraph g) {}
  /** The chart's analysis was changed or saved: the chart shows whether it is changed. */
  public void modifiedChanged() { modifiedProperty.set(getGraph() != null && getGraph().isModified()); }
  public void notifySaved() { modifiedProperty.set(false); }
  public void prepareFor(CompositeGraph g) { showGraph(g); }
  public boolean isModified() { return modifiedProperty.get(); }
  public boolean canClose() { return !busy; }

  public void destroy()
  {
    for (CompositeGraph g : new ArrayList<>(graphs)) g.destroy();
    if (tradePanel != null) tradePanel.destroy();
    if (domPanel != null) domPanel.destroy();
    if (tsPanel != null) tsPanel.destroy();
    graphs.clear();
    tabs.getTabs().clear();
  }

  // ---------- Properties ---------- //

  public MWInstrument getInstrument() { return (MWInstrument)instrumentProperty.get(); }
  /** Shows the instrument, on the JavaFX thread (an import sets it from its task). */
  public void setInstrument(MWInstrument i)
  {
    if (!Platform.isFxApplicationThread()) { Platform.runLater(() -> setInstrument(i)); return; }
    instrumentProperty.set(i);
    CompositeGraph g = getGraph();
    if (g != null && i != null) g.setInstrument(i);
  }
  public ObjectProperty instrumentProperty() { return instrumentProperty; }
  public ObjectProperty tickerProperty() { return tickerProperty; }
  public Account getAccount() { return (Account)accountProperty.get(); }

  // Where the order flow strategies started on the chart run: its ticker, and its account (else the instrument's default one)
  public Chart getChartPane() { return this; }
  public com.melsanex.platform.databean.Ticker getTicker() { return com.melsanex.platform.databean.LiveTicker.get(getInstrument()); }
  public String getAccountId() { return getAccount() != null ? getAccount().getAccountID() : com.melsanex.platform.service.ServiceHome.getDefaultAccountIdForInstrument(getInstrument()); }
  public void showMessage(String title, String message) { getGraph().showMessage(title, message); }
  public boolean isClosed() { return getGraph() == null || getGraph().isDestroyed(); }
  public void setAccount(Account a) { accountProperty.set(a); }
  public ObjectProperty accountProperty() { return accountProperty; }
  public ObjectProperty toolModeProperty() { return toolModeProperty; }
  public ObjectProperty barDataProperty() { return barDataProperty; }
  /** The window's controls follow the chart's properties by name: the toolbar's bar data (TB_BAR_DATA). */
  public Property getProperty(String id) { return "barData".equals(id) ? barDataProperty : getPanelProperty(id); }
  /** and the tool bar's SHOW_TRADE_PANEL, SHOW_DOM_PANEL and SHOW_TS_PANEL, and its View toggles of orders, trade history and positions (the shown graph's settings) */
  private Property getPanelProperty(String id)
  {
    switch (id) {
      case "showOrders": return showOrdersProperty;
      case "showHistory": return showHistoryProperty;
      case "showPositions": return showPositionsProperty;
      case "showTradePanel": return showTradePanelProperty;
      case "showDOMPanel": return showDomPanelProperty;
      case "showTSPanel": return showTsPanelProperty;
      default: return null;
    }
  }
  public ObjectProperty barSizeProperty() { return barSizeProperty; }
  public ObjectProperty chartLinkProperty() { return chartLinkProperty; }
  public ChartLink getChartLink() { return (ChartLink)chartLinkProperty.get(); }
  public void setChartLink(ChartLink l) { chartLinkProperty.set(l); }
  public void setLink(ChartLink l) { setChartLink(l); }
  public Chart getLinkedChart() { return linkedChart; }
  public void setLinkedChart(Chart c) { linkedChart = c; }
  public ObjectProperty chartDisplayProperty() { return chartDisplayProperty; }
  public ObjectProperty chartLayoutProperty() { return chartLayoutProperty; }
  public ObjectProperty chartOptionProperty() { return chartOptionProperty; }
  public ObjectProperty chartStyleProperty() { return chartStyleProperty; }
  public ObjectProperty chartStudyOptionProperty() { return chartStudyOptionProperty; }
  public BooleanProperty crosshairProperty() { return crosshairProperty; }
  public BooleanProperty alertHistoryProperty() { return alertHistoryProperty; }
  public BooleanProperty modifiedProperty() { return modifiedProperty; }
  public StringProperty nameProperty() { return nameProperty; }
  public StringProperty labelProperty() { return labelProperty; }
  public String getName() { return nameProperty.get(); }

  public boolean isShowTradePanel() { return showTradePanelProperty.get(); }
  public void setShowTradePanel(boolean b) { showTradePanelProperty.set(b); }
  public boolean isShowDomPanel() { return showDomPanelProperty.get(); }
  public void setShowDomPanel(boolean b) { showDomPanelProperty.set(b); }
  public boolean isShowTsPanel() { return showTsPanelProperty.get(); }
  public void setShowTsPanel(boolean b) { showTsPanelProperty.set(b); }
  public boolean isShowBirdsEye() { return showBirdsEye; }
  public void setShowBirdsEye(boolean b) { showBirdsEye = b; }
  public boolean isShowOfaAlgox() { return showOfaAlgox; }
  public void setShowOfaAlgox(boolean b) { showOfaAlgox = b; }
  public void setDomVisible(boolean b) { setShowDomPanel(b); }
  public void setTimeSalesVisible(boolean b) { setShowTsPanel(b); }
  public void setBusy(boolean b) { busy = b; }
  public void setActive(boolean b) { active = b; }
  public Image getLogo() { return logo; }

  // ---------- Trading ---------- //

  public int getQuantity() { return quantity; }
  public void setQuantity(int q) { quantity = Math.max(1, q); }
  public MWInstrument getTradeInstrument() { return tradeInstrument != null ? tradeInstrument : getInstrument(); }
  public void setTradeInstrument(MWInstrument i) { tradeInstrument = i; }

  /** The entry/exit strategy pair chosen in the trade panel. */
  public void selectEntryExit(int index) { entryExitIndex = Math.max(0, index); }
  public int getEntryExitIndex() { return entryExitIndex; }
  public EntryExitStrategy getEntryExitSettings() { return entryExit; }
  public void setEntryExitSettings(EntryExitStrategy s) { if (s != null) entryExit = s; }
  public EntryExitStrategy getEntryStrategy() { return getEntryExitSettings(); }
  public EntryExitStrategy getExitStrategy() { return getEntryExitSettings(); }

  /** Runs an order action of the trade panel. */
  /** Runs an order action off the JavaFX thread; a refusal (the MWException of the order call) is shown to the user */
  public void submitOrder(com.melsanex.platform.service.ThrowingTask order)
  {
    if (order == null) return;
    com.melsanex.common.CommonContext.addTask(() -> {
      try {
        order.run();
      }
      catch (Exception e) {
        app.ui.fonts.UIUtil.runOnFxThread(() -> app.ui.fonts.UIUtil.showErrorDialog(com.melsanex.platform.common.Messages.getString("TITLE_E_SUBMIT_ORDER"), e.getMessage()));
      }
    });
  }

  public boolean hasActiveStrategy()
  {
    for (CompositeGraph g : graphs) if (g.hasActiveStrategies()) return true;
    return false;
  }

  // ---------- Persistence ---------- //

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    l.add(nvp("name", getName()));
    l.add(nvp("chartLink", getChartLink()));
    l.add(nvp("showTradePanel", isShowTradePanel(), false));
    l.add(nvp("showDomPanel", isShowDomPanel(), false));
    l.add(nvp("showTsPanel", isShowTsPanel(), false));
    l.add(nvp("quantity", quantity, 1));
    List g = new ArrayList();
    // each graph with the key of its instrument, which fromJSON finds it by
    for (CompositeGraph cg : graphs) {
      List p = cg.getNVPs();
      p.add(nvp("instrument", cg.getInstrument() == null ? null : cg.getInstrument().getKey()));
      String json = JsonText.joinPairs(p);
      // An analysis of the quit's dialog with its edits not saved (Discard All) comes back with its drawings and strategies as saved
      ChartDefinition a = cg.getAnalysis();
      if (a != null && a.isModified() && AnalysisCache.find(a.getAnalysis()) == a) {
        Analysis saved = AnalysisDirectory.load(a.getInstrument(), a.getName());
        JSONObject j = new JSONObject(json), s = new JSONObject(saved == null ? "{}" : saved.getData());
        for (String k : new String[] { "components", "strategies" }) j.put(k, s.opt(k));
        // the grid, which marks the analysis changed, as saved too (the rest of "ctx" is the window's)
        if (s.obj("ctx") != null) j.obj("ctx").put("showGrid", s.obj("ctx").is("showGrid"));
        json = j.toString();
      }
      g.add(json);
    }
    l.add(listNvp("graphs", g));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    nameProperty.set(json.str("name", ""));
    if (json.has("chartLink")) setChartLink(ChartLink.valueOf(json.str("chartLink")));
    setShowTradePanel(json.is("showTradePanel", false));
    setShowDomPanel(json.is("showDomPanel", false));
    setShowTsPanel(json.is("showTsPanel", false));
    quantity = json.getInt("quantity", 1);
    for (JSONObject g : json.getObjList("graphs")) {
      MWInstrument i = MWInstrument.getByKey(g.str("instrument"));
      addDrawing(new CompositeGraph(this, i, g));
    }
  }

  public void loadFromElement(Element el)
  {
    if (el == null) return;
    nameProperty.set(el.getAttribute("name"));
    for (Element g : com.melsanex.platform.common.xml.XmlUtil.getChildren("graph", el)) {
      MWInstrument i = MWInstrument.getByKey(g.getAttribute("instrument"));
      addDrawing(new CompositeGraph(this, i, g));
    }
  }
}
