/*
 * Drives the general order presets dialog on the JavaFX thread: it sets quantity, stop offset and
 * order type, then presses the dialog's default button, and checks that the values survive a
 * restart. The restart is imitated by resetting the in-memory default preset with startingPreset
 * and then calling OrderPresetDirectory.load. The asserted values can therefore only come from
 * what the OK press saved. The after-each hook resets the preset and saves it, so the stored
 * presets hold the starting values again for other tests.
 */
package trading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.chart.ChartFx;
import app.order.OrderPresetDirectory;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Configure > Edit General Order Presets. */
class OrderPresetsDialogTest
{
  /** The general preset as the program starts. */
  static void startingPreset()
  {
    // Changes the shared default preset object in place, setting quantity 1, LMT and stop offset
    // 10, which the load below must overwrite.
    OrderPreset p = OrderPreset.getDefault();
    p.setQuantity(1);
    p.setOrderType(OrderType.LMT);
    p.setStopOffset(10);
  }

  /** Other tests read the starting preset. */
  @AfterEach
  void saveStartingPreset()
  {
    startingPreset();
    // Without this save, the stored presets would keep quantity 7, STP and offset 6 from the test.
    OrderPresetDirectory.save();
  }

  @Test
  void theGeneralPresetIsSavedAndAfterARestartGivenToAnInstrumentWithoutItsOwn() throws Exception
  {
    ChartFx.start();
    ServiceHome.setWorkspace(Workspace.current());
    // Quantity 7, STP, stop offset 6, OK
    ChartFx.fx(() -> {
      OrderPresetsDialog d = new OrderPresetsDialog();
      d.show();
      // Spinners are picked by their position in lookup order: index 0 gets the quantity 7 and
      // index 2 the stop offset 6 asserted below.
      List<Node> spinners = new ArrayList<>(d.getScene().getRoot().lookupAll(".spinner"));
      ((Spinner)spinners.get(0)).getValueFactory().setValue(7);
      ((Spinner)spinners.get(2)).getValueFactory().setValue(6);
      ((ComboBox)d.getScene().getRoot().lookup(".combo-box")).setValue(OrderType.STP);
      // Fires whichever button is marked default, so the save runs inside that button's handler on
      // the FX thread.
      for (Node b : d.getScene().getRoot().lookupAll(".button")) if (((Button)b).isDefaultButton()) ((Button)b).fire();
      return null;
    });
    // A restart: the preset the program starts with, then the saved presets read
    startingPreset();
    OrderPresetDirectory.load();
    MWInstrument stock = new MWInstrument("PRESET1", InstrumentType.STOCK, "NYSE", "USD");
    OrderPreset p = stock.getOrderPreset();
    // Quantity is read from the instrument's default quantity, not from the preset, so this also
    // checks how a new instrument without its own preset takes the general one.
    assertEquals(List.of(7, OrderType.STP, 6), List.of(stock.getDefaultQuantity(), p.getOrderType(), p.getStopOffset()));
  }
}
