package app.renderers;

import app.columns.Column;

import com.melsanex.common.CollectionUtil;

import format.ColumnFormatter;

/**
 * Formats the money columns of trade, backtest and statistics tables: amounts to two decimals,
 * marked as gains or losses.
 */
public class ColumnValueFormatter extends ColumnFormatter {

  @Override
  public String format(Column column, Object row, Object value) {
    if (value instanceof Number) return CollectionUtil.format(((Number)value).doubleValue(), 2);
    return super.format(column, row, value);
  }

  @Override
  protected boolean isSigned(Column column) {
    return true;
  }
}
