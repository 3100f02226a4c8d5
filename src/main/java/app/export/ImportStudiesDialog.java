/*
 * Collects study jar paths in a list, copies each jar into the first configured extension
 * directory, then reloads all studies. Add opens a multi-file chooser and skips paths already
 * listed; Remove drops the selected entries; an updater keeps both buttons in step with the list.
 */
package app.export;

import app.selsarix.StudyFactory;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.AppSettings;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ImportStudiesDialog extends BaseDialog {
  @SuppressWarnings("rawtypes")
  private ListView jarList;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ImportStudiesDialog() {
    super(true);
    this.setTitle(localize("TITLE_IMPORT_STUDIES"));
    this.setMessage("MSG_IMPORT_STUDIES", 550);
    this.setIcon(Icon.STUDY);

    this.setButtons(
        createActionButton("BTN_IMPORT", false, e -> {
          doImport4();
          closeDialog(false);
        }),
        createCancelButton()
        );

    // The handler reads jarList, which is assigned below; this works because it runs only on a
    // click, after the constructor has finished.
    Button addBtn = createToolButton("BTN_ADD", false, e -> {
      var dir = AppSettings.getDefaultDirectory();
      if (dir == null || !dir.exists())
        dir = javax.swing.filechooser.FileSystemView.getFileSystemView().getHomeDirectory();

      var chooser = new FileChooser();
      if (dir != null && dir.isDirectory() && dir.exists())
        chooser.setInitialDirectory(dir);

      chooser.setTitle(localize("TITLE_CHOOSE_JAR_FILES"));
      var filter = new ExtensionFilter(localize("MSG_JAR_FILES"), "*.jar", "*.JAR");
      chooser.getExtensionFilters().add(filter);

      var files = chooser.showOpenMultipleDialog(this);
      if (CollectionUtil.isEmpty(files)) return;
      for (var file : files) {
        AppSettings.setDefaultDirectory(file.getParentFile());
        AppSettings.setDefaultDir(file.getParentFile());
        if (!jarList.getItems().contains(file.getPath()))
          jarList.getItems().add(file.getPath());
      }
      updateOkState();
    });

    Button removeBtn = createToolButton("BTN_REMOVE", true, e -> {
      ArrayList selected = new ArrayList(jarList.getSelectionModel().getSelectedItems());
      jarList.getItems().removeAll(selected);
      jarList.getSelectionModel().clearSelection();
      updateOkState();
    });

    jarList = createListView(true);
    jarList.setOnMouseClicked(e -> {
      // Any click on an empty list opens the chooser; on a filled list only a double-click does.
      if (CollectionUtil.isEmpty(jarList.getItems()) || UIUtil.isDoubleClick(e))
        addBtn.fire();
    });
    jarList.setPrefHeight(heightFor(200));

    var vbox = createVBox(createSectionLabel("LBL_JAR_FILES"), jarList);
    HBox.setHgrow(vbox, Priority.ALWAYS);

    var main = createVBox(
        createHBox(
            vbox,
            createButtonBar(addBtn, removeBtn)
            )
        );

    this.setContent(main);

    addUpdater(() -> {
      removeBtn.setDisable(CollectionUtil.isEmpty(jarList.getSelectionModel().getSelectedItems()));
      okButton.setDisable(jarList.getItems().size() == 0);
    });

    this.setInitialFocus(addBtn);
  }

  private void doImport4() {
    // The destination is the first extension directory. With none configured, nothing is copied
    // and studies are not reloaded; a missing directory is created.
    File file = null;
    if (!CollectionUtil.isEmpty(AppSettings.getExtensionDirs()))
      file = (File)AppSettings.getExtensionDirs().get(0);
    if (file == null) return;
    if (!file.exists()) file.mkdirs();

    for (var item : jarList.getItems()) {
      String filename = (String)item;
      File jarFile = new File(filename);
      if (!jarFile.exists()) {
        CollectionUtil.logger.warning("ImportStudiesDialogFX::doImport() file does not exist: "+filename);
        continue;
      }

      try {
        File location = new File(file, jarFile.getName());
        // A jar already in the destination is skipped, since deleting the destination below would
        // delete the source itself.
        if (location.equals(jarFile)) {
          CollectionUtil.logger.warning("ImportStudiesDialogFX::doImport() source and destination file are the same: "+filename);
          continue;
        }
        // An existing jar of the same name is deleted before copying, so the new jar replaces it.
        if (location.exists()) location.delete();
        CollectionUtil.copyFile(jarFile, location);
      }
      catch (Exception e) {
        showError(localize("TITLE_E_IMPORT_JAR", jarFile.getName()), localize("MSG_E_IMPORT_JAR", jarFile.getName(), e.getMessage()));
        e.printStackTrace();
        // The first failing copy shows an error and ends the import, leaving later jars uncopied
        // and studies not reloaded.
        return;
      }
    }

    // Runs only after every listed jar has been handled without error.
    StudyFactory.loadAll(true);
  }

}
