package com.melsanex.platform.databean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The layout of a text or CSV file of bars, worked out from the file: which column holds the date,
 * time, prices, volume and open interest (from a header line, or the usual order DATE [TIME] OPEN
 * HIGH LOW CLOSE [VOLUME] [OI] when there is none), whether it carries bid/ask prices or several
 * symbols, the bar size (the fewest minutes between successive rows; 1440 without a time column)
 * and the minimum tick (from the most decimals seen). A single-symbol file takes its symbol from its
 * name, a multi-symbol file from its first row.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ImportFormat
{
  public ImportFormat(TimeZone timeZone)
  {
    this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
  }

  /** Reads the header and the first rows of a file to learn its layout. */
  public void detectFormat(File file) throws Exception
  {
    this.file = file;
    List<String> rows = new ArrayList<>();
    try (BufferedReader r = new BufferedReader(new FileReader(file))) {
      for (String line = r.readLine(); line != null && rows.size() < 12; line = r.readLine()) {
        if (!line.trim().isEmpty()) rows.add(line);
      }
    }
    if (rows.isEmpty()) return;
    String first = rows.get(0).toUpperCase();
    boolean header = first.contains("DATE") || first.contains("OPEN");
    if (header) {
      List<String> names = tokenize(first);
      for (int i = 0; i < names.size(); i++) columns.put(names.get(i).replaceAll("[^A-Z]", ""), i);
      rows.remove(0);
    }
    else defaultColumns(rows.get(0));

    bidAskData = col("OPENBID", "BIDOPEN") >= 0 && col("OPENASK", "ASKOPEN") >= 0;
    multiSymbol = col("SYMBOL", "TICKER") >= 0;
    if (col("EXCHANGE") >= 0 && !rows.isEmpty()) exchange = get(tokenize(rows.get(0)), col("EXCHANGE"));

    // Bar size: the smallest gap between successive rows of a file with times, else daily (rows
    // of several symbols may share a time).
    barSize = 1440;
    for (int i = 1; col("TIME") >= 0 && i < rows.size(); i++) {
      long t1 = getTime(tokenize(rows.get(i - 1))), t2 = getTime(tokenize(rows.get(i)));
      long gap = Math.abs(t2 - t1) / 60000L;
      if (t1 > 0 && t2 > 0 && gap > 0 && gap < barSize) barSize = (int) gap;
    }
    rTH = barSize >= 1440;

    // Minimum tick: one unit of the most decimals among the prices.
    int decimals = 0;
    for (String row : rows) {
      List<String> toks = tokenize(row);
      for (String c : new String[] { "OPEN", "HIGH", "LOW", "CLOSE" }) {
        String v = get(toks, col(c));
        if (v != null && v.contains(".")) decimals = Math.max(decimals, v.length() - v.indexOf('.') - 1);
      }
    }
    minTick = BigDecimal.ONE.movePointLeft(decimals).doubleValue();

    if (multiSymbol) { if (!rows.isEmpty()) symbol = getSymbol(tokenize(rows.get(0))); return; }
    // A single-symbol file is named after its symbol, e.g. IBM.csv or ES_1min.txt.
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (dot > 0) name = name.substring(0, dot);
    int us = name.indexOf('_');
    if (us > 0) name = name.substring(0, us);
    validNameFormat = name.matches("[A-Za-z0-9.^$@/#-]{1,20}");
    if (validNameFormat) {
      symbol = name.toUpperCase();
      instrument = MWInstrument.get(symbol, exchange);
    }
  }

  /** The usual order when there is no header: [SYMBOL] DATE [TIME] OPEN HIGH LOW CLOSE [VOLUME] [OI]. */
  private void defaultColumns(String line)
  {
    List<String> toks = tokenize(line);
    int i = 0;
    if (!toks.isEmpty() && !isNumber(toks.get(0)) && parseDate(toks.get(0)) == null) columns.put("SYMBOL", i++);
    columns.put("DATE", i++);
    if (toks.size() > i && toks.get(i).matches("\\d{1,2}:\\d{2}(:\\d{2})?|\\d{4}|\\d{6}") && toks.size() - i >= 5) columns.put("TIME", i++);
    for (String c : new String[] { "OPEN", "HIGH", "LOW", "CLOSE", "VOLUME", "OI" }) if (i < toks.size()) columns.put(c, i++);
  }

  private int col(String... names)
  {
    for (String n : names) { Integer i = columns.get(n); if (i != null) return i; }
    return -1;
  }

  private static String get(List toks, int i) { return i < 0 || toks == null || i >= toks.size() ? null : (String) toks.get(i); }

  private static boolean isNumber(String s)
  {
    try { Double.parseDouble(s); return true; }
    catch (Exception e) { return false; }
  }

  /** Splits a line at commas, semicolons or tabs; the fields are trimmed and unquoted. */
  public List<String> tokenize(String line)
  {
    List<String> l = new ArrayList<>();
    if (line == null) return l;
    for (String t : line.split("[,;\\t]")) {
      t = t.trim();
      if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1).trim();
      l.add(t);
    }
    return l;
  }

  private static final String[] DATE_FORMATS = { "yyyyMMdd", "yyyy-MM-dd", "MM/dd/yy", "MM/dd/yyyy", "M/d/yyyy", "dd.MM.yyyy" };

  private Date parseDate(String s)
  {
    if (s == null) return null;
    for (String f : DATE_FORMATS) {
      SimpleDateFormat df = new SimpleDateFormat(f);
      df.setLenient(false);
      df.setTimeZone(timeZone);
      ParsePosition pos = new ParsePosition(0);
      Date d = df.parse(s, pos);
      if (d != null && pos.getIndex() == s.length()) return d;
    }
    return null;
  }

  /** Minutes and seconds after midnight of a time such as 0930, 93000, 09:30 or 09:30:15; -1 when unparsable. */
  private static long parseTime(String s)
  {
    if (s == null || s.isEmpty()) return 0;
    try {
      if (s.contains(":")) {
        String[] p = s.split(":");
        long t = Integer.parseInt(p[0]) * 3600L + Integer.parseInt(p[1]) * 60L;
        if (p.length > 2) t += (long) Double.parseDouble(p[2]);
        return t * 1000L;
      }
      int v = Integer.parseInt(s);
      if (s.length() > 4) return ((v / 10000) * 3600L + ((v / 100) % 100) * 60L + v % 100) * 1000L;
      return ((v / 100) * 3600L + (v % 100) * 60L) * 1000L;
    }
    catch (Exception e) { return -1; }
  }

  /** The time of a row; -1 when its date or time cannot be read. */
  public long getTime(List toks)
  {
    Date d = parseDate(get(toks, col("DATE")));
    if (d == null) return -1;
    long t = parseTime(get(toks, col("TIME")));
    return t < 0 ? -1 : d.getTime() + t;
  }

  private float num(List toks, int i)
  {
    String s = get(toks, i);
    if (s == null || s.isEmpty()) return 0;
    try { return Float.parseFloat(s); }
    catch (NumberFormatException e) { return 0; }
  }

  /** A count (volume, open interest) read as a double: a float holds whole numbers exactly only up to 2^24. */
  private long count(List toks, int i)
  {
    String s = get(toks, i);
    if (s == null || s.isEmpty()) return 0;
    try { return (long) Double.parseDouble(s); }
    catch (NumberFormatException e) { return 0; }
  }

  public float getOpen(List toks) { return num(toks, col("OPEN")); }
  public float getHigh(List toks) { return num(toks, col("HIGH")); }
  public float getLow(List toks) { return num(toks, col("LOW")); }
  public float getClose(List toks) { return num(toks, col("CLOSE", "LAST")); }
  public float getOpenBid(List toks) { return num(toks, col("OPENBID", "BIDOPEN")); }
  public float getHighBid(List toks) { return num(toks, col("HIGHBID", "BIDHIGH")); }
  public float getLowBid(List toks) { return num(toks, col("LOWBID", "BIDLOW")); }
  public float getCloseBid(List toks) { return num(toks, col("CLOSEBID", "BIDCLOSE")); }
  public float getOpenAsk(List toks) { return num(toks, col("OPENASK", "ASKOPEN")); }
  public float getHighAsk(List toks) { return num(toks, col("HIGHASK", "ASKHIGH")); }
  public float getLowAsk(List toks) { return num(toks, col("LOWASK", "ASKLOW")); }
  public float getCloseAsk(List toks) { return num(toks, col("CLOSEASK", "ASKCLOSE")); }
  public long getVolume(List toks) { return count(toks, col("VOLUME", "VOL")); }
  public long getOpenInterest(List toks) { return count(toks, col("OI", "OPENINTEREST")); }
  public String getSymbol(List toks) { String s = get(toks, col("SYMBOL", "TICKER")); return s == null ? symbol : s.toUpperCase(); }
  public String getName(List toks) { String s = get(toks, col("NAME", "DESCRIPTION")); return s == null ? getSymbol(toks) : s; }

  public int getBarSize() { return barSize; }
  public String getExchange() { return exchange; }
  public double getMinTick() { return minTick; }
  public String getSymbol() { return symbol; }
  public void setSymbol(String s) { symbol = s; }
  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument i) { instrument = i; }
  public boolean isBidAskData() { return bidAskData; }
  public boolean isMultiSymbol() { return multiSymbol; }
  /** Daily (or longer) bars hold regular trading hours only. */
  public boolean isRTH() { return rTH; }
  /** The file's name is a symbol. */
  public boolean isValidNameFormat() { return validNameFormat; }
  public TimeZone getTimeZone() { return timeZone; }
  /** The file the layout was read from. */
  public File getFile() { return file; }

  private final TimeZone timeZone;
  private File file;
  private final Map<String, Integer> columns = new HashMap<>();
  private int barSize = 1440;
  private double minTick = 0.01;
  private String exchange, symbol;
  private MWInstrument instrument;
  private boolean bidAskData, multiSymbol, rTH, validNameFormat;
}
