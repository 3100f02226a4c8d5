package tordaria;

import java.beans.PropertyChangeEvent;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.OrderStatusListener;

/**
 * Follows an active order through the price changes of its ticker: at most once per check interval
 * it reads the order back from the server (on a task, off the ticker's thread); once the order is
 * filled, cancelled or rejected it stops listening.
 */
public class OrderTracker implements OrderListener {
	final TordaRiaService service;
	final MWOrder order;
	final TordaRiaService updater;
	long lastCheck = System.currentTimeMillis();

	public OrderTracker(TordaRiaService service, MWOrder order, TordaRiaService updater) {
		this.service = service;
		this.order = order;
		this.updater = updater;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (OrderStatusListener.isComplete(order)) {
			order.getTicker().removePropertyChangeListener(this);
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastCheck < service.getCheckInterval())
			return;
		lastCheck = now;
		CommonContext.addTask(() -> updater.updateOrder2(order.getAccountID(), order.getOrderId()));
	}
}
