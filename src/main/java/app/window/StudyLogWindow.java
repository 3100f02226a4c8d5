package app.window;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.sdk.study.StudyLog;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * Lists the study log: errors loading or running studies and what studies log themselves, newest
 * last. There is one such window; it is filled again whenever it is shown or refreshed.
 */
public class StudyLogWindow extends DecoratedStage
{
  private static StudyLogWindow instance;

  private final TableView<StudyLog.Entry> table = new TableView<>();

  public StudyLogWindow()
  {
    super(null, true, true);
    setTitle(getString("TITLE_STUDY_LOG"));
    setSize(700, 300);
    table.getColumns().add(column("LBL_TIME", e -> CollectionUtil.formatDateTime(e.getTime())));
    table.getColumns().add(column("LBL_STUDY", e -> e.getStudy() == null ? "" : e.getStudy().getClass().getSimpleName()));
    table.getColumns().add(column("LBL_TYPE", e -> String.valueOf(e.getType())));
    TableColumn<StudyLog.Entry, String> message = column("LBL_MESSAGE", StudyLog.Entry::getMessage);
    message.setPrefWidth(scale(400));
    table.getColumns().add(message);
    Button refresh = createButton("BTN_REFRESH", e -> refresh());
    BorderPane pane = new BorderPane(table);
    pane.setBottom(createButtonRow(refresh));
    getContentPane().getChildren().setAll(pane);
    javafx.scene.layout.VBox.setVgrow(pane, javafx.scene.layout.Priority.ALWAYS);
    refresh();
  }

  private TableColumn<StudyLog.Entry, String> column(String key, java.util.function.Function<StudyLog.Entry, String> value)
  {
    TableColumn<StudyLog.Entry, String> c = new TableColumn<>(getString(key));
    c.setCellValueFactory(cd -> new ReadOnlyObjectWrapper<>(value.apply(cd.getValue())));
    return c;
  }

  public void refresh() { table.getItems().setAll(StudyLog.getEntries()); }

  @Override
  protected String getType() { return "study_log"; }

  @Override
  protected void onClosing() { if (instance == this) instance = null; }

  /** Shows the study log window, opening it if it is not open. */
  public static void showWindow()
  {
    if (instance == null) instance = new StudyLogWindow();
    instance.refresh();
    instance.show();
    instance.toFront();
  }
}
