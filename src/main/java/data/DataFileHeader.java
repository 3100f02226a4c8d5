/*
 * Holds the metadata of one data file and turns its timeframe code into a bar length in minutes
 * for callers.
 */
package data;

import com.melsanex.common.Util;

@SuppressWarnings("unused")
class DataFileHeader {
  String symbol;
  String exchange;
  String description;
  String fileName;
  int recordLength;
  int fieldCount;
  char timeframe;
  char dataType;
  long firstDate;
  long lastDate;
  short interval;
  boolean isAdjusted;
  boolean isComplete;

  /** Returns the bar period duration in minutes */
  int barMinutes() {
    // Intraday bars take their length from interval, with zero treated as one minute, so interval
    // 5 gives 5.
    if (timeframe == 'I') return interval == 0 ? 1 : (int) interval;
    if (timeframe == 'W') return 60 * 24 * 7;
    // A month is counted as a flat 30 days, giving 43200 minutes.
    if (timeframe == 'M') return 60 * 24 * 30;
    // Any other timeframe code falls back to one day, 1440 minutes.
    return 60 * 24;
  }

  @Override
  public String toString() {
    return symbol + " " + exchange + " file: " + fileName + " fieldCount: " + fieldCount + " recordLength: " + recordLength + " timeframe: " + timeframe + " firstDate: " + Util.formatDate(firstDate) + " lastDate: " + Util.formatDate(lastDate);
  }
}
