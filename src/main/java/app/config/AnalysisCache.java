package app.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.MWInstrument;

/**
 * The analyses open in the program, by instrument and name: each is read from the analysis
 * directory the first time it is asked for and shared by every chart that shows it afterwards.
 */
public class AnalysisCache
{
  private static final Map<String, ChartDefinition> cache = new LinkedHashMap<>();
  private static final BooleanProperty modified = new SimpleBooleanProperty(false);

  private AnalysisCache() {}

  /** The key of an analysis: symbol, exchange and name, for example "ES.CME:Waves" */
  private static String key(String name, MWInstrument instr)
  {
    return prefix(instr) + name;
  }

  private static String prefix(MWInstrument instr)
  {
    return instr == null ? ".:" : instr.getSymbol() + "." + CollectionUtil.toStr(instr.getExchange()) + ":";
  }

  /** The analysis with the name, read from the directory, or a new one when none is stored. */
  public static synchronized ChartDefinition get(String name, MWInstrument instr)
  {
    String k = key(name, instr);
    ChartDefinition d = cache.get(k);
    if (d != null && !d.isDestroyed()) return d;
    Analysis a = null;
    try {
      a = AnalysisDirectory.load(instr, name);
    }
    catch (Exception ex) {
      CollectionUtil.log.warning("AnalysisCache::get() " + ex.getMessage());
    }
    d = new ChartDefinition(a != null ? a : new Analysis(name, instr));
    watch(d);
    cache.put(k, d);
    return d;
  }

  public static ChartDefinition getOrCreate(String name, MWInstrument instr) { return get(name, instr); }

  /** A new, unsaved analysis (not shared through the cache until it is saved). */
  public static ChartDefinition create(String name, MWInstrument instr)
  {
    ChartDefinition d = new ChartDefinition(new Analysis(name, instr));
    watch(d);
    return d;
  }

  private static void watch(ChartDefinition d)
  {
    d.modifiedProperty().addListener((o, a, b) -> modified.set(hasModifiedAnalyses()));
  }

  /** A new primary analysis of the instrument for a scan's result; the saved one is left as it is. */
  public static ChartDefinition getDefinition(MWInstrument instr) { return create(Analysis.PRIMARY, instr); }

  public static synchronized ChartDefinition find(Analysis a)
  {
    return a == null ? null : cache.get(key(a.getName(), a.getInstrument()));
  }

  /** Replaces the cached analysis with the given one. */
  public static synchronized ChartDefinition update(Analysis a)
  {
    if (a == null) return null;
    ChartDefinition d = new ChartDefinition(a);
    watch(d);
    cache.put(key(a.getName(), a.getInstrument()), d);
    modified.set(hasModifiedAnalyses());
    return d;
  }

  public static ChartDefinition fromAnalysis(Analysis a) { return update(a); }

  /** Deletes a saved analysis and drops it from the cache */
  public static synchronized void delete(AnalysisInfo info)
  {
    if (info == null) return;
    ChartDefinition d = cache.remove(key(info.getName(), info.getInstrument()));
    if (d != null) d.destroy();
    AnalysisDirectory.delete(info.getInstrument(), info.getName());
  }

  /** Deletes the analysis under a key of getKeys */
  public static synchronized void delete(String key)
  {
    ChartDefinition d = cache.remove(key);
    if (d == null) return;
    Analysis a = d.getAnalysis();
    d.destroy();
    if (a != null && a.getInstrument() != null) AnalysisDirectory.delete(a.getInstrument(), a.getName());
  }

  public static synchronized void clearCache(MWInstrument instr)
  {
    String p = prefix(instr);
    cache.keySet().removeIf(k -> k.startsWith(p));
  }

  public static synchronized List<ChartDefinition> getDefinitions() { return new ArrayList<>(cache.values()); }
  public static List<ChartDefinition> getAllDefinitions() { return getDefinitions(); }
  public static synchronized List<String> getKeys() { return new ArrayList<>(cache.keySet()); }

  public static synchronized boolean hasModifiedAnalyses()
  {
    for (ChartDefinition d : cache.values()) if (d.isModified()) return true;
    return false;
  }

  public static BooleanProperty modifiedProperty() { return modified; }

  /** Saves every modified analysis. */
  public static void flush()
  {
    for (ChartDefinition d : getDefinitions()) if (d.isModified()) d.save();
  }

  /** Drops the unmodified analyses no chart shows, so they are read again from the directory. */
  public static synchronized void refresh()
  {
    cache.values().removeIf(d -> !d.isModified() && !d.isShown());
  }

  public static void reload() { refresh(); }

  /** Saves the modified analyses; the directory and time are where a sync wants them. */
  public static void store(File dir, long time) { flush(); }
}
