/*
 * Runs one bracket trade on a chart. It sizes an entry from a risk budget, places the entry with a
 * stop attached as its child, and once the entry fills places limit profit orders at multiples of
 * the initial risk. OrderDirectory callbacks move the state through entry filled, stopped out,
 * targets reached or cancelled, and update realized P&L, open quantity and the stop size. Prices
 * come from a fixed value, tick distances or values resolved by the order flow study selected on
 * the chart, and lastStopPrice keeps the stop from moving back. Static lists of active and closed
 * strategies let open risk be summed per account for sizing, and closeStrategy cancels the orders
 * on a task and then calls destroy.
 */
package com.melsanex.platform.databean.ofa;

import app.window.Localized;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import studies.OFAStudy;
import study.StudyContext;
import base.ObservableBean;
import app.ui.fonts.UIUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** Controls a strategy to place orders and automatically close those orders */
@SuppressWarnings({"rawtypes", "unchecked"})
public class OFAStrategy extends ObservableBean implements Localized, OrderListener, TickListener {

  // Weak reference to the study context; getContext returns null once it is collected or closed,
  // so every use checks for null.
  private WeakReference contextRef;
  // Holds zero or a negative amount; updateOpenRisk clamps any positive result to zero.
  private DoubleProperty openRiskProperty = new SimpleDoubleProperty(0);

  private CompositeGraph chart;
  private Ticker ticker;
  private OFASettings riskSettings;
  private TargetList profitTargets;
  private TargetList stopTargets;

  // Order params
  private OFAEnums.VPVariable entryVariable;
  private int entryOffset;
  // Fixed entry price; zero means the entry is resolved from entryVariable and entryOffset on
  // every call to getEntryPrice.
  private float entryPriceSetting = 0f;
  private boolean longTrade;
  private String accountId;
  // quantity is the size sent with the entry order; openQuantity is the size actually filled, and
  // it shrinks as profit orders fill.
  private int quantity, openQuantity;

  // initialRisk is the distance from the fill price to the stop at fill time, the unit for profit
  // target prices and stop step triggers.
  private float fillPrice = 0f, initialRisk = 0f;

  // Last stop computed by getStopPrice; for a long the stop never goes below it, and for a short
  // never above it, with zero meaning none is set yet.
  private float lastStopPrice = 0f;

  private OFAEnums.VPVariable stopBasis;
  private int stopOffset, stopValue;
  // Set by setStopVariable; once true, getStopPrice resolves the stop from stopBasis, stopOffset
  // and stopValue instead of the risk settings.
  private boolean stopVariableSet = false;

  // closing makes closeStrategy queue its cleanup task once, while active is cleared on every
  // call.
  private boolean stopFilled = false, entryFilled = false, active = false, closing = false;
  // updatingOrders blocks re-entry into adjustOrders from callbacks it triggers; stopLocked makes
  // the stop order's current price win over any computed price.
  private boolean updatingOrders = false, stopLocked = false;

  // Kept current by orderIdChanged, so callbacks for these orders keep matching after the broker
  // assigns new ids.
  private String entryOrderId, stopOrderId;
  // Profit order ids placed after the fill; StopTargets reached so far, which stay triggered until
  // cleared; and profit ids already counted, so a repeated fill callback is not subtracted twice.
  private BrokerRegistry profitOrderIds = new BrokerRegistry(), triggeredSteps = new BrokerRegistry(), filledProfitOrderIds = new BrokerRegistry();

  // Start time of the chart's main graph when orders are placed; onBarOpen counts bars after it.
  private long startBarTime = 0;

  private OFAEnums.StrategyState state = OFAEnums.StrategyState.WAITING_ENTRY;
  private boolean manualMode = false;
  private double realizedPnl = 0.0;

  // Shared by all strategies: active holds those that placed orders and are not destroyed; closed
  // holds ended ones, except cancelled ones.
  private static ObservableList activeStrategies = FXCollections.observableArrayList(), closedStrategies = FXCollections.observableArrayList();

  // Only an order flow study is the strategy's study; another selected figure is none.
  private ChangeListener studyListener = (o, oldFigure, newFigure) -> onStudyChanged(o, oldFigure instanceof OFAStudy ? (OFAStudy)oldFigure : null, newFigure instanceof OFAStudy ? (OFAStudy)newFigure : null);

  // The risk settings and target objects are cloned, so later edits to the caller's copies do not
  // affect this strategy. Like the variable-entry constructor, this one adds a tick listener.
  public OFAStrategy(StudyContext context, OFASettings riskSet, TargetList tmpProf, TargetList stops, float entry, boolean longTrade, boolean manualMode) {
		// Fixed-price entry: entryPriceSetting is set and entryVariable stays null.
		this.riskSettings = riskSet == null ? null : riskSet.clone();
		this.profitTargets = tmpProf == null ? null : tmpProf.clone();
    this.stopTargets = stops == null ? null : stops.clone();
    chart = context.getChartPane().getCompositeGraph();
		this.longTrade = longTrade;
		this.entryPriceSetting = entry;
		contextRef = new WeakReference(context);
		ticker = context.getTicker();
    this.accountId = context.getAccountId();
		this.manualMode = manualMode;
		OrderDirectory.addListener(this);
		ticker.addTickListener(this);
    chart.selectedFigureProperty().addListener(studyListener);
    // getStudy reads the chart's selected figure, so this needs chart assigned first; later
    // selection changes reach the study through studyListener.
    if(getStudy() != null) getStudy().addStrategy(this);
	}

	// Variable entry: entryPriceSetting stays zero, so getEntryPrice resolves the price on each
	// call, passing entryOffset as the tick value and zero as the study offset.
	public OFAStrategy(StudyContext context, OFASettings riskSet, TargetList profitTargets, TargetList stopTargets, OFAEnums.VPVariable variable, int offset, boolean longTrade, boolean manualMode) {
		this.riskSettings = riskSet == null ? null : riskSet.clone();
    this.profitTargets = profitTargets == null ? null : profitTargets.clone();
    this.stopTargets = stopTargets == null ? null : stopTargets.clone();
    chart = context.getChartPane().getCompositeGraph();
		this.longTrade = longTrade;
		this.entryVariable = variable;
		this.entryOffset = offset;
		contextRef = new WeakReference(context);
		ticker = context.getTicker();
    this.accountId = context.getAccountId();
		this.manualMode = manualMode;
		OrderDirectory.addListener(this);
		ticker.addTickListener(this);
    chart.selectedFigureProperty().addListener(studyListener);
    if(getStudy() != null) getStudy().addStrategy(this);
	}

  @Override
  public void tick(Tick tick) {
    // Only after the fill and while active is unrealized P&L republished on each tick.
    if(!entryFilled || !active) return;
    firePropertyChange("unrealizedPnl", 0D, getUnrealizedPnl());
  }

  @Override
  public void destroy() {
     super.destroy();
     if(chart != null) {
       chart.selectedFigureProperty().removeListener(studyListener);
       OFAStudy study = getStudy();
       if(study != null) study.removeStrategy(this);
     }
     // Runs before active is cleared; when reached through closeStrategy, active is already false,
     // so open risk drops to zero.
     updateOpenRisk();
     active = false;
     OrderDirectory.removeListener(this);
     // Removed here so getTotalOpenRisk no longer counts this strategy.
     activeStrategies.remove(this);
     ticker.removeTickListener(this);
     triggeredSteps.clear();
     // Cleared last; getStudy, getProperty, format and placeOrders all test chart for null.
     chart = null;
  }

  public void cancel() {
    // The state is set first so the close task does not add this strategy to closedStrategies.
    state = OFAEnums.StrategyState.CANCELLED;
    closeStrategy();
  }

  public CompositeGraph getChart() { return chart; }

  /** A localized text; the name the strategy uses for getString. */
  private String getText(String key, Object... args) { return getString(key, args); }

  @Override
  public Object getProperty(String name) {
    switch(name) {
      case "active":
        return active;
      case "symbol":
        return ticker.getSymbol();
      case "accountID":
        return accountId;
      case "barSize":
        return chart == null ? "" : chart.getBarSize();
      case "longTrade":
        return longTrade;
      case "entry":
        // Unlike the other keys, entry gives its formatted text, either variable(offset) or the
        // fixed price.
        return format(name);
    case "entryPrice":
      return getEntryPrice();
    case "stopPrice":
      return getStopPrice();
		case "entryVariable":
			return entryVariable;
		case "entryOffset":
			return entryOffset;
		case "riskPercent":
			// Assumes risk settings were given; a null riskSet reaches this as a
			// NullPointerException.
			return riskSettings.getRiskPercent();
		case "quantity":
			return quantity;
		case "openQuantity":
			return openQuantity;
		case "openRisk":
			return getOpenRisk();
		case "unrealizedPnl":
			return getUnrealizedPnl();
		case "pnl":
			return getPnl();
    }
    return super.getProperty(name);
  }
  
  @Override
  public String format(String name) {
    switch(name) {
      case "active":
        return active ? "Y" : "N";
      case "symbol":
        return ticker.getSymbol();
      case "accountID":
        return accountId;
      case "barSize":
        return chart == null ? "" : chart.getBarSize().getName();
      case "longTrade":
        return longTrade ? "Y" : "N";
      case "entry":
        if(entryVariable != null) return entryVariable.toString() + "(" + entryOffset + ")";
        return ticker.format(entryPriceSetting);
			case "entryPrice":
				return ticker.format(getEntryPrice());
			case "stopPrice":
				return ticker.format(getStopPrice());
			case "quantity":
				return BarSizeUtil.formatQuantity(quantity);
			case "openQuantity":
				return BarSizeUtil.formatQuantity(openQuantity);
			case "openRisk":
				return CollectionUtil.formatCurrency(getOpenRisk(), getAccount().getBaseCurrency());
			case "riskPercent":
				return riskSettings.format("riskPercent");
			case "unrealizedPnl":
				// Before the entry fills, both P&L columns show the localized not-available text
				// instead of a zero amount.
				return entryFilled ? CollectionUtil.formatCurrency(getUnrealizedPnl(), getAccount().getBaseCurrency()) : getText("LBL_NA");
			case "pnl":
				return entryFilled ? CollectionUtil.formatCurrency(getPnl(), getAccount().getBaseCurrency()) : getText("LBL_NA");
		}
    // Keys not handled above fall back to formatting the raw value from getProperty.
    return CollectionUtil.formatValue(getProperty(name));
  }

  public double getUnrealizedPnl() {
    MWInstrument instr = ticker.getInstrument();
    if(!entryFilled) return 0;
    // The side flag selects which side of the market is priced; the difference is signed so profit
    // is positive, e.g. a long filled at 100 with price at 102 and 10 open gives calcPnL(2, 10).
    float price = ticker.getCurrentPrice(longTrade ? 1f : -1f);
    double val = instr.calcPnL(longTrade ? price - fillPrice : fillPrice - price, openQuantity);
    return instr.convertTo(val, getAccount());
  }
  
  public double getPnl() {
    MWInstrument instr = ticker.getInstrument();
    if(!entryFilled) return 0;
    // realizedPnl accumulates from stop and profit fills through ticker.calcPnL and is converted
    // to the account here.
    return instr.convertTo(realizedPnl, getAccount());
  }

  // Gives the instrument variant for the account's service type, falls back to the ticker's
  // instrument when no account is found, and gives null without a ticker.
  private MWInstrument getAccountInstrument() {
    if(ticker == null) return null;
    MWInstrument instr = ticker.getInstrument();
    Account acct = getAccount();
    if(acct == null) return instr;
    return instr.getInstrument(acct.getServiceType());
  }

  public String getAccountId() { return accountId; }

  public Account getAccount() { return ServiceHome.findAccount(accountId); }

  public double getOpenRisk() {
    return openRiskProperty.get();
  }

  public ReadOnlyDoubleProperty openRiskProperty() { return openRiskProperty; }

  public void placeOrders() throws MWException {
    // Both prices are resolved before sizing, since calcQuantity needs the distance between them.
    float entryPrice = getEntryPrice();
    float stopPrice = getStopPrice();
    quantity = calcQuantity(entryPrice, stopPrice);
    MWOrder entry = null;
    // MIT entry when configured; otherwise a limit order when the entry is on the better side of
    // mid or last, else a stop order. E.g. long with mid at 100: entry 99.5 is a limit buy, 100.5
    // a stop buy.
    if(riskSettings.isMit()) {
      entry = OrderDirectory.createMITOrder(accountId, ticker, longTrade ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Enums.TIF.GTC, null, quantity, entryPrice);
    }
    else {
      float price = ticker.getMidOrLast();
      if((longTrade && entryPrice < price) || (!longTrade && entryPrice > price)) {
        entry = OrderDirectory.createLimitOrder(accountId, ticker, longTrade ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Enums.TIF.GTC, quantity, entryPrice);
      }
      else {
        entry = OrderDirectory.createStopOrder(accountId, ticker, longTrade ? Enums.OrderAction.BUY : Enums.OrderAction.SELL, Enums.TIF.GTC, quantity, entryPrice);
      }
    }
    MWOrder stop = OrderDirectory.createStopOrder(accountId, ticker, longTrade ? Enums.OrderAction.SELL : Enums.OrderAction.BUY, Enums.TIF.GTC, quantity, stopPrice);
    // The stop is attached to the entry as a child and handed over with it in the single
    // placeOrder call, which sends it once the entry fills.
    OrderHelper.linkChildOrder(entry, stop);
    entry.setForceClientAttached(true);
    stop.setForceClientAttached(true);
    // Ids are read before placing so callbacks fired during placeOrder can match, then read again
    // afterwards to take the ids the orders carry once placed.
    entryOrderId = entry.getOrderId();
    stopOrderId = stop.getOrderId();
    ServiceHome.placeOrder(entry, null, null, entry.getStopTrailOrder(), null, true, getContext());
    // A rejected entry leaves the strategy inactive; orderRejected closes it and shows the
    // message.
    if(entry.isRejected()) return;
    entryOrderId = entry.getOrderId();
    stopOrderId = stop.getOrderId();
    if(chart == null) return;
    // From here the strategy counts as live: it is listed in activeStrategies, contributes open
    // risk and gets tick updates.
    active = true;
    startBarTime = chart.getMainGraph().getSettings(ticker.getInstrument()).getStartTime();
    activeStrategies.add(this);
    updateOpenRisk();
    if(riskSettings.isAutoCancel()) {
      // Minutes turn into milliseconds, e.g. 15 gives 900000; the task does nothing if the
      // strategy closed or the entry has filled by then.
      final long minutes = riskSettings.getAutoCancelMinutes() * 60000L;
      CommonContext.scheduleTask(() -> {
        if(!active || entryFilled) return;
        CollectionUtil.logger.info("OFAStrategy::execute() auto cancelling after: " + minutes / (60 * 1000) + " minutes");
        closeStrategy();
      }, minutes);
    }
  }

  private int calcQuantity(float entry, float stop) {
    Account acct = getAccount();
    double balance = acct.getRiskBalance();
    if(riskSettings.hasFixedRiskBalance()) balance = riskSettings.getFixedRiskBalance();
    // Risk that is already open is stored as a value of zero or below (see updateOpenRisk), so
    // adding it lowers the balance.
    if(riskSettings.isSubtractOpenRisk()) balance += getTotalOpenRisk(accountId);
    // The risk percent is used directly as a multiplier on the balance.
    balance = balance * riskSettings.getRiskPercent();
    // Loss for one unit between entry and stop, in the account's base currency.
    double pnl = getAccountInstrument().calcPnLAndConvert(entry, stop, 1f, acct.getBaseCurrency());
    int qty = (int)(balance / Math.abs(pnl));
    // Commission is taken off the budget once per unit and the size recomputed, e.g. budget 100, 2
    // per unit and 0.5 commission: 50 first, then (100 - 25) / 2 = 37.
    if(riskSettings.getCommission() > 0) qty = (int)((balance - (qty * riskSettings.getCommission())) / Math.abs(pnl));
    // Never below one unit; min and max limits apply after step rounding, so they can yield a size
    // that is not a multiple of the step.
    if(qty < 1) qty = 1;
    qty = normalizeQuantity(qty);
    if(riskSettings.isMinQuantityEnabled() && qty < riskSettings.getMinQuantity()) qty = riskSettings.getMinQuantity();
    if(riskSettings.isMaxQuantityEnabled() && qty > riskSettings.getMaxQuantity()) qty = riskSettings.getMaxQuantity();
    return qty;
  }

  private int normalizeQuantity(int quantity) {
    MWInstrument instr = getAccountInstrument();
    // Only cash instruments are stepped; a size below the step becomes the step and others round
    // down, e.g. step 1000: 400 gives 1000 and 2500 gives 2000.
    if(instr == null || !instr.isCash()) return quantity;
    int minStep = Math.round(instr.getMinStep());
    if(quantity < minStep) quantity = minStep;
    else if(quantity % minStep != 0) quantity = (quantity / minStep) * minStep;
    return quantity;
  }

  @Override
  public void orderCancelled(MWOrder order) {
    // Only cancellation of the entry or the stop ends the strategy; cancelled profit orders are
    // ignored here.
    if(!order.is(entryOrderId, stopOrderId)) return;
		if(state != OFAEnums.StrategyState.CANCELLED) {
			state = OFAEnums.StrategyState.CANCELLED;
			closeStrategy();
		}
  }

  @Override
  public void orderRejected(MWOrder order) {
    // A rejected entry or stop closes the strategy; rejections of those or of profit orders are
    // reported only while the context is open.
    if(order.is(entryOrderId, stopOrderId)) closeStrategy();
    if(!order.is(entryOrderId, stopOrderId) && !order.is(profitOrderIds.getAll())) return;
    StudyContext ctx = getContext();
    if(ctx == null) return;
    ctx.showMessage(getText("TITLE_ORDER_REJECTED", order.getRejectCode()), getText("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
  }

  @Override
  public void orderFilled(MWOrder order) {
    // Each branch is guarded by a flag or set, so only the first fill callback per order is
    // processed, and openQuantity takes the filled amount at that moment.
    if(order.is(entryOrderId) && !entryFilled) {
      entryFilled = true;
      float stopPrice = getStopPrice();
      fillPrice = order.getAvgFillPrice();
      openQuantity = (int)order.getFilled();
      // The stop held until this fill goes out for the quantity filled and at the strategy's stop,
      // whatever resize or move was pending.
      MWOrder held = OrderDirectory.findOrder(stopOrderId);
      // A stop still new was held back with the entry; it goes out at the filled size and at the
      // strategy's stop unless locked.
      if(held != null && held.isNew()) {
        held.setQuantity(openQuantity);
        held.setAdjustedQuantity(openQuantity);
        if(!stopLocked) held.setAdjustedAuxPrice(stopPrice);
        held.commitChanges();
      }
      // E.g. fill 100 and stop 98 give an initial risk of 2, so a target with price distance 1.5
      // is placed at 103 for a long.
      initialRisk = Math.abs(fillPrice - stopPrice);
      state = OFAEnums.StrategyState.ENTRY_FILLED;
      updateOpenRisk();
      if(profitTargets != null) {
        CommonContext.addTask(() -> {
          // The task may run after a stop-out or cancel; profit orders are only placed while the
          // entry-filled state holds.
          if(state != OFAEnums.StrategyState.ENTRY_FILLED) {
            CollectionUtil.logger.warning("OFAStrategy::orderFilled() applying profit algo not entry filled! " + state);
            return;
          }
          // Each step takes its percent of what is left of the ordered quantity, not of the total,
          // e.g. 100 with steps of 0.5 and 0.5 gives 50 then 25.
          int workingQty = quantity;
            for(ProfitTarget p : (List<ProfitTarget>)profitTargets.getTargets()) {
              int qty = normalizeQuantity((int)(workingQty * p.getQuantityPercent()));
              if(qty == 0) {
                CollectionUtil.logger.warning("OFAStrategy::orderFilled() applying profit step quantity is 0! " + workingQty + " step percent: " + p.getQuantityPercent());
                continue;
              }
              workingQty -= qty;
              float tp = (float)(initialRisk * p.getPriceDistance());
              tp = longTrade ? fillPrice + tp : fillPrice - tp;
              // If the strategy closed meanwhile, placing stops and the block below cancels the
              // profit orders already placed.
              if(!active) {
                CollectionUtil.logger.warning("OFAStrategy::orderFilled() applying profit step not active!");
                break;
              }
              MWOrder profitOrder = OrderDirectory.createLimitOrder(accountId, ticker, longTrade ? Enums.OrderAction.SELL : Enums.OrderAction.BUY, Enums.TIF.GTC, qty, tp);
              ServiceHome.placeOrder(profitOrder, getContext());
              CollectionUtil.logger.info("OFAStrategy::orderFilled() created profit order: " + profitOrder);
              profitOrderIds.add(profitOrder.getOrderId());
            }
            // The close task may already have run its own cancel loop before these ids were added,
            // so they are cancelled here.
            if(!active) {
              for(String orderId : (List<String>)profitOrderIds.getAll()) {
                MWOrder o = OrderDirectory.findOrder(orderId);
                if(o != null) killOrder(o);
                else CollectionUtil.logger.info("OFAStrategy::orderFilled() profit order not found: " + orderId);
              }
            }
          });
      }
    }
    else if(order.is(stopOrderId) && !stopFilled) {
      stopFilled = true;
      CollectionUtil.logger.info("OFAStrategy::orderFilled() strategy stop order reached!");
      state = OFAEnums.StrategyState.STOPPED_OUT;
      // Realized P&L is signed by side and valued for the amount the stop filled.
      double pnl = longTrade ? (order.getAvgFillPrice() - fillPrice) : (fillPrice - order.getAvgFillPrice());
      realizedPnl += ticker.calcPnL(pnl, order.getFilled());
      closeStrategy();
      updateOpenRisk();
      // The odd old value makes the old and new values differ, so the event reflects the current
      // quantity.
      firePropertyChange("openQuantity", -99999999, openQuantity);
      firePropertyChange("pnl", 0D, realizedPnl);
    }
    else if(order.is(profitOrderIds.getAll()) && !filledProfitOrderIds.contains(order.getOrderId())) {
      filledProfitOrderIds.add(order.getOrderId());
      // Each profit fill cuts the open size; when none is left the strategy closes, which cancels
      // the stop.
      openQuantity -= order.getFilled();
      double pnl = longTrade ? (order.getAvgFillPrice() - fillPrice) : (fillPrice - order.getAvgFillPrice());
      realizedPnl += ticker.calcPnL(pnl, order.getFilled());
      if(openQuantity <= 0) {
        CollectionUtil.logger.info("OFAStrategy::orderFilled() strategy complete.  All profit orders filled!");
        state = OFAEnums.StrategyState.PROFIT_TARGETS_REACHED;
        closeStrategy();
      }
      else {
        int qty = openQuantity;
        MWOrder stop = OrderDirectory.findOrder(stopOrderId);
        // Otherwise the working stop is cut to the remaining size, unless it already matches or an
        // update is pending; submitting goes through a task.
        if(stop != null && stop.isActive() && stop.getQuantity() != qty && !stop.isUpdateInProgress()) {
          stop.setAdjustedQuantity(qty);
          CommonContext.addTask(() -> ServiceHome.submitOrder(stop, getContext()));
        }
      }
      updateOpenRisk();
      firePropertyChange("openQuantity", -99999999, openQuantity);
      firePropertyChange("pnl", 0D, realizedPnl);
    }
  }

  @Override
  public void orderModified(MWOrder order) {
    // A fixed-price entry adopts the price of the edited entry order (limit price, or aux price
    // for others), so adjustOrders then resizes around the new entry.
    if(order.is(entryOrderId) && entryVariable == null) entryPriceSetting = order.isLimit() ? order.getLimitPrice() : order.getAuxPrice();
    if(order.is(entryOrderId)) {
      try { adjustOrders(); }
      catch (MWException e) { CollectionUtil.logger.warning("OFAStrategy::orderModified() " + e.getMessage()); }
    }
    // Any change to entry or stop can change the distance and size, so open risk is recomputed.
    if(order.is(entryOrderId, stopOrderId)) updateOpenRisk();
  }

  @Override
  public void orderIdChanged(String oldId, String newId) {
    // Checks entry, then stop, then profit ids; only the first match is replaced.
    if(CollectionUtil.isEqual(oldId, entryOrderId)) entryOrderId = newId;
    else if(CollectionUtil.isEqual(oldId, stopOrderId)) stopOrderId = newId;
    else if(profitOrderIds.contains(oldId)) {
      profitOrderIds.remove(oldId);
      profitOrderIds.add(newId);
    }
  }

  public void setManualMode(boolean manualMode) {
    this.manualMode = manualMode;
  }

  public void setStopLocked(boolean stopLocked) {
    // While locked, getStopPrice returns the working stop's own price, and computed prices are not
    // written to the stop.
    this.stopLocked = stopLocked;
  }

  public boolean isStopLocked() { return stopLocked; }

  public void setStopVariable(OFAEnums.VPVariable variable, int offset, int value) throws MWException {
    // For ENTRY_PRICE the computed price is replaced by one set value ticks away from entry, on
    // the losing side (entry - value*tick for a long), and then rounded.
    float stopPrice = resolvePrice(variable, offset, value);
    if(variable == OFAEnums.VPVariable.ENTRY_PRICE) {
      float tickSize = (float)ticker.getTickSize();
      float entry = getEntryPrice();
      float distance = longTrade ? entry - value * tickSize : entry + value * tickSize;
      stopPrice = getAccountInstrument().round(distance);
    }
    // The basis is stored even when inactive or unresolved, so later getStopPrice calls use it.
    stopBasis = variable;
    stopOffset = offset;
    stopValue = value;
    stopVariableSet = true;
    // A zero price, such as a study value with no study selected, or an inactive strategy sends
    // nothing.
    if(stopPrice == 0 || !active) return;
    lastStopPrice = stopPrice;
    MWOrder stopOrder = OrderDirectory.findOrder(stopOrderId);
    // Nothing is sent when there is no working stop, the price is already set or pending, or an
    // update is in flight.
    if(stopOrder == null || !stopOrder.isActive() || stopPrice == stopOrder.getAuxPrice() || stopPrice == stopOrder.getAdjustedAuxPrice() || stopOrder.isUpdateInProgress()) return;
    // Before the fill a new stop changes the risk per unit, so a working entry and its stop are
    // resized together and the entry resubmitted.
    if(!entryFilled) {
      MWOrder entryOrder = OrderDirectory.findOrder(entryOrderId);
      boolean working = entryOrder != null && entryOrder.isActive() && !entryOrder.isUpdateInProgress();
      int qty = quantity;
      if(working) qty = calcQuantity(getEntryPrice(), stopPrice);
      if(qty != quantity) {
        quantity = qty;
        entryOrder.setAdjustedQuantity(qty);
        stopOrder.setAdjustedQuantity(qty);
        ServiceHome.submitOrder(entryOrder, getContext());
      }
    }
    // A locked stop keeps its price but is still submitted to carry any quantity change.
    if(!stopLocked) stopOrder.setAdjustedAuxPrice(stopPrice);
    ServiceHome.submitOrder(stopOrder, getContext());
  }

  public void adjustOrders() throws MWException {
    if(!active) return;
    MWOrder entryOrder = OrderDirectory.findOrder(entryOrderId);
    MWOrder stopOrder = OrderDirectory.findOrder(stopOrderId);
    // updatingOrders stops the callbacks from modifying and submitting orders from running this
    // again while it works.
    if(!active || updatingOrders) return;
    updatingOrders = true;
    try {
      boolean quantityChanged = false;
      int qty = quantity;
      float entryPrice = getEntryPrice(), stopPrice = getStopPrice();
      boolean entryWorking = entryOrder != null && entryOrder.isActive() && !entryOrder.isUpdateInProgress();
      boolean stopWorking = stopOrder != null && stopOrder.isActive() && !stopOrder.isUpdateInProgress();
      // A stop held until the entry fills is changed here and goes out as it is then, for the
      // quantity filled.
      boolean stopHeld = stopOrder != null && stopOrder.isNew();
      // The size is recomputed only while the entry is working and the stop is working or held;
      // otherwise the stored quantity stays.
      if(entryWorking && (stopWorking || stopHeld)) {
        qty = calcQuantity(entryPrice, stopPrice);
        quantityChanged = qty != quantity;
      }
      quantity = qty;
      if(entryWorking) {
        float tickSize = (float)ticker.getTickSize();
        // The stop distance in ticks, e.g. entry 100 and stop 98.5 with tick 0.25 give 6; a max of
        // 5 cancels the strategy.
        int stopTicks = Math.round(Math.abs(entryPrice - stopPrice) / tickSize);
        // Captured locally because cancel leads through closeStrategy to destroy, which clears the
        // field before the message runs.
        CompositeGraph chart = this.chart;
        if(riskSettings.isMaxStopEnabled() && stopTicks > riskSettings.getMaxStop()) {
          cancel();
          UIUtil.runOnFxThread(() -> chart.showMessage("TITLE_MAX_STOP_EXCEEDED", "MSG_MAX_STOP_EXCEEDED"));
          return;
        }
        if(stopTicks < riskSettings.getMinStop()) {
          cancel();
          UIUtil.runOnFxThread(() -> chart.showMessage("TITLE_MIN_STOP_EXCEEDED", "MSG_MIN_STOP_EXCEEDED"));
          return;
        }
        if(quantityChanged) {
          entryOrder.setAdjustedQuantity(qty);
          if(stopOrder != null) stopOrder.setAdjustedQuantity(qty);
        }
        if(entryOrder.isLimit()) {
          if(entryPrice != entryOrder.getLimitPrice()) entryOrder.setAdjustedLimitPrice(entryPrice);
        }
        else if(entryOrder.getAuxPrice() != 0 && entryPrice != entryOrder.getAuxPrice()) entryOrder.setAdjustedAuxPrice(entryPrice);
        // From a task, as this may run on the broker's thread, which brings the reply a modify waits
        // for; an entry filled meanwhile is only modified (the broker refuses it), never placed again.
        if(entryOrder.isAdjusted() && !entryOrder.isUpdateInProgress()) CommonContext.addTask(() -> { if(entryOrder.isActive()) ServiceHome.modifyOrder5(entryOrder); });
      }
      // A held stop is committed locally to go out with the entry; a working one is submitted if
      // anything changed.
      if(stopWorking || stopHeld) {
        if(quantityChanged) stopOrder.setAdjustedQuantity(qty);
        if(stopPrice != stopOrder.getAuxPrice() && !stopLocked) stopOrder.setAdjustedAuxPrice(stopPrice);
        if(stopHeld) stopOrder.commitChanges();
        else if(stopOrder.isAdjusted() && !stopOrder.isUpdateInProgress()) {
          ServiceHome.submitOrder(stopOrder, getContext());
        }
      }
    }
    finally {
      // Resets the guard on every exit, including early returns after cancel and exceptions.
      updatingOrders = false;
    }
  }

  public void onBarOpen(Bar bar) {
    // Only before the fill, when bar cancel is enabled.
    if(!riskSettings.isBarCancelEnabled() || entryFilled || bar == null) return;
    Bar previous = bar.getPrevious();
    int count = 0;
    // Counts bars before the new one that are later than the start time, e.g. a count of 3 closes
    // the strategy once three such bars exist.
    while(previous != null && previous.getTime() > startBarTime) {
      previous = previous.getPrevious();
      count++;
    }
    if(count >= riskSettings.getBarCancelCount()) {
      CollectionUtil.logger.info("OFAStrategy::onBarOpen() auto cancelling after: " + count + " bars");
      closeStrategy();
    }
  }

  private void updateOpenRisk() {
    double result = 0;
    if(active) {
      Account acct = getAccount();
      // Without an account the property is left as it was.
      if(acct == null) return;
      int qty = openQuantity;
      // Before the fill the ordered size is at risk, afterwards only what is still open.
      if(!entryFilled) qty = quantity;
      result = getAccountInstrument().calcPnLAndConvert(getEntryPrice(), getStopPrice(), qty, acct.getBaseCurrency());
      // Short results are negated, then commission per unit is taken off and the value rounded to
      // cents.
      if(!longTrade) result *= -1;
      result = CollectionUtil.roundTo(result - Math.abs(riskSettings.getCommission() * qty), 2);
    }
    // A stop moved past the entry gives a positive value, which counts as no risk.
    if(result > 0) result = 0;
    openRiskProperty.set(result);
    firePropertyChange("openRisk", -1D, getOpenRisk());
  }

  public float getEntryPrice() {
    // Fill price once filled; then the fixed setting; otherwise resolved fresh on every call.
    if(entryFilled) return fillPrice;
    if(entryPriceSetting != 0) return entryPriceSetting;
    return resolvePrice(entryVariable, 0, entryOffset);
  }

  public float getStopPrice() {
    // A locked stop reports the working order's price; without a working stop the normal rules
    // below apply.
    if(stopLocked) {
      MWOrder stop = OrderDirectory.findOrder(stopOrderId);
      if(stop != null && stop.isActive()) return stop.getAuxPrice();
    }
    if(stopVariableSet) {
      float value = resolvePrice(stopBasis, stopOffset, stopValue);
      // In manual mode a non-tick stop variable is returned as is; otherwise it cannot move back
      // past lastStopPrice, which this path does not update.
      if(manualMode && stopBasis != OFAEnums.VPVariable.TICKS) return value;
      if(longTrade && lastStopPrice > value) return lastStopPrice;
      if(!longTrade && lastStopPrice != 0 && lastStopPrice < value) return lastStopPrice;
      return value;
    }

    float stopPrice = resolveStopPrice(riskSettings.getStopVariable(), riskSettings.getStopOffset(), riskSettings.getStopValue());
    // After the fill a tick-based stop holds its last price instead of trailing from the current
    // price, as resolvePrice would.
    if(entryFilled && riskSettings.getStopVariable() == OFAEnums.StopVariable.TICKS) stopPrice = lastStopPrice;

    float tickSize = (float)ticker.getTickSize();
    if(!entryFilled) {
      // Before the fill the stop just follows its settings; there is no ratchet yet.
      lastStopPrice = stopPrice;
      return lastStopPrice;
    }

    boolean tickSteps = false;
    if(stopTargets != null) {
      for(StopTarget pane : (List<StopTarget>)stopTargets.getTargets()) {
        // Any tick-based stop step forces the ratchet below even in manual mode.
        if(pane.getStopVariable() == OFAEnums.StopVariable.TICKS) tickSteps = true;
      }
    }
    if(!manualMode || tickSteps) {
      if(longTrade && lastStopPrice > stopPrice) stopPrice = lastStopPrice;
      else if(!longTrade && lastStopPrice != 0 && lastStopPrice < stopPrice) stopPrice = lastStopPrice;
    }

    float last = ticker.getLastPrice();
    if(last == 0) last = ticker.getMidpoint();

    if(stopTargets != null && entryFilled && initialRisk != 0) {
      float r = last - fillPrice;
      if(!longTrade) r = -r;
      // Profit in units of initial risk, e.g. fill 100, risk 2 and last 103 give 1.5; every step
      // with a trigger of 1.5 or less joins triggeredSteps and stays there even if the price falls
      // back.
      double profit = CollectionUtil.roundTo(r / initialRisk, 3);
      for(StopTarget p : (List<StopTarget>)stopTargets.getTargets()) {
        if(profit >= p.getTriggerPercent()) triggeredSteps.add(p);
      }
      for(StopTarget p : (List<StopTarget>)triggeredSteps.getAll()) {
        float temp = resolveStopPrice(p.getStopVariable(), p.getOffset(), p.getBasis());
        // Each triggered step may only tighten the stop: higher for a long, lower for a short.
        if(longTrade && temp > stopPrice) stopPrice = temp;
        else if(!longTrade && temp < stopPrice) stopPrice = temp;
      }
    }

    float tickValue = Math.round((longTrade ? last - stopPrice : stopPrice - last) / tickSize);
    // A stop at or beyond the current price is dropped for the last one, e.g. long last 100, stop
    // 100.1, tick 0.25 gives round(-0.4) = 0.
    if(tickValue <= 0) stopPrice = lastStopPrice;
		tickValue = Math.round((longTrade ? last - stopPrice : stopPrice - last) / tickSize);

		// Saved so the next call ratchets from it.
		lastStopPrice = stopPrice;
		return lastStopPrice;
	}

	private float resolveStopPrice(OFAEnums.StopVariable stopVariable, int offset, int value) {
		// The stop variable maps to a price variable chosen by trade side.
		return resolvePrice(stopVariable.getVariable(longTrade), offset, value);
	}

	private float resolvePrice(OFAEnums.VPVariable stopVariable, int offset, int value) {
		float price = 0f;
    float tickSize = (float)ticker.getTickSize();
		// Tick stops count from the entry before the fill and from last or mid after it, always on
		// the losing side, whatever the sign of value.
		if(stopVariable == OFAEnums.VPVariable.TICKS) {
			float p;
			if(!entryFilled) p = getEntryPrice();
      else {
        p = ticker.getLastPrice();
        if(p == 0) p = ticker.getMidpoint();
      }
			if(longTrade) {
				price = p - Math.abs(value) * tickSize;
      }
      else {
        price = p + Math.abs(value) * tickSize;
      }
		}
		else if(stopVariable == OFAEnums.VPVariable.ENTRY_PRICE) {
			float p = getEntryPrice();
			if(longTrade) {
				price = p - Math.abs(value) * tickSize;
      }
      else {
        price = p + Math.abs(value) * tickSize;
      }
		}
		else if(stopVariable == OFAEnums.VPVariable.MANUAL) {
			// Manual uses the working stop's price; with no working stop the price stays zero.
			MWOrder o = OrderDirectory.findOrder(stopOrderId);
			if(o != null && o.isActive()) return o.getAuxPrice();
		}
		else {
      OFAStudy study = getStudy();
      if(study == null) return 0;
			// Study values move by value ticks, up for a long and down for a short, e.g. 50.00
			// with value -4 and tick 0.25 gives 49.00 for a long; with no study selected the
			// result is zero.
			float p = study.resolveValue(stopVariable, offset);
			if(longTrade) {
				price = p + value * tickSize;
      }
      else {
        price = p - value * tickSize;
      }
		}
		// Rounded with the account's instrument variant.
		return getAccountInstrument().round(price);
	}

  private OFAStudy getStudy() {
    Object f = chart == null ? null : chart.selectedFigureProperty().get();
    return f instanceof OFAStudy ? (OFAStudy)f : null;
  }

  private void closeStrategy() {
    // Cleared at once so queued tasks and callbacks see the strategy as closed even before the
    // cleanup task runs.
    active = false;
    if(closing) return;
    closing = true;
    triggeredSteps.clear();
    CommonContext.addTask(() -> {
      CollectionUtil.logger.info("OFAStrategy::closeStrategy() closing strategy");
      killOrder(OrderDirectory.findOrder(entryOrderId));
      killOrder(OrderDirectory.findOrder(stopOrderId));
      for(String orderId : (List<String>)profitOrderIds.getAll()) {
        MWOrder o = OrderDirectory.findOrder(orderId);
        if(o != null) killOrder(o);
        else CollectionUtil.logger.info("OFAStrategy::closeStrategy() profit order not found or not active: " + orderId + " " + o);
      }
      // Ended strategies other than cancelled ones are kept once in closedStrategies after their
      // orders are cancelled.
      if(state != OFAEnums.StrategyState.CANCELLED && !closedStrategies.contains(this)) closedStrategies.add(this);
      destroy();
    });
  }

  private void killOrder(MWOrder order) {
    if(order == null) return;
    // Working orders are cancelled with reporting to the context; rejected ones are cancelled with
    // no context.
    if(order.isActive()) {
      CollectionUtil.logger.info("OFAStrategy::killOrder() cancelling order: " + order);
      ServiceHome.cancelOrderReporting(order, getContext());
    }
    if(order.isRejected()) {
      CollectionUtil.logger.info("OFAStrategy::killOrder() cancelling rejected order: " + order);
      ServiceHome.cancelOrderReporting(order, null);
    }
  }

  private StudyContext getContext() {
		StudyContext ctx = (StudyContext)contextRef.get();
		return (ctx == null || ctx.isClosed()) ? null : ctx;
	}

  public static double getTotalOpenRisk(String accountId) {
    double risk = 0;
    for(OFAStrategy s : (ObservableList<OFAStrategy>)activeStrategies) {
      // An empty account id sums every active strategy; since each value is zero or below, the
      // total is too.
      if(!CollectionUtil.isEmpty(accountId) && !CollectionUtil.isEqual(accountId, s.accountId)) continue;
      risk += s.getOpenRisk();
    }
    return risk;
  }

  public static ObservableList getActiveStrategies() { return activeStrategies; }

  public static ObservableList getClosedStrategies() { return closedStrategies; }

  public static List getStrategies(String accountId, Ticker ticker) {
    List strats = new ArrayList();
    for(OFAStrategy s : new ArrayList<OFAStrategy>(activeStrategies)) {
      // Tickers are compared by identity, so only strategies on this same Ticker object match.
      if(s.ticker != ticker) continue;
      if(!CollectionUtil.isEmpty(accountId) && !CollectionUtil.isEqual(accountId, s.accountId)) continue;
      strats.add(s);
    }
    return strats;
  }

  public static void destroyStrategies(String accountId) {
    // Copies are iterated because destroy removes from activeStrategies; unlike the queries above,
    // an empty id matches only strategies whose id is equal to it.
    for(OFAStrategy s : new ArrayList<OFAStrategy>(activeStrategies)) {
      if(CollectionUtil.isEqual(accountId, s.accountId)) s.destroy();
    }
    for(OFAStrategy s : new ArrayList<OFAStrategy>(closedStrategies)) {
      if(CollectionUtil.isEqual(accountId, s.accountId)) closedStrategies.remove(s);
    }
  }

  private void onStudyChanged(ObservableValue value, OFAStudy oldStudy, OFAStudy newStudy) {
    // Moves this strategy from the previously selected study to the newly selected one, either of
    // which may be null.
    if(oldStudy != null) oldStudy.removeStrategy(this);
    if(newStudy != null) newStudy.addStrategy(this);
  }
}
