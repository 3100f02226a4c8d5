/*
 * Builds a dialog that writes the rows of the given trade-history table to a CSV file. The
 * read-only path field starts with a timestamped name in the saved default directory, or the
 * desktop, and only the Browse save chooser can change it. On OK, the visible columns fix both the
 * header and the cell order of every row. Execution times are formatted in the app's time zone;
 * every other cell takes its column's own value.
 */
package app.export;

import app.columns.Column;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ExportTradeHistoryDialog extends BaseDialog {
 public ExportTradeHistoryDialog(TableView table) {
    super(UIUtil.getActiveStage());
    this.setTitle(localize("TITLE_EXPORT_TRADE_HISTORY"));
    this.setMessage("MSG_EXPORT_TRADE_HISTORY", 475);
    this.setIcon(Icon.EXPORT_EXCEL);

    this.setButtons(createOkButton(), createCancelButton());

    var browseButton = createButton("BTN_BROWSE");

    var fileField = new TextField();
    fileField.setPrefWidth(UIUtil.scale(400));
    // Not editable, so the path changes only through the chooser; clicking the field fires Browse
    // instead.
    fileField.setEditable(false);

    fileField.setOnMouseClicked((e) -> {
      browseButton.fire();
    });

    var dir = AppSettings.getDefaultDir();
    // Falls back to the desktop when no default directory is saved or the saved one no longer
    // exists.
    if (dir == null || !dir.exists()) dir = Workspace.getDesktopDir();

    // Colons from the formatted time are replaced with hyphens because colons are not allowed in
    // file names on some file systems, such as Windows.
    var file = "TradeHistory" + " " + CollectionUtil.replace(CollectionUtil.formatTime(System.currentTimeMillis()), ":", "-") + ".csv";
    file = new File(dir, file).getAbsolutePath();
    fileField.setText(file);

    var content = new HBox(UIUtil.getSmallSpacing(), createLabel("LBL_FILE"), fileField, browseButton);
    content.setAlignment(Pos.CENTER_LEFT);
    content.setPadding(UIUtil.makeInset(5));

    this.setContent(content);

    browseButton.setOnAction((e) -> {
      var file2 = new File(fileField.getText());

      var chooser = new FileChooser();
      // The chooser opens in the folder of the current path and proposes its file name, so a plain
      // confirm keeps the suggested file.
      chooser.setInitialDirectory(file2.getParentFile());
      chooser.setTitle(localize("TITLE_CHOOSE_DATA_FILE"));
      var filter = new ExtensionFilter(localize("MSG_CSV_FILES"), "*.csv", "*.CSV");
      chooser.getExtensionFilters().add(filter);
      chooser.setInitialFileName(file2.getName());

      var chosen = chooser.showSaveDialog(this);
      // A null result means the user cancelled; the field keeps its previous path.
      if (chosen == null) return;
      AppSettings.setDefaultDir(chosen.getParentFile());
      fileField.setText(chosen.getAbsolutePath());
    });

    okButton.setOnAction((e) -> {
      var file2 = new File(fileField.getText());

      PrintWriter writer = null;
      try {
        writer = new PrintWriter(new FileWriter(file2));

        // The visible columns are collected once, and both the header and every row walk this same
        // list, so cells stay aligned with their headers; each visible column must carry a Column
        // as its user data.
        var shownCols = new ArrayList<Column>();
        for (var column : table.getColumns()) {
          var col = (TableColumn)column;
          if (!col.isVisible()) continue;
          shownCols.add((Column)col.getUserData());
        }

        var header = "";
        for (var col : shownCols) {
          // A comma goes before every entry except the first, judged by whether the text built so
          // far is still empty.
          if (!CollectionUtil.isEmpty(header)) header += ",";
          var name = CollectionUtil.getColumnLabel(col.getName());
          header += CollectionUtil.quote(name);
        }

        writer.println(header);

        for (var item : table.getItems()) {
          var line = "";
          var trade = (TradeHistory)item;
          for (var col : shownCols) {
            if (!CollectionUtil.isEmpty(line)) line += ",";
            // The exec time column is formatted here with the app's time zone rather than through
            // the column's own value.
            if (col.matches("execTime"))
              line += CollectionUtil.quote(CollectionUtil.formatDateTime(trade.getExecTime(), AppSettings.getTimeZone()));
            else
              line += CollectionUtil.quote(col.getValue(item));
          }
          writer.println(line);
        }

        writer.flush();
        writer.close();
        // PrintWriter never throws on write errors; checkError reports them, and the thrown
        // IOException sends them to the same error handling as other failures.
        if (writer.checkError()) throw new IOException("Error writing " + file2);
      }
      catch (Exception ex) {
        ex.printStackTrace();
        showError("TITLE_E_EXPORT_DATA", ex.getMessage());
        return;
      }
      finally {
        // Closes the writer when an exception skipped the close above; closing a PrintWriter again
        // has no effect.
        if (writer != null) writer.close();
      }

      // The dialog closes only when the write succeeded; a failure is shown and the dialog stays
      // open.
      this.closeDialog(false);
    });
  }
}
