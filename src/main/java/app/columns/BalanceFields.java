package app.columns;

import javax.swing.SwingConstants;

public interface BalanceFields {
  /**
   * None of these columns pass a value class or label key. Only the id and the two numbers are
   * given, unlike most account columns.
   */
  public static final Column
      SERVICE_NAME = new Column("serviceName", 100, SwingConstants.LEFT),
      CONNECTION_NAME = new Column("connectionName", 100, SwingConstants.LEFT),
      CURRENCY = new Column("currency", 80, SwingConstants.LEFT),
      ACCOUNT_NAME = new Column("accountName", 100, SwingConstants.LEFT),
      NAME = new Column("name", 100, SwingConstants.LEFT),
      HELD = new Column("held", 90, SwingConstants.RIGHT),
      AVAILABLE = new Column("available", 90, SwingConstants.RIGHT),
      TOTAL = new Column("total", 90, SwingConstants.RIGHT),
      TOTAL_USD = new Column("totalUSD", 90, SwingConstants.RIGHT),
      TOTAL_BTC = new Column("totalBTC", 90, SwingConstants.RIGHT),
      TOTAL_EUR = new Column("totalEUR", 90, SwingConstants.RIGHT),
      TOTAL_GBP = new Column("totalGBP", 90, SwingConstants.RIGHT),
      TOTAL_CAD = new Column("totalCAD", 90, SwingConstants.RIGHT),
      TOTAL_AUD = new Column("totalAUD", 90, SwingConstants.RIGHT);

  /**
   * SIM and ZALVADEX hold the same entries in the same order but are separate arrays. Changing one
   * does not change the other. TOTAL_CAD, TOTAL_AUD, NAME, SERVICE_NAME and CONNECTION_NAME are in
   * neither array.
   */
  public static final Column SIM[] = {ACCOUNT_NAME, CURRENCY, HELD, AVAILABLE, TOTAL, TOTAL_USD, TOTAL_BTC, TOTAL_EUR, TOTAL_GBP};
  public static final Column ZALVADEX[] = {ACCOUNT_NAME, CURRENCY, HELD, AVAILABLE, TOTAL, TOTAL_USD, TOTAL_BTC, TOTAL_EUR, TOTAL_GBP};
}
