package zalvadex;

import app.columns.Column;
import app.columns.QuoteColumns;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * Zalvadex's definition:
 * a crypto currency feed over many exchanges, reached with a user's API key and secret, that streams
 * each pair's trades and order book and serves its bars and trades; it places no orders.
 */
public class ZalvadexDefinition extends ServiceDefinition {
   public ZalvadexDefinition() {
      super(Enums.ServiceType.ZALVADEX, "zalvadex", "Zalvadex", null, null, null, false);
   }

   /** Every market it lists is a crypto currency pair. */
   @Override
   public Enums.InstrumentType[] getInstrumentTypes() {
      return new Enums.InstrumentType[] { Enums.InstrumentType.CRYPTO_CURRENCY };
   }

   /** Trades and the order book stream over its socket. */
   @Override
   public boolean supportsStreaming() {
      return true;
   }

   /** The login is the API key and secret of the user's Zalvadex account. */
   @Override
   public boolean isApiKeyLogin() {
      return true;
   }

   /** A trade's time, price, quantity and the exchange it was made at. */
   @Override
   public Column[] getTimeSalesColumns() {
      return QuoteColumns.ZALVADEX;
   }
}
