/*
 * Implements a stage that shares its chart-link group, instrument and bar-visibility flags with
 * the rest of the workspace. The constructor wires an iconify listener and a chart-link listener.
 * Whenever the window is minimised or restored, every other LinkedWindow in the same non-global
 * link group follows it. Per-window flags for the menu bar, tool bars, status bar, ticker tape and
 * compact mode are JavaFX properties. onInitialized binds them to registry actions, and the
 * title-bar context menu shows those actions. The flags round-trip through JSON in
 * getNVPs/fromJSON and can also be loaded from an XML layout, after which the onLayoutLoaded and
 * onSettingsChanged hooks run.
 */
package app.window;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.WatchListObserver;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;
import com.melsanex.platform.ui.watchlist.NewWatchListWizard;
import com.melsanex.platform.ui.console.DockableWindow;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.common.CollectionUtil;
import app.chart.Chart;
import app.chart.ReplayBar;
import app.ui.settings.NewOverlayDialog;
import app.config.DefaultOptions;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.common.xml.XmlUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class LinkedWindow extends DecoratedStage implements WatchListObserver, ConfigListener {
  /**
   * Holds the current instrument; getInstrument2, setInstrument and the instrument-related action
   * handlers all read or write this single property.
   */
  protected ObjectProperty instrumentProperty = new SimpleObjectProperty();
  /** The instrument property under the name the DOM and time and sales windows use. */
  protected ObjectProperty instrument = instrumentProperty;
  /**
   * Holds the Enums.ChartLink group this window belongs to; null means unlinked, which disables
   * iconify propagation and the border colour.
   */
  protected ObjectProperty chartLinkProperty = new SimpleObjectProperty();
  /**
   * Exposed both as pinnedProperty and componentPanelProperty, so both names toggle the same flag.
   */
  private BooleanProperty pinned = new SimpleBooleanProperty(false);
  /**
   * When true, showContextMenu drops every bar toggle from the menu; serialised only when it
   * differs from false.
   */
  private BooleanProperty compact = new SimpleBooleanProperty(false);
  private BooleanProperty menuBar = new SimpleBooleanProperty(true);
  private BooleanProperty toolBar = new SimpleBooleanProperty(true);
  private BooleanProperty toolBar2 = new SimpleBooleanProperty(true);
  private BooleanProperty leftToolBar = new SimpleBooleanProperty(true);
  private BooleanProperty rightToolBar = new SimpleBooleanProperty(true);
  // The bottom tool bar shows once View > Show Bottom Toolbar turns it on (no preference page enables it)
  private BooleanProperty bottomToolBar = new SimpleBooleanProperty(false);
  private BooleanProperty statusBar = new SimpleBooleanProperty(true);
  private BooleanProperty tickerTape = new SimpleBooleanProperty(true);

  public LinkedWindow() {
    // initWindow runs before any listener is attached, so its setup cannot trigger iconify
    // propagation or border refreshes.
    super(null, true, true);
    initWindow();

    // Each iconify change runs the matching link walk; a window minimised by that walk fires its
    // own listener in turn, and windows already in the target state are skipped, so the chain
    // stops once the whole group matches.
    iconifiedProperty().addListener((InvalidationListener) e->{
      if (isIconified()) { iconifyLinked(); }
      else { restoreLinked(); }
    });

    // The title bar can be absent, in which case no context menu is offered.
    if (titleBar!=null) titleBar.setOnContextMenuRequested(e->showContextMenu(e));
    // The border is refreshed whenever the chart link changes; the border colour comes from the
    // link.
    chartLinkProperty().addListener((ChangeListener) (v, oldLink, newLink)->refreshBorder());
  }

  @Override
  public void destroy() {
    super.destroy();
    // Runs after the base teardown and removes this window from the AppSettings observer list.
    AppSettings.removeObserver(this);
  }

  /** May be overriden by sub-classes to receive Graph events. */
  public void onDrawingEvent(CompositeGraph g) {}

  /** May be overriden by sub-classes to receive global ConfigOption events. */
  @Override
  public void onConfigChanged(Enums.ConfigOption option) {}

  /** May be overriden by sub-classes to return a reference to a ChartActions object */
  public ChartActions getChartPanel() { return null; }

  /** Returns the Chart of the chart panel, or null if there is none. */
  public Chart getChart() {
    // Goes through getChartPanel so subclasses only need to override that one method; the base
    // returns null, so plain windows have no chart.
    ChartActions p = getChartPanel();
    if (p == null) return null;
    // The analysis property value is cast to Chart, so a panel must hold a Chart there for this to
    // succeed.
    return (Chart)p.analysisProperty().get();
  }

  /**
   * Returns the live analysis property rather than its value, letting callers listen for chart
   * swaps; null when there is no chart panel.
   */
  public ObjectProperty chartProperty() {
    ChartActions p = getChartPanel();
    if (p == null) return null;
    return p.analysisProperty();
  }

  /** May be overriden by subclasses to return a list with all SubWindows */
  public List getSubWindows() { return new ArrayList(); }

  /** May be overriden by subclasses to add items to the context menu */
  public List getMenuItems() { return new ArrayList(); }

  @Override
  protected Insets getPadding() { return createInsets(0); }

  /**
   * Casts the raw property value, so anything stored through chartLinkProperty must be an
   * Enums.ChartLink or null.
   */
  public Enums.ChartLink getChartLink() { return (Enums.ChartLink)chartLinkProperty.get(); }
  public void setChartLink(Enums.ChartLink val) { chartLinkProperty.set(val); }

  public ObjectProperty chartLinkProperty() { return chartLinkProperty; }

  /**
   * Gives null, meaning no coloured border, when the window is unlinked or its link carries no
   * colour; otherwise the link colour is converted to java.awt.Color through UIUtil.
   */
  @Override
  protected Color getBorderColor() {
    Enums.ChartLink link = getChartLink();
    if (link==null || link.getColor()==null) return null;
    return UIUtil.toAwtColor(link.getColor());
  }

  /**
   * Minimises the other windows of this window's link group; the guards skip propagation when the
   * global setting or feature flag is off, when unlinked, and for LINK_ALL.
   */
  private void iconifyLinked() {
    if (!AppSettings.isIconifyLinkedWindows()) return; // master window iconify/restore disabled
    Enums.ChartLink link = getChartLink();
    if (link == null || !FeatureFlags.isLinkedIconifyEnabled()) return;
    if (link==Enums.ChartLink.LINK_ALL) return; // iconify is not passed on to the global link group
    List<LinkedWindow> list = new ArrayList<LinkedWindow>();
    try {
      // Collects every open LinkedWindow whose link is the same enum constant; an exception during
      // enumeration is printed, and the windows gathered so far are still minimised.
      for(Stage s : (List<Stage>)UIUtil.getStages()) {
        if (!(s instanceof LinkedWindow)) continue;
        LinkedWindow w = (LinkedWindow)s;
        if (w.getChartLink()==link) list.add(w);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    // This window is dropped from the list because it is already being minimised.
    list.remove(this);
    for(LinkedWindow w : list) {
      // Windows already minimised are left alone, which also stops their listeners from repeating
      // the walk.
      if (w.isIconified()) continue;
      w.setIconified(true);
    }
  }

  /**
   * Mirror of iconifyLinked: same guards and group lookup, but only windows that are currently
   * minimised are restored.
   */
  private void restoreLinked() {
    if (!AppSettings.isIconifyLinkedWindows()) return; // master window iconify/restore disabled
    Enums.ChartLink link = getChartLink();
    if (link == null || !FeatureFlags.isLinkedIconifyEnabled()) return;
    if (link==Enums.ChartLink.LINK_ALL) return; // restore is not passed on to the global link group
    List<LinkedWindow> list = new ArrayList<LinkedWindow>();
    try {
      for(Stage s : (List<Stage>)UIUtil.getStages()) {
        if (!(s instanceof LinkedWindow)) continue;
        LinkedWindow w = (LinkedWindow)s;
        if (w.getChartLink()==link) list.add(w);
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    list.remove(this);
    for(LinkedWindow w : list) {
      if (w.isIconified()) w.setIconified(false);
    }
  }

  public boolean isDetachable() { return false; }

  public void onActivate() {}

  public void closeWindow() { super.close(); }

  public void onSettingsChanged() {}

  public void onMessage(String msg) {}

  /**
   * Appends the window's bar flags to the base name/value pairs.
   */
  @Override
  public List getNVPs() {
    List nvps = super.getNVPs();
    // Tool-bar entries store the raw property values, not the isToolBar* results gated by
    // AppSettings, so a globally disabled bar does not overwrite the window's own choice; compact
    // is written only when it differs from false.
    String[] pa = new String[] {
      nvp("statusBar", isStatusBar()),
      nvp("menuBar", isMenuBar()),
      nvpUnlessDefault("compact", isCompact(), false),
      nvp("toolBar", toolBar.get()),
      nvp("toolBar2", toolBar2.get()),
      nvp("leftToolBar", leftToolBar.get()),
      nvp("rightToolBar", rightToolBar.get()),
      nvp("bottomToolBar", bottomToolBar.get()),
      nvp("tickerTape", tickerTape.get())
    };
    com.melsanex.common.CollectionUtil.addAll(nvps, (Object[])pa);
    return nvps;
  }

  /**
   * Reads each flag with defaults equal to the field initial values, so a missing key leaves the
   * window as freshly constructed.
   */
  @Override
  public void fromJSON(JSONObject obj) {
    setStatusBar(obj.is("statusBar", true));
    menuBarProperty().set(obj.is("menuBar", true));
    toolBar.set(obj.is("toolBar", true));
    toolBar2.set(obj.is("toolBar2", true));
    leftToolBar.set(obj.is("leftToolBar", true));
    rightToolBar.set(obj.is("rightToolBar", true));
    bottomToolBar.set(obj.is("bottomToolBar", false));
    tickerTape.set(obj.is("tickerTape", true));
    compact.set(obj.is("compact", false));
    // The base state is restored after the flags, and the layout and settings hooks run last, so
    // overrides see the complete loaded state.
    super.fromJSON(obj);
    onLayoutLoaded();
    onSettingsChanged();
  }

  /** Restores the window state from an XML layout string. */
  public void loadLayout(String xml) {
    // A parse failure or a document with no root element leaves the window unchanged without
    // reporting an error.
    Element e;
    try { e = XmlUtil.parse(xml).getDocumentElement(); }
    catch (Exception ex) { e = null; }
    if (e==null) return;
    applyLayout(e);
  }

  /**
   * Unlike fromJSON, missing attributes fall back to AppSettings for the status bar, menu bar,
   * tool bar and ticker tape. toolBar2, leftToolBar, rightToolBar and bottomToolBar default to
   * false here rather than true. Example: an element with no toolBar attribute gets
   * AppSettings.isShowToolBar(), while a missing leftToolBar becomes false.
   */
  protected void applyLayout(Element e) {
    setStatusBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("statusBar"), AppSettings.isShowStatusBar()));
    setMenuBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("menuBar"), AppSettings.isShowMenuBar()));
    setToolBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("toolBar"), AppSettings.isShowToolBar()));
    setToolBar2(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("toolBar2"), false));
    setLeftToolBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("leftToolBar"), false));
    setRightToolBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("rightToolBar"), false));
    setBottomToolBar(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("bottomToolBar"), false));
    setTickerTape(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("tickerTape"),AppSettings.isTickerTapeEnabled()));
    // Hooks run once the flags are set and before bounds are applied; bounds come from the bounds
    // child, then the maximized attribute, and saveBounds runs after both.
    onLayoutLoaded();
    onSettingsChanged();
    loadBounds(XmlUtil.getChild("bounds", e));
    setMaximized(com.melsanex.common.CollectionUtil.toBoolean(e.getAttribute("maximized"), false));
    saveBounds();
  }

  protected void onLayoutLoaded() {}

  public boolean isCompact() { return compact.get(); }
  public void setCompact(boolean val) { compact.set(val); }
  public BooleanProperty compactProperty() { return compact; }

  public boolean isMenuBar() { return menuBar.get(); }
  public void setMenuBar(boolean val) { menuBar.set(val); }
  public BooleanProperty menuBarProperty() { return menuBar; }

  /**
   * Effective visibility is the window flag AND the global tool-bar switch; the raw flag is what
   * the property and the saved state hold.
   */
  public boolean isToolBar() { return toolBar.get() && AppSettings.isToolBarEnabled(); }
  public void setToolBar(boolean val) { toolBar.set(val); }
  public BooleanProperty toolBarProperty() { return toolBar; }
  public BooleanProperty toolBarVisibleProperty() { return toolBarProperty(); }

  public boolean isToolBar2() { return toolBar2.get() && AppSettings.isToolBar2Enabled(); }
  public void setToolBar2(boolean val) { toolBar2.set(val); }
  public BooleanProperty toolBar2Property() { return toolBar2; }

  public boolean isLeftToolBar() { return leftToolBar.get() && AppSettings.isLeftToolBarEnabled(); }
  public void setLeftToolBar(boolean val) { leftToolBar.set(val); }
  public BooleanProperty leftToolBarProperty() { return leftToolBar; }

  public boolean isRightToolBar() { return rightToolBar.get() && AppSettings.isRightToolBarEnabled(); }
  public void setRightToolBar(boolean val) { rightToolBar.set(val); }
  public BooleanProperty rightToolBarProperty() { return rightToolBar; }

  /**
   * Unlike the other tool bars, the bottom tool bar is not gated by an AppSettings switch here.
   */
  public boolean isBottomToolBar() { return bottomToolBar.get(); }
  public void setBottomToolBar(boolean val) { bottomToolBar.set(val); }
  public BooleanProperty bottomToolBarProperty() { return bottomToolBar; }

  public boolean isStatusBar() { return statusBar.get(); }
  public void setStatusBar(boolean val) { statusBar.set(val); }
  public BooleanProperty statusBarProperty() { return statusBar; }

  public boolean isTickerTape() { return tickerTape.get(); }
  public void setTickerTape(boolean val) { tickerTape.set(val); }
  public BooleanProperty tickerTapeProperty() { return tickerTape; }

  /** May be overriden by sub-classes to control whether this window can display a status bar. */
  public boolean canShowStatusBar() { return true; }
  /** May be overriden by sub-classes to control whether this window can display a menu bar. */
  public boolean canShowMenuBar() { return !com.melsanex.common.CollectionUtil.isSystemMenuBar(); }
  /** May be overriden by sub-classes to control whether this window can display a ticker tape. */
  public boolean canShowTickerTape() { return false; }
  /** May be overriden by sub-classes to control whether this window can display a tool bar. */
  public boolean canShowToolBar() { return true; }
  /** May be overriden by sub-classes to control whether this window can display sub-menus. */
  public boolean canShowSubMenus() { return true; }
  
  public boolean isAlwaysOnTopAllowed() { return false; }
  public boolean canShowAlwaysOnTop() { return true; }
  public boolean isPlaybackWindow() { return false; }

  public void onInstrumentChanged(MWInstrument i) {}

  public void onWatchListChanged(WatchList w) {}

  public void setInstrument(MWInstrument val) {
    instrumentProperty.set(val);
  }

  /**
   * The stored value is cast to MWInstrument, so only MWInstrument or null should be set on
   * instrumentProperty.
   */
  public MWInstrument getInstrument2() {
    return (MWInstrument)instrumentProperty.get();
  }

  public MWInstrument getInstrument() { return getInstrument2(); }

  public BooleanProperty getMenuBarProperty() { return menuBarProperty(); }
  public BooleanProperty getStatusBarProperty() { return statusBarProperty(); }
  public BooleanProperty getTickerTapeProperty() { return tickerTapeProperty(); }
  public BooleanProperty getLeftToolBarProperty() { return leftToolBarProperty(); }
  public BooleanProperty getRightToolBarProperty() { return rightToolBarProperty(); }
  public BooleanProperty getBottomToolBarProperty() { return bottomToolBarProperty(); }

  public ObjectProperty instrumentProperty() {
    return instrumentProperty;
  }

  public BooleanProperty pinnedProperty() { return pinned; }
  /** Whether the component panel is shown; it is the pinned flag. */
  public BooleanProperty componentPanelProperty() { return pinnedProperty(); }

  /**
   * Binds each toggle action to its flag property so menu items and the properties stay in step,
   * then installs the window-level action handlers.
   */
  @Override
  protected void onInitialized() {
    actionRegistry.bind(Enums.Action.SHOW_MENU_BAR, menuBarProperty());
    actionRegistry.bind(Enums.Action.SHOW_TICKER_TAPE, tickerTapeProperty());
    actionRegistry.bind(Enums.Action.SHOW_TOOL_BAR, toolBarProperty());
    actionRegistry.bind(Enums.Action.SHOW_TOOL_BAR2, toolBar2Property());
    actionRegistry.bind(Enums.Action.SHOW_LEFT_TOOL_BAR, leftToolBarProperty());
    actionRegistry.bind(Enums.Action.SHOW_RIGHT_TOOL_BAR, rightToolBarProperty());
    actionRegistry.bind(Enums.Action.SHOW_BOTTOM_TOOL_BAR, bottomToolBarProperty());
    actionRegistry.bind(Enums.Action.SHOW_STATUS_BAR, statusBarProperty());

    // Separate property kept in sync with the stage's always-on-top state in both directions.
    BooleanProperty p = new SimpleBooleanProperty(isAlwaysOnTop());
    // The two listeners copy values both ways; JavaFX fires change listeners only when a value
    // actually changes, so the mirror settles after one round.
    p.addListener((ChangeListener) (v,b,val)->setAlwaysOnTop((boolean)val));
    alwaysOnTopProperty().addListener((ChangeListener) (v,b,val)->p.set((boolean)val));
    actionRegistry.bind(Enums.Action.SET_ALWAYS_ON_TOP, p);

    actionRegistry.bind(Enums.Action.COMPACT, compact);
    actionRegistry.setHandler(Enums.Action.NEW_WATCH_LIST, (EventHandler)e->showWizard(new NewWatchListWizard()));
    actionRegistry.setHandler(Enums.Action.NEW_CUSTOM_INSTRUMENT, (EventHandler)e->showWizard(new CustomInstrumentWizard(null)));
    actionRegistry.setHandler(Enums.Action.SEARCH_INSTRUMENT, (EventHandler)e -> {
      // Only the first search result is used; an empty or null result leaves the instrument
      // unchanged.
      List<MWInstrument> list = BarSizeUtil.searchInstruments();
      if (!com.melsanex.common.CollectionUtil.isEmpty(list)) instrumentProperty().set(list.get(0));
    });
    actionRegistry.setHandler(Enums.Action.CREATE_INSTRUMENT_OVERLAY, (EventHandler)e->{
      Chart c = getChart();
      // The overlay dialog needs a chart, so the action does nothing in windows without one.
      if (c==null) return;
      new NewOverlayDialog(c.getGraph().getWindow(), new DefaultOptions()).show();
    });
    actionRegistry.setHandler(Enums.Action.NEW_CHART_WINDOW, (EventHandler)e -> {
      // With a chart open, the chart window is created from that chart; otherwise it is created
      // from the current instrument alone, which may be null.
      if (getChart() != null) GlobalActions.openChartWindow(getChart());
      else GlobalActions.newChartWindow(getInstrument2());
    });
    actionRegistry.setHandler(Enums.Action.NEW_DOM_WINDOW, (EventHandler)e -> GlobalActions.newDomWindow(getInstrument2()));
    actionRegistry.setHandler(Enums.Action.NEW_TS_WINDOW, (EventHandler)e -> GlobalActions.newTimeAndSalesWindow(getInstrument2()));
    // Actions APPLY_TEMPLATE1 to APPLY_TEMPLATE9 map to template indices 0 to 8, applied to the
    // active chart graph, or to null when there is no chart.
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE1, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(0), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE2, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(1), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE3, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(2), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE4, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(3), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE5, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(4), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE6, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(5), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE7, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(6), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE8, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(7), getActiveDrawing()));
    actionRegistry.setHandler(Enums.Action.APPLY_TEMPLATE9, (EventHandler)e -> GlobalActions.applyTemplate(ChartTemplate.get(8), getActiveDrawing()));

    // Replay Actions
    actionRegistry.setHandler(Enums.Action.REPLAY_POWER_ON_OFF, (EventHandler)e -> { if (isReplayEnabled()) getReplayController().pressPower(); });
    actionRegistry.setHandler(Enums.Action.REPLAY_RESTART, (EventHandler)e -> { if (isReplayEnabled()) getReplayController().pressRestart(); });
    actionRegistry.setHandler(Enums.Action.REPLAY_STEP_TICK, (EventHandler)e->{ if (isReplayEnabled()) getReplayController().pressPlay(); });
    actionRegistry.setHandler(Enums.Action.REPLAY_STEP_BAR, (EventHandler)e->{ if (isReplayEnabled()) getReplayController().pressNext(); });
    actionRegistry.setHandler(Enums.Action.REPLAY_STEP_ALL, (EventHandler)e->{ if (isReplayEnabled()) getReplayController().pressPlayAll(); });
    actionRegistry.setHandler(Enums.Action.REPLAY_STOP, (EventHandler)e->{ if (isReplayEnabled()) getReplayController().pressStop(); });
  }

  /**
   * Null when there is no chart, which the template actions pass on unchanged.
   */
  private CompositeGraph getActiveDrawing() {
    Chart c = getChart();
    if (c==null) return null;
    return c.getGraph();
  }

  public boolean isReplayEnabled() { return false; }
  public ReplayBar getReplayController() { return null; }

  protected void showContextMenu(ContextMenuEvent event) {
    ContextMenu cm = new ContextMenu();

    // Compact mode suppresses all bar toggles and their separator, leaving only the
    // window-management items.
    if (!isCompact()) {
      if (canShowMenuBar()) addContextMenuAction(cm, Enums.Action.SHOW_MENU_BAR);
      if (canShowTickerTape() && AppSettings.isTickerTapeEnabled()) addContextMenuAction(cm, Enums.Action.SHOW_TICKER_TAPE);
      // The secondary, left, right and bottom tool-bar toggles appear only under the main tool-bar
      // toggle and only when their global switch is on.
      if (canShowToolBar()) {
        addContextMenuAction(cm, Enums.Action.SHOW_TOOL_BAR);
        boolean sub = true;
        if (sub && AppSettings.isToolBar2Enabled()) addContextMenuAction(cm, Enums.Action.SHOW_TOOL_BAR2);
        if (sub && AppSettings.isLeftToolBarEnabled()) addContextMenuAction(cm, Enums.Action.SHOW_LEFT_TOOL_BAR);
        if (sub && AppSettings.isRightToolBarEnabled()) addContextMenuAction(cm, Enums.Action.SHOW_RIGHT_TOOL_BAR);
        if (sub && AppSettings.isBottomToolBarEnabled()) addContextMenuAction(cm, Enums.Action.SHOW_BOTTOM_TOOL_BAR);
      }
      if (canShowStatusBar()) addContextMenuAction(cm, Enums.Action.SHOW_STATUS_BAR);
      if (this instanceof DockableWindow) {
        addContextMenuAction(cm, Enums.Action.SHOW_TABS);
      }
      // The separator depends only on the canShow* checks, not on whether any toggle was actually
      // added.
      if (canShowMenuBar() || canShowToolBar() || canShowStatusBar()) addSeparator(cm);
    }
    // Always-on-top, tile, cascade, restore and the window-size submenu appear in both compact and
    // normal mode.
    if (canShowAlwaysOnTop()) addContextMenuAction(cm, Enums.Action.SET_ALWAYS_ON_TOP);
    addContextMenuAction(cm, Enums.Action.TILE_WINDOWS);
    addContextMenuAction(cm, Enums.Action.CASCADE_WINDOWS);
    addContextMenuAction(cm, Enums.Action.RESTORE_WINDOWS);
    GlobalActions.addWindowSizeMenu(cm.getItems(), this);
    UIUtil.showContextMenu(cm, event);
  }
}
