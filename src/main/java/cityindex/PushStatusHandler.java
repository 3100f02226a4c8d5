package cityindex;

import com.lightstreamer.ls_proxy.LSProxy;
import com.lightstreamer.ls_proxy.PushStatusListener;
import com.melsanex.common.CollectionUtil;

/**
 * Follows the push connection: when it drops while the service is connected and not closing, the service
 * reconnects.
 */
class PushStatusHandler implements PushStatusListener {
  private final CityIndexService service;

  PushStatusHandler(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void onStatusChange(String status) {
    CollectionUtil.logger.info("CityIndexService push status: " + status);
    if (LSProxy.DISCONNECTED.equals(status) && service.isConnected2() && !service.isClosed()) service.scheduleReconnect();
  }
}
