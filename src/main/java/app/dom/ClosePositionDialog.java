/*
 * Lets the user close a position or a net position summary with a market order, or attach, change
 * or remove its stop, trailing-stop and limit exit orders. Each constructor sets only one of
 * position and positionSummary, and the helpers that read quantity, instrument, ticker or account
 * branch on which one is set. Setup runs in a fixed order: initComponents builds the controls and
 * spinners, setPosition or setPositionSummary loads existing exits and rebuilds the spinners, and
 * buildLayout then places the current spinner instances in a new grid. The modify button runs
 * submitCloseOrders as a background task, which cancels, modifies, creates or places orders
 * through ServiceHome depending on the checked boxes and the account kind. Ticker and position
 * directory events keep the shown rate and position list current, while the updating flag mutes
 * control handlers during programmatic changes.
 */
package app.dom;

import fx.FxUtil;
import app.listeners.PositionListener;
import app.window.BaseDialog;
import app.window.QuantityControl;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Dialog for closing a position partially or fully
 */
public class ClosePositionDialog extends BaseDialog implements PropertyChangeListener, PositionListener
{
  /**
   * Order-type checkboxes. The market row is laid out only for a single position, and checking
   * market disables all the exit controls.
   */
  private CheckBox marketOrderCheck, stopOrderCheck, trailOrderCheck, limitOrderCheck;
  /**
   * Close quantity. It can be edited only in market mode for a single position; otherwise it is
   * reset to the full absolute position size.
   */
  private QuantityControl quantityField;
  /**
   * The three price spinners are replaced, not reused, by initStopSpinner, initTrailSpinner and
   * initLimitSpinner whenever the pips mode changes, and initSpinners also recreates rateSpinner.
   * Read these fields only after those calls, and rebuild the layout so the new instances are
   * shown.
   */
  private Spinner limitPriceSpinner, stopPriceSpinner, trailOffsetSpinner, marketRangeSpinner, rateSpinner;
  /**
   * Each pips box switches its spinner between an absolute price and a distance in points from the
   * market price.
   */
  private CheckBox marketRangeCheck, limitUsePipsCheck, stopUsePipsCheck, trailUsePipsCheck, trailFixedCheck;
  /**
   * Points for a fixed trailing stop. The value is kept at 10 or more and is enabled only when
   * both trail and fixed trail are checked.
   */
  private Spinner trailPointsSpinner;
  /**
   * Created only for a single position. It lists the open positions so another one can be chosen.
   */
  private ComboBox positionCombo;
  private Button modifyButton;
  /**
   * Shows the ticker of the position being closed above the order grid.
   */
  private TickerTable orderPane;
  
  /**
   * Set by the single-position constructor or by the combo, and null when the dialog was opened
   * for a summary.
   */
  private Position position;
  /**
   * Set only by the summary constructor, and read whenever position is null.
   */
  private PositionSummary positionSummary;
  /**
   * Rate id of the latest ticker price. It is copied onto a market close order together with the
   * displayed rate.
   */
  private String rateId;
  /**
   * True while the code changes controls itself. Handlers return early, so programmatic selections
   * do not recompute prices or switch the position.
   */
  private boolean updating = false;
  private OrderType orderType;

  /**
   * Order matters here. initComponents needs position for the instrument and combo, setPosition
   * fills the controls and rebuilds the spinners, and buildLayout must come last so it places
   * those spinner instances. The directory listener keeps the combo list current.
   */
  public ClosePositionDialog(Position position, OrderType orderType)
  {
    this.position = position;
    setTitle(localize("TITLE_CLOSE_POSITION", position.getInstrument().getSymbolDisplay()));
    initComponents();
    setPosition(position, orderType);
    buildLayout();
    PositionDirectory.addListener(this);
  }
  
  /**
   * Same sequence for a net summary. positionCombo stays null here and no directory listener is
   * registered.
   */
  public ClosePositionDialog(PositionSummary positionSummary, OrderType orderType)
  {
    this.positionSummary = positionSummary;
    setTitle(localize("TITLE_CLOSE_POSITION", positionSummary.getInstrument().getSymbolDisplay()));
    initComponents();
    setPositionSummary(positionSummary, orderType);
    buildLayout();
  }

  /**
   * Directory events for other instruments are ignored, and instruments are matched by reference.
   * refreshPositionList returns at once when there is no combo.
   */
  @Override
  public void onPositionAdded(Position position)
  {
    if (position.getInstrument() == getInstrument())
      refreshPositionList();
  }

  @Override
  public void onPositionRemoved(Position position)
  {
    if (position.getInstrument() == getInstrument())
      refreshPositionList();
  }

  @Override
  public void onPositionUpdated(Position position)
  {
    if (position.getInstrument() == getInstrument())
      refreshPositionList();
  }
  
  @Override
  public void onPositionClosed(Position position)
  {
    if (position.getInstrument() == getInstrument())
      refreshPositionList();
  }
  
  /**
   * A full refresh reloads the list whatever the instrument.
   */
  @Override
  public void onPositionsRefreshed()
  {
    refreshPositionList();
  }
  
  /**
   * Unregisters from the position directory and from the current ticker so no further callbacks
   * reach the closed dialog.
   */
  @Override
  public void destroy()
  {
    super.destroy();
    PositionDirectory.removeListener(this);
    getTicker().removePropertyChangeListener(this);
  }

  /**
   * Builds every control before any is laid out. The pips checkboxes must exist before
   * initSpinners, because the default price helpers read them; initSpinners runs last and creates
   * the price spinners and rateSpinner.
   */
  protected void initComponents()
  {
    setMessageKey("MSG_CLOSE_POSITION", 500);
    setIcon(Icon.POSITIONS);
    
    final MWInstrument inst = getInstrument();
    
    if (position != null)
    {
      // Choosing another position reloads the dialog for it in market mode and rebuilds the grid.
      // The updating guard stops this when refreshPositionList replaces the items.
      positionCombo = createPositionCombo(PositionDirectory.getOpen(null), position, () -> {
        if (updating) return;
        setPosition((Position)positionCombo.getValue(), OrderType.MKT);
        buildLayout();
      });
    }

    quantityField = new QuantityControl(inst);
    marketOrderCheck = createCheckBox("LBL_MARKET_ORDER");
    // Market range starts at 0.1 and may run from 0 to 10 in steps of 0.1.
    marketRangeSpinner = createDoubleSpinner(0.1, 0, 10, 0.1);
    marketRangeCheck = createCheckBox("LBL_MARKET_RANGE");
    
    // Checking stop fills its spinner with a default price and unchecks trail, since one variable
    // holds the stop or trail exit. updating is set so these changes do not re-enter the other
    // handlers.
    stopOrderCheck = createCheckBox("LBL_STOP_ORDER", e -> {
      if (updating) return;
      updating = true;
      try
      {
        if (stopOrderCheck.isSelected())
        {
          stopPriceSpinner.getValueFactory().setValue(computeDefaultStopPrice());
          trailOrderCheck.setSelected(false);
        }
        updateEnabledState();
      }
      finally { updating = false; }
    });
     
    // Converts the current stop value between price and pips, then rebuilds the spinner in the new
    // mode and the grid. Into pips: (market - stop) / point size, shown negative to one decimal,
    // so market 1.1050, stop 1.1030 and point size 0.0001 give -20.0. Back to price: the distance
    // |pips x point size| is taken below the market for a long and above it for a short, so -20.0
    // returns 1.1030 for the long.
    stopUsePipsCheck = createCheckBox("LBL_USE_PIPS", e -> {
      if (stopPriceSpinner == null || updating) return;
      double price = CollectionUtil.toDouble(stopPriceSpinner.getValue());
      MWInstrument inst2 = getInstrument();
      // Fallback distance from the preset: the stop offset in ticks times the tick size.
      double offset = inst2.getOrderPreset().getStopOffset() * getTicker().getTickSize();
      double ps = inst2.getPointSize();
      double newPrice = 0; 
      if (stopUsePipsCheck.isSelected())
      {
        double pips = offset / ps;
        if (price != 0)
          pips = (getMarketPrice() - price) / ps;
        newPrice = CollectionUtil.round(-1 * Math.abs(pips), 1);
      }
      else
      {
        // A zero value, as after a reset, falls back to the preset offset.
        if (price == 0) price = offset;
        double diff = Math.abs(price * ps);
        if (getQuantity() > 0)
          newPrice = getMarketPrice() - diff;
        else
          newPrice = getMarketPrice() + diff;
      }
      initStopSpinner(newPrice);
      buildLayout();
    });
     
    // Mirror of the stop handler: checking trail fills a default offset and unchecks stop.
    trailOrderCheck = createCheckBox("LBL_TRAIL_ORDER", e -> {
      if (updating) return;
      updating = true;
      try
      {
        if (trailOrderCheck.isSelected())
        {
          trailOffsetSpinner.getValueFactory().setValue(computeDefaultTrailOffset());
          stopOrderCheck.setSelected(false);
        }
        updateEnabledState();
      }
      finally { updating = false; }
    });
     
    // Same conversion as the stop pips box. The difference is on the way back: a zero value uses
    // the preset offset directly as the distance, while a nonzero one is multiplied by the point
    // size.
    trailUsePipsCheck = createCheckBox("LBL_USE_PIPS", e -> {
      if (trailOffsetSpinner == null || updating) return;
      double price = CollectionUtil.toDouble(trailOffsetSpinner.getValue());
      MWInstrument inst2 = getInstrument();
      double offset = inst2.getOrderPreset().getTrailOffset() * getTicker().getTickSize();
      double ps = inst2.getPointSize();
      double newPrice = 0; 
      double mktPrice = getMarketPrice();
      if (trailUsePipsCheck.isSelected())
      {
        double pips = offset / ps;
        if (price != 0)
          pips = (mktPrice - price) / ps;
        newPrice = CollectionUtil.round(-1 * Math.abs(pips), 1);
      }
      else
      {
        if (price != 0)
          offset = Math.abs(price * ps);
        if (getQuantity() > 0)
          newPrice = mktPrice - offset;
        else
          newPrice = mktPrice + offset;
      }
      initTrailSpinner(newPrice);
      buildLayout();
    });
     
    // Unlike stop and trail, this handler does not set updating and unchecks nothing, because a
    // limit can sit beside either.
    limitOrderCheck = createCheckBox("LBL_LIMIT_ORDER", e -> {
      if (updating) return;
      if (limitOrderCheck.isSelected())
        limitPriceSpinner.getValueFactory().setValue(computeDefaultLimitPrice());
      updateEnabledState();
    });
    
    // Limit distances are kept positive. Into pips: (limit - market) / point size, so limit
    // 1.1080, market 1.1050 and point size 0.0001 give 30.0. Back to price: the distance is added
    // to the market for a long and subtracted for a short.
    limitUsePipsCheck = createCheckBox("LBL_USE_PIPS", e -> {
      if (limitPriceSpinner == null || updating) return;
      double price = (Double)limitPriceSpinner.getValue();
      MWInstrument inst2 = getInstrument();
      double offset = inst2.getOrderPreset().getLimitOffset() * getTicker().getTickSize();
      double ps = inst2.getPointSize();
      double newPrice = 0; 
      if (limitUsePipsCheck.isSelected())
      {
        double pips = offset / ps;
        if (price != 0)
          pips = (price - getMarketPrice()) / ps;
        newPrice = CollectionUtil.round(Math.abs(pips), 1);
      }
      else
      {
        if (price != 0)
          offset = price * ps;
        if (getQuantity() > 0)
          newPrice = getMarketPrice() + offset;
        else
          newPrice = getMarketPrice() - offset;
      }
      initLimitSpinner(newPrice);
      buildLayout();
    });
    
    // Enables the points spinner only when the box is both checked and enabled, and lifts a value
    // below 10 up to 10.
    trailFixedCheck = createCheckBox("LBL_TRAIL_FIXED", e -> {
      if (updating) return;
      if (trailFixedCheck.isSelected() && !trailFixedCheck.isDisable())
      {
        trailPointsSpinner.setDisable(false);
        if (CollectionUtil.toInt(trailPointsSpinner.getValue()) < 10)
          trailPointsSpinner.getValueFactory().setValue(10);
      }
      else
      {
        trailPointsSpinner.setDisable(true);
      }
    });
    
    // Points run from 10 to 1000 in steps of 1, starting at 10.
    trailPointsSpinner = createIntSpinner(10, 10, 1000, 1);
    
    // Submission runs as a background task so order calls do not block the UI. The dialog closes
    // on the FX thread only when submitCloseOrders reports success, and stays open after a
    // rejection or error.
    modifyButton = createButton("BTN_MODIFY", e -> CommonContext.addTask(() -> {if (submitCloseOrders()) FxUtil.runOnFxThread(() -> close(false));} ));
    setDefaultButtons(modifyButton, getCancelButton());
    
    orderPane = new TickerTable();
    
    initSpinners();
  }
  
  /**
   * Looks for the existing stop or trailing exit. It checks the order attached to the position,
   * then an active order by position ticket, then, for net-order accounts, the instrument's net
   * stop order for that account. A summary uses only the net lookup, with no account filter; null
   * means nothing was found.
   */
  private MWOrder findStopTrailOrder()
  {
    MWOrder stopOrder = null;
    if (position != null)
    {
      stopOrder = position.getStopTrailOrder();
      if (stopOrder == null)
      {
        stopOrder = OrderDirectory.findActiveStopTrailOrder(position.getTicket());
        if (stopOrder == null && position.getAccount().isNetOrders())
          stopOrder = OrderDirectory.findNetStopOrder(position.getInstrument(), position.getAccountId());        
      }
    }
    else
      stopOrder = OrderDirectory.findNetStopOrder(positionSummary.getInstrument(), null);        
    return stopOrder;
  }
  
  /**
   * Same lookup chain as findStopTrailOrder, applied to the limit exit.
   */
  private MWOrder findLimitOrder()
  {
    MWOrder limitOrder = null;
    if (position != null)
    {
      limitOrder = position.getLimitOrder();
      if (limitOrder == null)
      {
        limitOrder = OrderDirectory.findActiveLimitOrder(position.getTicket());
        if (limitOrder == null && position.getAccount().isNetOrders())
          limitOrder = OrderDirectory.findNetLimitOrder(position.getInstrument(), position.getAccountId());        
      }
    }
    else
      limitOrder = OrderDirectory.findNetLimitOrder(positionSummary.getInstrument(), null);        
    return limitOrder;
  }
  
  /**
   * Default limit price from the order helper. It uses the position side (short when quantity is
   * negative) and the pips mode, rounded to the instrument's precision.
   */
  private double computeDefaultLimitPrice()
  {
    return getInstrument().round(OrderHelper.computeLimitPrice(getTicker(), getQuantity() < 0, limitUsePipsCheck.isSelected()));
  }
  
  /**
   * Default stop price, built the same way as the limit default.
   */
  private double computeDefaultStopPrice()
  {
    return getInstrument().round(OrderHelper.computeStopPrice(getTicker(), getQuantity() < 0, stopUsePipsCheck.isSelected()));
  }
  
  /**
   * Futures accounts use the instrument's fixed trail offset amount; others get a computed trail
   * price for the side and pips mode. A negative result is clamped to zero before rounding.
   */
  private double computeDefaultTrailOffset()
  {
    MWInstrument inst = getInstrument();
    double price = inst.getTrailOffsetAmount();
    if (!ServiceHome.isAccountFutures(getAccount()))
      price = OrderHelper.computeTrailPrice(getTicker(), getQuantity() < 0, trailUsePipsCheck.isSelected());
    if (price < 0) price = 0;
    return inst.round(price);
  }
  
  /**
   * Returns true when the dialog may close. The closing side is opposite to the position: long 5
   * gives SELL 5, and short -5 gives BUY 5. Market mode closes and cancels exits. Quoting accounts
   * adjust and submit their exits as a set. Other accounts settle the stop or trail first, then
   * the limit, each placed, modified or cancelled on its own.
   */
  private boolean submitCloseOrders()
  {
    MWInstrument inst = getInstrument();
    MWOrder stopTrailOrder = findStopTrailOrder();
    MWOrder limitOrder = findLimitOrder();
    Enums.OrderAction action = getQuantity() > 0 ? Enums.OrderAction.SELL : Enums.OrderAction.BUY;
    // The position ticket links new orders to the position. A summary has no ticket, so null is
    // used.
    String ocaId = position == null ? null : position.getTicket();
    float qty = Math.abs(getQuantity());
    String accId = getAccountId();
    
    // The busy state lasts until the finally block ends it, on every return path.
    beginBusy();
    
    // A summary always sends net-order closes; a single position follows its account setting.
    boolean netOrders = position == null ? true : position.getAccount().isNetOrders();
    
    try
    {
      if (marketOrderCheck.isSelected())
      {
        // Only the market path uses the edited quantity. The exit orders below use the full
        // absolute position size.
        float closeQty = quantityField.getValue();

        // Existing exits are cancelled before the market close. Failures are ignored, so a missing
        // or already closed order does not stop the close.
        try { ServiceHome.cancelOrder3(stopTrailOrder); } catch (Exception e) {}
        try { ServiceHome.cancelOrder3(limitOrder); } catch (Exception e) {}
        // so are the position's (or the summary's) other exits, such as those sent at its entry's fill, which neither lookup finds
        for (MWOrder exit : position != null ? PositionDirectory.getExits(position) : PositionDirectory.getExits(positionSummary))
          if (exit != stopTrailOrder && exit != limitOrder) try { ServiceHome.cancelOrder3(exit); } catch (Exception e) {}
        
        // For accounts passing this ServiceHome check, a single position is closed directly by
        // quantity instead of through a market order. A summary still falls through to the market
        // order.
        if (ServiceHome.isOandaAccount(getAccount()))
        {
          if (position != null)
          {
            ServiceHome.closePartialPosition(position, closeQty);
            return true;
          }
        }
        
        // The market close carries the displayed rate, its id and the optional market range. A
        // reject code set by placeOrder3 keeps the dialog open and shows an error.
        MWOrder order = OrderDirectory.createCloseMarket(accId, getTicker(), ocaId, action, TIF.GTC, closeQty);
        order.setEntryOrder(false);
        order.setRateId(rateId);
        order.setRate(CollectionUtil.toFloat(rateSpinner.getValue()));
        order.setMarketRange(CollectionUtil.toFloat(marketRangeSpinner.getValue()));
        order.setUseMarketRange(marketRangeCheck.isSelected());
        if (netOrders) order.setNetClose(true);
        ServiceHome.placeOrder3(order, this);
        if (!CollectionUtil.isEmpty(order.getRejectCode()))
        {
          showErrorMessage(localize("TITLE_ORDER_REJECTED", order.getRejectCode()),
              localize("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
          return false;
        }
        return true;
      }
      
      // Closing-side price, used below to turn pips values into absolute prices.
      double mktPrice = getMarketPrice();
      if (ServiceHome.isAccountQuoting(getAccount()))
      {
        // cancel becomes true when the wanted set of exits differs from the existing one. That
        // covers a limit checked with none present or unchecked with one present, and a stop or
        // trail checked where no order of that kind exists or unchecked where one does. All
        // existing exits are then cancelled and recreated below.
        boolean cancel = limitOrderCheck.isSelected() == (limitOrder == null);
        if (!cancel)
          cancel = stopOrderCheck.isSelected() == (stopTrailOrder == null || stopTrailOrder.isTrail());
        if (!cancel)
          cancel = trailOrderCheck.isSelected() == (stopTrailOrder == null || !stopTrailOrder.isTrail());
        if (cancel)
        {
          ServiceHome.cancelOrder3(limitOrder);
          try { ServiceHome.cancelOrder3(stopTrailOrder); } catch (Exception e) {}
          stopTrailOrder = limitOrder = null;
        }
        
        // A pips value is converted here to an absolute price from the market price, so the order
        // is sent with usePips false. For a long at 1.1050 with 30 pips and point size 0.0001, the
        // limit becomes 1.1080.
        if (limitOrderCheck.isSelected())
        {
          double price = CollectionUtil.toDouble(limitPriceSpinner.getValue());
          boolean usePips = false;
          if (limitUsePipsCheck.isSelected())
          {
            double diff = Math.abs(price * inst.getPointSize());
            price = getQuantity() > 0 ? mktPrice + diff : mktPrice - diff;
            price = inst.round(price);
          }
          // An existing limit is adjusted only when its price differs; it is submitted below
          // either way.
          if (limitOrder != null)
          {
            if (limitOrder.getLimitPrice() != price)
            {
              limitOrder.setAdjustedLimitPrice((float)price);
              limitOrder.setAdjustedUsePips(usePips);
            }
          }
          else
          {
            limitOrder = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, (float)price, 0, OrderType.LMT, TIF.GTC, null, usePips, false, netOrders);
          }
        }
        // Stop prices go the opposite way from limits: below the market for a long and above it
        // for a short.
        if (stopOrderCheck.isSelected())
        {
          double price = CollectionUtil.toDouble(stopPriceSpinner.getValue());
          boolean usePips = false;
          if (stopUsePipsCheck.isSelected())
          {
            double diff = Math.abs(price * inst.getPointSize());
            price = getQuantity() > 0 ? mktPrice - diff : mktPrice + diff;
            price = inst.round(price);
          }
          if (stopTrailOrder != null)
          {
            if (stopTrailOrder.getAuxPrice() != price)
            {
              stopTrailOrder.setAdjustedUsePips(usePips);
              stopTrailOrder.setAdjustedAuxPrice((float)price);
            }
          }
          else
          {
            stopTrailOrder = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, 0, (float)price, OrderType.STP, TIF.GTC, null, usePips, false, netOrders);
          }
        }
        // Trail offsets are sent as entered, with the pips flag passed through instead of
        // converted.
        if (trailOrderCheck.isSelected())
        {
          double price = CollectionUtil.toDouble(trailOffsetSpinner.getValue());
          boolean usePips = trailUsePipsCheck.isSelected();
          if (stopTrailOrder != null)
          {
            if (stopTrailOrder.getAuxPrice() != price)
            {
              stopTrailOrder.setAdjustedUsePips(usePips);
              stopTrailOrder.setAdjustedAuxPrice((float)price);
            }
          }
          else
          {
            stopTrailOrder = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, 0, (float)price, OrderType.TRAIL, TIF.GTC, null, usePips, false, netOrders);
          }
        }
        
        // Only when both orders are freshly created and a single position is shown are they linked
        // by the position ticket and placed together as a one-cancels-other pair. Otherwise each is
        // submitted on its own. This branch reads position.getTicket(), so it is skipped when the
        // dialog was opened with a PositionSummary.
        if (position != null && limitOrder != null && limitOrder.isNew() && stopTrailOrder != null && stopTrailOrder.isNew())
        {
          limitOrder.setOCAId(position.getTicket());
          stopTrailOrder.setOCAId(position.getTicket());
          ServiceHome.placeOCOOrders2(CollectionUtil.toList(limitOrder, stopTrailOrder), this);
        }
        else 
        {
          if (limitOrder != null)
            ServiceHome.submitOrder(limitOrder, this);
          if (stopTrailOrder != null)
            ServiceHome.submitOrder(stopTrailOrder, this);
        }
        return true;
      }
      else
      {
        // For other accounts, the stop or trail exit is settled first, then the limit. A rejected
        // cancel returns false before any new order is placed.
        if (stopOrderCheck.isSelected())
        {
          // A trailing exit is not turned into a stop. It is cancelled, and a new stop is created
          // below.
          if (stopTrailOrder != null && stopTrailOrder.isTrail())
          {
            if (cancelOrder(stopTrailOrder)) stopTrailOrder = null;
            else return false;
          }
          double price = CollectionUtil.toDouble(stopPriceSpinner.getValue());
          boolean usePips = false;
          if (stopUsePipsCheck.isSelected())
          {
            double diff = Math.abs(price * inst.getPointSize());
            price = getQuantity() > 0 ? mktPrice - diff : mktPrice + diff;
            price = inst.round(price);
          }
          MWOrder order = stopTrailOrder;
          if (order != null && order.isStop())
          {
            // An existing stop is sent only when its price changed or it was never placed. A new
            // order is placed, and a placed one is modified.
            if (order.getAuxPrice() != price || order.isNew())
            {
              order.setAdjustedUsePips(usePips);
              order.setAdjustedAuxPrice((float)price);
              if (order.isNew())
                ServiceHome.placeOrder3(order, this);
              else
                ServiceHome.modifyOrder5(order);
            }
          }
          else
          {
            order = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, 0, (float)price, OrderType.STP, TIF.GTC, null, usePips, false, netOrders);
            // For accounts passing the same ServiceHome check, new exits carry the position ticket
            // as their OCA id.
            if (ServiceHome.isOandaAccount(getAccount()))
              order.setOCAId(ocaId);
            ServiceHome.placeOrder3(order, this);
          }
          // placeOrder3 and modifyOrder5 record rejections on the order. A reject code stops
          // submission before the limit is handled.
          if (!CollectionUtil.isEmpty(order.getRejectCode()))
          {
            showErrorMessage(localize("TITLE_ORDER_REJECTED", order.getRejectCode()),
                localize("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
            return false;
          }
        }
        else if (trailOrderCheck.isSelected())
        {
          // Mirror of the stop case: an existing stop is cancelled before a trail is placed.
          if (stopTrailOrder != null && stopTrailOrder.isStop())
          {
            if (cancelOrder(stopTrailOrder)) stopTrailOrder = null;
            else return false;
          }
          double price = CollectionUtil.toDouble(trailOffsetSpinner.getValue());
          MWOrder order = stopTrailOrder;
          boolean usePips = trailUsePipsCheck.isSelected();

          if (order != null && order.isTrail())
          {
            int trailPoints = CollectionUtil.toInt(trailPointsSpinner.getValue());
            // A trail is resent when its offset, its points or its fixed flag differ from the
            // order's.
            if (order.getAuxPrice() != price || order.getTrailPoints() != trailPoints || order.isTrailFixed() != trailFixedCheck.isSelected())
            {
              order.setAdjustedUsePips(usePips);
              order.setAdjustedAuxPrice((float)price);
              order.setAdjustedTrailFixed(trailFixedCheck.isSelected());
              order.setAdjustedTrailPoints(trailPoints);
              if (order.isNew())
                ServiceHome.placeOrder3(order, this);
              else
                ServiceHome.modifyOrder5(order);
            }
          }
          else
          {
            order = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, 0, (float)price, OrderType.TRAIL, TIF.GTC, null, usePips, false, netOrders);
            if (ServiceHome.isOandaAccount(getAccount()))
              order.setOCAId(ocaId);
            // A new trail gets its fixed flag and points as adjustments before it is placed.
            order.setAdjustedTrailFixed(trailFixedCheck.isSelected());
            order.setAdjustedTrailPoints(CollectionUtil.toInt(trailPointsSpinner.getValue()));
            ServiceHome.placeOrder3(order, this);
          }
          if (!CollectionUtil.isEmpty(order.getRejectCode()))
          {
            showErrorMessage(localize("TITLE_ORDER_REJECTED", order.getRejectCode()),
                localize("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
            return false;
          }
        }
        else 
        {
          // Neither stop nor trail is checked, so any existing one is cancelled and the position's
          // reference to it is cleared.
          if (stopTrailOrder != null)
          {
            if (cancelOrder(stopTrailOrder))
            {
              if (position != null)
                position.setStopTrailOrder(null);              
            }
            else return false;
          }
        }
        
        // The limit goes through the same place, modify or create steps, returning straight away
        // once handled.
        if (limitOrderCheck.isSelected())
        {
          double price = CollectionUtil.toDouble(limitPriceSpinner.getValue());
          MWOrder order = limitOrder;
          boolean usePips = false;
          if (limitUsePipsCheck.isSelected())
          {
            double diff = Math.abs(price * inst.getPointSize());
            price = getQuantity() > 0 ? mktPrice + diff : mktPrice - diff;
            price = inst.round(price);
          }
          if (order != null)
          {
            if (order.getLimitPrice() != price)
            {
              order.setAdjustedLimitPrice((float)price);
              order.setAdjustedUsePips(usePips);
              if (order.isNew())
                ServiceHome.placeOrder3(order, this);
              else
                ServiceHome.modifyOrder5(order);
            }
          }
          else
          {
            order = OrderDirectory.createOrder(accId, getTicker(), ocaId, action, qty, (float)price, 0, OrderType.LMT, TIF.GTC, null, usePips, false, netOrders);
            if (ServiceHome.isOandaAccount(getAccount()))
              order.setOCAId(ocaId);
            ServiceHome.placeOrder3(order, this);
          }
          if (!CollectionUtil.isEmpty(order.getRejectCode()))
          {
            showErrorMessage(localize("TITLE_ORDER_REJECTED", order.getRejectCode()),
                localize("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
            return false;
          }
          
          return true;
        }
        else if (limitOrder != null)
        {
          if (!cancelOrder(limitOrder)) return false;
        }
      }
      
      return true;
    }
    catch (MWException e)
    {
      // Service errors are printed and shown to the user; finally still clears the busy state.
      e.printStackTrace();
      showErrorMessage("TITLE_E_SUBMIT_ORDER", e.getMessage());
      return false;
    }
    finally
    {
      endBusy();
    }
  }
  
  /**
   * Account of the position or summary; with neither, the default account for the instrument.
   */
  private String getAccountId()
  {
    if (position != null)
      return position.getAccountId();
    if (positionSummary != null)
      return positionSummary.getAccountId();
    return ServiceHome.getDefaultAccountIdForInstrument(getInstrument());
  }
  
  private Account getAccount()
  {
    return ServiceHome.findAccount(getAccountId());
  }
  
  /**
   * Returns true when there is nothing to cancel or the cancel went through. An unsubmitted
   * (isNew) order is only discarded locally. A rejected cancel shows a warning and returns false,
   * so callers stop submitting further orders; a cancel the service refuses is thrown to them.
   */
  private boolean cancelOrder(MWOrder order) throws MWException
  {
    if (order == null) return true;
    if (order.isNew())
      OrderDirectory.discardOrder(order);
    else
    {
      ServiceHome.cancelOrder3(order);
      if (!CollectionUtil.isEmpty(order.getRejectCode()))
      {
        showWarningMessage(localize("TITLE_ORDER_REJECTED", order.getRejectCode()),
            localize("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
        return false;
      }
    }
    return true;
  }
  
  @Override
  protected void updateEnabledState()
  {
    // The rate spinner only displays the live price, so it stays disabled in every mode.
    rateSpinner.setDisable(true);
    // Market mode: only the market range controls stay active, plus the quantity for a single
    // position.
    if (marketOrderCheck.isSelected())
    {
      stopOrderCheck.setDisable(true);
      stopPriceSpinner.setDisable(true);
      stopUsePipsCheck.setDisable(true);
      trailOrderCheck.setDisable(true);
      trailOffsetSpinner.setDisable(true);
      trailUsePipsCheck.setDisable(true);
      limitOrderCheck.setDisable(true);
      limitPriceSpinner.setDisable(true);
      limitUsePipsCheck.setDisable(true);
      trailFixedCheck.setDisable(true);
      trailPointsSpinner.setDisable(true);
      marketRangeCheck.setDisable(false);
      marketRangeSpinner.setDisable(!marketRangeCheck.isSelected());
      quantityField.setDisable(position == null);
    }
    else
    {
      // Exit mode: the quantity is locked to the full absolute position size, and each spinner and
      // pips box follows its own checkbox. The points spinner needs both trail and fixed trail
      // checked.
      marketRangeSpinner.setDisable(true);
      marketRangeCheck.setDisable(true);
      quantityField.setDisable(true);
      quantityField.setQuantity(Math.abs(getQuantity()));
      limitOrderCheck.setDisable(false);
      stopOrderCheck.setDisable(false);
      trailOrderCheck.setDisable(false);
      stopPriceSpinner.setDisable(!stopOrderCheck.isSelected());
      stopUsePipsCheck.setDisable(!stopOrderCheck.isSelected());
      trailOffsetSpinner.setDisable(!trailOrderCheck.isSelected());
      trailUsePipsCheck.setDisable(!trailOrderCheck.isSelected());
      trailFixedCheck.setDisable(!trailOrderCheck.isSelected());
      trailPointsSpinner.setDisable(!trailOrderCheck.isSelected() || !trailFixedCheck.isSelected());
      limitPriceSpinner.setDisable(!limitOrderCheck.isSelected());
      limitUsePipsCheck.setDisable(!limitOrderCheck.isSelected());
    }

    // For accounts passing that ServiceHome check, the trail pips box stays disabled in every
    // mode.
    if (position != null && ServiceHome.isOandaAccount(position.getAccount()))
      trailUsePipsCheck.setDisable(true);
  }
  
  /**
   * Signed quantity, positive for long and negative for short. Many price choices branch on its
   * sign.
   */
  private float getQuantity()
  {
    if (position != null)
      return position.getQuantity();
    return positionSummary.getQuantity();
  }

  /**
   * Taken from the position when set, otherwise from the summary; getTicker follows the same rule.
   */
  private MWInstrument getInstrument()
  {
    if (position != null)
      return position.getInstrument();
    return positionSummary.getInstrument();
  }

  private Ticker getTicker()
  {
    if (position != null)
      return position.getTicker();
    return positionSummary.getTicker();
  }
  
  /**
   * Creates a fresh grid on every call so the current spinner instances are shown. The position
   * picker appears only with a combo. The market row appears only for a single position, with
   * market range only where the account supports it. The trail row is left out for quoting
   * accounts; it drops its pips box on accounts passing that ServiceHome check and gains the fixed
   * trail controls only where supported.
   */
  private void buildLayout()
  {
    GridPane builder = createGridPane();
    builder.setPadding(createInsets(10, 20, 10, 20));
    int row = 0;
    
    if (positionCombo != null)
      builder.addRow(row++, createLabel("LBL_POSITION"), positionCombo);
    
    builder.addRow(row++, createLabel("LBL_QUANTITY"), quantityField);
    
    if (position != null)
    {
      HBox mktBox = createBox(rateSpinner);
      builder.addRow(row++, marketOrderCheck, mktBox);
      if (ServiceHome.supportsMarketRange(getAccount()))
        mktBox.getChildren().addAll(marketRangeSpinner, marketRangeCheck);
    }
    builder.addRow(row++, stopOrderCheck, createBox(stopPriceSpinner, stopUsePipsCheck));
    if (!ServiceHome.isAccountQuoting(getAccount()))
    {
      HBox trailBox = createBox(trailOffsetSpinner, trailUsePipsCheck);
      if (ServiceHome.isOandaAccount(getAccount()))
        trailBox = createBox(trailOffsetSpinner);
      if (ServiceHome.supportsTrailFixed(ServiceHome.findAccount(getAccountId())))
        trailBox.getChildren().addAll(trailFixedCheck, trailPointsSpinner);
      builder.addRow(row++, trailOrderCheck, trailBox);
    }
    builder.addRow(row++, limitOrderCheck, createBox(limitPriceSpinner, limitUsePipsCheck));
    GridPane grid = builder;
    
    setContent((Node)wrapPane(orderPane, grid));
  }
  
  /**
   * On the first call the spinner fields are null, so defaults are computed. Later calls keep each
   * current value and rebuild the spinner in the mode its pips box now shows, and rateSpinner is
   * recreated at the market price.
   */
  private void initSpinners()
  {
    initLimitSpinner(limitPriceSpinner == null ? computeDefaultLimitPrice() : CollectionUtil.toDouble(limitPriceSpinner.getValue()));
    initStopSpinner(stopPriceSpinner == null ? computeDefaultStopPrice() : CollectionUtil.toDouble(stopPriceSpinner.getValue()));
    initTrailSpinner(trailOffsetSpinner == null ? computeDefaultTrailOffset() : CollectionUtil.toDouble(trailOffsetSpinner.getValue()));
    rateSpinner = createPriceSpinner(getTicker(), getMarketPrice());
    rateSpinner.setEditable(false);
  }
  
  /**
   * A pips stop is held as a negative distance between -1000 and -0.1, so a positive value such as
   * 15 becomes -15. A price stop uses the ticker's price spinner.
   */
  private void initStopSpinner(double value)
  {
    if (stopUsePipsCheck.isSelected())
    {
      if (value > 0) value *= -1;
      stopPriceSpinner = createDoubleSpinner(value, -1000, -0.1, 0.1);
    }
    else
    {
      stopPriceSpinner = createPriceSpinner(getTicker(), value);
    }
  }
  
  /**
   * Like the stop, except that a zero pips value first becomes -10 before the sign is forced
   * negative.
   */
  private void initTrailSpinner(double value)
  {
    if (trailUsePipsCheck.isSelected())
    {
      if (value == 0) value = -10;
      if (value > 0) value *= -1;
      trailOffsetSpinner = createDoubleSpinner(value, -1000, -0.1, 0.1);
    }
    else
    {
      trailOffsetSpinner = createPriceSpinner(getTicker(), value);
    }
  }
  
  /**
   * Values under 0.1 are raised to 0.1 in both modes; a pips limit ranges from 0.1 to 1000.
   */
  private void initLimitSpinner(double value)
  {
    if (value < 0.1) value = 0.1f;
    if (limitUsePipsCheck.isSelected())
      limitPriceSpinner = createDoubleSpinner(value, 0.1, 1000, 0.1);
    else
      limitPriceSpinner = createPriceSpinner(getTicker(), value);
  }
  
  /**
   * Closing-side price: the bid for a long, since closing sells, and the ask for a short. With bid
   * 1.1048 and ask 1.1050, a long gets 1.1048.
   */
  private double getMarketPrice()
  {
    LiveTicker ticker = LiveTicker.get(getInstrument());
    return ticker.round(getQuantity() > 0 ? ticker.getBidPrice() : ticker.getAskPrice());
  }
  
  /**
   * Loads a position into the controls; a null position only clears the selection. updating is
   * held throughout so the many setSelected calls do not fire the handlers.
   */
  private void setPosition(Position position, OrderType orderType)
  {
    if (position == null)
    {
      CollectionUtil.clearSelection();
      return;
    }
    
    updating = true;
    try
    {
      // Moves the ticker listener from the old position to the new one.
      if (this.position != null)
        this.position.getTicker().removePropertyChangeListener(this);
      
      this.position = position;
      orderPane.showTicker(position.getTicker());
      
      // The existing stop or trail exit comes first in the list, then the limit.
      List<MWOrder> orders = new ArrayList<>();
      MWOrder order = findStopTrailOrder();
      if (order != null) orders.add(order);
      order = findLimitOrder();
      if (order != null) orders.add(order);
      
      // Every control is reset before the requested type is applied, so nothing carries over from
      // the previous position.
      quantityField.setQuantity(Math.abs(position.getQuantity()));
      marketOrderCheck.setSelected(false);
      marketRangeSpinner.getValueFactory().setValue(0.0);
      marketRangeCheck.setSelected(false);
      limitOrderCheck.setSelected(false);
      limitUsePipsCheck.setSelected(false);
      limitPriceSpinner.getValueFactory().setValue(0.0);
      stopOrderCheck.setSelected(false);
      stopUsePipsCheck.setSelected(false);
      stopPriceSpinner.getValueFactory().setValue(0.0);
      trailOrderCheck.setSelected(false); 
      trailUsePipsCheck.setSelected(false); 
      trailOffsetSpinner.getValueFactory().setValue(0.0);

      // The requested order type preselects one mode and fills in its default price.
      switch(orderType)
      {
        case MKT: marketOrderCheck.setSelected(true); break; 
        case STP: stopOrderCheck.setSelected(true); stopPriceSpinner.getValueFactory().setValue(computeDefaultStopPrice()); break; 
        case TRAIL: trailOrderCheck.setSelected(true); trailOffsetSpinner.getValueFactory().setValue(computeDefaultTrailOffset()); break; 
        case LMT: limitOrderCheck.setSelected(true); limitPriceSpinner.getValueFactory().setValue(computeDefaultLimitPrice()); break;
        default: break;
      };
      
      // Unfilled existing exits then override the request: their boxes and pips flags are checked
      // and market mode is dropped. A stop exit unchecks trail, a trail exit unchecks stop, and
      // fixed trail points below 10 are raised to 10.
      for (MWOrder exitOrder : orders)
      {
        if (exitOrder.isFilled()) continue;
        if (exitOrder.isLimit())
        {
          limitOrderCheck.setSelected(true);
          limitUsePipsCheck.setSelected(exitOrder.isUsePips());
          marketOrderCheck.setSelected(false);
        }
        else if (exitOrder.isStop())
        {
          stopOrderCheck.setSelected(true);
          stopUsePipsCheck.setSelected(exitOrder.isUsePips());
          marketOrderCheck.setSelected(false);
          trailOrderCheck.setSelected(false);
        }
        else if (exitOrder.isTrail())
        {
          trailOrderCheck.setSelected(true); 
          trailUsePipsCheck.setSelected(exitOrder.isUsePips());
          int points = exitOrder.getTrailPoints();
          if (points < 10) points = 10;
          trailPointsSpinner.getValueFactory().setValue(points);
          trailFixedCheck.setSelected(exitOrder.isTrailFixed());
          marketOrderCheck.setSelected(false);
          stopOrderCheck.setSelected(false);
        }
      }
      
      // Rebuilds the spinners in the modes just chosen. Prices must be written after this, because
      // values on the old instances are lost.
      initSpinners();
      
      MWInstrument inst = this.position.getInstrument();
      // Writes the exit orders' rounded prices and trail settings into the rebuilt spinners.
      for (MWOrder exitOrder : orders)
      {
        if (exitOrder.isFilled()) continue;
        if (exitOrder.isLimit())
          limitPriceSpinner.getValueFactory().setValue(inst.round(exitOrder.getLimitPrice()));
        else if (exitOrder.isStop())
          stopPriceSpinner.getValueFactory().setValue(inst.round(exitOrder.getAuxPrice()));
        else if (exitOrder.isTrail())
        {
          trailOffsetSpinner.getValueFactory().setValue(inst.round(exitOrder.getAuxPrice())); 
          int points = exitOrder.getTrailPoints();
          if (points < 10) points = 10;
          trailPointsSpinner.getValueFactory().setValue(points);
          trailFixedCheck.setSelected(exitOrder.isTrailFixed());
        }
      }
      
      // Starts the rate display from the current price and begins listening for ticker changes.
      rateId = getTicker().getRateId();
      rateSpinner.getValueFactory().setValue(getMarketPrice());
      getTicker().addPropertyChangeListener(this);
      updateEnabledState();
    }
    finally
    {
      updating = false;
    }
  }
  
  /**
   * Summary counterpart of setPosition. It reads the instrument's net orders instead of
   * per-position exits and keeps updating set throughout.
   */
  private void setPositionSummary(PositionSummary positionSummary, OrderType orderType)
  {
    updating = true;
    try
    {
      if (this.positionSummary != null)
        this.positionSummary.getTicker().removePropertyChangeListener(this);
      
      this.positionSummary = positionSummary;
      orderPane.showTicker(positionSummary.getTicker());
      List<MWOrder> orders = OrderDirectory.findNetOrders(getInstrument());
      quantityField.setQuantity(Math.abs(getQuantity()));
      marketOrderCheck.setSelected(false);
      marketRangeSpinner.getValueFactory().setValue(0.0);
      marketRangeCheck.setSelected(false);
      limitOrderCheck.setSelected(false);
      limitUsePipsCheck.setSelected(false);
      limitPriceSpinner.getValueFactory().setValue(0.0);
      stopOrderCheck.setSelected(false);
      stopUsePipsCheck.setSelected(false);
      stopPriceSpinner.getValueFactory().setValue(0.0);
      trailOrderCheck.setSelected(false); 
      trailUsePipsCheck.setSelected(false); 
      trailOffsetSpinner.getValueFactory().setValue(0.0);

      switch(orderType)
      {
        case MKT: marketOrderCheck.setSelected(true); break; 
        case STP: stopOrderCheck.setSelected(true); stopPriceSpinner.getValueFactory().setValue(computeDefaultStopPrice()); break; 
        case TRAIL: trailOrderCheck.setSelected(true); trailOffsetSpinner.getValueFactory().setValue(computeDefaultTrailOffset()); break; 
        case LMT: limitOrderCheck.setSelected(true); limitPriceSpinner.getValueFactory().setValue(computeDefaultLimitPrice()); break;
        default: break;
      };
      
      // Unlike in setPosition, prices are already written in this first pass.
      for (MWOrder exitOrder : orders)
      {
        if (exitOrder.isFilled()) continue;
        if (exitOrder.isLimit())
        {
          limitOrderCheck.setSelected(true);
          limitUsePipsCheck.setSelected(exitOrder.isUsePips());
          limitPriceSpinner.getValueFactory().setValue(exitOrder.getLimitPrice());
          marketOrderCheck.setSelected(false);
        }
        else if (exitOrder.isStop())
        {
          stopOrderCheck.setSelected(true);
          stopUsePipsCheck.setSelected(exitOrder.isUsePips());
          stopPriceSpinner.getValueFactory().setValue(exitOrder.getAuxPrice());
          marketOrderCheck.setSelected(false);
          trailOrderCheck.setSelected(false);
        }
        else if (exitOrder.isTrail())
        {
          trailOrderCheck.setSelected(true); 
          trailUsePipsCheck.setSelected(exitOrder.isUsePips());
          trailOffsetSpinner.getValueFactory().setValue(exitOrder.getAuxPrice());
          int points = exitOrder.getTrailPoints();
          if (points < 10) points = 10;
          trailPointsSpinner.getValueFactory().setValue(points);
          trailFixedCheck.setSelected(exitOrder.isTrailFixed());
          marketOrderCheck.setSelected(false);
          stopOrderCheck.setSelected(false);
        }
      }
      
      if (position != null && ServiceHome.isOandaAccount(position.getAccount()))
        trailUsePipsCheck.setSelected(true);
      
      // The spinners are rebuilt after the pips flags are set, and order values are filled in again.
      initSpinners();
      for (MWOrder exitOrder : orders)
      {
        if (exitOrder.isFilled()) continue;
        if (exitOrder.isLimit())
          limitPriceSpinner.getValueFactory().setValue(getInstrument().round(exitOrder.getLimitPrice()));
        else if (exitOrder.isStop())
          stopPriceSpinner.getValueFactory().setValue(getInstrument().round(exitOrder.getAuxPrice()));
        else if (exitOrder.isTrail())
          trailOffsetSpinner.getValueFactory().setValue(getInstrument().round(exitOrder.getAuxPrice()));
      }
      
      // The rate starts at the raw bid or ask without rounding; propertyChange rounds later
      // updates.
      Ticker ticker = positionSummary.getTicker();
      rateId = ticker.getRateId();
      rateSpinner.getValueFactory().setValue((double)(getQuantity() > 0 ? ticker.getBidPrice() : ticker.getAskPrice()));
      ticker.addPropertyChangeListener(this);
      updateEnabledState();
    }
    finally
    {
      updating = false;
    }
  }
  
  /**
   * Reloads the open positions and reselects the current one, changing the combo only on the FX
   * thread. updating stops the combo callback from reloading the dialog.
   */
  private void refreshPositionList()
  {
    if (positionCombo == null) return;
    
    FxUtil.runOnFxThread(() -> { 
      updating = true;
      try
      {
        positionCombo.getItems().setAll(PositionDirectory.getOpen(null));
        if (position != null)
          positionCombo.setValue(position);
      }
      finally { updating = false; }
    });
  }
  
  /**
   * Updates rateId and the rate display when this instrument's ticker changes. Other sources and
   * instruments are ignored, and the update runs on the FX thread.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    if (!(evt.getSource() instanceof Ticker)) return;
    Ticker ticker = (Ticker)evt.getSource();
    MWInstrument inst = ticker.getInstrument();
    if (inst != getInstrument()) return;
    FxUtil.runOnFxThread(() -> {
      rateId = ticker.getRateId();
      double mktPrice = getQuantity() > 0 ? ticker.getBidPrice() : ticker.getAskPrice();
      rateSpinner.getValueFactory().setValue((double)inst.round(mktPrice));
    });
  }
}
