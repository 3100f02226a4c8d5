package zalvadex;

/** One level of a ticker's order book as the ORDER channel sends it: a price and the quantity there. */
class PriceLevel {
   final float price;
   final float size;

   PriceLevel(float price, float size) {
      this.price = price;
      this.size = size;
   }
}
