/*
 * Collects data file paths in a list, then imports instruments from each file on a background task
 * while a progress dialog is shown. Add opens a multi-file chooser and skips paths already listed;
 * Remove drops the selected entries; an updater keeps both buttons in step with the list. After
 * the dialog closes, the caller reads the result from getImportedInstruments.
 */
package app.export;

import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.ui.component.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ImportInstrumentsDialog extends BaseDialog {
  @SuppressWarnings("rawtypes")
  private ListView fileList;
  private List importedInstruments;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ImportInstrumentsDialog() {
    this.setTitle(localize("TITLE_IMPORT_INSTRUMENTS"));
    this.setIcon(Icon.DATABASE_PLUS);
    this.setMessage("MSG_IMPORT_INSTRUMENTS", 600);

    this.setButtons(
        createActionButton("BTN_IMPORT", false, e -> {
          doImport3();
          closeDialog(false);
        }),
        createCancelButton()
        );

    fileList = createListView(true);
    fileList.setPrefHeight(heightFor(200));
    Button addBtn = createToolButton("BTN_ADD", false, e -> {
      // Starts the chooser in the saved default directory, falling back to the user's home
      // directory from Swing's FileSystemView when none is saved or it is gone.
      var dir = AppSettings.getDefaultDirectory();
      if (dir == null || !dir.exists())
        dir = javax.swing.filechooser.FileSystemView.getFileSystemView().getHomeDirectory();

      var chooser = new FileChooser();
      if (dir != null && dir.isDirectory() && dir.exists())
        chooser.setInitialDirectory(dir);

      chooser.setTitle(localize("TITLE_CHOOSE_DATA_FILES"));
      var filter = new ExtensionFilter(localize("LBL_DATA_FILES"), "*.txt", "*.TXT", "*.csv", "*.CSV", "*.prn", "*.PRN");
      chooser.getExtensionFilters().add(filter);

      var files = chooser.showOpenMultipleDialog(this);
      if (CollectionUtil.isEmpty(files)) return;
      for (var file : files) {
        // Every chosen file's folder is stored in both directory settings; files from one chooser
        // share a folder, so the stored value is the same.
        AppSettings.setDefaultDirectory(file.getParentFile());
        AppSettings.setDefaultDir(file.getParentFile());
        if (!fileList.getItems().contains(file.getPath()))
          fileList.getItems().add(file.getPath());
      }
      updateOkState();
    });

    Button removeBtn = createToolButton("BTN_REMOVE", true, e -> {
      // The selection is copied first because the selected-items list is a live view that changes
      // while items are removed.
      ArrayList selected = new ArrayList(fileList.getSelectionModel().getSelectedItems());
      fileList.getItems().removeAll(selected);
      fileList.getSelectionModel().clearSelection();
      updateOkState();
    });

    var vbox = createVBox(createSectionLabel("LBL_DATA_FILES"), fileList);
    HBox.setHgrow(vbox, Priority.ALWAYS);

    var main = createVBox(
        createHBox(
            vbox,
            createButtonBar(addBtn, removeBtn)
            )
        );

    this.setContent(main);

    // A double-click anywhere on the list acts like Add.
    fileList.setOnMouseClicked(e -> {
      if (UIUtil.isDoubleClick(e))
        addBtn.fire();
    });

    // Remove is disabled while nothing is selected and Import while the list is empty.
    addUpdater(() -> {
      removeBtn.setDisable(CollectionUtil.isEmpty(fileList.getSelectionModel().getSelectedItems()));
      okButton.setDisable(fileList.getItems().size() == 0);
    });

    this.setInitialFocus(addBtn);
  }

  /**
   * Null until an import has run; filled by the background task.
   */
  public List getImportedInstruments() { return importedInstruments; }

  @SuppressWarnings("unchecked")
  private void doImport3() {
    var files = new ArrayList<File>();

    for (var name : ((List<String>)fileList.getItems())) {
      var file = new File(name);
      // Missing files are logged and skipped, so they neither count toward progress nor stop the
      // import.
      if (!file.exists()) {
        CollectionUtil.logger.warning("ImportInstrumentsDialog::doImport() file does not exist: " + name);
        continue;
      }
      files.add(file);
    }

    // The progress range allows ten units per existing file.
    var dlg = new ProgressDialog("TITLE_IMPORTING_INSTRUMENTS", files.size() * 10);
    dlg.setIcon(Icon.IMPORT_DATA);

    // A fresh list is made for each run. A failing file shows an error and the loop goes on with
    // the next one; finish is called after the last file.
    CommonContext.addTask(() -> {
      importedInstruments = new ArrayList();
      for (var file : files) {
        try {
          BarSizeUtil.importInstruments(dlg, file, importedInstruments);
        }
        catch (Exception e) {
          showError("TITLE_E_IMPORT_INSTRUMENTS", localize("MSG_E_IMPORT_INSTRUMENTS", e.getMessage()));
        }
      }
      dlg.finish();
    });
    // doImport3 returns only after showAndWait returns, so the Import handler closes this dialog
    // only afterwards.
    dlg.showAndWait();
  }

}
