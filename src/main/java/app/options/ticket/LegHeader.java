package app.options.ticket;

import java.util.List;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Ticker;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * The header row of an options ticket's legs: the title of each leg column, and over the price
 * column the combined price of the legs (see combinedPrice).
 */
class LegHeader {

  private final OptionOrderTicket dialog;

  LegHeader(OptionOrderTicket dialog) {
    this.dialog=dialog;
  }

  /** Lays the titles into a row of the legs' grid, in the columns OptionLegPanel.layoutRow uses. */
  void layoutRow(GridPane grid, int row) {
    List<OptionLegPanel> legs=dialog.legs;
    int col=0;
    grid.add(dialog.createLabel("LBL_STRATEGY"), col++, row);
    grid.add(dialog.createLabel("LBL_ACTION"), col++, row);
    grid.add(dialog.createLabel("LBL_QUANTITY"), col++, row);
    grid.add(dialog.createLabel("LBL_EXPIRY"), col++, row);
    grid.add(dialog.createLabel("LBL_STRIKE"), col++, row);
    grid.add(dialog.createLabel("LBL_TYPE"), col++, row);
    if (!CollectionUtil.isEmpty(legs)) {
      Enums.OrderType type=legs.get(0).orderTypeCombo.getValue();
      if (type==Enums.OrderType.LMT || type==Enums.OrderType.STP) {
        MWInstrument instr=legs.get(0).order.getInstrument();
        List<MWOrder> orders=new java.util.ArrayList<>();
        for(OptionLegPanel leg:legs) orders.add(leg.order);
        double net=combinedPrice(orders);
        grid.add(new Label(dialog.getString("LBL_PRICE")+" "+(instr==null ? CollectionUtil.format(net, 2) : instr.formatValue(net))), col++, row);
      }
    }
    grid.add(dialog.createLabel("LBL_ORDER_TYPE"), col++, row);
    grid.add(dialog.createLabel("LBL_TIF"), col++, row);
  }

  /**
   * The price of one unit of the spread the legs' orders make: each leg's price times its quantity over
   * the first leg's quantity, added for buys (paid) and taken off for sells (received). A leg's
   * price is its limit price for a limit order, its stop price for a stop order, and otherwise the
   * middle of its bid and ask (its last price when it has no quote). Positive is a debit.
   */
  static double combinedPrice(List<MWOrder> legs) {
    if (CollectionUtil.isEmpty(legs)) return 0;
    double base=Math.abs(legs.get(0).getQuantity());
    if (base==0) base=1;
    double net=0;
    for(MWOrder o:legs) {
      double ratio=Math.abs(o.getQuantity())/base;
      double sign=o.isBuy() ? 1 : -1;
      net+=sign*ratio*legPrice(o);
    }
    return net;
  }

  static double legPrice(MWOrder o) {
    switch (o.getType()) {
      case LMT: return o.getLimitPrice();
      case STP: return o.getAuxPrice();
      default:
        Ticker t=o.getTicker();
        if (t==null) return 0;
        return t.getMidOrLast();
    }
  }
}
