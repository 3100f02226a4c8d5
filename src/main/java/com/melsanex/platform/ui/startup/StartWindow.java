package com.melsanex.platform.ui.startup;

import app.license.FeatureGate;
import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;
import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ConnectorTable;
import com.melsanex.platform.ui.component.ProgressListener;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The start window: the workspaces of this machine, one to pick and start, and a new one with the
 * service it connects to. Starting loads the
 * workspace (Startup.loadWorkspace) in the background with its progress shown here; once the
 * console is up the window closes, and if the load gives up it can be started again. Closing the
 * window before a start ends the program.
 */
public class StartWindow extends DecoratedStage implements ProgressListener
{
  final ListView<String> workspaces = new ListView<>();
  private final Button startButton, newButton;
  private final ProgressBar progress = new ProgressBar(0);
  private final Label status = new Label();
  private double value;
  private boolean started;

  public StartWindow()
  {
    super(null);
    setTitle(getString("TITLE_START") + (FeatureGate.isActivated() ? "" : " - " + getString("LBL_UNLICENSED")));
    workspaces.getItems().setAll(Workspace.getSupportedWorkspaces());
    workspaces.getSelectionModel().select(Workspace.current().getName());
    if (workspaces.getSelectionModel().isEmpty() && !workspaces.getItems().isEmpty()) workspaces.getSelectionModel().select(0);
    workspaces.setOnMouseClicked(e -> { if (UIUtil.isDoubleClick(e)) start(workspaces.getSelectionModel().getSelectedItem()); });
    workspaces.setPrefSize(scale(320), scale(200));

    startButton = createButton("BTN_START", true, e -> start(workspaces.getSelectionModel().getSelectedItem()));
    newButton = createButton("BTN_NEW_WORKSPACE", e -> newWorkspace());
    progress.setMaxWidth(Double.MAX_VALUE);
    progress.setVisible(false);

    VBox box = new VBox(getSpacing(), createLabel("LBL_WORKSPACES"), workspaces, new HBox(getSpacing(), newButton, startButton), progress, status);
    box.setPadding(insets(10));
    getContentPane().getChildren().setAll(box);
  }

  /** Closed before a workspace was started, the program ends (also after a start that gave up left the scheduler's threads running). */
  @Override
  public void close()
  {
    super.close();
    if (!started) System.exit(0);
  }

  private void newWorkspace()
  {
    TextInputDialog d = new TextInputDialog();
    d.setTitle(getString("TITLE_NEW_WORKSPACE"));
    d.setHeaderText(null);
    d.initOwner(this);
    ComboBox service = createServiceChoice(this);
    GridPane grid = createGridPane();
    grid.addRow(0, createLabel("LBL_WORKSPACE_NAME"), d.getEditor());
    grid.addRow(1, createLabel("LBL_SERVICE"), service);
    d.getDialogPane().setContent(grid);
    d.showAndWait().ifPresent(name ->
    {
      if (CollectionUtil.isBlank(name)) return;
      if (Workspace.getSupportedWorkspaces().contains(name.trim())) { showError("TITLE_NEW_WORKSPACE", "E_WORKSPACE_EXISTS"); return; }
      Workspace ws = new Workspace(name.trim());
      ws.setService(getService(service));
      ws.save();
      workspaces.getItems().setAll(Workspace.getSupportedWorkspaces());
      workspaces.getSelectionModel().select(name.trim());
    });
  }

  /**
   * The choice of a new workspace's service: none (stored bars and the replay account) or a service
   * whose connector is in the build.
   */
  static ComboBox createServiceChoice(DialogHelper h)
  {
    List<NameValuePair> items = new ArrayList<>();
    items.add(new NameValuePair(h.getString("LBL_NONE"), null));
    for (Enums.ServiceType t : ConnectorTable.getServiceTypes()) items.add(new NameValuePair(t.name(), t));
    return h.createComboBox(items, null);
  }

  /** The service chosen; null for none. */
  static Enums.ServiceType getService(ComboBox choice) { return (Enums.ServiceType)((NameValuePair)choice.getValue()).getValue(); }

  /** Loads the named workspace and opens its windows; nothing when a load is already running. */
  public void start(String name)
  {
    if (CollectionUtil.isBlank(name) || started) return;
    started = true;
    startButton.setDisable(true);
    newButton.setDisable(true);
    workspaces.setDisable(true);
    progress.setVisible(true);
    value = 0;
    Workspace ws = new Workspace(name);
    Workspace.setCurrent(ws);
    Workspace.load();
    CommonContext.addTask(() -> Startup.loadWorkspace(ws, this));
  }

  // ---- progress of the load

  @Override
  public void onMessage(String msg, double step)
  {
    UIUtil.runOnFxThread(() -> status.setText(msg));
    onValue(step);
  }

  @Override
  public void onValue(double step)
  {
    value += step;
    double v = Math.min(1, value / 100);
    UIUtil.runOnFxThread(() -> progress.setProgress(v));
  }

  /** The console is up: the start window's work is done. */
  @Override
  public void onStart()
  {
    UIUtil.runOnFxThread(() -> close());
  }

  /** The load gave up; another workspace (or the same) can be started. */
  @Override
  public void onDone()
  {
    UIUtil.runOnFxThread(() ->
    {
      started = false;
      startButton.setDisable(false);
      newButton.setDisable(false);
      workspaces.setDisable(false);
      progress.setVisible(false);
    });
  }
}
