package app.dom;

import app.ladder.OrderCell;
import app.ladder.PriceLevel;
import app.ui.fonts.UIUtil;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.TableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Trades from the DOM ladder with the mouse. A click (a double click when the panel asks for one)
 * on the bid size, price or ask size column places the order that the panel's order combo gives
 * for that row (DomPanel.cursorFor): its price is the row's, its quantity, time in force and
 * expiry the panel's. A click on an order's cancel mark cancels it; dragging an order to another
 * row moves it there. Nothing is placed while the ladder is locked or trading is off.
 */
class DomMouseHandler implements EventHandler<MouseEvent> {

  private final DomPanel panel;
  private MWOrder dragOrder;
  private boolean dragged;

  DomMouseHandler(DomPanel panel) {
    this.panel=panel;
  }

  @Override
  public void handle(MouseEvent e) {
    EventType type=e.getEventType();
    if (type==MouseEvent.MOUSE_MOVED || type==MouseEvent.MOUSE_EXITED) {
      panel.onMouseMoved(e);
      return;
    }
    if (e.getButton()!=MouseButton.PRIMARY) return;
    if (type==MouseEvent.MOUSE_PRESSED) {
      dragOrder=panel.isLocked() ? null : orderToMove(e);
      dragged=false;
    } else if (type==MouseEvent.MOUSE_DRAGGED) {
      if (dragOrder!=null) dragged=true;
    } else if (type==MouseEvent.MOUSE_RELEASED) {
      if (dragged && dragOrder!=null) {
        // The release of a drag goes to the pressed cell; the drop row is the one under the mouse.
        TableCell cell=UIUtil.getCellAt(panel.table, new Point2D(e.getScreenX(), e.getScreenY()));
        if (cell!=null && cell.getTableRow().getItem() instanceof PriceLevel) {
          moveOrder(dragOrder, ((PriceLevel)cell.getTableRow().getItem()).getPrice());
        }
      }
      dragOrder=null;
    } else if (type==MouseEvent.MOUSE_CLICKED) {
      if (dragged) {
        dragged=false;
        return;
      }
      click(e);
    }
  }

  /** The order under the mouse in an order column, unless the mouse is on its cancel mark. */
  private MWOrder orderToMove(MouseEvent e) {
    TableCell cell=UIUtil.findClickedCell(e);
    if (cell instanceof OrderCell && ((OrderCell)cell).isOverButton(cell.screenToLocal(e.getScreenX(), e.getScreenY()).getX())) return null;
    return panel.orderAt(e);
  }

  private void click(MouseEvent e) {
    TableCell cell=UIUtil.findClickedCell(e);
    if (cell==null || !(cell.getTableRow().getItem() instanceof PriceLevel)) return;
    if (cell instanceof OrderCell) {
      OrderCell oc=(OrderCell)cell;
      if (oc.isOverButton(cell.screenToLocal(e.getScreenX(), e.getScreenY()).getX())) cancelOrder(oc.getOrder());
      return;
    }
    if (e.getClickCount()!=(panel.isDoubleClickOrder() ? 2 : 1)) return;
    OrderCursor cursor=panel.cursorFor(cell);
    if (cursor==null) return;
    placeOrder(cursor, ((PriceLevel)cell.getTableRow().getItem()).getPrice());
  }

  /**
   * Places the order a cursor stands for at a price: the entry of its order combo, with the exit
   * orders the combo adds (a limit exit for _S, a trailing stop for _T, a stop and limit pair for
   * _SL and _TL), or a pair of one-cancels-other orders, the second one the instrument's preset
   * offset away from the market. With the order ticket on, the order is shown for confirmation
   * instead of sent.
   */
  MWOrder placeOrder(OrderCursor cursor, float price) {
    if (panel.isLocked() || !panel.isReady()) return null;
    return sendOrder(cursor, price);
  }

  /** Makes and sends (or shows) the order of placeOrder, once the ladder is unlocked for trading. */
  MWOrder sendOrder(OrderCursor cursor, float price) {
    Ticker t=panel.getTicker();
    String accountId=panel.getAccountId();
    if (t==null || accountId==null) return null;
    OrderAction action=cursor.isBuy() ? OrderAction.BUY : OrderAction.SELL;
    OrderAction other=cursor.isBuy() ? OrderAction.SELL : OrderAction.BUY;
    TIF tif=panel.getTimeInForce();
    float qty=panel.getQuantity();
    MWOrder ord;
    switch (cursor.getOrderCombo()) {
      case LIMIT: ord=OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price); break;
      case STOP: ord=OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price); break;
      case STOP_LIMIT: ord=OrderDirectory.createStopLimitOrder(accountId, t, action, tif, qty, price); break;
      case TRAIL: ord=OrderDirectory.createTrailOrder(accountId, t, action, tif, qty, price); break;
      case MARKET: ord=OrderDirectory.createMarketOrder(accountId, t, action, tif, qty); break;
      case LIMIT_S: ord=OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price); OrderHelper.addLimitChild(ord); break;
      case LIMIT_T: ord=OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price); OrderHelper.addTrailChild(ord); break;
      case LIMIT_SL: ord=OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price); OrderHelper.addStopLimitOco(ord); break;
      case LIMIT_TL: ord=OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price); OrderHelper.addTrailLimitOco(ord); break;
      case STOP_S: ord=OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price); OrderHelper.addLimitChild(ord); break;
      case STOP_T: ord=OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price); OrderHelper.addTrailChild(ord); break;
      case STOP_SL: ord=OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price); OrderHelper.addStopLimitOco(ord); break;
      case STOP_TL: ord=OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price); OrderHelper.addTrailLimitOco(ord); break;
      case MKT_S: ord=OrderDirectory.createMarketOrder(accountId, t, action, tif, qty); OrderHelper.addLimitChild(ord); break;
      case MKT_T: ord=OrderDirectory.createMarketOrder(accountId, t, action, tif, qty); OrderHelper.addTrailChild(ord); break;
      case MKT_SL: ord=OrderDirectory.createMarketOrder(accountId, t, action, tif, qty); OrderHelper.addStopLimitOco(ord); break;
      case MKT_TL: ord=OrderDirectory.createMarketOrder(accountId, t, action, tif, qty); OrderHelper.addTrailLimitOco(ord); break;
      case OCO_LIMIT:
        placeOco(OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price),
            OrderDirectory.createLimitOrder(accountId, t, other, tif, qty, offsetPrice(t, price, true)));
        return null;
      case OCO_STOP:
        placeOco(OrderDirectory.createStopOrder(accountId, t, action, tif, qty, price),
            OrderDirectory.createStopOrder(accountId, t, other, tif, qty, offsetPrice(t, price, false)));
        return null;
      case OCO_LIMIT_STOP:
        placeOco(OrderDirectory.createLimitOrder(accountId, t, action, tif, qty, price),
            OrderDirectory.createStopOrder(accountId, t, action, tif, qty, offsetPrice(t, price, false)));
        return null;
      default:
        return null;
    }
    OrderExpiry expiry=panel.getOrderExpiry();
    if (expiry!=null && tif!=null && tif.requiresDate()) ord.setExpiryDate(expiry.toLong());
    if (panel.isShowOrderTicket() || AppSettings.isConfirmOrders()) {
      MWOrder o=ord;
      Platform.runLater(() -> new OrderTicket(o).show());
    } else {
      panel.submitOrder(ord);
    }
    return ord;
  }

  /**
   * The price of the second order of a one-cancels-other pair: the preset's limit (or stop) offset
   * in ticks from the market, above it when the click was at or below it, else below; with no
   * preset, 10 ticks.
   */
  static float offsetPrice(Ticker t, float clicked, boolean limit) {
    MWInstrument instr=t.getInstrument();
    OrderPreset preset=instr==null ? null : instr.getOrderPreset();
    float ticks=preset==null ? 10 : (limit ? preset.getLimitOffset() : preset.getStopOffset());
    float market=t.getMidOrLast();
    float step=ticks*(float)t.getTickSize();
    return clicked<=market ? market+step : market-step;
  }

  private void placeOco(MWOrder first, MWOrder second) {
    List<MWOrder> oco=new ArrayList<>();
    oco.add(first);
    oco.add(second);
    // one group, so that the fill of one cancels the other where the broker keeps no such groups, or each ticket sends its order alone
    OrderDirectory.createClientOCO(oco);
    if (panel.isShowOrderTicket() || AppSettings.isConfirmOrders()) {
      Platform.runLater(() -> { new OrderTicket(first).show(); new OrderTicket(second).show(); });
      return;
    }
    try {
      ServiceHome.placeOCOOrders(oco, panel);
    } catch (MWException ex) {
      panel.showError("TITLE_E_SUBMIT_ORDER", ex.getMessage());
    }
  }

  /** Moves a working order to another price: its limit price, or its stop price for stop orders. */
  void moveOrder(MWOrder order, float price) {
    if (order==null || order.isFilled() || order.isCancelled()) return;
    if (order.isLimit()) {
      if (order.getLimitPrice()==price) return;
      order.setAdjustedLimitPrice(price);
    } else {
      if (order.getStopPrice()==price) return;
      order.setAdjustedAuxPrice(price);
    }
    try {
      ServiceHome.modifyOrder5(order);
    } catch (MWException ex) {
      panel.showError("TITLE_E_MODIFY_ORDER", ex.getMessage());
    }
  }

  private void cancelOrder(MWOrder order) {
    if (order==null) return;
    ServiceHome.cancelOrderReporting(order, panel);
  }
}
