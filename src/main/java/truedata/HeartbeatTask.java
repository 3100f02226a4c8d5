package truedata;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * The session's heartbeat, at each 5 minute boundary while the service is connected (or reconnecting); a
 * heartbeat the server does not take has the service reconnect.
 */
class HeartbeatTask extends AsyncTask {
  private final TrueDataService service;

  HeartbeatTask(TrueDataService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected() && !service.reconnectScheduled) return;
    try {
      if (!service.sendHeartBeat2() && service.isConnected()) service.scheduleReconnect();
    } finally {
      long next = CollectionUtil.nextFiveMinutes(service.getAdjustedTime());
      if (next <= service.getAdjustedTime()) next += 300000L;
      CommonContext.addTask(this, next);
    }
  }
}
