/*
 * Keeps currencies in a registry keyed by upper-cased symbol, in insertion order, and converts
 * amounts by their dollar rates. load reads the workspace's CSV and registers each row over any
 * entry with the same symbol; save writes the registry back in that same order. Registry access is
 * synchronized on the map itself.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.CsvUtil;
import com.melsanex.platform.service.ServiceHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A currency and its rate: the value of one unit in US dollars. Currencies are kept in a static
 * registry by symbol and stored in currencies.csv (symbol, description, rate) in the workspace
 * config dir.
 */
public class Currency
{
  public Currency(String symbol, String description, double rate)
  {
    this.symbol = symbol;
    this.description = description;
    this.rate = rate;
  }

  public String getSymbol() { return symbol; }
  public String getDescription() { return description; }
  public double getRate() { return rate; }
  public void setRate(double r) { rate = r; }

  @Override
  public String toString() { return symbol; }

  /** Converts an amount between currencies through their dollar rates; unknown currencies convert 1:1. */
  public static double convert(double value, String from, String to)
  {
    if (from == null || to == null || from.equalsIgnoreCase(to)) return value;
    Currency f = get(from), t = get(to);
    // A rate of zero or below counts as 1, like an unknown currency; for example 10 units going
    // from a rate of 2 to a rate of 0.5 give 10 * 2 / 0.5 = 40.
    double rf = f == null || f.rate <= 0 ? 1 : f.rate;
    double rt = t == null || t.rate <= 0 ? 1 : t.rate;
    return value * rf / rt;
  }

  public static Currency get(String symbol)
  {
    if (symbol == null) return null;
    synchronized (registry) { return registry.get(symbol.toUpperCase()); }
  }

  public static void register(Currency c)
  {
    if (c == null || c.symbol == null) return;
    synchronized (registry) { registry.put(c.symbol.toUpperCase(), c); }
  }

  public static List<String> getAllSymbols()
  {
    List<String> l = new ArrayList<>();
    synchronized (registry) { for (Currency c : registry.values()) l.add(c.symbol); }
    // USD is the unit of every rate, so it is listed first even when it is not registered; other
    // symbols are listed as stored, not upper-cased.
    if (!l.contains("USD")) l.add(0, "USD");
    return l;
  }

  private static File file()
  {
    Workspace ws = ServiceHome.getWorkspace();
    return ws == null ? null : new File(ws.getConfigDir(), "currencies.csv");
  }

  /**
   * Entries are added or replaced, never removed, so currencies registered earlier stay when the
   * file lacks them; with no workspace nothing is read.
   */
  public static void load() { for (Currency c : load(file())) register(c); }

  public static List<Currency> load(File f)
  {
    List<Currency> l = new ArrayList<>();
    if (f == null || !f.exists()) return l;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        List a = CsvUtil.parseLine(line);
        if (a == null || a.size() < 1 || ((String) a.get(0)).isEmpty()) continue;
        // A missing rate column defaults to 1; a rate that fails to parse ends reading, and only
        // the rows before it are kept.
        double rate = a.size() > 2 ? Double.parseDouble((String) a.get(2)) : 1;
        l.add(new Currency((String) a.get(0), a.size() > 1 ? (String) a.get(1) : null, rate));
      }
    }
    catch (Exception e) { e.printStackTrace(); }
    return l;
  }

  public static void save()
  {
    File f = file();
    if (f == null) return;
    // PrintWriter empties the file first, so the file holds exactly the registry; a null
    // description is written as an empty field.
    try (PrintWriter w = new PrintWriter(f)) {
      synchronized (registry) {
        for (Currency c : registry.values()) CsvUtil.writeLine(w, c.symbol, c.description == null ? "" : c.description, String.valueOf(c.rate));
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final Map<String, Currency> registry = new LinkedHashMap<>();

  private final String symbol, description;
  private double rate;
}
