package truedata;

import task.AsyncTask;

/**
 * Downloads the master files again (the service schedules it for 8:00, or at once when its files are
 * older), unless the service has been disconnected since.
 */
class MasterFileDownload extends AsyncTask {
  private final TrueDataService service;

  MasterFileDownload(TrueDataService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected() && !service.reconnectScheduled) return;
    service.downloadMasterFiles();
  }
}
