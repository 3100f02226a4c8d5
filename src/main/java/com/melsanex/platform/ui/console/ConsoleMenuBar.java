/*
 * Builds the menu bar of a docked chart window, choosing which top-level menus appear from whether
 * a chart is active and from feature flags. The constructor creates eight menus, each paired with
 * a builder method that fills its item list. It then calls updateMenus and listens to the chart
 * panel's active chart, so the visible set is recomputed as charts come and go. The builders share
 * the isChartOpen test, the feature flags and the chart panel's graph and bar size, so each menu's
 * contents reflect the state at the time it is built.
 */
package com.melsanex.platform.ui.console;

import app.window.DialogHelper;
import window.MenuBarBase;

import action.ActionItem;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.util.DynamicMenu;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

class ConsoleMenuBar extends MenuBarBase implements DialogHelper {
  /**
   * Supplies the instrument for the tick-data check and the study menu; the second constructor
   * argument goes to the superclass together with its chart panel.
   */
  final DockableWindow workspace;
  protected Menu fileMenu, editMenu, viewMenu, studyMenu, strategyMenu, formatMenu, windowMenu, helpMenu;

  public ConsoleMenuBar(DockableWindow workspace, DockableWindow window) {
    super(window, window.getChartPanel());
    this.workspace = workspace;
    fileMenu = new DynamicMenu(translate("LBL_FILE"), list -> buildFileMenu(list));
    editMenu = new DynamicMenu(translate("LBL_EDIT"), list -> buildEditMenu(list));
    viewMenu = new DynamicMenu(translate("LBL_VIEW"), list -> buildViewMenu(list));
    studyMenu = new DynamicMenu(translate("LBL_STUDY"), list -> buildStudyMenu(list));
    strategyMenu = new DynamicMenu(translate("LBL_STRATEGY"), list -> buildStrategyMenu(list));
    formatMenu = new DynamicMenu(translate("LBL_FORMAT"), list -> buildFormatMenu(list));
    windowMenu = new DynamicMenu(translate("LBL_WINDOW"), list -> buildWindowMenu(list));
    // Support builds label the last menu with the support text instead of help, but its builder is
    // the same either way.
    helpMenu = new DynamicMenu(translate(CollectionUtil.isSupportBuild() ? "LBL_SUPPORT" : "LBL_HELP"), list -> buildHelpMenu(list));
    // Called once here so the bar is filled from the start; the listener below only reacts to
    // later changes of the active chart.
    updateMenus();
    // Rebuild the menus when the first chart opens or the last one closes
    chartPanel.activeChartProperty().addListener((val, oldValue, chart) -> {
      // Switching from one chart straight to another leaves both values non-null, so nothing is
      // rebuilt; the menu set depends only on whether some chart is active.
      if (oldValue == null && chart != null)
        updateMenus();
      else if (oldValue != null && chart == null)
        updateMenus();
    });
  }

  /**
   * The whole menu list is replaced each time, so the order given here is the order shown.
   * Example: with no chart only File, View, Window and Help appear; with a chart and the strategy
   * flag off, seven appear, Strategy being the one dropped.
   */
  protected void updateMenus() {
    if (isChartOpen()) {
      if (FeatureFlags.isStrategyEnabled())
        getMenus().setAll(fileMenu, editMenu, viewMenu, studyMenu, strategyMenu, formatMenu, windowMenu, helpMenu);
      else getMenus().setAll(fileMenu, editMenu, viewMenu, studyMenu, formatMenu, windowMenu, helpMenu);
    } else getMenus().setAll(fileMenu, viewMenu, windowMenu, helpMenu);
  }

  protected void buildFileMenu(ObservableList<MenuItem> list) {
    Menu m;
    // The New submenu is always added; its watch list and chart window entries are unconditional,
    // while pages, desktops, DOM, time and sales, and custom instruments each depend on their own
    // flag.
    m = addSubMenu(list, "LBL_NEW");
    if (FeatureFlags.isPageEnabled())
      addMenuActions(m, Enums.Action.NEW_PAGE);
    addMenuActions(m, Enums.Action.NEW_WATCH_LIST);
    if (FeatureFlags.isDesktopEnabled())
      addMenuActions(m, Enums.Action.NEW_DESKTOP);
    addMenuActions(m, Enums.Action.NEW_CHART_WINDOW);
    if (FeatureFlags.isFeatureEnabled(Enums.Feature.DOM))
      addMenuActions(m, Enums.Action.NEW_DOM_WINDOW);
    if (FeatureFlags.isFeatureEnabled(Enums.Feature.TIME_SALES))
      addMenuActions(m, Enums.Action.NEW_TS_WINDOW);
    if (FeatureFlags.isCustomInstrumentEnabled())
      addMenuActions(m, Enums.Action.NEW_CUSTOM_INSTRUMENT);

    // Open appears if either flag is set; with only the load flag set it holds just the watch list
    // entry.
    if (FeatureFlags.isDesktopEnabled() || FeatureFlags.isLoadEnabled()) {
      m = addSubMenu(list, "LBL_OPEN");
      if (FeatureFlags.isDesktopEnabled())
        addMenuActions(m, Enums.Action.OPEN_DESKTOP);
      addMenuActions(m, Enums.Action.OPEN_WATCH_LIST);
    }

    addListActions(list, new ActionItem[]{Enums.Action.SAVE_ALL});
    // Saving, analysis, import, export and image entries are offered only with an active chart,
    // since they act on its graph and the workspace instrument.
    if (isChartOpen()) {
      addListActions(list, Enums.Action.SAVE, Enums.Action.NEW_ANALYSIS, Enums.Action.MANAGE_ANALYSES, Enums.Action.SAVE_AS);
      // The chart panel's graph is cast to CompositeGraph here and for the template menu, so these
      // helpers need the panel to hold one.
      GlobalActions.addSaveToMenu(list, (CompositeGraph)chartPanel.graphProperty().get());
      if (FeatureFlags.isTemplateEnabled())
        GlobalActions.addTemplateMenu(addSubMenu(list, "LBL_TEMPLATE"), (CompositeGraph)chartPanel.graphProperty().get());
      addListActions(list, Enums.Action.TB_SEPARATOR, Enums.Action.IMPORT_DATA);
      // Tick import is offered only when the service reports tick data for the workspace's
      // instrument.
      if (ServiceHome.hasTickData(workspace.getInstrument2()))
        addListActions(list, Enums.Action.IMPORT_TICK_DATA);
      addListActions(list, Enums.Action.EXPORT_DATA, Enums.Action.IMPORT_ANALYSIS, Enums.Action.EXPORT_ANALYSIS, Enums.Action.TB_SEPARATOR,
          Enums.Action.SAVE_AS_IMAGE);
    }
    // Exit is added last whether or not a chart is open, and closes the window held by the
    // superclass.
    addListAction(list, "EXIT", event -> {
      window.close();
    });
  }

  protected void buildEditMenu(ObservableList<MenuItem> list) {
    addListActions(list, Enums.Action.UNDO, Enums.Action.REDO, Enums.Action.TB_SEPARATOR, Enums.Action.CUT, Enums.Action.COPY,
        Enums.Action.PASTE, Enums.Action.DELETE, Enums.Action.DELETE_ALL, Enums.Action.TB_SEPARATOR, Enums.Action.SELECT_ALL,
        Enums.Action.SELECT_ALL_LINES, Enums.Action.SELECT_ALL_COMMENTARY, Enums.Action.SELECT_ALL_WAVES, Enums.Action.SELECT_ALL_MARKERS);
  }

  /** The chart's display settings while a chart is active, then the window's bars. */
  protected void buildViewMenu(ObservableList<MenuItem> list) {
    if (isChartOpen())
      addListActions(list, Enums.Action.SHOW_CROSS_HAIR, Enums.Action.AUTO_SCALE, Enums.Action.LOCK_SCROLL, Enums.Action.SHOW_GRID,
          Enums.Action.SHOW_VOLUME, Enums.Action.SHOW_EXTENDED_DATA, Enums.Action.SEMI_LOG, Enums.Action.SHOW_CURSOR_DATA,
          Enums.Action.TB_SEPARATOR);
    addListActions(list, Enums.Action.SHOW_MENU_BAR, Enums.Action.SHOW_TOOL_BAR, Enums.Action.SHOW_TOOL_BAR2,
        Enums.Action.SHOW_LEFT_TOOL_BAR, Enums.Action.SHOW_RIGHT_TOOL_BAR, Enums.Action.SHOW_BOTTOM_TOOL_BAR,
        Enums.Action.SHOW_STATUS_BAR, Enums.Action.SHOW_TICKER_TAPE, Enums.Action.SHOW_TABS, Enums.Action.COMPACT,
        Enums.Action.SET_ALWAYS_ON_TOP);
    // Replay mode is listed only when that action reports it is allowed.
    if (Enums.Action.SHOW_REPLAY_MODE.isAllowed())
      addListActions(list, Enums.Action.SHOW_REPLAY_MODE);
  }

  protected void buildStudyMenu(ObservableList<MenuItem> list) {
    // Reads the workspace's instrument and the chart panel's current bar size at build time;
    // updateMenus shows this menu only while a chart is active.
    GlobalActions.addStudyMenu(list, workspace.getInstrument2(), (BarSize)chartPanel.barSizeProperty().get());
  }

  protected void buildStrategyMenu(ObservableList<MenuItem> list) {
    addListActions(list, Enums.Action.ADD_STRATEGY);
  }

  protected void buildFormatMenu(ObservableList<MenuItem> list) {
    addListActions(list, Enums.Action.SET_LINE_COLOR, Enums.Action.SET_FILL_COLOR, Enums.Action.SET_TEXT_COLOR,
        Enums.Action.SET_LINE_WIDTH, Enums.Action.SET_LINE_DASH, Enums.Action.TB_SEPARATOR, Enums.Action.CHANGE_FONT,
        Enums.Action.INCREASE_FONT, Enums.Action.DECREASE_FONT, Enums.Action.BOLD, Enums.Action.ITALIC, Enums.Action.UNDERLINE,
        Enums.Action.TB_SEPARATOR, Enums.Action.MOVE_FRONT, Enums.Action.MOVE_BACK);
  }

  /** Arranging the program's windows, its tool windows, chart linking and this window's size. */
  protected void buildWindowMenu(ObservableList<MenuItem> list) {
    addListActions(list, Enums.Action.BRING_ALL_TO_FRONT, Enums.Action.TILE_WINDOWS, Enums.Action.CASCADE_WINDOWS,
        Enums.Action.RESTORE_WINDOWS, Enums.Action.TB_SEPARATOR, Enums.Action.SHOW_STUDY_LOG_WINDOW,
        Enums.Action.SHOW_CURSOR_DATA_WINDOW);
    if (FeatureFlags.isAlertsEnabled())
      addListActions(list, Enums.Action.ALERT_HISTORY_WINDOW);
    if (FeatureFlags.isNewsViewerEnabled())
      addListActions(list, Enums.Action.NEWS_VIEWER);
    // Link entries go in their own submenu, built for this window, only when linking is enabled.
    if (FeatureFlags.isLinkingEnabled())
      GlobalActions.addChartLinkMenu(addSubMenu(list, "LBL_LINK"), window);
    GlobalActions.addWindowSizeMenu(list, window);
  }

  protected void buildHelpMenu(ObservableList<MenuItem> list) {
    addListActions(list, Enums.Action.HELP_USERS_GUIDE, Enums.Action.HELP_TUTORIALS, Enums.Action.HELP_FAQ,
        Enums.Action.HELP_HOW_TO, Enums.Action.HELP_SDK, Enums.Action.TB_SEPARATOR, Enums.Action.OPEN_LOG_FILES,
        Enums.Action.LBL_PURCHASE_UPDATES, Enums.Action.TB_SEPARATOR, Enums.Action.HELP_ABOUT);
  }

  @Override
  protected boolean isChartOpen() {
    // Any non-null active chart counts; updateMenus and the file and view builders all rely on
    // this test.
    return chartPanel.activeChartProperty().get() != null;
  }

}
