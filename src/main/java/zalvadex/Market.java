package zalvadex;

/** A market (a currency pair such as BTC/USD) of one exchange, as the "markets" call lists it. */
class Market {
   final String name;
   final String exchangeCode;
   final String id;

   Market(String name, String exchangeCode, String id) {
      this.name = name;
      this.exchangeCode = exchangeCode;
      this.id = id;
   }
}
