package cityindex;

import com.lightstreamer.ls_proxy.Item;
import com.lightstreamer.ls_proxy.UpdateListener;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;

import java.util.Map;

/**
 * Takes the pushed ORDERS item, an order at each change of its status (by name): a fill, or an order not known
 * here yet, is loaded from the server with its trade (an exit of an entry that filled at once as its child); a cancel or
 * any other change goes on the order. An order not known while its symbol's placing is in flight is left to the
 * placing, which loads it when its reply has not made it known (the entry's exits, placed as it fills).
 */
class OrderListener implements UpdateListener {
  private final CityIndexService service;

  OrderListener(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void onUpdate(Item item, Map<String, String> values) {
    String id = values.get("OrderId");
    if (CollectionUtil.isBlank(id) || CollectionUtil.isBlank(values.get("Status"))) return;
    var status = CityIndexService.convertOrderStatusByName(values.get("Status"));

    var order = OrderDirectory.findOrder(id);
    if (order == null) {
      var inst = MWInstrument.get(service.getServiceType(), values.get("MarketId"));
      if (inst == null) return;
      synchronized (service.pendingSymbols) {
        // the placing's reply may make it known (the order placed); else it is loaded when the placing ends
        if (service.pendingSymbols.contains(inst.getSymbol(service.getServiceType()))) {
          service.pushedWhilePlacing.put(id, inst.getSymbol(service.getServiceType()));
          return;
        }
        // a placing that ended since the lookup made it known: a load would bring back, later, what the server held then
        order = OrderDirectory.findOrder(id);
      }
      if (order == null) {
        service.loadPushed(id, inst.getSymbol(service.getServiceType()));
        return;
      }
    }

    if (status == Enums.OrderStatus.FILLED) {
      service.loadOrder2(id);
    } else if (status == Enums.OrderStatus.CANCELED) {
      if (order.isActive()) OrderDirectory.cancelOrder(id);
    } else {
      order.setStatus(status);
      OrderDirectory.orderModified(id);
    }
  }
}
