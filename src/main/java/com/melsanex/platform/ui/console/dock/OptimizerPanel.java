/*
 * Lists the workspace's strategy analyses above a table of trades. Selecting an analysis fills the
 * table with the trades of the reports its type picks: optimize, walk-forward or back-test.
 * Running an analysis, by button or double click, starts StrategyBackTester on a CommonContext
 * task while a ProgressDialog pane is shown. The task pops that pane when it finishes, after which
 * either the error is shown or the trades are reloaded. Export opens the report that holds the
 * selected trade. The factory reads no settings and makes the panel only while optimization is
 * enabled.
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.Column;
import app.columns.TradeFields;
import app.export.ExecutionReportDialog;
import app.ui.fonts.UIUtil;

import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.BackTestType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.ExecutionReport;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.Trade;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.strategy_analysis.StrategyBackTester;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/**
 * The strategy analyses of the workspace; running one back-tests or optimizes its strategy (as its
 * type says) with the progress shown over the window. Below, the trades of the selected analysis's
 * last run; its execution report is exported from there.
 */
public class OptimizerPanel extends DockablePanel
{
  /**
   * The list is not final because destroy sets it to null, and refresh checks for that.
   */
  private ListView<StrategyAnalysis> list = new ListView<>();
  private final TableView<Trade> trades = new TableView<>();

  public OptimizerPanel()
  {
    super("LBL_OPTIMIZER", new BorderPane());
    setFactoryName("optimizerFactory");
    setIcon(Icon.STUDY);
    // With nothing selected, run gets null and returns at once.
    addAction("RUN_ANALYSIS", Icon.PLAY, e -> run(list.getSelectionModel().getSelectedItem()));
    // The analyses are loaded again before the list is refilled from StrategyAnalysis.getAll.
    addAction("RELOAD_ANALYSES", Icon.REFRESH, e -> { StrategyAnalysis.load(); refresh(); });
    addAction("EXPORT_EXEC_REPORT", Icon.EXPORT_EXCEL, e -> exportReport());
    list.setPlaceholder(new Label());
    list.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) run(list.getSelectionModel().getSelectedItem()); });
    // Every selection change refills the trades. A change to no selection gives an empty table,
    // because reportsOf returns an empty list for null.
    list.getSelectionModel().selectedItemProperty().addListener((o, old, a) -> showTrades(a));
    // The trade columns are fixed here, one per TradeFields entry, and are not restored from a
    // saved layout.
    for (Column c : TradeFields.ALL) {
      TableColumn<Trade, String> tc = new TableColumn<>(c.getLabel());
      // Each cell shows the trade's own text for that column key.
      tc.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().format(c.getKey())));
      trades.getColumns().add(tc);
    }
    trades.setPlaceholder(new Label());
    SplitPane split = new SplitPane(list, trades);
    split.setOrientation(Orientation.VERTICAL);
    ((BorderPane)getContent()).setCenter(split);
    refresh();
  }

  public void refresh()
  {
    UIUtil.runOnFxThread(() -> { if (list != null) list.getItems().setAll(StrategyAnalysis.getAll()); });
  }

  /** Runs the analysis on a worker while its progress blocks the window. */
  public void run(StrategyAnalysis analysis)
  {
    if (analysis == null) return;
    ProgressDialog pd = new ProgressDialog(100, true);
    StrategyBackTester tester = new StrategyBackTester(analysis);
    // This carries a failure from the worker task back to the code after the wait.
    AtomicReference<Exception> failure = new AtomicReference<>();
    CommonContext.addTask(() ->
    {
      // The exception is caught rather than thrown, so the progress pane is still popped after a
      // failed run.
      try { tester.run(pd); }
      catch (Exception ex) { ex.printStackTrace(); failure.set(ex); }
      // The pane is popped after the delay given to runLaterDelayed, whether the run succeeded or
      // failed.
      UIUtil.runLaterDelayed(() -> getWindow().popPane(), 50);
    });
    // The failure check below is only correct if this call returns after the task has popped the
    // pane.
    getWindow().showPaneAndWait(pd);
    if (failure.get() != null)
    {
      // After a failure the old trades are cleared, so they are not taken for the failed run's
      // results.
      trades.getItems().clear();
      getWindow().showError("TITLE_E_BACKTEST", failure.get().toString());
      return;
    }
    // The trades shown are those of the analysis that was run, even if the selection has changed
    // since.
    showTrades(analysis);
  }

  /** The reports of the analysis's last run, as its type makes them. */
  private static List<ExecutionReport> reportsOf(StrategyAnalysis a)
  {
    // The chain works like this: a null analysis gives null; OPTIMIZE gives the optimize reports;
    // WALKFORWARD gives the walk-forward reports; any other type gives the back-test reports.
    List<ExecutionReport> l = a == null ? null : a.getType() == BackTestType.OPTIMIZE ? a.getOptimizeReports()
        : a.getType() == BackTestType.WALKFORWARD ? a.getWalkForwardReports() : a.getBackTestReports();
    // A null result becomes an empty list, so callers can loop over it or test isEmpty without a
    // null check.
    return l == null ? new ArrayList<>() : l;
  }

  private void showTrades(StrategyAnalysis a)
  {
    List<Trade> l = new ArrayList<>();
    // The trades of all the reports are joined in report order.
    for (ExecutionReport r : reportsOf(a)) l.addAll(r.getTrades());
    trades.getItems().setAll(l);
  }

  /** Exports the report of the selected trade (the first report when none is selected) of the selected analysis. */
  private void exportReport()
  {
    StrategyAnalysis a = list.getSelectionModel().getSelectedItem();
    List<ExecutionReport> reports = reportsOf(a);
    // With no selected analysis, or no reports, there is nothing to export.
    if (reports.isEmpty()) return;
    ExecutionReport report = reports.get(0);
    Trade t = trades.getSelectionModel().getSelectedItem();
    // The report whose trades hold the selected trade replaces the first report; if several hold
    // it, the last one wins. With reports [A, B] and the selected trade in B, B is exported. With
    // no trade selected, t is null and the first report is normally kept.
    for (ExecutionReport r : reports) if (r.getTrades().contains(t)) report = r;
    // a is not null here, because reportsOf returns an empty list for null, and that case returned
    // above.
    new ExecutionReportDialog(report, a.getName()).show();
  }

  @Override
  public void destroy() { list = null; }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj) { return FeatureFlags.isOptimizeEnabled() ? new OptimizerPanel() : null; }
    };
  }
}
