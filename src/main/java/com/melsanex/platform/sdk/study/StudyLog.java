package com.melsanex.platform.sdk.study;

import com.melsanex.platform.common.Enums.LogType;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of study messages shown in the study log window: errors loading or running studies and
 * what studies log themselves. Only the newest entries are kept.
 */
public class StudyLog
{
  static final int MAX_ENTRIES = 1000;

  private static final List<Entry> entries = new ArrayList<>();

  /** One message: when, from which study (null for the study factory), of which kind. */
  public static class Entry
  {
    private final long time;
    private final Study study;
    private final LogType type;
    private final String message;

    Entry(long time, Study study, LogType type, String message)
    {
      this.time = time;
      this.study = study;
      this.type = type;
      this.message = message;
    }

    public long getTime() { return time; }
    public Study getStudy() { return study; }
    public LogType getType() { return type; }
    public String getMessage() { return message; }
  }

  public static void log(Study study, LogType type, String message)
  {
    synchronized(entries)
    {
      entries.add(new Entry(System.currentTimeMillis(), study, type, message));
      if (entries.size() > MAX_ENTRIES) entries.remove(0);
    }
  }

  public static List<Entry> getEntries()
  {
    synchronized(entries)
    {
      return new ArrayList<>(entries);
    }
  }
}
