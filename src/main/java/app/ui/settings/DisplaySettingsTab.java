/*
 * Builds a tab of checkboxes that show or hide chart panels and chart decorations, and writes the
 * choices to one of two targets. createControls seeds each box from the chart's context, the
 * chart's own settings or the global AppSettings, then lays them out. applyToChart pushes the
 * ticks onto this chart's ChartSettings and Chart context, while saveSettings stores them in
 * AppSettings. updateControlStates keeps the major-times box disabled whenever the grid box is
 * ticked, matching the state first set in createControls.
 */
package app.ui.settings;

import app.chart.Chart;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;

/** Settings tab for chart display options. */
public class DisplaySettingsTab extends SettingsTab {
  /**
   * Every box is created in createControls whether or not it is shown, so saveSettings and
   * applyToChart can read any of them without null checks once controls exist.
   */
  private CheckBox showTradePanel, showOfaAlgox, showDomPanel, showTsPanel, showBirdsEyeView,
      showAnalysis, showCommentary, showTrendLines,
      showChartButtons, showPlLadder, showExchange, showSymbol, showBarSize, showAnalysisName,
      showAlertHistory, showGrid, showMajorTimes;

  public DisplaySettingsTab(TabContext ctx) {
    super(ctx, "TAB_DISPLAY", "MSG_CHART_DISPLAY");
  }

  @Override
  protected void createControls() {
    CompositeGraph graph = getGraph();
    ChartSettings settings = graph.getSettings();
    Chart ctx = graph.getContext();
    showTradePanel = addCheckBox("LBL_SHOW_TRADE_PANEL", ctx.isShowTradePanel());
    showOfaAlgox = addCheckBox("LBL_SHOW_OFA_ALGOX", ctx.isShowOfaAlgox());
    showDomPanel = addCheckBox("LBL_SHOW_DOM_PANEL", ctx.isShowDomPanel());
    showTsPanel = addCheckBox("LBL_SHOW_TS_PANEL", ctx.isShowTsPanel());
    showBirdsEyeView = addCheckBox("LBL_SHOW_BIRDS_EYE_VIEW", ctx.isShowBirdsEye());
    showAnalysis = addCheckBox("LBL_SHOW_ANALYSIS", settings.isShowAnalysis());
    showCommentary = addCheckBox("LBL_SHOW_COMMENTARY", settings.isShowCommentary());
    showTrendLines = addCheckBox("LBL_SHOW_TREND_LINES", settings.isShowTrendLines());
    showChartButtons = addCheckBox("LBL_SHOW_CHART_BUTTONS", AppSettings.isShowChartButtons());
    showPlLadder = addCheckBox("LBL_SHOW_PL_LADDER", settings.isShowPLLadder());
    showExchange = addCheckBox("LBL_SHOW_EXCHANGE", settings.isShowExchange());
    showSymbol = addCheckBox("LBL_SHOW_SYMBOL", settings.isShowSymbol());
    showBarSize = addCheckBox("LBL_SHOW_BAR_SIZE", settings.isShowBarSize());
    showAnalysisName = addCheckBox("LBL_SHOW_ANALYSIS_NAME", settings.isShowAnalysisName());
    showGrid = addCheckBox("LBL_SHOW_GRID", settings.isShowGrid());
    showMajorTimes = addCheckBox("LBL_SHOW_MAJOR_TIMES", settings.isShowMajorTimes());
    // Disables major times while the grid is ticked; updateControlStates repeats this check so
    // toggling the grid keeps the two boxes in step.
    showMajorTimes.setDisable(showGrid.isSelected());
    showAlertHistory = addCheckBox("LBL_SHOW_ALERT_HISTORY", ctx.alertHistoryProperty().get());

    addSpacing(10, 0, 0, 30);
    // The list fixes on-screen order: grid and major times come first, then the trading panels,
    // then the remaining display options.
    List checks = new ArrayList();
    checks.add(showGrid);
    checks.add(showMajorTimes);
    // Trading panels are offered only for a tradable instrument, and the order-flow, DOM and
    // time-and-sales boxes each also need their feature flag; boxes left out stay built but never
    // appear.
    if (ServiceHome.isInstrumentTradable(graph.getInstrument())) {
      checks.add(showTradePanel);
      if (FeatureFlags.isOfaAlgoxEnabled())
        checks.add(showOfaAlgox);
      if (FeatureFlags.isDomPanelEnabled())
        checks.add(showDomPanel);
      if (FeatureFlags.isTsPanelEnabled())
        checks.add(showTsPanel);
    }
    checks.add(showBirdsEyeView);
    checks.add(showAnalysis);
    checks.add(showCommentary);
    checks.add(showTrendLines);
    checks.add(showAlertHistory);
    checks.add(showChartButtons);
    checks.add(showPlLadder);
    checks.add(showExchange);
    checks.add(showSymbol);
    checks.add(showBarSize);
    checks.add(showAnalysisName);
    addGroup(checks, 40);
  }

  @Override
  public void updateControlStates() {
    showMajorTimes.setDisable(showGrid.isSelected());
  }

  @Override
  protected void saveSettings() {
    AppSettings.setShowGrid(showGrid.isSelected());
    AppSettings.setShowMajorTimes(showMajorTimes.isSelected());
    AppSettings.setShowChartButtons(showChartButtons.isSelected());
    AppSettings.setShowPlLadder(showPlLadder.isSelected());
    AppSettings.setShowExchange(showExchange.isSelected());
    AppSettings.setShowSymbol(showSymbol.isSelected());
    AppSettings.setShowBarSize(showBarSize.isSelected());
    AppSettings.setShowAnalysisName(showAnalysisName.isSelected());
    AppSettings.setShowAlertHistory(showAlertHistory.isSelected());
    AppSettings.setShowBirdsEyeView(showBirdsEyeView.isSelected());

    // Tradability is checked again here, so an untradable instrument leaves the stored trade and
    // DOM panel values unchanged.
    if (ServiceHome.isInstrumentTradable(getGraph().getInstrument())) {
      AppSettings.setShowTradePanel(showTradePanel.isSelected());
      if (FeatureFlags.isDomPanelEnabled())
        AppSettings.setShowDomPanel(showDomPanel.isSelected());
    }
  }

  @Override
  protected void applyToChart() {
    CompositeGraph graph = getGraph();
    ChartSettings settings = graph.getSettings();
    Chart ctx = graph.getContext();

    settings.setShowGrid(showGrid.isSelected());
    settings.setShowMajorTimes(showMajorTimes.isSelected());
    settings.setShowAnalysis(showAnalysis.isSelected());
    settings.setShowCommentary(showCommentary.isSelected());
    settings.setShowTrendLines(showTrendLines.isSelected());
    // Chart buttons have no per-chart setting here, so applying also changes the global
    // AppSettings value.
    AppSettings.setShowChartButtons(showChartButtons.isSelected());
    settings.setShowPLLadder(showPlLadder.isSelected());
    settings.setShowExchange(showExchange.isSelected());
    settings.setShowSymbol(showSymbol.isSelected());
    settings.setShowBarSize(showBarSize.isSelected());
    settings.setShowAnalysisName(showAnalysisName.isSelected());

    ctx.alertHistoryProperty().set(showAlertHistory.isSelected());
    ctx.setShowBirdsEye(showBirdsEyeView.isSelected());

    // The trading panels are changed only for a tradable instrument; DOM and time-and-sales also
    // need their feature flags, while the order-flow value is applied whenever the instrument is
    // tradable.
    if (ServiceHome.isInstrumentTradable(graph.getInstrument())) {
      ctx.setShowTradePanel(showTradePanel.isSelected());
      ctx.setShowOfaAlgox(showOfaAlgox.isSelected());
      if (FeatureFlags.isDomPanelEnabled())
        ctx.setShowDomPanel(showDomPanel.isSelected());
      if (FeatureFlags.isTsPanelEnabled())
        ctx.setShowTsPanel(showTsPanel.isSelected());
    }
  }
}
