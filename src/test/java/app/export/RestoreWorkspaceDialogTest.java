package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.chart.ChartFx;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.component.ProgressListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A workspace backup written by the backup dialog puts its instruments and files back when it is restored. */
class RestoreWorkspaceDialogTest {
  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void restoresTheWorkspaceOfItsBackup() throws Exception {
    MWInstrument.create(new MWInstrument("RSTR", InstrumentType.STOCK, null, "USD"));
    MWInstrument.save();
    File config = Workspace.current().getConfigDir();
    File analyses = new File(config, "strategy_analysis");
    analyses.mkdirs();
    Files.writeString(new File(analyses, "Crossover.json").toPath(), "{\"name\":\"Crossover\"}");
    Files.writeString(new File(config, "commissions.json").toPath(), "[]");

    File zip = backup();

    // The workspace changes after the backup: the restore brings back what the backup holds.
    MWInstrument.remove(MWInstrument.get("RSTR"));
    assertNull(MWInstrument.get("RSTR"));
    File later = new File(analyses, "Later.json");
    Files.writeString(later.toPath(), "{}");
    Files.writeString(new File(config, "commissions.json").toPath(), "[{}]");

    restore(zip);

    assertNotNull(MWInstrument.get("RSTR"));
    assertEquals("[]", Files.readString(new File(config, "commissions.json").toPath()));
    assertEquals("{\"name\":\"Crossover\"}", Files.readString(new File(analyses, "Crossover.json").toPath()));
    assertFalse(later.exists());
  }

  @Test
  void aRestoreBringsBackTheAnalyses() throws Exception {
    MWInstrument instr = MWInstrument.create(new MWInstrument("RSTA", InstrumentType.STOCK, null, "USD"));
    MWInstrument.save();
    for (String name : new String[] { "Waves", "Levels" }) {
      Analysis a = new Analysis(name, instr);
      a.setData("{\"name\":\"" + name + "\"}");
      AnalysisDirectory.write(a, true);
    }
    File zip = backup();
    // Restored where the instrument has no analysis folder, as in another workspace
    CollectionUtil.deleteDir(instr.getAnalysisDirectory());
    restore(zip);
    assertEquals(List.of("Levels", "Waves"), AnalysisDirectory.getNames(instr));
    assertEquals("{\"name\":\"Waves\"}", AnalysisDirectory.load(instr, "Waves").getData());
  }

  /** Restore of a text file named .zip shows the dialog's message that it is no backup, and asks nothing before it. */
  @Test
  void aFileThatIsNoBackupIsRefused() throws Exception {
    File text = dir.resolve("notes.zip").toFile();
    Files.writeString(text.toPath(), "no backup\n");
    RestoreWorkspaceDialog d = Fx.run(() -> {
      RestoreWorkspaceDialog w = new RestoreWorkspaceDialog();
      w.show();
      ((TextField)w.getScene().getRoot().lookup(".text-field")).setText(text.getPath());
      return w;
    });
    Platform.runLater(() -> d.getOkButton().fire()); // BTN_RESTORE, not waited for: it waits on the restore's progress
    Node[] shown = new Node[1]; // the first message: an alert's pane, or a message pane over the dialog
    ChartFx.waitFor(() -> {
      for (Window w : Window.getWindows())
        for (Node n : w.getScene().getRoot().lookupAll("*")) if (n instanceof DialogPane || n instanceof MessagePane) shown[0] = n;
      return shown[0] != null;
    });
    String title = Fx.run(() -> {
      Node n = shown[0];
      String t = n instanceof DialogPane ? ((DialogPane)n).getHeaderText() : ((Label)n.lookup(".popup-pane-title")).getText();
      for (Node b : n.lookupAll(".button")) if (List.of("OK", "BTN_OK", "BTN_NO").contains(((Button)b).getText())) ((Button)b).fire();
      return t;
    });
    assertEquals("TITLE_INVALID_BACKUP_FILE", title);
  }

  /** The current workspace's backup, as the backup dialog writes it. */
  private File backup() throws Exception {
    File zip = dir.resolve("backup.zip").toFile();
    Method write = Class.forName("dialogs.BackupDialog").getDeclaredMethod("write", Workspace.class, File.class);
    write.setAccessible(true);
    write.invoke(null, Workspace.current(), zip);
    return zip;
  }

  /** The backup unzipped and restored, as File > RESTORE does it, with the strategy analyses and without deleting others. */
  private void restore(File zip) throws Exception {
    File unzipped = dir.resolve("unzipped").toFile();
    CollectionUtil.unzip(zip, unzipped);
    RestoreWorkspaceDialog dialog = Fx.run(() -> {
      RestoreWorkspaceDialog d = new RestoreWorkspaceDialog();
      check(d, "windowsBox", false);
      check(d, "preferencesBox", false);
      check(d, "watchlistsBox", false);
      check(d, "scansBox", false);
      check(d, "strategyAnalysesBox", true);
      check(d, "deleteAnalysesBox", false);
      return d;
    });
    // The layout the backup dialog writes: the workspace's config folder under its name.
    assertNotNull(new File(unzipped, "config").listFiles());
    Method restore = RestoreWorkspaceDialog.class.getDeclaredMethod("restoreCsvWorkspace", ProgressListener.class, File.class);
    restore.setAccessible(true);
    restore.invoke(dialog, new ProgressListener() {}, unzipped);
  }

  private static void check(RestoreWorkspaceDialog d, String box, boolean selected) throws Exception {
    Field f = RestoreWorkspaceDialog.class.getDeclaredField(box);
    f.setAccessible(true);
    ((CheckBox)f.get(d)).setSelected(selected);
  }
}
