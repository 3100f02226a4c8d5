package app.chart;

import static app.chart.ChartFx.mouse;
import static org.junit.jupiter.api.Assertions.*;

import app.alert.AlertEditor;
import app.chart2.ValueSource;
import app.dom.OrderTicket;
import app.license.License;
import app.ui.settings.ObjectViewerDialog;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ConnectorTests;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.component.MessageDialog;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.OrderLine;
import com.melsanex.platform.ui.draw.component.graph.TradeHistoryFigure;
import com.melsanex.platform.ui.draw.component.graph.TradeLinkFigure;
import com.melsanex.platform.common.AppSettings;
import app.chart2.PriceGraph;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Trading from a chart: its right-click ticket and the lines of its instrument's orders, on a replay account (trading licensed in the test's own call). */
class ChartTradingTest
{
  static final BarSize DAILY = BarSize.getBarSize(1440);
  Account account;

  @BeforeEach
  void trade() throws Exception
  {
    ChartFx.start();
    ConnectorTests.setTradeLicence();
    account = new Account("CHART-TRADING") { @Override public boolean isReplay() { return true; } };
    ServiceHome.addAccount(account);
  }

  @AfterEach
  void done()
  {
    ServiceHome.removeAccount(account);
    License.setCurrent(null);
  }

  /** A chart of stored bars whose ticker quotes 15.00 / 15.10. */
  static ChartFrame chart(String symbol) throws Exception
  {
    MWInstrument instr = ChartFx.store(symbol, DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.BID_PRICE, 15f);
    t.update(TickType.ASK_PRICE, 15.1f);
    t.update(TickType.LAST_PRICE, 15f);
    return ChartFx.open(instr, DAILY);
  }

  /** A DAY limit order of the chart's instrument in its default account, placed: its line, once the chart shows it. */
  static OrderLine workingLine(ChartFrame frame, OrderAction action, int quantity, float price) throws Exception
  {
    Graph g = frame.getChart().getGraph().getMainGraph();
    LiveTicker t = LiveTicker.get(frame.getChart().getGraph().getInstrument());
    MWOrder order = OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(t.getInstrument()), t, action, TIF.DAY, quantity, price);
    ChartFx.fx(() -> { ServiceHome.submitOrder(order, null); return null; });
    ChartFx.waitFor(() -> order.isActive() && g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    return ChartFx.fx(() -> (OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get());
  }

  /** The chart's right-click Trade > Buy ticket, as it shows (null when none): the click in the middle of the plot, off the price axis whatever the window's tool bars leave of its width. */
  static OrderTicket buyTicket(ChartFrame frame) throws Exception
  {
    Graph g = frame.getChart().getGraph().getMainGraph();
    ChartFx.fx(() -> {
      frame.getChart().getGraph().getDrawingManager().handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, g.getPlotBounds().x + g.getPlotBounds().width / 2, 100));
      for (Window w : new ArrayList<>(Window.getWindows()))
        if (w instanceof ContextMenu)
          for (MenuItem mi : ((ContextMenu)w).getItems())
            if ("LBL_TRADE".equals(mi.getText()))
              for (MenuItem t : ((Menu)mi).getItems()) if ("BUY_TICKET".equals(t.getText())) t.fire();
      return null;
    });
    return ChartFx.fx(() -> {
      for (Window w : Window.getWindows()) if (w instanceof OrderTicket && w.isShowing()) return (OrderTicket)w;
      return null;
    });
  }

  /** The pixels the graph's first order line paints within its button's height of the price, elsewhere, and on the price in the plot's left quarter (its line). */
  static int[] painted(Graph g, float price) throws Exception
  {
    return ChartFx.fx(() -> {
      OrderLine line = (OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get();
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(g.getPlotBounds().x + g.getPlotBounds().width, 2000, java.awt.image.BufferedImage.TYPE_INT_ARGB);
      line.paint(img.createGraphics());
      int y = (int)g.getYForPrice(price), near = 0, far = 0, left = 0;
      for (int x = 0; x < img.getWidth(); x++)
        for (int j = 0; j < img.getHeight(); j++)
          if (img.getRGB(x, j) != 0) {
            if (Math.abs(j - y) <= 12) near++; else far++;
            if (Math.abs(j - y) <= 1 && x < g.getPlotBounds().x + g.getPlotBounds().width / 4) left++;
          }
      return new int[] { near, far, left };
    });
  }

  @Test
  void theTradeMenusBuyTicketOpens() throws Exception
  {
    ChartFrame frame = chart("TICKET");
    OrderTicket ticket = buyTicket(frame);
    assertNotNull(ticket, "the buy ticket shows");
    ChartFx.fx(() -> { ticket.close(); return null; });
    ChartFx.close(frame);
  }

  @Test
  void aChartOfAnInstrumentWithAWorkingOrderShowsItsLine() throws Exception
  {
    MWInstrument instr = ChartFx.store("ORDERLINE", DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.LAST_PRICE, 15f);
    MWOrder order = OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(instr), t, OrderAction.BUY, TIF.DAY, 1, 12f);
    ServiceHome.submitOrder(order, null);
    ChartFrame frame = ChartFx.open(instr, DAILY);
    Graph g = frame.getChart().getGraph().getMainGraph();
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    // Painted, the line and its button stand at the order's price (within the button's height), and only there
    int[] rows = painted(g, 12f);
    assertTrue(rows[0] > 100, "painted at the price: " + rows[0]);
    assertEquals(0, rows[1]);
    assertTrue(rows[2] > 0, "its line runs from the plot's left edge");
    ChartFx.close(frame);
  }

  /** A chart whose instrument is switched away and back, then whose bar size changes, lists its working order's line for painting */
  @Test
  void aWorkingOrdersLineIsDrawnAfterASwitchAwayAndBack() throws Exception
  {
    BarSize hourly = BarSize.getBarSize(60);
    MWInstrument instr = ChartFx.store("SWITCHBACK", hourly, 10, 11, 12, 13, 14, 15), other = ChartFx.store("SWITCHAWAY", hourly, 20, 21, 22);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.LAST_PRICE, 15f);
    ServiceHome.submitOrder(OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(instr), t, OrderAction.BUY, TIF.DAY, 1, 12f), null);
    ChartFrame frame = ChartFx.open(instr, hourly);
    com.melsanex.platform.ui.draw.CompositeGraph chart = frame.getChart().getGraph();
    ChartFx.waitFor(() -> chart.getMainGraph().getAllFigures().stream().anyMatch(f -> f instanceof OrderLine));
    ChartFx.fx(() -> { frame.getChart().setInstrument(other); frame.getChart().setInstrument(instr); return null; });
    ChartFx.waitFor(() -> chart.getMainGraph().getBarModels() != null && chart.getMainGraph().getAllFigures().stream().anyMatch(f -> f instanceof OrderLine));
    ChartFx.fx(() -> { chart.setBarSize(BarSize.getBarSize(120)); return null; });
    ChartFx.waitFor(() -> chart.getMainGraph().getBarModels().size() == 3 && chart.getMainGraph().getAllFigures().stream().anyMatch(f -> f instanceof OrderLine));
    ChartFx.close(frame);
  }

  @Test
  void aWorkingOrdersLineKeepsItsLabelAfterATrade() throws Exception
  {
    ChartFrame frame = chart("ORDERTRADE");
    Graph g = frame.getChart().getGraph().getMainGraph();
    LiveTicker t = LiveTicker.get(frame.getChart().getGraph().getInstrument());
    ChartFx.fx(() -> { ServiceHome.submitOrder(OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(t.getInstrument()), t, OrderAction.BUY, TIF.DAY, 1, 12f), null); return null; });
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    int[] before = painted(g, 12f);
    // A trade opens today's bar, the next updates it
    for (float p : new float[] { 15f, 15.05f }) t.recordTick(com.melsanex.platform.databean.TickFactory.create(p, 100, System.currentTimeMillis()));
    ChartFx.waitFor(() -> frame.getChart().getGraph().getDataModel().getLastBar().getClose() == 15.05f);
    assertEquals(before[0], painted(g, 12f)[0], "its line and label painted as before the trade");
    ChartFx.close(frame);
  }

  /** A chart opened on an instrument after one of its two orders was cancelled: its load draws the working order's line only */
  @Test
  void aChartLoadedAfterACancelDrawsNoLineForTheCancelledOrder() throws Exception
  {
    MWInstrument instr = ChartFx.store("CANCELLINE", DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.LAST_PRICE, 15f);
    String id = ServiceHome.getDefaultAccountIdForInstrument(instr);
    MWOrder working = OrderDirectory.createLimitOrder(id, t, OrderAction.BUY, TIF.DAY, 1, 12f), cancelled = OrderDirectory.createLimitOrder(id, t, OrderAction.BUY, TIF.DAY, 1, 11f);
    ServiceHome.submitOrder(working, null);
    ServiceHome.submitOrder(cancelled, null);
    ServiceHome.cancelOrder3(cancelled);
    assertTrue(working.isActive() && cancelled.isCancelled());
    ChartFrame frame = ChartFx.open(instr, DAILY);
    Graph g = frame.getChart().getGraph().getMainGraph();
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == working));
    assertFalse(ChartFx.fx(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == cancelled)), "a line for the cancelled order");
    ChartFx.close(frame);
  }

  /** While a working order's line is dragged, its modify button reads the dragged quantity and price, and its own label the order's */
  @Test
  void aDraggedLinesButtonShowsTheDraggedPrice() throws Exception
  {
    ChartFrame frame = chart("DRAGTEXT");
    Graph g = frame.getChart().getGraph().getMainGraph();
    OrderLine line = workingLine(frame, OrderAction.BUY, 2, 12f);
    ChartFx.waitFor(() -> Math.abs(line.getCenterY2() - g.getYForPrice(12f)) < 2);
    // Pressed on its button and dragged to 11.00, not dropped
    ChartFx.fx(() -> {
      double x = line.getButtonX() - 5, y = line.getCenterY2(), y2 = g.getYForPrice(11f);
      frame.getChart().getGraph().getDrawingManager().handle(g, mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, x, y));
      frame.getChart().getGraph().getDrawingManager().handle(g, mouse(MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, x, y2));
      return null;
    });
    String[] texts = new String[2];
    ChartFx.waitFor(() -> {
      try {
        for (int i = 0; i < 2; i++) {
          java.lang.reflect.Field f = OrderLine.class.getDeclaredField(new String[] { "m_mainButton", "m_modifyButton" }[i]);
          f.setAccessible(true);
          texts[i] = f.get(line) == null ? null : ((com.melsanex.platform.ui.draw.TextBox)f.get(line)).getText();
        }
      }
      catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
      return texts[1] != null;
    });
    assertEquals("LMT 2@11.00", texts[1], "the button at the dragged price");
    assertEquals("LMT 2@12.00", texts[0], "the label at the order's price");
    ChartFx.close(frame);
  }

  /** A working SELL LMT at 16.00 moved on its line to 15.05, inside the spread of 15.00 / 15.10, stays there: only below the bid would it cross */
  @Test
  void aSellLimitMovedIntoTheSpreadKeepsItsPrice() throws Exception
  {
    ChartFrame frame = chart("SELLSPREAD");
    OrderLine line = workingLine(frame, OrderAction.SELL, 1, 16f);
    ChartFx.fx(() -> { line.adjustPrice(-0.95f); return null; });
    assertEquals(15.05f, line.getOrder().getAdjustedLimitPrice(), 1e-4);
    ChartFx.close(frame);
  }

  /** After a BUY and a SELL at market from the chart filled and their lines went (filled orders not kept), the Object Viewer lists the chart's objects and no line of them. */
  @Test
  void theObjectViewerAfterAFillListsTheChartsObjects() throws Exception
  {
    boolean filledOrders = AppSettings.isFilledOrders();
    AppSettings.setFilledOrders(false);
    try { objectViewerAfterAFill(); }
    finally { AppSettings.setFilledOrders(filledOrders); }
  }

  void objectViewerAfterAFill() throws Exception
  {
    ChartFrame frame = chart("VIEWFILL");
    // The chart trades on the test's account, whose orders fill at the ticker, as a user picks it on the chart
    ChartFx.fx(() -> { frame.getChart().setAccount(account); return null; });
    AnalysisComponentsTest.studyAndLine(frame.getChart().getGraph());
    Graph g = frame.getChart().getGraph().getMainGraph();
    LiveTicker t = LiveTicker.get(frame.getChart().getGraph().getInstrument());
    for (OrderAction a : new OrderAction[] { OrderAction.BUY, OrderAction.SELL })
      ChartFx.fx(() -> { ServiceHome.submitOrder(OrderDirectory.createMarketOrder(account.getAccountID(), t, a, TIF.DAY, 5), null); return null; });
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    ChartFx.waitFor(() -> g.getTopFigures().stream().noneMatch(f -> f instanceof OrderLine));
    List<String> names = ChartFx.fx(() -> {
      ObjectViewerDialog d = new ObjectViewerDialog(frame.getChart().getGraph());
      d.show();
      List<String> l = new ArrayList<>();
      for (Object o : ((ListView)d.getScene().lookup(".list-view")).getItems()) l.add(o.toString());
      d.close();
      return l;
    });
    assertEquals(2, names.size(), "the study and the line: " + names);
    ChartFx.close(frame);
  }

  @Test
  void aCancelledModifyLeavesTheOrdersQuantity() throws Exception
  {
    MWInstrument instr = ChartFx.store("MODIFY0", DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker.get(instr).update(TickType.LAST_PRICE, 15f);
    MWOrder order = OrderDirectory.createLimitOrder(account.getAccountID(), LiveTicker.get(instr), OrderAction.BUY, TIF.DAY, 5, 12f);
    ServiceHome.submitOrder(order, null);
    OrderTicket ticket = ChartFx.fx(() -> { OrderTicket t = new OrderTicket(order); t.show(); return t; });
    // Modify to quantity 0 (the first spinner), refused; then Cancel
    ChartFx.fx(() -> {
      ((Spinner)ticket.getScene().getRoot().lookupAll(".spinner").iterator().next()).getValueFactory().setValue(0.0);
      for (String b : new String[] { "BTN_MODIFY", "BTN_CANCEL" })
        for (Node n : ticket.getScene().getRoot().lookupAll(".button")) if (b.equals(((Button)n).getText())) ((Button)n).fire();
      return null;
    });
    assertFalse(ChartFx.fx(() -> ticket.isShowing()));
    assertTrue(order.isActive());
    assertEquals(5, order.getAdjustedQuantity(), "the quantity the order works with");
  }

  @Test
  void aModifyWindowWhoseOrderFillsCloses() throws Exception
  {
    MWInstrument instr = ChartFx.store("MODIFYFILL", DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.LAST_PRICE, 15f);
    MWOrder order = OrderDirectory.createLimitOrder(account.getAccountID(), t, OrderAction.BUY, TIF.DAY, 5, 12f);
    ServiceHome.submitOrder(order, null);
    OrderTicket ticket = ChartFx.fx(() -> { OrderTicket p = new OrderTicket(order); p.show(); return p; });
    // the market reaches the order's price while its window is open
    t.update(TickType.ASK_PRICE, 12f);
    ChartFx.waitFor(() -> order.isFilled());
    ChartFx.fx(() -> {
      for (Node n : ticket.getScene().getRoot().lookupAll(".button")) if ("BTN_CANCEL".equals(((Button)n).getText())) ((Button)n).fire();
      return null;
    });
    assertFalse(ChartFx.fx(() -> ticket.isShowing()));
    assertTrue(order.isFilled());
  }

  @Test
  void aTicketsOrderIsDrawnOnTheChartOpenBeforeIt() throws Exception
  {
    ChartFrame frame = chart("TICKETLINE");
    Graph g = frame.getChart().getGraph().getMainGraph();
    OrderTicket ticket = buyTicket(frame);
    // The ticket's second spinner is its limit price (the first its quantity)
    ChartFx.fx(() -> {
      ((Spinner)new ArrayList<>(ticket.getScene().getRoot().lookupAll(".spinner")).get(1)).getValueFactory().setValue(12.0);
      for (Node n : ticket.getScene().getRoot().lookupAll(".button")) if ("BTN_SUBMIT".equals(((Button)n).getText())) ((Button)n).fire();
      return null;
    });
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder().isActive()));
    int[] rows = painted(g, 12f);
    assertTrue(rows[0] > 100, "painted at the price: " + rows[0]);
    assertEquals(0, rows[1]);
    ChartFx.close(frame);
  }

  /** The limit price of a chart's ticket and of a watch list's, emptied and left by Tab: the price is put back, and the ticket's target and stop stay where they were */
  @Test
  void anEmptiedPriceLeavesTheTicketsExits() throws Exception
  {
    ChartFrame frame = chart("EMPTIED");
    List<String> seen = new ArrayList<>();
    for (boolean onChart : new boolean[] { true, false }) {
      if (!onChart) ChartFx.fx(() -> { com.melsanex.platform.common.OrderHelper.openNewOrderDialog(LiveTicker.get(frame.getChart().getInstrument()), OrderAction.BUY, null); return null; });
      OrderTicket ticket = onChart ? buyTicket(frame) : ChartFx.fx(() -> (OrderTicket)Window.getWindows().stream().filter(w -> w instanceof OrderTicket && w.isShowing()).findFirst().get());
      app.dom.OrderEntryPanel panel = (app.dom.OrderEntryPanel)ticket.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof app.dom.OrderEntryPanel).findFirst().get();
      java.util.function.Function<String, Spinner> spinner = name -> {
        try { java.lang.reflect.Field f = app.dom.OrderEntryPanel.class.getDeclaredField(name); f.setAccessible(true); return (Spinner)f.get(panel); }
        catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
      };
      seen.add(ChartFx.fx(() -> {
        spinner.apply("entryLimitSpinner").getValueFactory().setValue(12.0);
        for (Node n : panel.lookupAll(".check-box"))
          if (List.of("LBL_LIMIT_ORDER", "LBL_STOP_ORDER").contains(((CheckBox)n).getText())) ((CheckBox)n).fire();
        spinner.apply("limitAmountSpinner").getValueFactory().setValue(13.0);
        spinner.apply("stopAmountSpinner").getValueFactory().setValue(11.0);
        // the price emptied, then the focus moves on
        spinner.apply("entryLimitSpinner").requestFocus();
        spinner.apply("entryLimitSpinner").getEditor().setText("");
        spinner.apply("limitAmountSpinner").requestFocus();
        String s = spinner.apply("entryLimitSpinner").getEditor().getText() + " " + spinner.apply("limitAmountSpinner").getValue() + " " + spinner.apply("stopAmountSpinner").getValue();
        ticket.close();
        return s;
      }));
    }
    assertEquals(List.of("12.00 13.0 11.0", "12.00 13.0 11.0"), seen, "the price, target and stop of the chart's ticket and the watch list's");
    ChartFx.close(frame);
  }

  /** The chart's trade panel: LBL_BUY makes a draft order; a limit price typed in its spinner moves the draft's line there. */
  @Test
  void theTradePanelsDraftLineFollowsTheTypedPrice() throws Exception
  {
    ChartFrame frame = chart("PANELLINE");
    Graph g = frame.getChart().getGraph().getMainGraph();
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    java.lang.reflect.Field f = app.dom.OrderEntryPanel.class.getDeclaredField("entryLimitSpinner");
    f.setAccessible(true);
    ChartFx.fx(() -> { ((Spinner)f.get(panel)).getValueFactory().setValue(12.0); return null; });
    ChartFx.waitFor(() -> panel.getOrder().getAdjustedLimitPrice() == 12f);
    // the line's repaint is laid out on a background task
    int[] rows;
    long until = System.currentTimeMillis() + 20000;
    while ((rows = painted(g, 12f))[0] <= 100 && System.currentTimeMillis() < until) Thread.sleep(50);
    assertTrue(rows[0] > 100, "the draft's line at the typed price: " + rows[0]);
    ChartFx.close(frame);
  }

  /** The chart's trade panel, shown on the chart's account, after its LBL_BUY made a draft order with its line. */
  private app.dom.OrderEntryPanel draftBuyInTradePanel(ChartFrame frame) throws Exception
  {
    Graph g = frame.getChart().getGraph().getMainGraph();
    app.dom.OrderEntryPanel panel = ChartFx.fx(() -> {
      frame.getChart().setAccount(account);
      frame.getActionRegistry().perform(Action.SHOW_TRADE_PANEL);
      app.dom.OrderEntryPanel p = (app.dom.OrderEntryPanel)((javafx.scene.layout.Pane)frame.getChart().getRight()).getChildren().get(0);
      for (Node n : p.lookupAll(".toggle-button")) if ("LBL_BUY".equals(((javafx.scene.control.ToggleButton)n).getText())) ((javafx.scene.control.ToggleButton)n).fire();
      return p;
    });
    ChartFx.waitFor(() -> panel.getOrder() != null && g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    return panel;
  }

  /** The trade panel's draft refused by its broker: LBL_SELL makes a new order, with its line */
  @Test
  void theTradePanelMakesANewOrderAfterARefusedOne() throws Exception
  {
    ChartFrame frame = chart("PANELREFUSED");
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    MWOrder refused = panel.getOrder();
    ChartFx.fx(() -> OrderDirectory.orderRejected(refused.getOrderId()));
    sellMakesANewOrder(frame, panel, refused);
  }

  /** The trade panel's draft discarded as its line's DISCARD_ORDER does: LBL_SELL makes a new order, with its line */
  @Test
  void theTradePanelMakesANewOrderAfterItsDraftIsDiscarded() throws Exception
  {
    ChartFrame frame = chart("PANELDISCARD");
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    MWOrder draft = panel.getOrder();
    ChartFx.fx(() -> { com.melsanex.platform.common.OrderHelper.cancelOrder(draft); return null; });
    sellMakesANewOrder(frame, panel, draft);
  }

  private void sellMakesANewOrder(ChartFrame frame, app.dom.OrderEntryPanel panel, MWOrder old) throws Exception
  {
    Graph g = frame.getChart().getGraph().getMainGraph();
    MWOrder made = ChartFx.fx(() -> {
      for (Node n : panel.lookupAll(".toggle-button")) if ("LBL_SELL".equals(((javafx.scene.control.ToggleButton)n).getText())) ((javafx.scene.control.ToggleButton)n).fire();
      return panel.getOrder();
    });
    assertNotSame(old, made, "LBL_SELL's order");
    ChartFx.waitFor(() -> made.isSell() && g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == made));
    ChartFx.close(frame);
  }

  /** The trade panel's LBL_BUY clicked a second time: its draft stays a BUY, and LBL_BUY stays on */
  @Test
  void aSecondClickOnBuyLeavesTheOrderABuy() throws Exception
  {
    ChartFrame frame = chart("BUYTWICE");
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    String side = ChartFx.fx(() -> {
      javafx.scene.control.ToggleButton buy = (javafx.scene.control.ToggleButton)panel.lookupAll(".toggle-button").stream().filter(n -> "LBL_BUY".equals(((javafx.scene.control.ToggleButton)n).getText())).findFirst().get();
      buy.fire();
      return panel.getOrder().getAction() + " " + buy.isSelected();
    });
    assertEquals("BUY true", side, "the order's side and LBL_BUY after its second click");
    ChartFx.close(frame);
  }

  /** The trade panel holding its working LMT over a switch of the chart away and back, a second account offered: the chart keeps its account, and the order's line */
  @Test
  void theTradePanelsWorkingOrderKeepsItsLineOverASwitchAwayAndBack() throws Exception
  {
    Account second = new Account("CHART-TRADING-2") { @Override public boolean isReplay() { return true; } };
    ServiceHome.addAccount(second);
    try {
      ChartFrame frame = chart("PANELBACK");
      MWInstrument instr = frame.getChart().getInstrument(), other = ChartFx.store("PANELAWAY", DAILY, 20, 21, 22);
      Graph g = frame.getChart().getGraph().getMainGraph();
      app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
      // the draft's line sends it, below the market: it works, and the panel holds it
      ChartFx.fx(() -> { panel.getOrder().setAdjustedLimitPrice(12f); ((OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get()).submitOrder(); return null; });
      ChartFx.waitFor(() -> panel.getOrder() != null && panel.getOrder().isActive());
      ChartFx.fx(() -> { frame.getChart().setInstrument(other); return null; });
      assertSame(account, ChartFx.fx(() -> frame.getChart().getAccount()), "the chart's account on the other instrument");
      ChartFx.fx(() -> { frame.getChart().setInstrument(instr); return null; });
      ChartFx.waitFor(() -> frame.getChart().getGraph().getMainGraph().getBarModels() != null);
      assertSame(account, frame.getChart().getAccount(), "the chart's account");
      ChartFx.waitFor(() -> frame.getChart().getGraph().getMainGraph().getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
      ChartFx.close(frame);
    }
    finally { ServiceHome.removeAccount(second); }
  }

  /** The trade panel's working BUY LMT 4 held over a switch of the chart away and back: the order and the panel keep quantity 4 */
  @Test
  void theTradePanelsWorkingOrderKeepsItsQuantityOverASwitchAwayAndBack() throws Exception
  {
    ChartFrame frame = chart("PANELQTY");
    MWInstrument instr = frame.getChart().getInstrument(), other = ChartFx.store("PANELQTY2", DAILY, 20, 21, 22);
    Graph g = frame.getChart().getGraph().getMainGraph();
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    // quantity 4 typed in the panel, then the draft's line sends it, below the market
    ChartFx.fx(() -> {
      ((app.window.QuantityControl)panel.lookup(".quantity-control")).setQuantity(4);
      panel.getOrder().setAdjustedLimitPrice(12f);
      ((OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get()).submitOrder();
      return null;
    });
    ChartFx.waitFor(() -> panel.getOrder() != null && panel.getOrder().isActive());
    ChartFx.fx(() -> { frame.getChart().setInstrument(other); frame.getChart().setInstrument(instr); return null; });
    ChartFx.waitFor(() -> frame.getChart().getGraph().getMainGraph().getBarModels() != null);
    assertEquals("4 4 4.0", ChartFx.fx(() -> panel.getOrder().getQuantity() + " " + panel.getOrder().getAdjustedQuantity() + " " + panel.getQuantity()));
    ChartFx.close(frame);
  }

  /** The trade panel's draft BUY with its target and stop ticked, sent by its line: the entry goes with both exits, and the panel's limit field follows the target moved on its line */
  @Test
  void theTradePanelsTargetAndStopGoWithItsEntry() throws Exception
  {
    ChartFrame frame = chart("PANELEXITS");
    Graph g = frame.getChart().getGraph().getMainGraph();
    app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
    MWOrder order = panel.getOrder();
    ChartFx.fx(() -> {
      for (Node n : panel.lookupAll(".check-box"))
        if (List.of("LBL_LIMIT_ORDER", "LBL_STOP_ORDER").contains(((CheckBox)n).getText())) ((CheckBox)n).fire();
      order.setAdjustedLimitPrice(12f);
      ((OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get()).submitOrder();
      return null;
    });
    ChartFx.waitFor(() -> order.isActive());
    assertEquals("LMT STP", ChartFx.fx(() -> (order.getLimitOrder() == null ? "none" : order.getLimitOrder().getType()) + " "
        + (order.getStopTrailOrder() == null ? "none" : order.getStopTrailOrder().getType())), "the entry's exits");
    // the target, made when its box was ticked, dragged up a point on its line, then the entry's price typed in the panel: the panel's limit field shows the dragged price, and the target keeps it
    MWOrder target = order.getLimitOrder();
    float dragged = target.getAdjustedLimitPrice() + 1f;
    java.lang.reflect.Field f = app.dom.OrderEntryPanel.class.getDeclaredField("limitAmountSpinner"), e = app.dom.OrderEntryPanel.class.getDeclaredField("entryLimitSpinner");
    f.setAccessible(true);
    e.setAccessible(true);
    ChartFx.fx(() -> { ((OrderLine)g.getTopFigures().stream().filter(l -> l instanceof OrderLine && ((OrderLine)l).getOrder() == target).findFirst().get()).adjustPrice(1f); return null; });
    ChartFx.fx(() -> { ((Spinner)e.get(panel)).getValueFactory().setValue(12.2); return null; });
    assertEquals(dragged + " " + dragged, ChartFx.fx(() -> ((Number)((Spinner)f.get(panel)).getValue()).floatValue() + " " + target.getAdjustedLimitPrice()), "the panel's limit field and the target after the entry's new price");
    ChartFx.close(frame);
  }

  /** A chart ticket's BUY LMT typed at 12, then its target and stop ticked: each is the preset's 10 ticks from 12 */
  @Test
  void aTicketsExitsTickedAfterItsPriceIsTypedArePlacedFromIt() throws Exception
  {
    ChartFrame frame = chart("TICKETEXITS");
    OrderTicket ticket = buyTicket(frame);
    assertEquals("12.1 11.9", exitsTicked(ticket, 12.0));
    ChartFx.fx(() -> { ticket.close(); return null; });
    ChartFx.close(frame);
  }

  /** A chart ticket's BUY LMT at 12, its target and stop ticked, then typed 13 and 11: the exit orders' own prices, at which their lines and a ticket on them show them */
  @Test
  void aTicketsExitsTypedAfterTheyAreTickedTakeTheTypedPrices() throws Exception
  {
    ChartFrame frame = chart("TYPEDEXITS");
    OrderTicket ticket = buyTicket(frame);
    exitsTicked(ticket, 12.0);
    String exits = ChartFx.fx(() -> {
      app.dom.OrderEntryPanel panel = (app.dom.OrderEntryPanel)ticket.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof app.dom.OrderEntryPanel).findFirst().get();
      for (String name : new String[] { "limitAmountSpinner", "stopAmountSpinner" }) {
        java.lang.reflect.Field f = app.dom.OrderEntryPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        ((Spinner)f.get(panel)).getValueFactory().setValue(name.startsWith("limit") ? 13.0 : 11.0);
      }
      String s = panel.getOrder().getLimitOrder().getTriggerPrice() + " " + panel.getOrder().getStopTrailOrder().getTriggerPrice();
      ticket.close();
      return s;
    });
    assertEquals("13.0 11.0", exits, "the exits' own prices");
    ChartFx.close(frame);
  }

  /** A Modify window of a working BUY LMT at 12 on a tick of 0.25 and a point size of 1, its target and stop ticked: each the preset's 10 ticks from 12, as the panel re-makes them */
  @Test
  void aTickedExitsDistanceIsThePresetsTicks() throws Exception
  {
    MWInstrument instr = MWInstrument.create(new MWInstrument("EXITTICKS", com.melsanex.platform.common.Enums.InstrumentType.FUTURE, null, "USD"));
    instr.setMinTick(0.25);
    instr.setPointSize(1.0);
    LiveTicker.get(instr).update(TickType.LAST_PRICE, 15f);
    MWOrder order = OrderDirectory.createLimitOrder(account.getAccountID(), LiveTicker.get(instr), OrderAction.BUY, TIF.DAY, 1, 12f);
    ServiceHome.submitOrder(order, null);
    OrderTicket ticket = ChartFx.fx(() -> { OrderTicket t = new OrderTicket(order); t.show(); return t; });
    assertEquals("14.5 9.5", exitsTicked(ticket, 12.0));
    ChartFx.fx(() -> { ticket.close(); return null; });
  }

  /** The ticket's limit price (its second spinner) typed, then its target and stop ticked: their prices */
  static String exitsTicked(OrderTicket ticket, double price) throws Exception
  {
    return ChartFx.fx(() -> {
      ((Spinner)new ArrayList<>(ticket.getScene().getRoot().lookupAll(".spinner")).get(1)).getValueFactory().setValue(price);
      for (Node n : ticket.getScene().getRoot().lookupAll(".check-box"))
        if (List.of("LBL_LIMIT_ORDER", "LBL_STOP_ORDER").contains(((CheckBox)n).getText())) ((CheckBox)n).fire();
      String s = "";
      for (String name : new String[] { "limitAmountSpinner", "stopAmountSpinner" }) {
        java.lang.reflect.Field f = app.dom.OrderEntryPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        s += " " + ((Number)((Spinner)f.get(ticket.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof app.dom.OrderEntryPanel).findFirst().get())).getValue()).floatValue();
      }
      return s.trim();
    });
  }

  /** The trade panel holding its working order while a chart ticket picks another account: the order and the chart stay on their own account */
  @Test
  void aTicketsAccountLeavesTheTradePanelsWorkingOrderOnItsAccount() throws Exception
  {
    Account second = new Account("CHART-TRADING-2") { @Override public boolean isReplay() { return true; } };
    ServiceHome.addAccount(second);
    try {
      ChartFrame frame = chart("PANELTICKET");
      Graph g = frame.getChart().getGraph().getMainGraph();
      app.dom.OrderEntryPanel panel = draftBuyInTradePanel(frame);
      MWOrder order = panel.getOrder();
      ChartFx.fx(() -> { order.setAdjustedLimitPrice(12f); ((OrderLine)g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().get()).submitOrder(); return null; });
      ChartFx.waitFor(() -> order.isActive());
      OrderTicket ticket = buyTicket(frame);
      ChartFx.fx(() -> { ((app.window.AccountSelector)ticket.getScene().getRoot().lookupAll(".combo-box").stream().filter(n -> n instanceof app.window.AccountSelector).findFirst().get()).setValue(second); return null; });
      ChartFx.fx(() -> { ticket.close(); return null; });
      assertEquals(account.getAccountID() + " " + account.getAccountID(), ChartFx.fx(() -> order.getAccountID() + " " + frame.getChart().getAccount().getAccountID()), "the working order's account and the chart's");
      ChartFx.close(frame);
    }
    finally { ServiceHome.removeAccount(second); }
  }

  /** The Modify ticket of another account's working order, opened from its line as EDIT_ORDER_TICKET opens it: the chart keeps its account */
  @Test
  void aModifyTicketOfAnotherAccountsOrderLeavesTheChartsAccount() throws Exception
  {
    Account second = new Account("CHART-TRADING-3") { @Override public boolean isReplay() { return true; } };
    ServiceHome.addAccount(second);
    try {
      ChartFrame frame = chart("MODIFYTICKET");
      Graph g = frame.getChart().getGraph().getMainGraph();
      MWOrder order = OrderDirectory.createLimitOrder(second.getAccountID(), LiveTicker.get(frame.getChart().getInstrument()), OrderAction.BUY, TIF.DAY, 1, 12f);
      ChartFx.fx(() -> { ServiceHome.submitOrder(order, null); return null; });
      ChartFx.waitFor(() -> order.isActive());
      Account before = ChartFx.fx(() -> frame.getChart().getAccount());
      OrderTicket ticket = ChartFx.fx(() -> { OrderTicket p = new OrderTicket(order, g.getDataBundle()); p.show(); return p; });
      ChartFx.fx(() -> { ticket.close(); return null; });
      assertEquals(before.getAccountID(), ChartFx.fx(() -> frame.getChart().getAccount().getAccountID()), "the chart's account");
      ChartFx.close(frame);
    }
    finally { ServiceHome.removeAccount(second); }
  }

  /** Create Alert on a console page's chart, its TAB_TRADE's order ticked: the alert takes a market order of the chart's account, which goes in when the last price crosses its price. */
  @Test
  void anAlertOnAConsoleChartPlacesItsOrder() throws Exception
  {
    MWInstrument instr = ChartFx.store("ALERTPAGE", DAILY, 10, 11, 12, 13, 14, 15);
    LiveTicker t = LiveTicker.get(instr);
    t.update(TickType.LAST_PRICE, 15f);
    Console console = ChartFx.fx(() -> { Console w = new Console(); w.resetLayout(); w.show(); return w; });
    try {
      Chart chart = ChartFx.fx(() -> ReplayBarTest.chartPage(console, instr).getChart());
      Platform.runLater(() -> chart.getManager().getActionSet().perform(Action.CREATE_ALERT));
      ChartFx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof AlertEditor && w.isShowing()));
      ChartFx.fx(() -> {
        AlertEditor editor = (AlertEditor)Window.getWindows().stream().filter(w -> w instanceof AlertEditor).findFirst().get();
        for (Node n : editor.getScene().getRoot().lookupAll(".combo-box"))
          for (Object v : ((ComboBox)n).getItems())
            if (v instanceof ValueSource && AlertInput.LAST_PRICE.name().equals(((ValueSource)v).getKey())) ((ComboBox)n).setValue(v);
        for (Node n : editor.getScene().getRoot().lookupAll(".check-box")) {
          CheckBox c = (CheckBox)n;
          // the price beside LBL_INDICATOR; the trade tab's order
          if ("LBL_INDICATOR".equals(c.getText())) ((Spinner)c.getParent().lookup(".spinner")).getValueFactory().setValue(16.0);
          if ("LBL_ALERT_TRADE_ENABLED".equals(c.getText())) c.setSelected(true);
        }
        editor.getOkButton().fire();
        return null;
      });
      ChartFx.waitFor(() -> !AlertDirectory.getByInstrument(instr).isEmpty());
      Alert alert = AlertDirectory.getByInstrument(instr).get(0);
      try {
        assertNotNull(alert.getOrder(), "the alert's order");
        t.update(TickType.LAST_PRICE, 15.5f);
        t.update(TickType.LAST_PRICE, 16.5f);
        ChartFx.waitFor(() -> !alert.getOrder().isNew()); // submitted (on this account it fills at once)
        assertEquals(ServiceHome.getDefaultAccountIdForInstrument(instr), alert.getOrder().getAccountID());
      }
      finally { AlertDirectory.remove(alert); }
    }
    finally {
      ChartFx.fx(() -> { for (Window w : new ArrayList<>(Window.getWindows())) if (w instanceof MessageDialog) ((MessageDialog)w).close(); console.closeWindow(); return null; });
    }
  }
  /** The chart window's View toggles read and turn the chart's own orders (with their lines), trade history and positions on and off */
  @Test
  void theViewTogglesTurnTheChartsOrdersHistoryAndPositionsOnAndOff() throws Exception
  {
    ChartFrame frame = chart("VIEWTOGGLES");
    Graph g = frame.getChart().getGraph().getMainGraph();
    ChartSettings s = frame.getChart().getGraph().getSettings();
    LiveTicker t = LiveTicker.get(frame.getChart().getGraph().getInstrument());
    ChartFx.fx(() -> { ServiceHome.submitOrder(OrderDirectory.createLimitOrder(ServiceHome.getDefaultAccountIdForInstrument(t.getInstrument()), t, OrderAction.BUY, TIF.DAY, 1, 12f), null); return null; });
    ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine));
    List<String> seen = ChartFx.fx(() -> {
      List<String> l = new ArrayList<>();
      for (Action a : new Action[] { Action.SHOW_ORDERS, Action.SHOW_HISTORY, Action.SHOW_POSITIONS })
        for (int i = 0; i < 3; i++) {
          if (i > 0) frame.getActionRegistry().perform(a);
          l.add(a + (frame.getActionRegistry().get(a).isSelected() ? " on:" : " off:") + (s.isShowOrders() ? " orders" : "")
              + (g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine) ? " line" : "") + (s.isShowHistory() ? " history" : "") + (s.isShowPositions() ? " positions" : ""));
        }
      return l;
    });
    assertEquals(List.of("SHOW_ORDERS on: orders line", "SHOW_ORDERS off:", "SHOW_ORDERS on: orders line",
        "SHOW_HISTORY off: orders line", "SHOW_HISTORY on: orders line history", "SHOW_HISTORY off: orders line",
        "SHOW_POSITIONS off: orders line", "SHOW_POSITIONS on: orders line positions", "SHOW_POSITIONS off: orders line"), seen);
    ChartFx.close(frame);
  }

  /** A buy and a sell of the chart's account with its trade history on: each marker is added without an exception (the chart logs any) and painted at its bar, its label as plain text */
  @Test
  void tradeHistoryMarkersArePaintedAtTheirBars() throws Exception
  {
    ChartFrame frame = chart("HISTMARKS");
    Graph g = frame.getChart().getGraph().getMainGraph();
    MWInstrument instr = frame.getChart().getGraph().getInstrument();
    // the chart on the test's account, whose trades it shows, as a user picks it on the chart
    ChartFx.fx(() -> { frame.getChart().setAccount(account); frame.getChart().getGraph().getSettings().showHistoryProperty().set(true); return null; });
    long day = DAILY.getSizeMillis();
    List<String> seen = ChartFx.fx(() -> {
      List<String> l = new ArrayList<>();
      int bar = 2;
      for (OrderAction side : new OrderAction[] { OrderAction.BUY, OrderAction.SELL }) {
        long time = ChartFx.START + bar * day + day / 2;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        try { TradeHistoryDirectory.register(instr, "HISTMARKS-" + side, "u", account.getAccountID(), null, null, null, time, null, side, 100, 12.5f, 0, side == OrderAction.BUY, 0); }
        finally { System.setErr(err); }
        TradeHistoryFigure fig = (TradeHistoryFigure)((PriceGraph)g).getTradeGraphs().stream()
            .filter(f -> ((TradeHistoryFigure)f).getTradeHistory().getExecTime() == time).findFirst().get();
        double x = g.getXForTime(time);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(g.getPlotBounds().x + g.getPlotBounds().width, 2000, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        fig.paint(img.createGraphics());
        int near = 0;
        for (int px = 0; px < img.getWidth(); px++)
          for (int py = 0; py < img.getHeight(); py++)
            if (img.getRGB(px, py) != 0 && Math.abs(px - x) <= 20) near++;
        // its arrow and its label's text, not a filled box: under a quarter of its bounds
        java.awt.geom.Rectangle2D r = fig.getBounds();
        l.add(side + (log.toString().contains("Exception") ? " " + log.toString().lines().findFirst().get() : "")
            + (near > 20 ? ", painted at its bar" : ", not painted") + (near > r.getWidth() * r.getHeight() / 4 ? " in a box" : ""));
        bar += 2;
      }
      return l;
    });
    assertEquals(List.of("BUY, painted at its bar", "SELL, painted at its bar"), seen);
    ChartFx.close(frame);
  }
  /** Preferences' SHOW_PRICE and SHOW_TH_LINES reach a live account's markers: the price in their labels, the line of a round trip whose open and close rows share their linked key (FXCM's) */
  @Test
  void thePreferencesTradeHistoryBoxesShowThePriceAndTheRoundTripsLine() throws Exception
  {
    Account live = new Account("TH-LIVE");
    ServiceHome.addAccount(live);
    boolean price = AppSettings.isShowPrice(), lines = AppSettings.isShowLines();
    try {
      ChartFrame frame = chart("THBOXES");
      Graph g = frame.getChart().getGraph().getMainGraph();
      ChartSettings s = frame.getChart().getGraph().getSettings();
      MWInstrument instr = frame.getChart().getGraph().getInstrument();
      long day = DAILY.getSizeMillis();
      List<String> seen = ChartFx.fx(() -> {
        frame.getChart().setAccount(live);
        TradeHistoryDirectory.register(instr, "P1|open", "u", live.getAccountID(), null, "P1", "1", ChartFx.START + day + day / 2, null, OrderAction.BUY, 100, 11.5f, 0, true, 0);
        TradeHistoryDirectory.register(instr, "P1|close", "u", live.getAccountID(), null, "P1", "2", ChartFx.START + 3 * day + day / 2, null, OrderAction.SELL, 100, 13.5f, 0, false, 200);
        List<String> l = new ArrayList<>();
        for (boolean on : new boolean[] { true, false }) {
          // the boxes as the Preferences page saves them, then the chart's history shown again
          AppSettings.setShowPrice(on);
          AppSettings.setShowLines(on);
          s.showHistoryProperty().set(false);
          s.showHistoryProperty().set(true);
          double height = ((PriceGraph)g).getTradeGraphs().stream().mapToDouble(f -> ((TradeHistoryFigure)f).getBounds().getHeight()).sum();
          l.add((on ? "on: " : "off: ") + (g.getTopFigures().stream().anyMatch(f -> f instanceof TradeLinkFigure) ? "linked" : "no line"));
          l.add(String.valueOf(height));
        }
        return l;
      });
      assertEquals(List.of("on: linked", "off: no line"), List.of(seen.get(0), seen.get(2)));
      assertTrue(Double.parseDouble(seen.get(1)) > Double.parseDouble(seen.get(3)), "the markers' labels hold their prices, SHOW_PRICE on, not off: " + seen);
      ChartFx.close(frame);
    }
    finally {
      AppSettings.setShowPrice(price);
      AppSettings.setShowLines(lines);
      ServiceHome.removeAccount(live);
    }
  }

  /** A round trip of a live account closed while the chart's history shows: its line is painted at once between its markers, and still there once the chart scrolls */
  @Test
  void aRoundTripClosedWhileTheHistoryShowsIsLinkedAtOnceAndTheLineFollowsItsMarkers() throws Exception
  {
    Account live = new Account("TH-LINK");
    ServiceHome.addAccount(live);
    boolean lines = AppSettings.isShowLines();
    try {
      ChartFrame frame = chart("THLINK");
      Graph g = frame.getChart().getGraph().getMainGraph();
      MWInstrument instr = frame.getChart().getGraph().getInstrument();
      long day = DAILY.getSizeMillis(), open = ChartFx.START + 3 * day + day / 2, close = ChartFx.START + 5 * day + day / 2;
      // laid out from its first bar, as DrawingToolsTest's charts
      ChartFx.fx(() -> { frame.getChart().getGraph().setBarWidth(7); return null; });
      ChartFx.waitFor(() -> g.getTimeAxis().getBarWidth() > 1);
      ChartFx.fx(() -> frame.getChart().getGraph().scrollBy(-20 * frame.getChart().getGraph().getBarWidth(), 0));
      ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 0);
      ChartFx.fx(() -> {
        AppSettings.setShowLines(true);
        frame.getChart().setAccount(live);
        frame.getChart().getGraph().getSettings().showHistoryProperty().set(true);
        TradeHistoryDirectory.register(instr, "P2|open", "u", live.getAccountID(), null, "P2", "1", open, null, OrderAction.BUY, 100, 11.5f, 0, true, 0);
        TradeHistoryDirectory.register(instr, "P2|close", "u", live.getAccountID(), null, "P2", "2", close, null, OrderAction.SELL, 100, 13.5f, 0, false, 200);
        return null;
      });
      // the painted line's pixels around the middle of the two markers' times and prices
      java.util.concurrent.Callable<String> line = () -> {
        TradeLinkFigure link = (TradeLinkFigure)g.getAllFigures().stream().filter(f -> f instanceof TradeLinkFigure).findFirst().orElse(null);
        if (link == null) return "not painted";
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(g.getPlotBounds().x + g.getPlotBounds().width, 2000, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        link.paint(img.createGraphics());
        int x = (int)((g.getXForTime(open) + g.getXForTime(close)) / 2), y = (int)((g.getYForPrice(11.5f) + g.getYForPrice(13.5f)) / 2), near = 0;
        for (int px = x - 4; px <= x + 4; px++)
          for (int py = y - 4; py <= y + 4; py++)
            if (img.getRGB(px, py) != 0) near++;
        return near > 0 ? "painted between its markers" : "painted elsewhere";
      };
      List<String> seen = new ArrayList<>();
      seen.add(ChartFx.fx(line));
      // scrolled two bars on: the markers move
      ChartFx.fx(() -> frame.getChart().getGraph().scrollBy(2 * frame.getChart().getGraph().getBarWidth(), 0));
      ChartFx.waitFor(() -> g.getTimeAxis().getStartIndex() == 2);
      seen.add(ChartFx.fx(line));
      assertEquals(List.of("painted between its markers", "painted between its markers"), seen);
      ChartFx.close(frame);
    }
    finally {
      AppSettings.setShowLines(lines);
      ServiceHome.removeAccount(live);
    }
  }

  /** A closed round trip and a later open entry of an account whose rows share no linked key (IB's): SHOW_POSITIONS hides the round trip, keeps the entry */
  @Test
  void showPositionsHidesAClosedRoundTripAndKeepsTheOpenEntry() throws Exception
  {
    ChartFrame frame = chart("THOPEN");
    MWInstrument instr = frame.getChart().getGraph().getInstrument();
    long day = DAILY.getSizeMillis();
    List<String> shown = ChartFx.fx(() -> {
      frame.getChart().setAccount(account);
      Object[][] trades = { { "B1", OrderAction.BUY, 11.5f }, { "S1", OrderAction.SELL, 13.5f }, { "B2", OrderAction.BUY, 12.5f } };
      for (int i = 0; i < trades.length; i++)
        TradeHistoryDirectory.register(instr, "THOPEN-" + trades[i][0], "u", account.getAccountID(), null, null, null, ChartFx.START + (i + 1) * day + day / 2,
            null, (OrderAction)trades[i][1], 100, (float)trades[i][2], 0, true, 0);
      frame.getActionRegistry().perform(Action.SHOW_POSITIONS);
      List<String> l = new ArrayList<>();
      for (Object f : ((PriceGraph)frame.getChart().getGraph().getMainGraph()).getTradeGraphs()) l.add(((TradeHistoryFigure)f).getTradeHistory().getKey());
      return l;
    });
    assertEquals(List.of("THOPEN-B2"), shown);
    ChartFx.close(frame);
  }

  /** The line of a filled order stays or goes as the order display's filled orders say, labelled as the fill, whatever SHOW_HISTORY says; REMOVE_FILLED_ORDERS takes it off */
  @Test
  void aFilledOrdersLineFollowsTheOrderDisplaysFilledOrders() throws Exception
  {
    boolean filledOrders = AppSettings.isFilledOrders();
    try {
      ChartFrame frame = chart("FILLEDLINE");
      Graph g = frame.getChart().getGraph().getMainGraph();
      LiveTicker t = LiveTicker.get(frame.getChart().getGraph().getInstrument());
      ChartFx.fx(() -> { frame.getChart().setAccount(account); return null; });
      List<MWOrder> orders = new ArrayList<>();
      // kept, then not kept: once the second line has gone, the first would have gone too
      for (boolean kept : new boolean[] { true, false }) {
        AppSettings.setFilledOrders(kept);
        MWOrder order = OrderDirectory.createLimitOrder(account.getAccountID(), t, OrderAction.BUY, TIF.DAY, 1, kept ? 12f : 11f);
        orders.add(order);
        ChartFx.fx(() -> { ServiceHome.submitOrder(order, null); return null; });
        ChartFx.waitFor(() -> g.getTopFigures().stream().anyMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == order));
        t.update(TickType.ASK_PRICE, kept ? 12f : 11f);
        ChartFx.waitFor(() -> order.isFilled());
        t.update(TickType.ASK_PRICE, 15.1f);
      }
      ChartFx.waitFor(() -> g.getTopFigures().stream().noneMatch(f -> f instanceof OrderLine && ((OrderLine)f).getOrder() == orders.get(1)));
      List<String> seen = ChartFx.fx(() -> {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
          if (i > 0) frame.getActionRegistry().perform(Action.SHOW_HISTORY);
          l.add(g.getTopFigures().stream().filter(f -> f instanceof OrderLine).map(f -> ((OrderLine)f).getOrder().getLimitPrice() + " " + label((OrderLine)f)).toList().toString());
        }
        ContextMenu menu = new ContextMenu();
        g.getTopFigures().stream().filter(f -> f instanceof OrderLine).findFirst().ifPresent(f -> ((OrderLine)f).fillContextMenu(menu, new java.awt.Point(100, 100)));
        menu.getItems().stream().filter(mi -> "REMOVE_FILLED_ORDERS".equals(mi.getText())).forEach(MenuItem::fire);
        l.add(g.getTopFigures().stream().filter(f -> f instanceof OrderLine).toList().toString());
        return l;
      });
      assertEquals(List.of("[12.0 BOT LMT 1@12.00]", "[12.0 BOT LMT 1@12.00]", "[12.0 BOT LMT 1@12.00]", "[]"), seen);
      ChartFx.close(frame);
    }
    finally { AppSettings.setFilledOrders(filledOrders); }
  }

  /** The text of the line's label, and whether it is painted unreadable (in the colour of its box) */
  static String label(OrderLine line)
  {
    try {
      java.lang.reflect.Field f = OrderLine.class.getDeclaredField("m_mainButton");
      f.setAccessible(true);
      com.melsanex.platform.ui.draw.TextBox box = (com.melsanex.platform.ui.draw.TextBox)f.get(line);
      if (box == null) return null;
      java.awt.geom.Rectangle2D r = box.getBounds();
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage((int)r.getMaxX() + 10, (int)r.getMaxY() + 10, java.awt.image.BufferedImage.TYPE_INT_ARGB);
      line.paint(img.createGraphics());
      // inside the box, the pixels of another colour than its middle left (its fill): the text
      int fill = img.getRGB((int)r.getX() + 2, (int)r.getCenterY()), text = 0;
      for (int x = (int)r.getX() + 2; x < r.getMaxX() - 2; x++)
        for (int y = (int)r.getY() + 2; y < r.getMaxY() - 2; y++) if (img.getRGB(x, y) != fill) text++;
      return box.getText() + (text > 10 ? "" : " (unreadable)");
    }
    catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
  }
}
