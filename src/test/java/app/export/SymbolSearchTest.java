/*
 * Creates two local instruments and opens the symbol search dialog on the FX thread. It selects
 * one instrument's row and fires OK, then checks that the dialog's selection holds only that
 * instrument.
 */
package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.search.SearchOptions;
import app.search.SymbolSearchDialog;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.MWInstrument;

import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** The symbol search (tool bar, watch list search-add, Manage Instruments) opens without a connection and gives only the instrument picked. */
class SymbolSearchTest {
  @Test
  void givesThePickedInstrumentWithoutAConnection() throws Exception {
    Fx.start();
    MWInstrument a = MWInstrument.create(new MWInstrument("SRCHA", InstrumentType.STOCK, null, "USD"));
    MWInstrument.create(new MWInstrument("SRCHB", InstrumentType.STOCK, null, "USD"));
    List picked = Fx.run(() -> {
      SymbolSearchDialog d = new SymbolSearchDialog(false, new SearchOptions());
      TableView table = (TableView)d.getScene().getRoot().lookup(".table-view");
      // The failure message carries the actual preferred width, so a failing run shows by how much
      // it passed the limit.
      assertTrue(table.getPrefWidth() < 2000, "table width " + table.getPrefWidth());
      table.getSelectionModel().select(a);
      d.getOkButton().fire();
      // The selection is read inside the same FX task, straight after OK fires.
      return d.getSelection();
    });
    assertEquals(List.of(a), picked);
  }
}
