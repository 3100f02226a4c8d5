package zalvadex;

/** An exchange the Zalvadex API reaches, as its "exchanges" call lists it. */
class Exchange2 {
   final String name;
   final String code;
   final String id;
   double fee;
   boolean tradeEnabled;
   boolean balanceEnabled;
   String url;

   Exchange2(String name, String code, String id) {
      this.name = name;
      this.code = code;
      this.id = id;
   }
}
