/*
 * Puts two trades in a table whose six columns each carry a Column as user data, hides the sixth
 * (commission) column, and fires OK on an ExportTradeHistoryDialog. It then expects exactly one
 * TradeHistory*.csv in the temp folder and checks that its header and two data rows match the
 * trades' getters. The rows are split by the local quote-aware fields splitter.
 */
package app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.columns.Column;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradeHistory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The visible columns of a trade history table are written to a CSV file that reads back equal. */
class ExportTradeHistoryDialogTest {
  @TempDir Path dir;

  @BeforeAll
  static void start() throws Exception { Fx.start(); }

  @Test
  void writesTheVisibleColumnsOfEveryTrade() throws Exception {
    MWInstrument instr = new MWInstrument("EXTH", InstrumentType.STOCK, null, "USD");
    long t1 = 1704200400000L, t2 = 1704286800000L;
    List<TradeHistory> trades = List.of(
        new TradeHistory(instr, "k1", "u", "acc", "p1", null, "A1", t1, "NYSE", OrderAction.BUY, 5, 101.25f, 1.0, true, 0),
        new TradeHistory(instr, "k2", "u", "acc", "p1", "k1", "A2", t2, "NYSE", OrderAction.SELL, 5, 103.5f, 1.0, false, 11.25));
    // The test looks for the written file in this default folder, so pointing it at the temp
    // directory keeps the search to one fresh file.
    AppSettings.setDefaultDir(dir.toFile());

    Fx.run(() -> {
      TableView table = new TableView();
      // Each column's user data is a Column built from its id, and the expected header shows the
      // export takes its titles from there: "orderId" is written as "Order Id".
      for (String id : new String[] {"orderId", "execTime", "action", "quantity", "price", "commission"}) {
        TableColumn col = new TableColumn(id);
        col.setUserData(new Column(id, 80, SwingConstants.LEFT));
        table.getColumns().add(col);
      }
      ((TableColumn)table.getColumns().get(5)).setVisible(false);
      table.getItems().setAll(trades);
      new ExportTradeHistoryDialog(table).getOkButton().fire();
      return null;
    });

    File[] written = dir.toFile().listFiles((d, name) -> name.startsWith("TradeHistory") && name.endsWith(".csv"));
    assertEquals(1, written.length);
    List<String> lines = Files.readAllLines(written[0].toPath());
    assertEquals(3, lines.size());
    // Only five titles are expected, because the column at index 5 was hidden before the export.
    assertEquals(List.of("Order Id", "Exec Time", "Action", "Quantity", "Price"), fields(lines.get(0)));
    for (int i = 0; i < 2; i++) {
      TradeHistory trade = trades.get(i);
      List<String> row = fields(lines.get(i + 1));
      assertEquals(trade.getOrderId(), row.get(0));
      // The time is compared in the app's time zone, because that is how the export's text is
      // expected to be formatted.
      assertEquals(CollectionUtil.formatDateTime(trade.getExecTime(), AppSettings.getTimeZone()), row.get(1));
      assertEquals(trade.getAction().toString(), row.get(2));
      assertEquals(trade.getQuantity(), Integer.parseInt(row.get(3)));
      assertEquals(trade.getPrice(), Float.parseFloat(row.get(4)));
    }
  }

  /** The fields of a CSV line whose fields are all quoted */
  private static List<String> fields(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      // Inside quotes, a doubled quote stands for one literal quote: "a""b" gives a"b, and the
      // second quote is skipped.
      if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { field.append('"'); i++; }
      else if (c == '"') quoted = !quoted;
      else if (c == ',' && !quoted) { fields.add(field.toString()); field.setLength(0); }
      else field.append(c);
    }
    // The last field has no comma after it, so it is added after the loop; an empty line gives one
    // empty field.
    fields.add(field.toString());
    return fields;
  }
}
