package app.columns;

public interface BalanceFields {
  /**
   * None of these columns pass a value class or label key. Only the id and the two numbers are
   * given, unlike most account columns.
   */
  public static final Column
      SERVICE_NAME = new Column("serviceName", 100, 2),
      CONNECTION_NAME = new Column("connectionName", 100, 2),
      CURRENCY = new Column("currency", 80, 2),
      ACCOUNT_NAME = new Column("accountName", 100, 2),
      NAME = new Column("name", 100, 2),
      HELD = new Column("held", 90, 4),
      AVAILABLE = new Column("available", 90, 4),
      TOTAL = new Column("total", 90, 4),
      TOTAL_USD = new Column("totalUSD", 90, 4),
      TOTAL_BTC = new Column("totalBTC", 90, 4),
      TOTAL_EUR = new Column("totalEUR", 90, 4),
      TOTAL_GBP = new Column("totalGBP", 90, 4),
      TOTAL_CAD = new Column("totalCAD", 90, 4),
      TOTAL_AUD = new Column("totalAUD", 90, 4);

  /**
   * SIM and ZALVADEX hold the same entries in the same order but are separate arrays. Changing one
   * does not change the other. TOTAL_CAD, TOTAL_AUD, NAME, SERVICE_NAME and CONNECTION_NAME are in
   * neither array.
   */
  public static final Column SIM[] = {ACCOUNT_NAME, CURRENCY, HELD, AVAILABLE, TOTAL, TOTAL_USD, TOTAL_BTC, TOTAL_EUR, TOTAL_GBP};
  public static final Column ZALVADEX[] = {ACCOUNT_NAME, CURRENCY, HELD, AVAILABLE, TOTAL, TOTAL_USD, TOTAL_BTC, TOTAL_EUR, TOTAL_GBP};
}
