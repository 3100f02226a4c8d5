package alerts;

import app.columns.AlertHistoryFields;
import app.columns.ColumnSet;
import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;

import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.AlertListener;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/** The alerts that went off, newest first, kept up to date while the window is open (one window). */
public class AlertHistoryWindow extends DecoratedStage implements AlertListener
{
  private static AlertHistoryWindow instance;

  final TableView table = new TableView();

  AlertHistoryWindow()
  {
    super(null);
    setTitle(getString("TITLE_ALERT_HISTORY"));
    new ColumnSet(AlertHistoryFields.ALL).attachColumns(table);
    table.setPlaceholder(new Label());
    BorderPane pane = new BorderPane(table);
    pane.setBottom(new HBox(getSpacing(), createButton("BTN_CLEAR_HISTORY", e -> GlobalActions.clearAlertHistory())));
    getContentPane().getChildren().setAll(pane);
    setSize(700, 400);
    AlertDirectory.addListener(this);
  }

  public void refresh()
  {
    // the rows come newest first: the table sorts them again by the columns the user sorted
    UIUtil.runOnFxThread(() -> { table.getItems().setAll(AlertDirectory.getHistory()); table.sort(); });
  }

  @Override
  public void onAlertHistoryAdded(Alert alert, AlertHistory history) { refresh(); }

  @Override
  public void onHistoryChanged(AlertHistory history) { refresh(); }

  @Override
  protected void onClosing()
  {
    AlertDirectory.removeListener(this);
    if (instance == this) instance = null;
  }

  /** Shows the alert history, opening its window if it is not open. */
  public static void showWindow()
  {
    if (instance == null) instance = new AlertHistoryWindow();
    instance.refresh();
    instance.show();
    instance.toFront();
  }
}
