package app.ralnobex;

import com.melsanex.common.CommonContext;
import com.melsanex.platform.databean.MWOrder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Follows an active order through the price changes of its ticker: as the price moves the service
 * polls its orders (at most every poll interval of its own), so a fill shows soon after the market
 * reaches the order; once the order is filled, cancelled or rejected the listener leaves the
 * ticker. One listener an order.
 */
public class OrderTracker implements PropertyChangeListener {

   static final long MIN_INTERVAL = 1500;

   OrderTracker(MWOrder order, RalnoBexService service) {
      this.order = order;
      this.service = service;
      tracked.add(order);
   }

   static boolean isTracked(MWOrder order) {
      return tracked.contains(order);
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      if (order.isFilled() || order.isCancelled() || order.isRejected()) {
         order.getTicker().removePropertyChangeListener(this);
         tracked.remove(order);
         return;
      }
      long now = System.currentTimeMillis();
      if (now - lastPoll < MIN_INTERVAL) return;
      lastPoll = now;
      CommonContext.addTask(() -> service.pollOrders(false));
   }

   private static final Set<MWOrder> tracked = Collections.synchronizedSet(new HashSet<MWOrder>());

   private final MWOrder order;
   private final RalnoBexService service;
   private long lastPoll = 0;
}
