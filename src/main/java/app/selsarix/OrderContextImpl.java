/*
 * Connects a strategy's SDK order calls to the platform's order directory and services, and passes
 * platform order events back to the study. Orders are created through OrderDirectory, wrapped as
 * OrderImpl and held in the inherited orderBook. submitOrders and cancelOrders then hand batches
 * to ServiceHome. Position queries go either to PositionDirectory's account values or to the base
 * class, chosen by the config flag isUseAccountPosition. Listener callbacks find the wrapper by
 * order ID, update orderBook, and notify the study at once when the chart's series player is
 * active, or queue that work on TaskRunner otherwise.
 */
package app.selsarix;

import app.window.Localized;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.databean.TaskRunner;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.Enums.OrderAction;
import com.melsanex.platform.sdk.common.ErrorCode;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.MException;
import com.melsanex.platform.sdk.order_mgmt.Order;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;

/**
 * Bridges platform order callbacks with the strategy SDK order context.
 * Provides order submission, cancellation, and position tracking for a given strategy instance.
 */
public class OrderContextImpl extends BaseOrderContext implements Localized, com.melsanex.platform.service.OrderListener {

	/**
	 * Supplies config, chart, study and order panel; nearly every method dereferences it, though
	 * cancelOrders and isDisposed also allow for null.
	 */
	private StudyWrapper strategyContext;

	public OrderContextImpl(StudyWrapper strategyContext) {
		this.strategyContext = strategyContext;
		// Only strategy studies register for order events; for other studies this context gets no
		// listener callbacks from OrderDirectory.
		if (strategyContext.getStudyInfo().isStrategy())
			OrderDirectory.addListener(this);
	}

	@Override
	public void destroy() {
		// destroy must be the last call on this context, since orderBook is null afterwards.
		OrderDirectory.removeListener(this);
		orderBook = null;
		filledOrders = null;
	}

	// Order Context Methods

	@Override
	public int getPosition() {
		return getPosition(getInstrument());
	}

	@Override
	public float getPositionAsFloat() {
		return getPositionAsFloat(getInstrument());
	}

	@Override
	public float getAvgEntryPrice() {
		return getAvgEntryPrice(getInstrument());
	}

	@Override
	public float getAvgEntryPrice(Instrument i) {
		// A null instrument means the primary instrument, and a flat position returns 0 before
		// either price source is consulted.
		if (i == null)
			i = getInstrument();
		if (getPositionAsFloat(i) == 0)
			return 0;
		// Uses the same source as getPosition: the account's average from PositionDirectory when
		// the config flag is set, otherwise the base class's value.
		if (strategyContext.getConfig().isUseAccountPosition())
			return getAccountAvgEntryPrice(i);
		else
			return super.getAvgEntryPrice(i);
	}

	@Override
	public int getAccountPosition() {
		return getAccountPosition(getInstrument());
	}

	@Override
	public float getAccountPositionAsFloat() {
		return getAccountPositionAsFloat(getInstrument());
	}

	@Override
	public int getPosition(Instrument i) {
		// The config flag switches every position query between the account's position in
		// PositionDirectory and the base class's value.
		if (strategyContext.getConfig().isUseAccountPosition())
			return getAccountPosition(i);
		else
			return super.getPosition(i);
	}

	@Override
	public float getPositionAsFloat(Instrument i) {
		if (strategyContext.getConfig().isUseAccountPosition())
			return getAccountPositionAsFloat(i);
		else
			return super.getPositionAsFloat(i);
	}

	@Override
	public float getAccountPositionAsFloat(Instrument i) {
		if (i == null)
			i = getInstrument();
		// Casts to Ticker to reach the platform instrument, so any Instrument passed here must be
		// a Ticker or a ClassCastException is thrown.
		return PositionDirectory.getPosition(((Ticker)i).getInstrument(), getAccount());
	}

	@Override
	public int getAccountPosition(Instrument i) {
		if (i == null)
			i = getInstrument();
		// Math.round rounds half up, so a position of 2.5 reports 3 and -2.5 reports -2.
		return Math.round(PositionDirectory.getPosition(((Ticker)i).getInstrument(), getAccount()));
	}

	@Override
	public float getAccountAvgEntryPrice(Instrument i) {
		if (i == null)
			i = getInstrument();
		return PositionDirectory.getAvgPrice(((Ticker)i).getInstrument(), getAccount());
	}

	@Override
	public float getAccountAvgEntryPrice() {
		return getAccountAvgEntryPrice(getInstrument());
	}

	@Override
	public float getAccountUnrealizedPnL() {
		// Accumulates the P&L of every strategy instrument for the resolved account; an empty
		// instrument list yields 0.
		float pos = 0f;
		for (Instrument instr: getInstruments()) {
			pos += PositionDirectory.getPL(((Ticker)instr).getInstrument(), getAccount());
		}
		return pos;
	}

	public double getCashBalance() {
		Account a = getAccount();
		// When no account resolves, the balance is 0 rather than an exception.
		if (a == null)
			return 0.0;
		return a.getCashBalance();
	}

	@Override
	public void closeAccountAtMarket() {
		try {
			// Positions are closed one instrument at a time. An MWException stops the loop,
			// leaving later instruments open, then shows a warning and rethrows as an SDK
			// MException.
			for (Instrument i : getInstruments()) {
				ServiceHome.closeInstrumentPositions(getAccount(), ((Ticker)i).getInstrument());
			}
		}
		catch (MWException e) {
			getNotifier().showWarning("TITLE_E_CLOSE_ACCOUNT", e.getMessage());
			throw new MException(new ErrorCode("E_CLOSE_ACCOUNT", "com.melsanex.platform.sdk.common.nls.strings"), e.getMessage());
		}
	}

	@Override
	public DataContext getDataContext() {
		return strategyContext.getDataContext();
	}

	public SeriesPlayer getPanel() {
		return strategyContext.getChart().getSeriesPlayer();
	}

	@Override
	public long getCurrentTime() {
		// Time comes from the chart's composite graph, so the timestamps set in wrapOrder follow
		// the chart's clock.
		return getNotifier().getCurrentTime();
	}

	// Utility/Plumbing methods

	protected Order findOrder(MWOrder order) {
		// Linear scan by order ID that skips null entries. Wrappers follow ID changes through
		// orderIdChanged, so a renumbered order still matches; no match returns null and callers
		// ignore the event.
		for (Order o : getAllOrders()) {
			if (o == null)
				continue;
			OrderImpl oi = (OrderImpl)o;
			if (CollectionUtil.areEqual(oi.getOrderId(), order.getOrderId()))
				return oi;
		}
		return null;
	}

	@Override
	public void submitOrders(Order... orders) {
		// Null or empty varargs is a no-op.
		if (orders == null || orders.length == 0)
			return;
		List<MWOrder> newOrders = new ArrayList<>();
		List<MWOrder> adjOrders = new ArrayList<>();
		for (Order o : orders) {
			if (o == null)
				continue;
			OrderImpl oi = (OrderImpl)o;
			MWOrder order = oi.getMWOrder();
			if (order == null) {
				CollectionUtil.logger.severe("OrderContextImpl::submitOrders() Error submit order: order not found: " + oi.getOrderId());
			} else {
				// New orders go to placeOrders2 and adjusted ones to modifyOrders2. An order that
				// is neither is still added to the book but sent nowhere.
				if (order.isNew())
					newOrders.add(order);
				else if (order.isAdjusted())
					adjOrders.add(order);
				// Each order with a live MWOrder enters orderBook before the service calls, so it
				// stays in the book even if those calls then fail.
				orderBook.addOrder(o);
			}
		}
		try {
			// Placement runs before modification; if placement throws, the modify call is skipped.
			if (!CollectionUtil.isEmpty(newOrders))
				ServiceHome.placeOrders2(newOrders, strategyContext.getChart());
			if (!CollectionUtil.isEmpty(adjOrders))
				ServiceHome.modifyOrders2(adjOrders);
		}
		catch (MWException e) {
			MWOrder order = (MWOrder)e.getSource();
			// If the failing order already reached SUBMITTED or PRE_SUBMITTED, the error is only
			// logged and the method returns, which also skips the reject check below.
			if (order != null && CollectionUtil.contains(order.getStatus(), OrderStatus.SUBMITTED, OrderStatus.PRE_SUBMITTED)) {
				CollectionUtil.logger.warning("OrderContextImpl::submitOrders() exception occurred, but order is submitted ignoring: msg: " + e.getMessage());
				return;
			}
			// Otherwise the order's pending adjustments are rolled back and one error dialog is
			// queued.
			if (order != null)
				order.discardChanges();
			showSubmitError((MWOrder)e.getSource(), e.getMessage());
		}
		for (Order o : orders) {
			if (o == null)
				continue;
			MWOrder order = ((OrderImpl)o).getMWOrder();
			// The first order in the batch carrying a reject code triggers a single warning; break
			// stops further warnings.
			if (order != null && !CollectionUtil.isNull(order.getRejectCode())) {
				getNotifier().showWarning(formatMessage("TITLE_ORDER_REJECTED", order.getRejectCode()), formatMessage("MSG_ORDER_REJECTED", order.getRejectCode(), order.getRejectReason()));
				break;
			}
		}
	}

	@Override
	public void cancelOrders(Order... orders) {
		if (strategyContext == null || orders == null || orders.length == 0)
		{
			CollectionUtil.logger.warning("OrderContextImpl::cancelOrders() no orders to cancel!");
			return;
		}
		Study study = strategyContext.getStudy();
		if (study == null)
			return;
		// Flags the study as cancelling for the whole method; the finally clears it on early
		// return and on exception alike.
		study.setCancelInProgress(true);
		try {
			List<MWOrder> cancelList = new ArrayList<>();
			for (Order o : orders) {
				if (o == null)
					continue;
				OrderImpl oi = (OrderImpl)o;
				MWOrder order = oi.getMWOrder();
				if (order == null) {
					CollectionUtil.logger.severe("OrderContextImpl::cancelOrders() Error cancel order: order not found: " + oi.getOrderId());
					// A wrapper whose MWOrder has left the directory is dropped from the book
					// instead of being cancelled.
					orderBook.removeOrder(o);
				} else {
					// Orders already being cancelled are skipped, so no second cancel request is
					// sent.
					if (!order.isCancelInProgress()) {
						cancelList.add(oi.getMWOrder());
					}
				}
			}
			try {
				// Called even when cancelList is empty, e.g. when every order was skipped.
				ServiceHome.cancelOrders2(cancelList);
			}
			catch (MWException e) {
				MWOrder order = (MWOrder)e.getSource();
				// An exception for an order that ended up cancelled anyway is logged and ignored.
				if (order != null && order.isCancelled()) {
					CollectionUtil.logger.warning("OrderContextImpl::cancelOrders() exception occurred, but order is cancelled ignoring: msg: " + e.getMessage());
					return;
				}
				if (order != null)
					order.discardChanges();
				showSubmitError((MWOrder)e.getSource(), e.getMessage());
			}
		}
		finally {
			study.setCancelInProgress(false);
		}
	}

	@Override
	public Order createMarketOrder(Instrument instr, Object refId, OrderAction action, float qty) {
		// SELL maps to platform SELL; every other SDK action, BUY included, maps to BUY.
		com.melsanex.platform.common.Enums.OrderAction ka = com.melsanex.platform.common.Enums.OrderAction.BUY;
		MWOrder order = null;
		if (action == OrderAction.SELL)
			ka = com.melsanex.platform.common.Enums.OrderAction.SELL;
		String acct = resolveCurrency();
		if (instr == null)
			instr = getInstrument();
		Ticker ticker = (Ticker)instr;

		// Without a reference ID a plain GTC market order is made. With one, a linked MKT order is
		// built, marked non-entry, rated at the ask for BUY and the bid for any other action, with
		// market range off.
		if (CollectionUtil.isNull(refId))
			order = OrderDirectory.createMarketOrder(acct, ticker, ka, TIF.GTC, qty);
		else {
			order = OrderDirectory.createOrder(acct, ticker, CollectionUtil.convertReference(refId), ka, qty, 0, 0, OrderType.MKT, TIF.GTC, null, false);
			order.setEntryOrder(false);
			order.setRateId(ticker.getRateId());
			order.setRate(action == OrderAction.BUY ? ticker.getAskPrice() : ticker.getBidPrice());
			order.setUseMarketRange(false);
		}
		return wrapOrder(order);
	}

	@Override
	public Order createLimitOrder(Instrument instr, Object refId, OrderAction action, com.melsanex.platform.sdk.common.Enums.TIF tif, float qty, float limitPrice) {
		MWOrder order;
		TIF t = TIF.GTC;
		com.melsanex.platform.common.Enums.OrderAction ka = com.melsanex.platform.common.Enums.OrderAction.BUY;
		if (action == OrderAction.SELL)
			ka = com.melsanex.platform.common.Enums.OrderAction.SELL;
		// Only SDK DAY becomes platform DAY; every other TIF becomes GTC.
		if (tif == com.melsanex.platform.sdk.common.Enums.TIF.DAY)
			t = TIF.DAY;
		String acct = resolveCurrency();
		if (instr == null)
			instr = getInstrument();
		Ticker ticker = (Ticker)instr;
		// With a reference, createOrder gets the limit price in the limit slot and 0 as stop;
		// createStopOrder does the reverse.
		if (CollectionUtil.isNull(refId))
			order = OrderDirectory.createLimitOrder(acct, ticker, ka, t, qty, limitPrice);
		else {
			order = OrderDirectory.createOrder(acct, ticker, CollectionUtil.convertReference(refId), ka, qty, limitPrice, 0, OrderType.LMT, t, null, false);
			order.setEntryOrder(false);
		}
		return wrapOrder(order);
	}

	@Override
	public Order createStopOrder(Instrument instr, Object refId, OrderAction action, com.melsanex.platform.sdk.common.Enums.TIF tif, float qty, float stopPrice) {
		MWOrder order;
		TIF t = TIF.GTC;
		com.melsanex.platform.common.Enums.OrderAction ka = com.melsanex.platform.common.Enums.OrderAction.BUY;
		if (action == OrderAction.SELL)
			ka = com.melsanex.platform.common.Enums.OrderAction.SELL;
		if (tif == com.melsanex.platform.sdk.common.Enums.TIF.DAY)
			t = TIF.DAY;
		String acct = resolveCurrency();
		if (instr == null)
			instr = getInstrument();
		Ticker ticker = (Ticker)instr;
		if (CollectionUtil.isNull(refId))
			order = OrderDirectory.createStopOrder(acct, ticker, ka, t, qty, stopPrice);
		else {
			order = OrderDirectory.createOrder(acct, ticker, CollectionUtil.convertReference(refId), ka, qty, 0, stopPrice, OrderType.STP, t, null, false);
			order.setEntryOrder(false);
		}
		return wrapOrder(order);
	}

	/**
	 * While one error dialog is queued, further errors are only logged; the flag clears in the
	 * finally once the dialog call returns.
	 */
	private boolean errorPending = false;

	private void showSubmitError(final MWOrder order, final String msg) {
		if (errorPending) {
			CollectionUtil.logger.warning("Error submitting order: " + order + " msg: " + msg);
			return;
		}
		errorPending = true;
		// The dialog is posted with Platform.runLater because callers may run off the JavaFX
		// application thread.
		Platform.runLater(() -> {
			try {
				getNotifier().showError("TITLE_ORDER_ERROR", formatMessage("MSG_E_SUBMIT_ORDER", msg));
			}
			finally {
				errorPending = false;
			}
		});
	}

	private Order wrapOrder(MWOrder order) {
		// Stamps creation time and order date, adds the wrapper to orderBook, and registers it
		// with OrderDirectory so its stored ID follows orderIdChanged.
		long time = getCurrentTime();
		order.setCreated(time);
		order.setOrderDate(new Date(time));
		OrderImpl o = new OrderImpl(order);
		orderBook.addOrder(o);
		OrderDirectory.addListener(o);
		return o;
	}

	protected Account getAccount() {
		// The account is looked up by resolveCurrency's result and may be null, which
		// getCashBalance allows for.
		return ServiceHome.findAccount(resolveCurrency());
	}

	/** On a chart in replay the strategy trades the run's account, as the chart's ticket does; else the account it trades outside replay. */
	@Override
	public String resolveCurrency() {
		CompositeGraph chart = strategyContext.getChart();
		// With no chart, the base class's value is used.
		Account a = chart == null ? null : (Account)chart.accountProperty().get();
		return a != null && a.isReplay() ? a.getAccountID() : super.resolveCurrency();
	}

	private boolean isPanelActive() {
		// getChart() must be non-null here; a missing series player counts as inactive.
		SeriesPlayer p = strategyContext.getChart().getSeriesPlayer();
		if (p == null) 
			return false;
		else 
			return p.isActive();
	}

	@Override
	public void orderCancelled(MWOrder order) {
		// Events for orders outside this strategy's book find nothing and are ignored.
		final Order o = findOrder(order);
		if (o == null)
			return;
		// Removal from the book happens at once on the calling thread, before the study is told.
		orderBook.removeOrder(o);

		// With an active series player the study is called synchronously. Otherwise the work is
		// queued on TaskRunner and dropped if the strategy is destroyed by the time it runs.
		if (isPanelActive()) {
			strategyContext.getStudy().onOrderCancelled(this, o);
			strategyContext.getOrderPanel().refresh();
		}
		else {
			TaskRunner.addTask(() -> {
				if (isDisposed())
					return;
				strategyContext.getStudy().onOrderCancelled(this, o);
				strategyContext.getOrderPanel().refresh();
			});
		}
	}

	@Override
	public void orderRejected(MWOrder order) {
		final Order o = findOrder(order);
		if (o == null)
			return;
		if (isPanelActive()) {
			handleRejected(o);
		}
		else {
			// Both branches go through handleRejected, and no order panel refresh is done here.
			TaskRunner.addTask(() -> handleRejected(o));
		}
	}

	@Override
	public void orderFilled(MWOrder order) {
		final Order o = findOrder(order);
		if (o == null)
			return;
		if (isPanelActive()) {
			handleFilled(o);
			strategyContext.getOrderPanel().refresh();
		}
		else {
			TaskRunner.addTask(() -> {
				if (isDisposed())
					return;
				handleFilled(o);
				strategyContext.getOrderPanel().refresh();
			});
		}
	}

	@Override
	public void orderModified(MWOrder order) {
		final Order o = findOrder(order);
		if (o == null)
			return;

		if (isPanelActive()) {
			strategyContext.getStudy().onOrderModified(this, o);
			strategyContext.getOrderPanel().refresh();
		}
		else {
			TaskRunner.addTask(() -> {
				if (isDisposed())
					return;
				strategyContext.getStudy().onOrderModified(this, o);
				strategyContext.getOrderPanel().refresh();
			});
		}
	}

	@Override
	public void orderRemoved(MWOrder order) {
		// Removal only updates the book; the study is not notified.
		Order o = findOrder(order);
		if (o != null)
			orderBook.removeOrder(o);
	}

	private boolean isDisposed() {
		// Queued callbacks check this before touching the study or panel.
		return strategyContext == null || strategyContext.isDestroyed();
	}

	private CompositeGraph getNotifier() {
		// The chart's composite graph serves for warnings, errors and the current time.
		return strategyContext.getChart().getCompositeGraph();
	}

	@Override
	protected Study getStudy() {
		return strategyContext.getStudy();
	}
}
