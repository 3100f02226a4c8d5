package format;

import app.columns.Column;

/**
 * Formats the quote fields of a ticker: a price or size of 0 means no quote yet and shows nothing.
 */
public class QuoteFormatter extends ColumnFormatter {

  @Override
  public String format(Column column, Object row, Object value) {
    if (value instanceof Number && ((Number)value).doubleValue()==0 && !isSigned(column)) return "";
    return super.format(column, row, value);
  }
}
