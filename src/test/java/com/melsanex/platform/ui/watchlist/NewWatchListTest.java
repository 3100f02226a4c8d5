/*
 * Checks the watch list page in JavaFX. Each test builds a WatchList in memory and wraps it in a
 * WatchListPage. show mounts the page in a LinkedWindow, and the test then inspects the rendered
 * nodes through CSS style-class lookups. UI work runs on the FX thread through fx or
 * UIUtil.runAndWait, and rendering that happens later is polled with ChartFx.waitFor. startFx must
 * run first so that the toolkit exists; row and background read back a ticker's table row and its
 * first background fill.
 */
package com.melsanex.platform.ui.watchlist;

import static app.chart.ChartFx.fx;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartFx;
import app.columns.Column;
import app.license.License;
import app.ui.fonts.UIUtil;
import app.window.LinkedWindow;

import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.service.ConnectorTests;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NewWatchListTest
{
  @BeforeAll
  static void startFx()
  {
    // Platform.startup throws IllegalStateException when the toolkit is already running, for
    // example when another test class started it in the same JVM, so that case is ignored.
    try { Platform.startup(() -> {}); } catch (IllegalStateException e) { /* already running */ }
    // These tests open and close several windows, and without this the FX runtime could exit when
    // the last one closes, after which later fx calls would never run.
    Platform.setImplicitExit(false);
  }

  /** A new list, as the wizard makes it and the console shows it, has the quote columns of its instruments. */
  @Test
  void aNewWatchListShowsTheDefaultQuoteColumns()
  {
    WatchList wl=new WatchList();
    wl.setName("New");
    List<String> ids=new ArrayList<>();
    // The column ids are gathered inside the runnable on the FX thread and read here only after
    // runAndWait has returned.
    UIUtil.runAndWait(() -> { for (Object c : new WatchListPage(wl).getVisibleColumns()) ids.add(((Column)c).getId()); });
    assertTrue(ids.containsAll(List.of("symbolDisplay", "bidPrice", "askPrice", "lastPrice")), ids.toString());
  }

  /** A new list shows the seven quote columns, and its table menu offers, hidden, the other quote columns: Change, Volume, High and Low among them. */
  @Test
  void aNewWatchListOffersEveryQuoteColumn() throws Exception
  {
    WatchList wl=new WatchList();
    wl.setName("Offered");
    WatchListPage page=fx(() -> show(new WatchListPage(wl)));
    Map<String, Boolean> offered=fx(() -> {
      Map<String, Boolean> m=new LinkedHashMap<>();
      // Each TableColumn carries its Column definition as user data; the LinkedHashMap keeps table
      // order, keyed by column id, with the column's visibility as the value.
      for (TableColumn c : ((TableView<?>)page.lookup(".table-view")).getColumns()) m.put(((Column)c.getUserData()).getId(), c.isVisible());
      return m;
    });
    // Comparing with Boolean.FALSE fails both when the column is visible and when it is absent,
    // since get then returns null, so each of these must be present and hidden.
    for (String id : List.of("change", "dayVolume", "high", "low")) assertEquals(Boolean.FALSE, offered.get(id), id+" in "+offered);
    // Exactly seven of the table's columns may be visible.
    assertEquals(7, offered.values().stream().filter(v -> v).count(), offered.toString());
  }

  /** File > New > Watch list of type QUOTE_SHEET (licensed) makes a sheet that a picked ticker can go into. */
  @Test
  void aNewQuoteSheetTakesATicker() throws Exception
  {
    // The licence edition is set before the wizard is built, and the finally block resets it to
    // null so that later tests start unlicensed.
    ConnectorTests.setLicence(Edition.CHARTS_PLUS);
    try {
      fx(() -> {
        NewWatchListWizard w=new NewWatchListWizard();
        ((javafx.scene.control.TextField)w.getScene().getRoot().lookup(".text-field")).setText("Sheet1");
        ((javafx.scene.control.RadioButton)new ArrayList<>(w.getScene().getRoot().lookupAll(".radio-button")).get(1)).setSelected(true);
        // The first text field takes the name and the second radio button (index 1) picks the
        // type; firing OK is what makes the list that WatchListDirectory returns under "Sheet1".
        w.getOkButton().fire();
        return null;
      });
      WatchList sheet=WatchListDirectory.get("Sheet1");
      assertTrue(sheet.isQuoteSheet());
      // getSelectedGroup must give a group, because a picked ticker has to go into one.
      assertNotNull(fx(() -> new WatchListPage(sheet).getSelectedGroup()), "the group a picked ticker goes into");
    } finally { License.setCurrent(null); }
  }

  /** LBL_FORMAT: a ticker's row takes the background its format sets, and again in the list as watchlists.json gives it back. */
  @Test
  void aFormattedRowGetsItsColour() throws Exception
  {
    WatchList wl=new WatchList();
    wl.setName("Formats");
    // row() matches rows by identity, so this same LiveTicker instance is used for the lookups
    // both before and after the round trip.
    LiveTicker ticker=LiveTicker.get(MWInstrument.create(new MWInstrument("FMT", InstrumentType.STOCK, null, "USD")));
    wl.addTicker(0, ticker);
    WatchListPage page=fx(() -> show(new WatchListPage(wl)));
    // The row's menu: Format, a background colour, OK
    fx(() -> {
      TableRow row=row(page, ticker);
      // A context-menu request at (5,5) inside the row opens a ContextMenu window; the menu items
      // are then found by searching every open window.
      row.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null));
      // runLater defers the item's action until this block has returned, so that fx does not wait
      // on whatever the item opens; the dialog is awaited separately below.
      for (Window w : Window.getWindows())
        if (w instanceof ContextMenu) for (MenuItem m : ((ContextMenu)w).getItems()) if ("LBL_FORMAT".equals(m.getText())) Platform.runLater(m::fire);
      return null;
    });
    ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof TickerFormatDialog));
    fx(() -> {
      // In the dialog, the first check box is ticked, the colour picker is set, and only then is
      // OK fired.
      TickerFormatDialog d=(TickerFormatDialog)Window.getWindows().stream().filter(w -> w instanceof TickerFormatDialog).findFirst().get();
      ((CheckBox)d.getScene().getRoot().lookup(".check-box")).setSelected(true);
      ((ColorPicker)d.getScene().getRoot().lookup(".color-picker")).setValue(Color.web("#b3661a"));
      d.getOkButton().fire();
      return null;
    });
    // The colour reaches the row's background asynchronously, so the test polls for it.
    ChartFx.waitFor(() -> Color.web("#b3661a").equals(background(row(page, ticker))));
    // The list goes through toJson and the JSONObject constructor. Because row() compares items by
    // identity, this passes only if the rebuilt list yields the same LiveTicker instance.
    WatchListPage next=fx(() -> show(new WatchListPage(new WatchList(new JSONObject(wl.toJson())))));
    ChartFx.waitFor(() -> Color.web("#b3661a").equals(background(row(next, ticker))));
  }

  /** A quote sheet shows its group row ("Default") above its tickers' rows, and no row throws. */
  @Test
  void aQuoteSheetStartsWithoutAnException() throws Exception
  {
    WatchList sheet=new WatchList();
    sheet.setName("Sheet2");
    sheet.setQuoteSheet(true);
    sheet.addTicker(0, LiveTicker.get(MWInstrument.create(new MWInstrument("QSHT", InstrumentType.STOCK, null, "USD"))));
    List<Throwable> thrown=new ArrayList<>();
    // The FX thread's own uncaught-exception handler is read on that thread so that the finally
    // block can restore it.
    Thread.UncaughtExceptionHandler before=fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
    // Exceptions thrown while cells render on the FX thread reach this handler, so they are
    // collected in thrown instead of being only printed.
    fx(() -> { Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)); return null; });
    try {
      WatchListPage page=fx(() -> show(new WatchListPage(sheet)));
      // Tree tables add empty filler rows, which are skipped by filtering out null items; 2 is the
      // Default group row plus the one ticker row.
      ChartFx.waitFor(() -> page.lookupAll(".tree-table-row-cell").stream().filter(n -> ((TreeTableRow)n).getItem()!=null).count()==2);
      assertEquals(List.of(), thrown);
    } finally { fx(() -> { Thread.currentThread().setUncaughtExceptionHandler(before); return null; }); }
  }

  /** A quote sheet's group rows, Default and a new group, show their names in the symbol column. */
  @Test
  void aQuoteSheetsGroupRowsShowTheirNames() throws Exception
  {
    WatchList sheet=new WatchList();
    sheet.setName("Sheet3");
    sheet.setQuoteSheet(true);
    sheet.addTicker(0, LiveTicker.get(MWInstrument.create(new MWInstrument("QGRP", InstrumentType.STOCK, null, "USD"))));
    sheet.addGroup(new GroupInfo("Tech", new ArrayList()));
    WatchListPage page=fx(() -> show(new WatchListPage(sheet)));
    // The cell texts are polled until both group names appear among them.
    ChartFx.waitFor(() -> page.lookupAll(".tree-table-cell").stream().map(n -> ((TreeTableCell)n).getText()).toList().containsAll(List.of("Default", "Tech")));
  }

  /**
   * Lookups by style class find rows and cells only once the page is in a shown scene. A new
   * LinkedWindow is made on each call, and its content pane is replaced by the page.
   */
  static WatchListPage show(WatchListPage page)
  {
    LinkedWindow w=new LinkedWindow();
    ((Pane)w.getContentPane()).getChildren().setAll(page);
    w.show();
    return page;
  }

  /**
   * Returns null while the ticker has no row yet; callers use it inside waitFor, which retries
   * until a row appears.
   */
  static TableRow row(WatchListPage page, LiveTicker ticker)
  {
    for (Node n : page.lookupAll(".table-row-cell")) if (((TableRow)n).getItem()==ticker) return (TableRow)n;
    return null;
  }

  static Object background(TableRow row)
  {
    // Gives null when there is no row, no background or no fills; otherwise it gives the Paint of
    // the first fill, which callers compare with Color.equals.
    return row==null || row.getBackground()==null || row.getBackground().getFills().isEmpty() ? null : row.getBackground().getFills().get(0).getFill();
  }
}
