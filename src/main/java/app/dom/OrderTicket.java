package app.dom;

import app.chart.Chart;
import app.ui.fonts.UIUtil;
import app.window.BaseDialog;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.ServiceHome;

import javafx.scene.control.Button;

/**
 * The order ticket: an order entry panel on an order, sent when confirmed. A new order is placed
 * with its exit orders; a working order is changed to what the panel holds. With no order the
 * ticket starts empty and the buy or sell choice makes one. The context, when it is a chart,
 * gives the account and instrument.
 */
public class OrderTicket extends BaseDialog {

  private final OrderEntryPanel entryPanel;
  private boolean sent;
  private final boolean isNew;

  public OrderTicket(MWOrder order) {
    this(order, null);
  }

  public OrderTicket(MWOrder order, Object context) {
    super(UIUtil.getActiveStage());
    entryPanel=new OrderEntryPanel(context instanceof Chart ? (Chart)context : null);
    // in the ticket before it takes the order's account: a ticket's account is not the chart's
    setContent(entryPanel);
    // a held exit's values as the ticket found them, put back when it closes unsent
    float[] held=order!=null && order.isNew() && order.hasParent() ? new float[] { order.getAdjustedQuantity(), order.getAdjustedLimitPrice(), order.getAdjustedAuxPrice() } : null;
    if (order!=null) {
      if (!entryPanel.instrumentProperty().isBound()) entryPanel.setInstrument(order.getInstrument());
      entryPanel.setAccount(order.getAccount());
      entryPanel.setOrder(order);
    }
    isNew=order==null || order.isNew();
    setTitle(getString(isNew ? "TITLE_NEW_ORDER" : "TITLE_MODIFY_ORDER"));
    Button send=createButton(isNew ? "BTN_SUBMIT" : "BTN_MODIFY", e -> send());
    setButtons(send, createCancelButton());
    setOnHidden(e -> {
      entryPanel.destroy();
      // a draft the ticket did not send is taken back (an exit held for its entry's fill is no draft, it keeps the values it had), and a working order keeps the values it works with
      if (!sent && isNew && entryPanel.getOrder()!=null && !entryPanel.getOrder().hasParent()) OrderDirectory.discardOrder(entryPanel.getOrder());
      if (!sent && held!=null) { order.setAdjustedQuantity(held[0]); order.setAdjustedLimitPrice(held[1]); order.setAdjustedAuxPrice(held[2]); }
      if (!sent && !isNew) order.discardChanges();
    });
  }

  /** Sends the order as the panel holds it and closes the ticket; a refusal is shown and the ticket stays. */
  void send() {
    entryPanel.applyToOrder();
    MWOrder order=entryPanel.getOrder();
    if (order==null) return;
    // a new order the broker refused is placed again as the ticket now holds it
    if (isNew && order.isRejected()) order.setStatus(Enums.OrderStatus.NEW);
    try {
      if (order.getStopTrailOrder()!=null || order.getLimitOrder()!=null || !order.isNew()) {
        ServiceHome.modifyOrder3(order, order.getStopTrailOrder(), order.getLimitOrder(), this);
      } else {
        ServiceHome.submitOrder(order, this);
      }
      sent=true;
      closeDialog(false);
    } catch (MWException e) {
      showError("TITLE_E_SUBMIT_ORDER", e.getMessage());
    }
  }
}
