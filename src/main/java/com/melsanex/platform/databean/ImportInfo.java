/*
 * Carries the settings of one file import. The ImportFormat constructor copies what format
 * detection found, while the full constructor and the setters let each value be set or changed
 * before the import runs.
 */
package com.melsanex.platform.databean;

import java.io.File;

/** What one imported file holds: the instrument (found or to be created), its symbol, title, bar size and tick. */
public class ImportInfo
{
  /** Nothing imported (a skipped file). */
  public ImportInfo() {}

  public ImportInfo(ImportFormat format)
  {
    // Title and options start null, and the exchange name found in the file is turned into an
    // Exchange through Exchange.get. The tick comes from the most decimals seen, e.g. prices with
    // two decimals give 0.01.
    this(format.getInstrument(), format.getSymbol(), Exchange.get(format.getExchange()), null, format.getBarSize(), format.getFile(), null, format.getMinTick());
  }

  public ImportInfo(MWInstrument instrument, String symbol, Exchange exchange, String title, int barSize, File file, Object options,
      double minTick)
  {
    this.instrument = instrument; this.symbol = symbol; this.exchange = exchange; this.title = title;
    this.barSize = barSize; this.file = file; this.options = options; this.minTick = minTick;
  }

  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument i) { instrument = i; }
  public String getSymbol() { return symbol; }
  public void setSymbol(String s) { symbol = s; }
  public Exchange getExchange() { return exchange; }
  public void setExchange(Exchange e) { exchange = e; }
  public String getTitle() { return title; }
  public void setTitle(String s) { title = s; }
  public int getBarSize() { return barSize; }
  public void setBarSize(int i) { barSize = i; }
  public File getFile() { return file; }
  public void setFile(File f) { file = f; }
  public Object getOptions() { return options; }
  public double getMinTick() { return minTick; }
  /**
   * Filled only through its setter; no constructor sets it.
   */
  public String getTradingHoursID() { return tradingHoursID; }
  public void setTradingHoursID(String s) { tradingHoursID = s; }

  private MWInstrument instrument;
  private String symbol, title, tradingHoursID;
  private Exchange exchange;
  private int barSize;
  private File file;
  private Object options;
  /**
   * 0.01 stays only for the no-argument constructor; the other constructors overwrite it.
   */
  private double minTick = 0.01;
}
