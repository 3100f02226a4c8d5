package app.metastock;

import java.io.File;

/** A security read from a MetaStock database: its symbol, name, bar size and data file. */
public class ParsedInstrument {
  private final MetaStockRecord record;

  public ParsedInstrument(MetaStockRecord record) {
    this.record = record;
  }

  public String getSymbol() { return record.getSymbol(); }
  public String getName() { return record.getName(); }
  /** The bar size in minutes: 1440 daily, 10080 weekly, 43200 monthly, 1 intraday */
  public int getBarSize() { return record.getBarSize(); }
  /** The data file the bars came from */
  public File getFile() { return record.getDataFile(); }
  /** The options of the import: the database record itself */
  public Object getOptions() { return record; }
}
