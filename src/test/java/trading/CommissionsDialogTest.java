package trading;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Configure > Edit Commissions saves the rows filled in, rows left empty standing for no commission. */
class CommissionsDialogTest
{
  /** Configure > Edit Commissions with the STOCK row's base and unit costs filled in, then OK. */
  static void saveStock(String base, String unit) throws Exception
  {
    ChartFx.start();
    ChartFx.fx(() -> {
      CommissionsDialog d = new CommissionsDialog();
      d.fields.get(InstrumentType.STOCK.ordinal())[0].setText(base);
      d.fields.get(InstrumentType.STOCK.ordinal())[1].setText(unit);
      d.save();
      return null;
    });
  }

  /** Other tests' stocks pay no commission. */
  @AfterEach
  void clearStockCommission() { Commission.set("STOCK", null); }

  @Test
  void okSavesTheFilledRowsWhenOthersAreEmpty() throws Exception
  {
    saveStock("1.5", "0.01");
    String saved = new String(Files.readAllBytes(new File(Workspace.findDir("commissions.json"), "commissions.json").toPath()), "UTF-8");
    assertTrue(saved.contains("\"STOCK\""), saved);
    assertFalse(saved.contains("\"FUTURE\""), saved);
    Commission.load();
    assertEquals(1.5, Commission.get("STOCK").getBaseCost());
    assertNull(Commission.get("FUTURE"));
  }

  @Test
  void anInstrumentOnTheDefaultCommissionTakesItsTypes() throws Exception
  {
    saveStock("5", "0.10");
    MWInstrument stock = new MWInstrument("COMM1", InstrumentType.STOCK, "NYSE", "USD");
    assertTrue(stock.isUseDefaultCommission());
    assertEquals(15.0, stock.calcCommission(100), 1e-9);
  }
}
