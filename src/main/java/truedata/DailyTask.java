package truedata;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * A minute after each start of day while the service is connected: the day's download of the master files
 * is scheduled for 8:00, and this task for the next day (its handle kept on the service, which cancels it
 * when it disconnects).
 */
class DailyTask extends AsyncTask {
  private final TrueDataService service;

  DailyTask(TrueDataService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected() && !service.reconnectScheduled) return;
    long dayStart = service.startOfDay();
    CommonContext.addTask(new MasterFileDownload(service), dayStart + 28800000L);
    service.dailyTask = CommonContext.addTask(this, dayStart + 86400000L + 60000L);
  }
}
