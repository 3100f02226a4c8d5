/*
 * Exports the rows of a table of OfaHistoryItem objects to a CSV file whose path is chosen in this
 * dialog. The constructor proposes a timestamped default path, and the browse button can replace
 * it through a save chooser. The OK handler writes a header of column labels, then one line per
 * table item, using only the visible columns. Each table column must carry its Column object as
 * user data, which supplies both its label and its per-row value. A write error keeps the dialog
 * open and shows the message.
 */
package app.export;

import app.columns.Column;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.databean.ofa.OfaHistoryItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class OfaHistoryExportDialog extends BaseDialog {
  
  public OfaHistoryExportDialog(TableView table) {
    super(UIUtil.getActiveStage());

    setTitle(getString("TITLE_EXPORT_OFA_HISTORY"));
    setMessage("MSG_EXPORT_OFA_HISTORY", 475);
    setIcon(Icon.EXPORT_EXCEL);

    setButtons(new ButtonBase[] {createOkButton(), createCancelButton()});
    
    Button brButton = createButton("BTN_BROWSE");
    TextField dtField = new TextField();
    dtField.setPrefWidth(UIUtil.scale(400));
    // The field cannot be typed into; clicking it opens the chooser instead.
    dtField.setEditable(false);
    dtField.setOnMouseClicked(e -> brButton.fire());

    File dir = AppSettings.getLastDirectory();
    if(dir == null || !dir.exists()) dir = Workspace.getDesktopDir();
    String fileName = "OFAHistory";
    // Colons in the timestamp become dashes because colons are not allowed in Windows file names.
    fileName += " " + CollectionUtil.replace(CollectionUtil.formatDateTime(System.currentTimeMillis()), ":", "-") + ".csv";
    dtField.setText(new File(dir, fileName).getAbsolutePath());

    HBox box = new HBox(UIUtil.gap(), createLabel("LBL_FILE"), dtField, brButton);
    box.setAlignment(Pos.CENTER_LEFT);
    box.setPadding(UIUtil.insets(5));
    setContent(box);

    brButton.setOnAction(e -> {
      File file = new File(dtField.getText());
      FileChooser fc = new FileChooser();
      fc.setInitialDirectory(file.getParentFile());
      fc.setTitle(getString("TITLE_CHOOSE_DATA_FILE"));
      fc.getExtensionFilters().add(new ExtensionFilter(getString("MSG_CSV_FILES"), "*.csv", "*.CSV"));
      fc.setInitialFileName(file.getName());
      file = fc.showSaveDialog(this);
      // A cancelled chooser returns null, so the current path is kept.
      if(file == null) return;
      AppSettings.setLastDirectory(file.getParentFile());
      dtField.setText(file.getAbsolutePath());
    });

    // The dialog closes only when writing succeeds; on failure it stays open and shows the error.
    okButton.setOnAction(ae -> {
      File file = new File(dtField.getText());
      PrintWriter out = null;
      try {
      // FileWriter creates or truncates the target right away, before any line is built.
      out = new PrintWriter(new FileWriter(file));
      // Only the visible columns are exported
      List<Column> cols = new ArrayList<>();
      // Columns follow the order of the table's column list, so the CSV matches the on-screen
      // order. A column whose user data is not a Column fails the cast and ends in the error path.
      for(Object c : table.getColumns()) {
        TableColumn<?,?> col = (TableColumn<?,?>)c;
        if(!col.isVisible()) continue;
        cols.add((Column)col.getUserData());
      }
      String line = "";
      for(Column col : cols) {
        if(!CollectionUtil.isEmpty(line)) line += ",";
        // Labels are cleaned, then escaped, and a comma is added before each label once the line
        // is non-empty.
        line += CollectionUtil.escapeCsv(CollectionUtil.clean(col.getLabel()));
      }
      out.println(line);
      for(Object r : table.getItems()) {
        OfaHistoryItem rh = (OfaHistoryItem)r;
        line = "";
        // The first flag puts a comma between values even when a value is empty, so each data line
        // has one field per exported column.
        boolean first = true;
        for(Column col : cols) {
          if(!first) line += ",";
          first = false;
          line += CollectionUtil.escapeCsv(col.getValue(rh));
        }
        out.println(line);
      }
      out.flush();
      out.close();
      // PrintWriter does not throw on I/O failure but records it. checkError reports that failure,
      // and turning it into an IOException sends it to the same error path.
      if(out.checkError()) throw new IOException("Error writing " + file);
    } catch(Exception e) {
      e.printStackTrace();
      // Closing here releases the file handle when an exception stopped the write partway.
      if(out != null) out.close();
      showError("TITLE_E_EXPORT_DATA", e.getMessage());
      return;
    }
      closeDialog(false);
    });
  }
  
}
