package com.melsanex.platform.ui.console.dock;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.strategy_analysis.StrategyBackTester;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/**
 * The strategy analyses of the workspace; running one back-tests or optimizes its strategy (as its
 * type says) with the progress shown over the window.
 */
public class OptimizerPanel extends DockablePanel
{
  private ListView<StrategyAnalysis> list = new ListView<>();

  public OptimizerPanel()
  {
    super("LBL_OPTIMIZER", new BorderPane());
    setFactoryName("optimizerFactory");
    setIcon(Icon.STUDY);
    addAction("RUN_ANALYSIS", Icon.PLAY, e -> run(list.getSelectionModel().getSelectedItem()));
    addAction("RELOAD_ANALYSES", Icon.REFRESH, e -> refresh());
    list.setPlaceholder(new Label());
    list.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) run(list.getSelectionModel().getSelectedItem()); });
    ((BorderPane)getContent()).setCenter(list);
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
    CommonContext.addTask(() ->
    {
      try { tester.run(pd); }
      catch (Exception ex) { ex.printStackTrace(); }
      UIUtil.runLaterDelayed(() -> getWindow().popPane(), 50);
    });
    getWindow().showPaneAndWait(pd);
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
