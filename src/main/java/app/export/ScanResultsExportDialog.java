/*
 * Exports a table of ScanResult rows to a CSV file at a path chosen in this dialog. The
 * constructor proposes a timestamped default path that includes the given name, and the browse
 * button can replace it through a save chooser. The OK handler writes one header line of column
 * labels, then one line per table item, using only the visible columns. The Column object stored
 * as each column's user data supplies both the label and the value. A write error keeps the dialog
 * open and reports the message.
 */
package app.export;

import app.columns.Column;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.ScanResult;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ScanResultsExportDialog extends BaseDialog {
  
  public ScanResultsExportDialog(TableView table, String name) {
    super(UIUtil.getActiveStage());

    setTitle(getString("TITLE_EXPORT_SCAN_RESULTS"));
    setMessage("MSG_EXPORT_SCAN_RESULTS", 475);
    setIcon(Icon.EXPORT_EXCEL);

    setButtons(new ButtonBase[] {createOkButton(), createCancelButton()});
    
    Button brButton = createButton("BTN_BROWSE");
    // The field is read-only, and a click on it fires the browse button.
    TextField dtField = createTextField("", 400, false);
    dtField.setEditable(false);
    dtField.setOnMouseClicked(e -> brButton.fire());

    File dir = AppSettings.getLastDirectory();
    if(dir==null || !dir.exists()) dir = Workspace.getDesktopDir();
    // e.g. a name "Gaps" gives "ScanResults-Gaps <timestamp>.csv", with the colons in the
    // timestamp replaced by dashes because Windows file names reject them.
    String fileName = "ScanResults-" + name;
    fileName += " " + CollectionUtil.replace(CollectionUtil.formatDateTime(System.currentTimeMillis()), ":", "-") + ".csv";
    dtField.setText(new File(dir, fileName).getAbsolutePath());

    HBox box = createHBox(new Node[] {createLabel("LBL_FILE"), dtField, brButton});
    box.setPadding(createInsets(5));
    setContent(box);

    brButton.setOnAction(e -> {
      File file = new File(dtField.getText());
      FileChooser fc = new FileChooser();
      fc.setInitialDirectory(file.getParentFile());
      fc.setTitle(getString("TITLE_CHOOSE_DATA_FILE"));
      fc.getExtensionFilters().add(new ExtensionFilter(getString("MSG_CSV_FILES"), "*.csv", "*.CSV"));
      fc.setInitialFileName(file.getName());
      file = fc.showSaveDialog(this);
      // A null result means the chooser was cancelled, and the current path stays.
      if(file==null) return;
      AppSettings.setLastDirectory(file.getParentFile());
      dtField.setText(file.getAbsolutePath());
    });

    okButton.setOnAction(e -> {
      File file = new File(dtField.getText());
      PrintWriter out = null;
      try {
        // Opening the FileWriter creates or truncates the file before any content is written.
        out = new PrintWriter(new FileWriter(file));
        // Only the visible columns are exported
        List<Column> cols = new ArrayList<>();
        // Columns follow the order of the table's column list. User data that is not a Column
        // causes a ClassCastException, which is handled by the error path below.
        for(Object c : table.getColumns()) {
          TableColumn<?,?> col = (TableColumn<?,?>)c;
          if(!col.isVisible()) continue;
          cols.add((Column)col.getUserData());
        }
        String line = "";
        for(Column col : cols) {
          if(!CollectionUtil.isEmpty(line)) line += ",";
          // Header labels are cleaned, then escaped, and are separated by commas once the line is
          // non-empty.
          line += CollectionUtil.escapeCsv(CollectionUtil.clean(col.getLabel()));
        }
        out.println(line);
        for(Object item : table.getItems()) {
          ScanResult result = (ScanResult)item;
          line = "";
          // Using the index for separators puts exactly one comma between adjacent values,
          // including empty ones.
          for(int i = 0; i < cols.size(); i++) {
            if(i > 0) line += ",";
            line += CollectionUtil.escapeCsv(cols.get(i).getValue(result));
          }
          out.println(line);
        }
        out.flush();
        out.close();
        // PrintWriter records I/O failures instead of throwing them, so this check is the only way
        // a failed write reaches the error message.
        if(out.checkError()) throw new IOException("Error writing " + file);
      }
      catch(Exception ex) {
        // Releases the file handle when an exception interrupted writing.
        if(out!=null) out.close();
        ex.printStackTrace();
        showError("TITLE_E_EXPORT_DATA", ex.getMessage());
        return;
      }
      // The dialog closes only when writing succeeds; on failure it stays open and shows the error.
      closeDialog(false);
    });

  }
  
}
