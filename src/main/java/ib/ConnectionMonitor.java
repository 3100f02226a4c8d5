package ib;

import com.melsanex.common.CollectionUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches a service's link to the gateway: when the gateway drops it (not the service closing it
 * on purpose), the service connects again.
 */
class ConnectionMonitor
{
  private static final Map<InteractiveBrokersService, ApiConnection> links = new WeakHashMap<>();

  /** The link a service opened last, which watch follows. */
  static synchronized void opened(InteractiveBrokersService service, ApiConnection link)
  {
    links.put(service, link);
  }

  static void watch(InteractiveBrokersService service)
  {
    ApiConnection link;
    synchronized (ConnectionMonitor.class) {
      link = links.get(service);
    }
    if (link == null) return;
    Thread t = new Thread(() -> {
      try {
        while (!link.isDropped()) {
          if (link.isDestroyed()) return;
          Thread.sleep(1000L);
        }
        CollectionUtil.logger.warning("IBService: the gateway dropped the connection, connecting again");
        service.reconnect();
      }
      catch (InterruptedException ex) { }
    }, "IB connection monitor");
    t.setDaemon(true);
    t.start();
  }
}
