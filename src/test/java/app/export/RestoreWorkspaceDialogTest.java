package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.component.ProgressListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Restoring an unpacked workspace backup puts its files back into the workspace. */
class RestoreWorkspaceDialogTest {
  @TempDir Path backup;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void restoresTheFilesOfTheBackup() throws Exception {
    // A JSON backup carries every configuration file the restore copies.
    for (String f : new String[] { "trading_hours", "account", "alert_history", "alerts", "order_presets", "orders" })
      Files.writeString(backup.resolve(f + ".json"), "[]");
    Files.writeString(backup.resolve("ofa.json"), "{}");
    Files.writeString(backup.resolve("hurst.json"), "{}");
    Files.writeString(backup.resolve("templates.json"), "[]");
    Files.writeString(backup.resolve("commissions.json"), "[]");
    Files.createDirectories(backup.resolve("strategy_analysis"));
    Files.writeString(backup.resolve("strategy_analysis/Crossover.json"), "{\"name\":\"Crossover\"}");
    // Left over from the workspace before: the restore replaces the folder.
    File oldAnalysis = new File(new File(Workspace.findDir("strategy_analysis"), "strategy_analysis"), "Old.json");
    oldAnalysis.getParentFile().mkdirs();
    Files.writeString(oldAnalysis.toPath(), "{}");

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
    Method restore = RestoreWorkspaceDialog.class.getDeclaredMethod("restoreJsonWorkspace", ProgressListener.class, File.class);
    restore.setAccessible(true);
    restore.invoke(dialog, new ProgressListener() {}, backup.toFile());

    assertEquals("[]", Files.readString(new File(Workspace.findDir("templates.json"), "templates.json").toPath()));
    assertEquals("[]", Files.readString(new File(Workspace.findDir("commissions.json"), "commissions.json").toPath()));
    File restored = new File(Workspace.findDir("strategy_analysis"), "strategy_analysis");
    assertEquals("{\"name\":\"Crossover\"}", Files.readString(new File(restored, "Crossover.json").toPath()));
    assertFalse(oldAnalysis.exists());
  }

  private static void check(RestoreWorkspaceDialog d, String box, boolean selected) throws Exception {
    Field f = RestoreWorkspaceDialog.class.getDeclaredField(box);
    f.setAccessible(true);
    ((CheckBox)f.get(d)).setSelected(selected);
  }
}
