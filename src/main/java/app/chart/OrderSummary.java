package app.chart;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.EntryExitStrategy;
import com.melsanex.platform.databean.EntryOrder;
import com.melsanex.platform.databean.ExitOrder;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The entry orders of an entry/exit strategy, each with a button that sends it, with its exits, for
 * the bound account and ticker; the strategy's risk (its stop exits' loss at their offsets) is shown
 * below them when asked.
 */
public class OrderSummary extends VBox
{
  private final EntryExitStrategy strategy;
  private final ObjectProperty<Account> account = new SimpleObjectProperty<>();
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final ObjectProperty<Ticker> ticker = new SimpleObjectProperty<>();
  private final Label risk = new Label();

  public OrderSummary(EntryExitStrategy strategy)
  {
    super(2);
    this.strategy = strategy;
    if (strategy != null)
    {
      for (int i = 0; i < strategy.getEntries().size(); i++)
      {
        EntryOrder e = strategy.getEntries().get(i);
        final int offset = i;
        Button b = new Button(e.getAction() + " " + e.getQuantity() + " " + e.getType() + (e.getOffset() == 0 ? "" : " " + e.getOffset()));
        b.setMaxWidth(Double.MAX_VALUE);
        b.setOnAction(ev -> sendAtOffset(offset));
        getChildren().add(b);
      }
    }
    risk.setVisible(false);
    risk.setManaged(false);
    getChildren().add(risk);
    instrument.addListener((o, old, v) -> updateRisk());
  }

  public ObjectProperty<Account> accountProperty() { return account; }
  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }
  public ObjectProperty<Ticker> tickerProperty() { return ticker; }

  public void setRiskVisible(boolean visible)
  {
    risk.setVisible(visible);
    risk.setManaged(visible);
    updateRisk();
  }

  /** The loss at the stop exits of the strategy, in the instrument's currency */
  public double getRisk()
  {
    MWInstrument instr = instrument.get();
    if (strategy == null || instr == null) return 0;
    double sum = 0;
    for (ExitOrder x : strategy.getExits())
    {
      if (x.getType().isStop()) sum += x.getQuantity() * x.getOffset() * instr.getMinTick() * instr.getPointValue();
    }
    return sum;
  }

  private void updateRisk()
  {
    risk.setText(CollectionUtil.formatNumber(getRisk(), 2));
  }

  /**
   * Sends the strategy's entry at the given position in its list, priced its offset in ticks away
   * from the market (a buy limit below the ask, a buy stop above it, and the other way for a sell),
   * with its exits priced their offsets from the entry. Nothing is sent without an entry there, an
   * account or a ticker.
   */
  public void sendAtOffset(int offset)
  {
    Ticker t = ticker.get();
    Account a = account.get();
    if (strategy == null || t == null || a == null || offset < 0 || offset >= strategy.getEntries().size()) return;
    EntryOrder e = strategy.getEntries().get(offset);
    boolean buy = e.getAction() == OrderAction.BUY;
    double tick = t.getTickSize();
    float market = buy ? t.getAskPrice() : t.getBidPrice();
    int away = e.getType().isStop() == buy ? 1 : -1;
    float price = t.getInstrument().round(market + away * e.getOffset() * tick);

    List<MWOrder> orders = new ArrayList<>();
    MWOrder entry = new MWOrder(a.getAccountID(), t, e.getAction(), e.getType());
    entry.setQuantity(e.getQuantity());
    setPrice(entry, price);
    orders.add(entry);
    for (ExitOrder x : strategy.getExits())
    {
      MWOrder exit = new MWOrder(a.getAccountID(), t, buy ? OrderAction.SELL : OrderAction.BUY, x.getType());
      exit.setQuantity(strategy.isAdjustExitSize() ? e.getQuantity() : x.getQuantity());
      // A stop exit sits on the losing side of the entry, a limit exit on the winning side.
      int side = x.getType().isStop() == buy ? -1 : 1;
      setPrice(exit, t.getInstrument().round(price + side * x.getOffset() * tick));
      exit.setParentId(entry.getOrderId());
      orders.add(exit);
    }
    try
    {
      ServiceHome.placeOrders(orders, this);
    }
    catch (MWException ex)
    {
      CollectionUtil.log.warning("OrderSummary::sendAtOffset() " + ex.getMessage());
    }
  }

  private static void setPrice(MWOrder order, float price)
  {
    if (order.getType() == OrderType.LMT) order.setLimitPrice(price);
    else if (order.getType() != OrderType.MKT) order.setStopPrice(price);
  }

  public void destroy()
  {
    account.unbind();
    instrument.unbind();
    ticker.unbind();
    getChildren().clear();
  }
}
