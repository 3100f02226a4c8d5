/*
 * Zips the workspace's config and analysis folders to a path the user picks. The default path is
 * in the home folder, named from the workspace name and today's date. backup calls saveAll first
 * and then write, which walks each folder recursively and stores every file under an entry named
 * from the folder's path. An IOException is shown as an error and leaves the dialog open.
 */
package dialogs;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Saves the workspace and writes it to a zip file that RestoreWorkspaceDialog reads back: the
 * workspace's config folder (its CSV and JSON files and strategy analyses) and analysis folder
 * under their names.
 */
public class BackupDialog extends BaseDialog
{
  static final String[] FOLDERS = { "config", "analysis" };

  final TextField fileField;

  public BackupDialog()
  {
    super(false);
    setTitle(getString("TITLE_BACKUP_WORKSPACE"));
    setIcon(Icon.SAVE_ALL);
    // The yyyy-MM-dd pattern makes backups of different days sort by date; the same name is
    // offered again in the file chooser.
    String name = workspace().getName() + " " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip";
    fileField = createTextField(new File(System.getProperty("user.home"), name).getPath(), 350, true);
    Button browse = createButton("BTN_BROWSE", e ->
    {
      FileChooser fc = new FileChooser();
      fc.setInitialFileName(name);
      fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(getString("LBL_BACKUP_FILES"), "*.zip"));
      File f = fc.showSaveDialog(this);
      if (f != null) fileField.setText(f.getPath());
    });
    getGridPane().addRow(0, createLabel("LBL_FILE"), fileField, browse);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> backup()), createCancelButton() });
  }

  /**
   * Uses the service's workspace and falls back to Workspace.current() when the service has none.
   */
  static Workspace workspace() { return ServiceHome.getWorkspace() != null ? ServiceHome.getWorkspace() : Workspace.current(); }

  void backup()
  {
    File target = new File(CollectionUtil.trim(fileField.getText()));
    try
    {
      // saveAll runs before the zip is written, so whatever it writes to the workspace's files is
      // included.
      GlobalActions.saveAll();
      write(workspace(), target);
      showInfoDialog("TITLE_BACKUP_WORKSPACE", localize("MSG_BACKUP_WRITTEN", target.getPath()));
      closeDialog(false);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      showErrorMessage("TITLE_BACKUP_ERROR", localize("MSG_BACKUP_ERROR", ex.getMessage()));
    }
  }

  static void write(Workspace ws, File target) throws IOException
  {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target)))
    {
      for (String folder : FOLDERS) addDir(zip, new File(ws.getDir(), folder), folder);
    }
  }

  private static void addDir(ZipOutputStream zip, File dir, String path) throws IOException
  {
    File[] files = dir.listFiles();
    // listFiles returns null for a missing folder, which then adds no entries instead of failing
    // the backup.
    if (files == null) return;
    for (File f : files)
    {
      // Entry names are built with forward slashes, as zip paths use, so a file keeps its folder
      // path, e.g. config/sub/x.csv.
      if (f.isDirectory()) addDir(zip, f, path + "/" + f.getName());
      else add(zip, f, path + "/" + f.getName());
    }
  }

  private static void add(ZipOutputStream zip, File f, String name) throws IOException
  {
    zip.putNextEntry(new ZipEntry(name));
    // Each file is read wholly into memory before it is written to its entry.
    zip.write(Files.readAllBytes(f.toPath()));
    zip.closeEntry();
  }
}
