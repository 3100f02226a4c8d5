package com.melsanex.platform.databean;

import com.melsanex.platform.common.AppSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * The trading journal: dated text entries, newest last, at most AppSettings.getMaxEntries of them
 * (the oldest go first), saved to journal.json in the workspace config dir.
 */
public class JournalDirectory
{
  private JournalDirectory() {}

  /** Adds an entry, stamped with the current time. */
  public static void add(String text)
  {
    entries.add(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM  %2$s", System.currentTimeMillis(), text));
    int max = AppSettings.getMaxEntries();
    while (max > 0 && entries.size() > max) entries.remove(0);
  }

  public static List<String> getAll() { return new ArrayList<>(entries); }

  private static File file() { return new File(Workspace.findDir("journal.json"), "journal.json"); }

  public static void load()
  {
    entries.clear();
    File f = file();
    if (!f.exists()) return;
    try { for (String s : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asStringList()) entries.add(s); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void saveAll()
  {
    try { Files.write(file().toPath(), new JSONArray(entries).toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  private static final List<String> entries = new CopyOnWriteArrayList<>();
}
