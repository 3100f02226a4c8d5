/*
 * Checks the repository settings dialog in three ways: its placement on screen, an export into a
 * new folder, and an import from a folder holding only windows.xml. ChartFx.fx runs a block on the
 * FX thread and returns its value, while ChartFx.waitFor polls from the test thread. The export
 * test fires OK through Platform.runLater, keeping the test thread free to answer the message
 * pane. The import test calls the private importData by reflection with a ProgressDialog.
 */
package ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.TimeZone;

import app.chart.ChartFx;

import com.melsanex.platform.databean.MFrameInfo;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.service.ServiceHome;

import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Screen;

import org.junit.jupiter.api.Test;

/** Configure > Repository settings. */
class RepositoryDialogTest
{
  @Test
  void theDialogStacksItsPartsInAColumnThatFitsTheScreen() throws Exception
  {
    ChartFx.start();
    // The workspace the start opened
    ServiceHome.setWorkspace(Workspace.current());
    double[] v = ChartFx.fx(() -> {
      RepositoryDialog d = new RepositoryDialog();
      d.show();
      ListView sources = (ListView)d.getScene().lookup(".list-view");
      Bounds list = sources.localToScene(sources.getBoundsInLocal());
      // Read before close: the window's x and width, then the list's top and left in scene
      // coordinates.
      double[] r = { d.getX(), d.getWidth(), list.getMinY(), list.getMinX() };
      d.close();
      return r;
    });
    // On the screen, and the sources list at the left of the column, below the parts above it
    Rectangle2D screen = ChartFx.fx(() -> Screen.getPrimary().getVisualBounds());
    // The window must lie horizontally inside the primary screen's visual bounds.
    assertTrue(v[0] >= screen.getMinX() && v[0] + v[1] <= screen.getMaxX(), v[0] + " + " + v[1]);
    // A left under 50 puts the list at the left of the column, and a top over 150 puts it below
    // the parts above it.
    assertTrue(v[3] < 50 && v[2] > 150, v[3] + ", " + v[2]);
  }

  /** OK with a new folder exports the workspace into it; the preferences' export holds the user's trading hours. */
  @Test
  void theExportOfANewRepositoryHoldsTheTradingHours() throws Exception
  {
    ChartFx.start();
    ServiceHome.setWorkspace(Workspace.current());
    // Registers trading hours named EXPORTED, the name later looked for in the exported file.
    TradingHours.register(new TradingHours("EXPORTED", "Exported", TimeZone.getTimeZone("America/New_York"), 660, 780, 660, 780, false));
    File repo = Files.createTempDirectory("repo").toFile();
    RepositoryDialog d = ChartFx.fx(() -> {
      RepositoryDialog r = new RepositoryDialog();
      r.show();
      ((CheckBox)r.getScene().lookup(".check-box")).setSelected(false);
      ((TextField)r.getScene().lookup(".text-field")).setText(repo.getPath());
      // The preferences box is the one whose text equals LBL_REPOSITORY_INCLUDE_PREFERENCES; the
      // first box found was unchecked just above.
      r.getScene().getRoot().lookupAll(".check-box").forEach(n -> { if ("LBL_REPOSITORY_INCLUDE_PREFERENCES".equals(((CheckBox)n).getText())) ((CheckBox)n).setSelected(true); });
      // Called after the programmatic changes, so the enabled state matches the new folder and
      // boxes before OK is fired.
      r.refreshEnabledState();
      return r;
    });
    // Not waited for: OK waits for the export and its message
    Platform.runLater(() -> d.getOkButton().fire());
    // Its message once the export is done: OK, and the dialog closes
    ChartFx.waitFor(() -> d.getScene().getRoot().lookupAll("*").stream().anyMatch(n -> n instanceof MessagePane));
    // Presses OK on each MessagePane found, which lets the dialog close.
    ChartFx.fx(() -> { d.getScene().getRoot().lookupAll("*").forEach(n -> { if (n instanceof MessagePane) ((MessagePane)n).getOkButton().fire(); }); return null; });
    ChartFx.waitFor(() -> !d.isShowing());
    File f = new File(repo, "config/trading_hours.json");
    // Cleanup runs before the assert, so a failed check still leaves the workspace without the
    // repository folder and without the EXPORTED hours.
    Workspace.current().setRepoDir(null);
    TradingHours.get("EXPORTED").delete();
    // The export must hold config/trading_hours.json under the folder, containing EXPORTED; the
    // message shows whether the file exists at all.
    assertTrue(f.isFile() && new String(Files.readAllBytes(f.toPath())).contains("EXPORTED"), f + " " + f.exists());
  }

  /** The import OK runs for a repository holding only the older windows.xml: its frames are the ones registered and loaded. */
  @Test
  void anImportOfTheOlderWindowLayoutRestoresItsFrames() throws Exception
  {
    ChartFx.start();
    ServiceHome.setWorkspace(Workspace.current());
    File repo = Files.createTempDirectory("repo").toFile();
    new File(repo, "config").mkdirs();
    // A single frame entry named Old is the repository's only content.
    Files.write(new File(repo, "config/windows.xml").toPath(), "<windows><frame type=\"CHART\" name=\"Old\" open=\"false\"/></windows>".getBytes());
    RepositoryDialog d = ChartFx.fx(() -> {
      RepositoryDialog r = new RepositoryDialog();
      // Every field whose name starts with include is cast to a CheckBox, and only
      // includeWindowsBox is left selected, so the import reads the window layout alone.
      for (Field f : RepositoryDialog.class.getDeclaredFields()) {
        f.setAccessible(true);
        if (f.getName().startsWith("include")) ((CheckBox)f.get(r)).setSelected(f.getName().equals("includeWindowsBox"));
      }
      Field dir = RepositoryDialog.class.getDeclaredField("repoDirField");
      dir.setAccessible(true);
      ((TextField)dir.get(r)).setText(repo.getPath());
      return r;
    });
    Method importData = RepositoryDialog.class.getDeclaredMethod("importData", ProgressDialog.class);
    importData.setAccessible(true);
    // The ProgressDialog is built on the FX thread, while importData itself is invoked on the test
    // thread.
    importData.invoke(d, ChartFx.fx(() -> new ProgressDialog(10)));
    // Exactly one frame, Old, must be registered after the import.
    assertEquals("[Old]", MFrameInfo.getMFrames().stream().map(MFrameInfo::getName).toList().toString());
    // Removes the frames so later tests start without them.
    MFrameInfo.removeAll();
  }
}
