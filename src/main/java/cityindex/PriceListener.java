package cityindex;

import com.lightstreamer.ls_proxy.Item;
import com.lightstreamer.ls_proxy.UpdateListener;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.service.TickType;

import java.util.Map;

/**
 * Takes the pushed PRICE.<market id> items into their level 1 tickers, and keeps each market's price with its
 * audit id for the orders placed on it.
 */
class PriceListener implements UpdateListener {
  private final CityIndexService service;

  PriceListener(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void onUpdate(Item item, Map<String, String> values) {
    var ticker = service.tickersByKey.get(item.getName());
    if (ticker == null) return;
    var inst = ticker.getInstrument();

    float bid = inst.round(CollectionUtil.parseFloat(values.get("Bid")));
    float offer = inst.round(CollectionUtil.parseFloat(values.get("Offer")));
    service.quotesByServiceId.put(item.getName().substring("PRICE.".length()), new Quote2(bid, offer, values.get("AuditId")));

    long time = CityIndexService.parseTimeMillis(values.get("TickDate"));
    if (time > 0) ticker.update(TickType.LAST_TIMESTAMP, time);
    if (inst.isValueValid(bid)) ticker.update(TickType.BID_PRICE, bid);
    if (inst.isValueValid(offer)) ticker.update(TickType.ASK_PRICE, offer);
    float price = inst.round(CollectionUtil.parseFloat(values.get("Price")));
    if (inst.isValueValid(price)) {
      ticker.update(TickType.LAST_PRICE, price);
      // each price pushed is a trade of the time and sales (the stream carries no size)
      ticker.recordTick(TickFactory.create(price, 0f, bid, offer, time > 0 ? time : service.getAdjustedTime()));
    }
    float high = inst.round(CollectionUtil.parseFloat(values.get("High")));
    if (inst.isValueValid(high)) ticker.update(TickType.HIGH, high);
    float low = inst.round(CollectionUtil.parseFloat(values.get("Low")));
    if (inst.isValueValid(low)) ticker.update(TickType.LOW, low);
  }
}
