package app.metastock;

import java.io.File;

/**
 * One security of a MetaStock database, as listed in its MASTER file: the number of its data file
 * (F&lt;n&gt;.DAT), the number of fields per data record, its time frame, symbol and name. Records
 * sort by symbol, then bar size.
 */
public class MetaStockRecord implements Comparable<MetaStockRecord> {
  private final File dir;
  private final int fileNumber, fieldCount;
  private final char timeFrame;
  private final String symbol, name;

  public MetaStockRecord(File dir, int fileNumber, int fieldCount, char timeFrame, String symbol, String name) {
    this.dir = dir;
    this.fileNumber = fileNumber;
    this.fieldCount = fieldCount;
    this.timeFrame = Character.toUpperCase(timeFrame);
    this.symbol = symbol;
    this.name = name;
  }

  public String getSymbol() { return symbol; }
  public String getName() { return name; }
  public int getFileNumber() { return fileNumber; }
  public int getFieldCount() { return fieldCount; }
  public boolean isIntraday() { return timeFrame == 'I'; }
  public File getDataFile() { return new File(dir, "F" + fileNumber + ".DAT"); }

  public int getBarSize() {
    switch (timeFrame) {
      case 'W': return 10080;
      case 'M': return 43200;
      case 'I': return 1;
      default: return 1440;
    }
  }

  @Override
  public int compareTo(MetaStockRecord o) {
    int c = symbol.compareTo(o.symbol);
    return c != 0 ? c : Integer.compare(getBarSize(), o.getBarSize());
  }

  @Override
  public String toString() { return symbol + " - " + name; }
}
