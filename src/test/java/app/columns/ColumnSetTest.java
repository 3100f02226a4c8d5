/*
 * Tests that a ColumnSet builds a TableView's columns from column definitions: their values, their
 * cell text and styles, their sort order and a saved layout read back. Each test applies a set to
 * a fresh table, adds items, and reads a column either through its cell observable value or
 * through a cell made by cellOf, which wires a cell to a row the way the table does. startFx
 * brings JavaFX up once for the class. onFx waits until the FX queue has run what tickers and
 * accounts posted to it, so their updates have landed before a value is read.
 */
package app.columns;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.JsonSupport;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.TickType;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ColumnSetTest
{
  /**
   * Platform.startup throws IllegalStateException when the toolkit is already running, for example
   * after another test class in the same JVM, so that exception is ignored. setImplicitExit(false)
   * keeps the FX thread alive after the last window of a test closes, so later tests can still
   * post to it.
   */
  @BeforeAll
  static void startFx()
  {
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    Platform.setImplicitExit(false);
  }

  /** The text the table shows in a column for a row, through the column's own cell. */
  static String textOf(TableView table, int column, int index)
  {
    return cellOf(table, column, index).getText();
  }

  /** The column's own cell showing a row of the table. */
  public static TableCell cellOf(TableView table, int column, int index)
  {
    // The cell comes from the column's own factory, so it shows the text and style classes the
    // table would show. updateIndex is called last because it is the call that makes the cell read
    // its value, and that needs the table, column and row already set.
    TableColumn tc=(TableColumn)table.getColumns().get(column);
    TableRow row=new TableRow();
    row.updateTableView(table);
    row.updateIndex(index);
    TableCell cell=(TableCell)tc.getCellFactory().call(tc);
    cell.updateTableView(table);
    cell.updateTableColumn(tc);
    cell.updateTableRow(row);
    cell.updateIndex(index);
    return cell;
  }

  static void onFx() throws InterruptedException
  {
    // runLater runs its tasks in order, so once this countdown runs, every task posted before it
    // has run too. The assertion fails if the FX thread does not get to it within 5 seconds.
    CountDownLatch done=new CountDownLatch(1);
    Platform.runLater(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  @Test
  void aColumnSetShowsAnInstrumentsFieldsAsItsColumnsDefine()
  {
    MWInstrument option=new MWInstrument("XYZ1", Enums.InstrumentType.OPTION, "CBOE", "USD");
    option.setDescription("XYZ Jan 100 Call");
    option.setStrikePrice(100.5);
    Date expiry=new Date(1737072000000L);
    option.setExpiryDate(expiry);

    TableView table=new TableView();
    // The columns appear in the order given, so index 2 is STRIKE_PRICE and index 3 is
    // EXPIRY_DATE.
    new ColumnSet(SymbolColumns.SYMBOL, SymbolColumns.DESCRIPTION, SymbolColumns.STRIKE_PRICE, SymbolColumns.EXPIRY_DATE).apply(table);
    table.getItems().add(option);

    assertEquals(4, table.getColumns().size());
    TableColumn strike=(TableColumn)table.getColumns().get(2);
    // Each TableColumn keeps its Column definition as user data; the layout tests below read ids
    // back through it.
    assertSame(SymbolColumns.STRIKE_PRICE, strike.getUserData());
    assertEquals(90, strike.getPrefWidth());
    // The observable value carries the raw double 100.5, while the cell below shows it as the text
    // "100.5".
    assertEquals(100.5, strike.getCellObservableValue(option).getValue());

    assertEquals("XYZ1", textOf(table, 0, 0));
    assertEquals("XYZ Jan 100 Call", textOf(table, 1, 0));
    assertEquals("100.5", textOf(table, 2, 0));
    // The expected text comes from the same formatter, so the check does not depend on a
    // written-out date.
    assertEquals(CollectionUtil.formatDate(expiry), textOf(table, 3, 0));
  }

  @Test
  void aQuoteCellFollowsItsTickerUntilTheTableLetsItGo() throws Exception
  {
    MWInstrument instr=new MWInstrument("COLS2", Enums.InstrumentType.STOCK, "NYSE", "USD");
    LiveTicker ticker=LiveTicker.get(instr);
    TableView table=new TableView();
    new ColumnSet(QuoteFields.BID_PRICE).apply(table);
    TableColumn bid=(TableColumn)table.getColumns().get(0);
    table.getItems().add(ticker);

    // Before any tick the bid cell's text is empty, not a zero.
    assertEquals("", textOf(table, 0, 0), "no quote yet shows nothing");
    // The observable value is taken once and kept, so the later checks show whether this same
    // value follows the ticker.
    ObservableValue value=bid.getCellObservableValue(ticker);
    ticker.update(TickType.BID_PRICE, 99.5f);
    // The tick reaches the value through the FX thread, so the test waits for the FX queue before
    // reading it.
    onFx();
    assertEquals(99.5f, ((Number)value.getValue()).floatValue(), 1e-6);

    // Once the column factory detaches the ticker, the tick of 98 below leaves the kept value at
    // 99.5.
    QuoteFields.BID_PRICE.getColumnFactory().detach(ticker);
    ticker.update(TickType.BID_PRICE, 98f);
    onFx();
    assertEquals(99.5f, ((Number)value.getValue()).floatValue(), 1e-6, "a ticker let go is no longer followed");
  }

  @Test
  void aSetSortedByAnIdSortsTheTableByThatColumn()
  {
    TableView table=new TableView();
    // Sort id "time" with false as the last argument gives one sort column, TIME, in descending
    // order.
    new ColumnSet(java.util.List.of(TradeColumns.SYMBOL, TradeColumns.TIME, TradeColumns.PNL), "time", false).apply(table);
    assertEquals(1, table.getSortOrder().size());
    TableColumn sorted=(TableColumn)table.getSortOrder().get(0);
    assertSame(TradeColumns.TIME, sorted.getUserData());
    assertEquals(TableColumn.SortType.DESCENDING, sorted.getSortType());

    // Applying a second set to the same table replaces its sort order; with no "time" column in
    // the set, the sort order ends up empty.
    new ColumnSet(java.util.List.of(TradeColumns.SYMBOL), "time", true).apply(table);
    assertTrue(table.getSortOrder().isEmpty(), "an id the set doesn't hold sorts nothing");
  }

  /** A table's layout as the DOM, time and sales and console panels save it and read it back at the next start. */
  @Test
  void aTableLayoutSavedIsReadBackAsItWas()
  {
    // An empty anonymous JsonSupport gives the test its table save and read methods, tableNVP and
    // columnSetFromJSON.
    JsonSupport panel=new JsonSupport() {};
    java.util.List all=java.util.List.of(LadderColumns.ALL);
    TableView table=new TableView();
    new ColumnSet(all, "price", false).apply(table);
    // Moving the last column to the front and hiding column 2 makes the saved layout differ from
    // the definition order, so the read-back check can tell whether order and visibility were
    // kept.
    TableColumn last=(TableColumn)table.getColumns().remove(table.getColumns().size()-1);
    table.getColumns().add(0, last);
    ((TableColumn)table.getColumns().get(2)).setVisible(false);

    // tableNVP yields a "table" name-value pair, which the braces turn into a JSON object.
    String saved="{"+panel.tableNVP("table", table)+"}";
    TableView read=new TableView();
    // The layout is read against the same full column list, so the hidden column can be rebuilt
    // and kept hidden.
    panel.columnSetFromJSON(new JSONObject(saved).obj("table"), all).apply(read);
    assertEquals(idsOf(table, true), idsOf(read, true));
    // The read table holds every column, both the shown and the hidden ones.
    assertEquals(idsOf(table, false).size(), read.getColumns().size(), "the hidden column stays available");
    assertEquals("price", ((Column)((TableColumn)read.getSortOrder().get(0)).getUserData()).getId());
    assertEquals(TableColumn.SortType.DESCENDING, ((TableColumn)read.getSortOrder().get(0)).getSortType());
  }

  /** The ids of the table's columns in their order, only the shown ones if asked. */
  static java.util.List<String> idsOf(TableView table, boolean shown)
  {
    java.util.List<String> ids=new java.util.ArrayList<>();
    // A column's id comes from the Column in its user data; with shown false, hidden columns count
    // too.
    for (Object o : table.getColumns()) if (!shown || ((TableColumn)o).isVisible()) ids.add(((Column)((TableColumn)o).getUserData()).getId());
    return ids;
  }

  /** The Accounts page's Total PL is the account's session and open P&L, and follows a fill. */
  @Test
  void anAccountsTotalPLIsItsSessionAndOpenPL() throws Exception
  {
    // The total starts as session -0.40 plus an open P&L of none, shown with two decimals as
    // "-0.40".
    Account account=new Account("COLS-PL");
    account.setSessionPL(-0.4);
    TableView table=new TableView();
    new ColumnSet(AccountFields.SIM).apply(table);
    table.getItems().add(account);
    // The column's index is found by the field's place in AccountFields.SIM, which is the order
    // the set gives its columns.
    int total=java.util.List.of(AccountFields.SIM).indexOf(AccountFields.TOTAL_PL);
    assertEquals("-0.40", textOf(table, total, 0));
    ObservableValue value=((TableColumn)table.getColumns().get(total)).getCellObservableValue(account);
    // An open P&L of 25 makes the total 25 + (-0.4) = 24.6, which the kept observable value
    // follows after the FX queue runs.
    account.setUnrealizedPL(25);
    onFx();
    assertEquals(24.6, ((Number)value.getValue()).doubleValue(), 1e-9);
    assertEquals("24.60", textOf(table, total, 0));
  }

  @Test
  void profitAndLossIsMarkedAsAGainOrALoss()
  {
    TableView table=new TableView();
    new ColumnSet(TradeColumns.PNL).apply(table);
    // A plain map with the key "pnl" serves as the row item for TradeColumns.PNL.
    table.getItems().add(java.util.Map.of("pnl", -12.5));
    TableColumn tc=(TableColumn)table.getColumns().get(0);
    TableRow row=new TableRow();
    row.updateTableView(table);
    row.updateIndex(0);
    // The cell is wired the same way cellOf does it, and it is kept here so its style classes can
    // be read.
    TableCell cell=(TableCell)tc.getCellFactory().call(tc);
    cell.updateTableView(table);
    cell.updateTableColumn(tc);
    cell.updateTableRow(row);
    cell.updateIndex(0);
    assertEquals("-12.50", cell.getText());
    // A negative P&L of -12.50 gets the "loss" style class and not "profit".
    assertTrue(cell.getStyleClass().contains("loss"));
    assertFalse(cell.getStyleClass().contains("profit"));
  }
}
