package cityindex;

import com.melsanex.common.CommonContext;

import task.AsyncTask;

/**
 * Every 5 minutes while the service is connected: the level 1 tickers' open, high, low and close again from
 * the daily bars. Its handle is kept on the service, which cancels it when the push connection closes.
 */
class RefreshTask extends AsyncTask {
  private final CityIndexService service;

  RefreshTask(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void execute() {
    if (!service.isConnected2()) return;
    service.updateAllOhlc();
    service.refreshHandle = CommonContext.putCached(this, System.currentTimeMillis() + 300000L);
  }
}
