package cityindex;

import com.lightstreamer.ls_proxy.PushErrorListener;
import com.melsanex.common.CollectionUtil;

/**
 * Logs the push server's errors: a refused subscription or a broken stream (the status handler reconnects).
 */
class PushErrorHandler implements PushErrorListener {
  private final CityIndexService service;

  PushErrorHandler(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void onError(String message) {
    CollectionUtil.logger.warning("CityIndexService push error (" + service.getServiceType() + "): " + message);
  }
}
