package app.dom;

import static com.melsanex.platform.service.ConnectorTests.*;
import static org.junit.jupiter.api.Assertions.*;

import app.columns.AccountFields;
import app.columns.Column;
import app.oec.OECService;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.RestoreGlobalState;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.AccountPanel;
import com.melsanex.platform.ui.console.dock.PositionsPanel;
import com.melsanex.platform.ui.console.dock.TradeHistoryPanel;

import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.Market;
import standin.OecServer;

/** The DOM, positions and trades panels trading on the OEC connector's stand-in over the sample market, stepped by hand. */
@ExtendWith(RestoreGlobalState.class)
class TradingPanelsTest
{
  static Market market;
  static OecServer server;
  static OECService service;

  @BeforeAll
  static void connect() throws Exception
  {
    startFx();
    market=Market.sample();
    server=OecServer.start(market, 0);
    service=new OECService();
    ServiceHome.register(service, new ConnectionInfo(ServiceType.OEC, "trading-panels"));
    ConnectionInfo info=service.getConnectionInfo();
    info.setServer("localhost:"+server.getPort());
    info.setUsername("demo");
    info.setPassword("demo");
    assertTrue(service.reconnect2());
    waitFor("the accounts", () -> service.getAccounts().size()==2);
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.close();
  }

  static MWInstrument find(String symbol)
  {
    return MWInstrument.create(service.findInstrument(symbol, null, null, null));
  }

  /** Shows a panel in a window of its own. */
  static Stage show(javafx.scene.Node panel) throws Exception
  {
    return onFx(() -> { Stage s=new Stage(); s.setScene(new Scene(new BorderPane(panel), 900, 400)); s.show(); return s; });
  }

  /** Buys at the market in DEMO1: the filled order. */
  static MWOrder buy(MWInstrument instr, int quantity) throws Exception
  {
    return trade(instr, OrderAction.BUY, quantity);
  }

  static MWOrder trade(MWInstrument instr, OrderAction action, int quantity) throws Exception
  {
    MWOrder order=OrderDirectory.createMarketOrder(account(service, "DEMO1").getAccountID(), LiveTicker.get(instr), action, TIF.DAY, quantity);
    ServiceHome.submitOrder(order, null);
    waitFor("the fill", order::isFilled);
    return order;
  }

  /** Asserts that a table's row shows each of the columns named. */
  static void assertCells(TableView table, Object row, String... ids) throws Exception
  {
    for (String id : ids) {
      String text=onFx(() -> {
        for (Object c : table.getColumns()) if (((TableColumn)c).getUserData() instanceof Column && ((Column)((TableColumn)c).getUserData()).getId().equals(id)) return ((Column)((TableColumn)c).getUserData()).format(row);
        return null;
      });
      assertFalse(text==null || text.isBlank(), "the row shows its "+id);
    }
  }

  @Test
  void theAccountsBalanceIsTheServers() throws Exception
  {
    Account account=account(service, "DEMO2");
    assertEquals(market.account("DEMO2").cash(), (double)onFx(() -> (Double)AccountFields.BALANCE.getValue(account)), 1e-6);
  }

  @Test
  void aLimitOrderFromTheDomWorksAtTheServerForTheDay() throws Exception
  {
    Account account=account(service, "DEMO1");
    MWInstrument es=find("ES");
    DomPanel dom=onFx(() -> {
      DomPanel d=new DomPanel(es);
      d.fromJSON(new JSONObject("{\"rows\":21,\"locked\":false,\"accountID\":\""+account.getAccountID()+"\"}"));
      return d;
    });
    MWOrder order=new DomMouseHandler(dom).sendOrder(OrderCursor.BUY_LIMIT, (float)(market.quote("ES").bid()-5));
    waitFor("the order working at the server", () -> market.order(order.getOrderId())!=null);
    assertEquals(Market.Tif.DAY, market.order(order.getOrderId()).tif());
    assertEquals(Market.Status.WORKING, market.order(order.getOrderId()).status());
  }

  @Test
  void thePositionsPanelListsThePositionAndItsProfitFollowsThePrice() throws Exception
  {
    MWInstrument msft=find("MSFT");
    PositionsPanel panel=onFx(PositionsPanel::new);
    Stage stage=show(panel.getNode());
    try {
      String account=buy(msft, 3).getAccountID();
      waitFor("the position", () -> PositionDirectory.findByInstrument(msft, account)!=null);
      TableView open=panel.getOpenTable(), summary=panel.getSummaryTable();
      waitFor("the open position's row", () -> onFx(() -> open.getScene()!=null
          && open.getItems().stream().anyMatch(p -> ((Position)p).getInstrument()==msft && ((Position)p).getQuantity()==3)));
      assertCells(open, PositionDirectory.findByInstrument(msft, account), "accountName", "symbolDisplay", "entryPrice");
      waitFor("the summary's row", () -> onFx(() -> summary.getItems().contains(PositionDirectory.getSummary(msft, account))));
      assertCells(summary, PositionDirectory.getSummary(msft, account), "accountName", "symbolDisplay", "quantity");
      assertEquals(3, LiveTicker.get(msft).getPosition(), "the watch list's position");
      LiveTicker.get(msft).addPropertyChangeListener(e -> {}); // as a watch list asks its quotes
      for (int i=0; i<4; i++) market.step();
      float last=(float)market.quote("MSFT").last();
      waitFor("the profit at the last price", () -> {
        Position p=PositionDirectory.findByInstrument(msft, account);
        return Math.abs(p.getUnrealizedPnL()-msft.calcPnL((double)(last-p.getAvgPrice()), 3f))<1e-3;
      });
    }
    finally {
      onFx(() -> { stage.close(); return null; });
    }
  }

  @Test
  void theTradesPanelListsTheFill() throws Exception
  {
    TradeHistoryPanel panel=onFx(TradeHistoryPanel::new);
    TableView table=(TableView)onFx(() -> panel.getContentPane().lookup(".table-view"));
    String id=buy(find("AAPL"), 2).getOrderId();
    waitFor("the fill's row", () -> onFx(() -> table.getItems().stream().anyMatch(h -> id.equals(((TradeHistory)h).getOrderId()))));
    assertCells(table, onFx(() -> table.getItems().stream().filter(h -> id.equals(((TradeHistory)h).getOrderId())).findFirst().get()),
        "symbol", "time", "action", "quantity", "avgPrice");
  }

  @Test
  void aClosingFillsRowHasItsEntryPriceAndProfit() throws Exception
  {
    TradeHistoryPanel panel=onFx(TradeHistoryPanel::new);
    TableView table=(TableView)onFx(() -> panel.getContentPane().lookup(".table-view"));
    AccountPanel accounts=onFx(AccountPanel::new);
    TableView accountTable=(TableView)onFx(() -> accounts.getContentPane().lookup(".table-view"));
    Account demo1=account(service, "DEMO1");
    javafx.beans.value.ObservableValue balance=onFx(() -> (javafx.beans.value.ObservableValue)accountTable.getColumns().stream()
        .filter(c -> "balance".equals(((TableColumn)c).getId())).map(c -> ((TableColumn)c).getCellObservableValue(demo1)).findFirst().get());
    MWInstrument es=find("ES");
    float sold=trade(es, OrderAction.SELL, 1).getAvgFillPrice();
    market.step();
    market.step();
    MWOrder close=buy(es, 2);
    waitFor("the closing fill's row", () -> onFx(() -> table.getItems().stream().anyMatch(h -> close.getOrderId().equals(((TradeHistory)h).getOrderId()))));
    TradeHistory row=onFx(() -> (TradeHistory)table.getItems().stream().filter(h -> close.getOrderId().equals(((TradeHistory)h).getOrderId())).findFirst().get());
    assertEquals(sold, row.getEntryPrice(), 1e-4);
    assertEquals((sold-close.getAvgFillPrice())*50, row.getPnl(), 1e-2, "one contract closed, at ES's point value");
    assertEquals("CLOSE", row.getType());
    waitFor("the Accounts page's balance after the loss", () -> onFx(() -> Math.abs((Double)balance.getValue()-market.account("DEMO1").cash())<1e-6)
        && market.account("DEMO1").realizedPnl()!=0);
    assertFalse(row.format("avgPrice").isEmpty() || row.format("execTime").isEmpty(), "a chart's trade label gives its price and time");
    assertCells(table, row, "id", "entryPrice", "type", "pips", "pnl");
    assertEquals(1, onFx(() -> table.getColumns().stream().filter(c -> "position".equals(((TableColumn)c).getId())).findFirst()
        .map(c -> ((TableColumn)c).getCellObservableValue(row).getValue()).get()), "long one after the reversal");
  }
}
