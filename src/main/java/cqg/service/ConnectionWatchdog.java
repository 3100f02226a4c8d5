package cqg.service;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * Watches a connected CQG service's websocket: every 10 seconds while the service is connected, and
 * when the socket has closed without the service closing it, it reports the connection lost.
 */
class ConnectionWatchdog extends AsyncTask {
  static final long INTERVAL = 10000L;

  private final CqgService service;

  ConnectionWatchdog(CqgService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (service.isClosed() || !service.isConnected2())
      return;
    if (service.socket == null || !service.socket.isOpen()) {
      service.disconnectWithReason("CQG connection lost");
      return;
    }
    CommonContext.putCached(this, INTERVAL);
  }
}
