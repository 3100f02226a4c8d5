package app.columns;

import javax.swing.SwingConstants;

/** Columns of the trading hours table (TradingHours rows). */
@SuppressWarnings("nls")
public interface TradingHoursColumns {

  Column LABEL = new Column("name", "LBL_NAME", 300, SwingConstants.LEFT, String.class);
  Column BUILT_IN = new Column("builtIn", "LBL_BUILT_IN", 80, SwingConstants.CENTER, Boolean.class);
}
