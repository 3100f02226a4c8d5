/*
 * Copies each pushed margin update into every account the service holds, because the update names
 * no account of its own. Only the fields present in the update are written, so a partial update
 * leaves the other values as they were.
 */
package cityindex;

import com.lightstreamer.ls_proxy.Item;
import com.lightstreamer.ls_proxy.UpdateListener;
import com.melsanex.common.CollectionUtil;

import java.util.Map;

/**
 * Takes the pushed CLIENTACCOUNTMARGIN item into every trading account, as the margin request does: the
 * margin is the whole client's.
 */
class MarginListener implements UpdateListener {
  private final CityIndexService service;

  MarginListener(CityIndexService service) {
    this.service = service;
  }

  @Override
  public void onUpdate(Item item, Map<String, String> values) {
    for (var account : service.getAccounts()) {
      // parseDouble gives 0 for blank or bad text, so a field that is present but empty sets 0.
      if (values.containsKey("Cash")) account.setCashBalance(CollectionUtil.parseDouble(values.get("Cash")));
      // The balance is read back from the cash just stored, so this line must stay after the cash
      // line.
      if (values.containsKey("Cash")) account.setBalance(account.getCashBalance());
      if (values.containsKey("Margin")) account.setMarginAvailable(CollectionUtil.parseDouble(values.get("Margin")));
      if (values.containsKey("NetEquity")) account.setNetEquity(CollectionUtil.parseDouble(values.get("NetEquity")));
      if (values.containsKey("OpenTradeEquity")) account.setOpenTradeEquity(CollectionUtil.parseDouble(values.get("OpenTradeEquity")));
      // Unrealized P/L copies the open trade equity stored on the line before.
      if (values.containsKey("OpenTradeEquity")) account.setUnrealizedPL(account.getOpenTradeEquity());
      if (values.containsKey("TradeableFunds")) account.setTradableFunds(CollectionUtil.parseDouble(values.get("TradeableFunds")));
      if (values.containsKey("TotalMarginRequirement")) account.setTotalMarginRequirement(CollectionUtil.parseDouble(values.get("TotalMarginRequirement")));
      // Unlike the number fields, a blank currency is ignored rather than written.
      if (!CollectionUtil.isBlank(values.get("CurrencyISO"))) account.setBaseCurrency(values.get("CurrencyISO"));
    }
  }
}
