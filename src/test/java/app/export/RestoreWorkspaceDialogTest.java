package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.MWInstrument;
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

    File zip = dir.resolve("backup.zip").toFile();
    Method write = Class.forName("dialogs.BackupDialog").getDeclaredMethod("write", Workspace.class, File.class);
    write.setAccessible(true);
    write.invoke(null, Workspace.current(), zip);

    // The workspace changes after the backup: the restore brings back what the backup holds.
    MWInstrument.remove(MWInstrument.get("RSTR"));
    assertNull(MWInstrument.get("RSTR"));
    File later = new File(analyses, "Later.json");
    Files.writeString(later.toPath(), "{}");
    Files.writeString(new File(config, "commissions.json").toPath(), "[{}]");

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

    assertNotNull(MWInstrument.get("RSTR"));
    assertEquals("[]", Files.readString(new File(config, "commissions.json").toPath()));
    assertEquals("{\"name\":\"Crossover\"}", Files.readString(new File(analyses, "Crossover.json").toPath()));
    assertFalse(later.exists());
  }

  private static void check(RestoreWorkspaceDialog d, String box, boolean selected) throws Exception {
    Field f = RestoreWorkspaceDialog.class.getDeclaredField(box);
    f.setAccessible(true);
    ((CheckBox)f.get(d)).setSelected(selected);
  }
}
