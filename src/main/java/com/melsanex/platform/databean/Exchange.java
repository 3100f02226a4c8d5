/*
 * Keeps a process-wide registry of exchanges, each a symbol with a description, held in a symbol
 * map and a set sorted by symbol that are changed together under the Exchange class lock. Entries
 * arrive through load, which reads exchanges.csv in the workspace config directory or runs the
 * LOAD_EXCHANGES command when that file is missing and a database exists. Entries also arrive
 * through register and the get lookups, which create unknown symbols on demand. register, remove
 * and removeUnused mark the registry unsaved, and save writes it back to the same CSV file.
 * Listeners hear of changes from get when it creates an entry, from remove and from removeUnused.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.command.Command;
import com.melsanex.common.command.CommandFactory;
import com.melsanex.platform.common.CsvUtil;
import com.melsanex.platform.service.ServiceHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;

import com.melsanex.platform.ui.draw.Support.BrokerRegistry;

public class Exchange implements Comparable {

  public Exchange(String symbol, String description) {
    this.symbol = symbol;
    this.description = description;
  }

  public String getSymbol() { return symbol; }
  public String getDescription() { return description; }

  public int compareTo(Exchange s2) {
    // A null argument sorts after this exchange; otherwise order is by symbol alone, so the
    // TreeSet treats two exchanges with equal symbols as one element.
    if (s2 == null) return -1;
    return symbol.compareTo(s2.symbol);
  }

  @Override
  public int compareTo(Object o) { return compareTo((Exchange) o); }

  @Override
  public String toString() { return symbol; }

  //**************************************************************************
  // Methods for saving/loading Exchanges
  //**************************************************************************

  public static void save() {
    Workspace ws = ServiceHome.getWorkspace();
    if (ws == null) return;

    File f = new File(ws.getConfigDir(), "exchanges.csv");
    // Writing is skipped when nothing changed and the file already exists; the flag is cleared
    // before writing so that a failed write can set it again.
    if (!unsavedChanges && f.exists()) return;
    unsavedChanges = false;
    save(ws, getAll());
  }

  public static void save(Workspace ws, List exchanges) {
    try {
      PrintWriter w = new PrintWriter(new File(ws.getConfigDir(), "exchanges.csv"));
      // Overwrites the file with one symbol,description line per exchange; any exception sets the
      // unsaved flag so the next save() writes again.
      for (Iterator it=exchanges.iterator(); it.hasNext(); ) toCSV((Exchange)it.next(), w);
      w.flush();
      w.close();
    }
    catch(Exception e) { e.printStackTrace(); unsavedChanges = true; }
  }

  public static void load() {
    synchronized (Exchange.class) {
      symbolMap.clear();
      allExchanges.clear();
    }
    // Each register call sets the unsaved flag, so the flag is reset once all loaded entries are
    // in; a duplicate symbol in the source keeps its first entry.
    for (Iterator i = load(ServiceHome.getWorkspace()).iterator(); i.hasNext(); ) register((Exchange) i.next());
    unsavedChanges = false;
  }

  public static List<Exchange> load(File f) {
    List<Exchange> exchanges = new ArrayList<>();
    // A missing file gives an empty list; a line that does not parse to exactly two fields is
    // skipped, and an exception ends reading with the entries read so far.
    if (!f.exists()) return exchanges;

    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String line = r.readLine();
      while (line != null) {
        Exchange e = fromCSV(line);
        if (e != null) exchanges.add(e);
        line = r.readLine();
      }
      r.close();
    }
    catch(Exception e) { e.printStackTrace(); }
    return exchanges;
  }

  public static List load(Workspace ws) {
    final File f = new File(ws.getConfigDir(), "exchanges.csv");
    // The CSV file takes priority and the database is asked only when it is missing; with neither
    // file nor database, load(f) returns an empty list.
    if (!f.exists() && ws.isDBExists()) {
      try {
        Command cmd = CommandFactory.createCmd("LOAD_EXCHANGES");
        cmd.addParam(ws.getDBName());
        return (List)cmd.execute();
      }
      catch(Exception e) {
        e.printStackTrace();
        return new ArrayList();
      }
    } else {
      return load(f);
    }
  }

  private static Exchange fromCSV(String line) {
    List arr = CsvUtil.parseLine(line);
    if (CollectionUtil.isEmpty((Collection)arr)) return null;

    // Only exactly two fields make an exchange: A,Alpha gives symbol A with description Alpha,
    // while A,Alpha,x gives null.
    if (arr.size() == 2) return new Exchange((String) arr.get(0), (String) arr.get(1));
    return null;
  }

  private static void toCSV(Exchange e, PrintWriter w) {
    CsvUtil.writeLine(w, e.symbol, e.description);
  }

  public static void register(Exchange exch) {
    if (exch == null) return;
    synchronized (Exchange.class) {
      // A symbol already present keeps its first instance and leaves the unsaved flag unchanged.
      if (exists(exch.getSymbol())) return;
      symbolMap.put(exch.getSymbol(), exch);
      allExchanges.add(exch);
      unsavedChanges = true;
    }
  }

  public static boolean exists(String symbol) {
    synchronized (Exchange.class) {
      return ((Exchange)symbolMap.get(symbol)) != null;
    }
  }

  public static Exchange get(String symbol) {
    // A null or empty symbol returns null; a known symbol returns its instance without notifying
    // listeners.
    if (CollectionUtil.isNullOrEmpty(symbol)) return null;
    Exchange f = null;
    Exchange e;
    synchronized (Exchange.class) {
      e = (Exchange) symbolMap.get(symbol);
      if (e != null) return e;
    }
    e = new Exchange(symbol, "");
    register(e);
    // The lock is released between the lookup and register, so another thread may register the
    // same symbol in between; reading the map again returns whichever instance was stored.
    synchronized (Exchange.class) { if (symbolMap.get(symbol) != null) e = (Exchange) symbolMap.get(symbol); }
    // Listeners are notified whenever the symbol was missing at the first lookup.
    notifyUpdated();
    return e;
  }

  public static Exchange get(String symbol, String description) {
    if (CollectionUtil.isNullOrEmpty(symbol)) return null;
    Exchange f = null;
    Exchange e;
    synchronized (Exchange.class) {
      e = (Exchange) symbolMap.get(symbol);
      if (e != null) return e;
    }
    // The description is used only when the symbol is new; an existing exchange keeps its own.
    e = new Exchange(symbol, description);
    register(e);
    synchronized (Exchange.class) { if (symbolMap.get(symbol) != null) e = (Exchange) symbolMap.get(symbol); }
    notifyUpdated();
    return e;
  }

  /**
   * Returns a copy in symbol order, so callers may iterate it while the registry changes.
   */
  public static List getAll() { synchronized (Exchange.class) { return new ArrayList(allExchanges); }}

  public static List listByName() {
    List names = new ArrayList();
    synchronized (Exchange.class) {
      // Collects symbols in sorted order while holding the lock.
      for (Iterator i = allExchanges.iterator(); i.hasNext(); ) {
        names.add(((Exchange) i.next()).getSymbol());
      }
    }
    return names;
  }

  public static void remove(Exchange exch) {
    synchronized (Exchange.class) {
      allExchanges.remove(exch);
      symbolMap.remove(exch.getSymbol());
      unsavedChanges = true;
    }
    notifyUpdated();
  }

  public static void removeUnused() {
    synchronized (Exchange.class) {
      List del = new ArrayList();
      // An exchange survives only if some MWInstrument's exchange equals its symbol; victims are
      // collected first and removed after the scan, which walks a copy from getAll (the lock is
      // reentrant). Cost grows with exchanges times instruments.
      for(Iterator i = getAll().iterator(); i.hasNext(); ) {
        boolean found = false;
        Exchange e = (Exchange)i.next();
        for(Iterator i2 = MWInstrument.getAll().iterator(); i2.hasNext(); ) {
          MWInstrument inst = (MWInstrument) i2.next();
          if (CollectionUtil.isEqual((Object) inst.getExchange(), (Object) e.getSymbol())) { found = true; break; }
        }
        if (!found) del.add(e);
      }
      for(Iterator i = del.iterator(); i.hasNext(); ) {
        Exchange e = (Exchange)i.next();
        allExchanges.remove(e);
        symbolMap.remove(e.getSymbol());
      }
    }
    notifyUpdated();
    unsavedChanges = true;
  }


  public static void addListener(InvalidationListener l) { listeners.add(l); }
  public static void removeListener(InvalidationListener l) { listeners.remove(l); }
  private static void notifyUpdated() {
    // Each listener's invalidated receives null in place of an observable.
    for(InvalidationListener l : (List<InvalidationListener>) listeners.getAll()) l.invalidated(null);
  }

  private static Map symbolMap = new HashMap();
  private static SortedSet allExchanges = new TreeSet();
  private static BrokerRegistry listeners = new BrokerRegistry();
  /**
   * Set by register, remove and removeUnused, and cleared after load and save.
   */
  private static boolean unsavedChanges = false;

  private String symbol;
  private String description;
}
