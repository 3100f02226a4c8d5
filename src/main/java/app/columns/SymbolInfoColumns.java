/*
 * Declares the six columns of the table of per-service instrument names as interface constants,
 * each with String values, and lists them in ALL in display order.
 */
package app.columns;

import javax.swing.SwingConstants;

/** Columns of the table listing how each service names an instrument (SymbolInfo rows). */
@SuppressWarnings("nls")
public interface SymbolInfoColumns {

  Column SERVICE = new Column("serviceType", "LBL_SERVICE", 110, SwingConstants.LEFT, String.class);
  Column SYMBOL = new Column("symbol", "LBL_SYMBOL", 100, SwingConstants.LEFT, String.class);
  Column EXCHANGE = new Column("exchange", "LBL_EXCHANGE", 90, SwingConstants.LEFT, String.class);
  Column PRIMARY_EXCHANGE = new Column("primaryExchange", "LBL_PRIMARY_EXCHANGE", 90, SwingConstants.LEFT, String.class);
  /**
   * Currency is the only centred column; every other one aligns left.
   */
  Column CURRENCY = new Column("currency", "LBL_CURRENCY", 70, SwingConstants.CENTER, String.class);
  Column UNDERLYING = new Column("underlying", "LBL_UNDERLYING", 90, SwingConstants.LEFT, String.class);

  /**
   * ALL fixes the column order, from service through underlying.
   */
  Column[] ALL = { SERVICE, SYMBOL, EXCHANGE, PRIMARY_EXCHANGE, CURRENCY, UNDERLYING };
}
