package truedata;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * Polls the feed for the subscribed instruments' quotes every 800 ms while the service is connected (or
 * reconnecting); a failed poll has the service reconnect.
 */
class QuotePoller extends AsyncTask {
  private final TrueDataService service;

  QuotePoller(TrueDataService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected() && !service.reconnectScheduled) return;
    try {
      if (!service.pollQuotes()) service.scheduleReconnect();
    } finally {
      CommonContext.addTask(this, 800L);
    }
  }
}
