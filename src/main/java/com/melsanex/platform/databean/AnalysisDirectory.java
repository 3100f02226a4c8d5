package com.melsanex.platform.databean;

import com.melsanex.common.MWException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved analyses: one file <name>.mwml for each, in the instrument's folder of the workspace's
 * analysis dir (see MWInstrument.getAnalysisDirectory).
 */
public class AnalysisDirectory
{
  private AnalysisDirectory() {}

  private static final String EXT = ".mwml";

  private static File file(MWInstrument instr, String name) { return new File(instr.getAnalysisDirectory(), name + EXT); }

  /** Writes an analysis, new or not, to its instrument's folder, which is made when missing (a restore writes into a workspace without it). */
  public static void write(Analysis a, boolean isNew) throws MWException
  {
    File dir = a.getInstrument().getAnalysisDirectory();
    dir.mkdirs();
    try {
      Files.write(file(a.getInstrument(), a.getName()).toPath(), (a.getData() == null ? "" : a.getData()).getBytes("UTF-8"));
      a.setLastUpdated(System.currentTimeMillis());
    }
    catch (Exception e) { throw new MWException(e.getMessage()); }
  }

  /** Removes a saved analysis */
  public static void delete(MWInstrument instr, String name) { file(instr, name).delete(); }

  /** Reads a saved analysis, or null when there is none of that name. */
  public static Analysis load(MWInstrument instr, String name)
  {
    File f = file(instr, name);
    if (!f.exists()) return null;
    try {
      Analysis a = new Analysis(name, instr);
      a.setData(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      a.setLastUpdated(f.lastModified());
      return a;
    }
    catch (Exception e) { e.printStackTrace(); return null; }
  }

  public static List<String> getNames(MWInstrument instr)
  {
    List<String> l = new ArrayList<>();
    File[] files = instr.getAnalysisDirectory().listFiles((d, n) -> n.endsWith(EXT));
    if (files != null) for (File f : files) l.add(f.getName().substring(0, f.getName().length() - EXT.length()));
    l.sort(null);
    return l;
  }

  public static List<Analysis> getAll(MWInstrument instr)
  {
    List<Analysis> l = new ArrayList<>();
    for (String n : getNames(instr)) { Analysis a = load(instr, n); if (a != null) l.add(a); }
    return l;
  }

  public static List<AnalysisInfo> getInfos(MWInstrument instr)
  {
    List<AnalysisInfo> l = new ArrayList<>();
    for (String n : getNames(instr)) l.add(new AnalysisInfo(n, instr));
    return l;
  }

  /** The analyses of all registered instruments. */
  public static List<AnalysisInfo> getAllInfos()
  {
    List<AnalysisInfo> l = new ArrayList<>();
    for (MWInstrument i : MWInstrument.getAll()) l.addAll(getInfos(i));
    return l;
  }

  /** Analyses are kept in files only; a workspace database holds none to move. */
  public static void migrateFromDatabase() {}
}
