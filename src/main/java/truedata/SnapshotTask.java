package truedata;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * Every 110 s while the service is connected (or reconnecting): a snapshot of the subscribed instruments'
 * quotes, which sets their open, high, low and close again.
 */
class SnapshotTask extends AsyncTask {
  private final TrueDataService service;

  SnapshotTask(TrueDataService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected() && !service.reconnectScheduled) return;
    try {
      service.snapshot();
    } finally {
      CommonContext.addTask(this, 110000L);
    }
  }
}
