/*
 * Stores two daily bars for a newly created instrument through ServiceHome, then builds an
 * ExportDialog on the FX thread, sets its private file field, all-available check and bar-size
 * combo by reflection, and fires OK. Afterwards it polls the output file until it has two lines
 * and compares them to the expected text.
 */
package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stored daily bars of an instrument are exported as lines of date, prices and volume. */
class ExportDialogTest {
  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void writesTheStoredBarsOfTheInstrument() throws Exception {
    AppSettings.load();
    MWInstrument instr = MWInstrument.create(new MWInstrument("EXPB", InstrumentType.STOCK, null, "USD"));
    BarSize daily = BarSize.getBarSize(1440);
    List<Bar> bars = new ArrayList<>();
    for (int i = 0; i < 2; i++)
      bars.add(new TimedBar(daily, 1704153600000L + i * 86400000L, 11 + i, 9 + i, 10 + i, 10.5f + i, 1000 + i, 0, 0, 0));
    // The bars are stored before the dialog is made, so that the all-available export has them to
    // write.
    ServiceHome.storeBars(instr, bars, true);
    File out = dir.resolve("bars.csv").toFile();

    Fx.run(() -> {
      ExportDialog dialog = new ExportDialog(instr);
      ((TextField)field(dialog, "fileField")).setText(out.getPath());
      ((CheckBox)field(dialog, "allAvailableCheck")).setSelected(true);
      ((ComboBox)field(dialog, "barSizeCombo")).setValue(daily);
      dialog.getOkButton().fire();
      return null;
    });

    List<String> lines = List.of();
    // The export may finish after fire() returns, so the file is re-read up to 100 times, 100 ms
    // apart (about 10 s), and only once it exists.
    for (int i = 0; i < 100 && lines.size() < 2; i++) {
      if (out.exists()) lines = Files.readAllLines(out.toPath());
      if (lines.size() < 2) Thread.sleep(100);
    }
    assertEquals(List.of("20240102,10.0,11.0,9.0,10.5,1000", "20240103,11.0,12.0,10.0,11.5,1001"), lines);
  }

  /**
   * Reads a private field of the dialog by name, since the test has no other way to reach its
   * controls.
   */
  private static Object field(ExportDialog d, String name) throws Exception {
    Field f = ExportDialog.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(d);
  }
}
