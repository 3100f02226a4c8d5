/*
 * Describes a market's daily sessions as a start and end minute in its time zone, one pair for
 * regular and one for extended hours, and turns times into the bounds of their trading day, week
 * and month. tradingDay finds the calendar day a time trades for, moving an overnight session's
 * evening part to the next day, and the start, end and inside checks build on it; weekend trading
 * days hold no sessions. A static registry holds the built-in exchange sessions, set up when the
 * class loads, beside user-defined ones, which load and saveAll keep in trading_hours.json;
 * built-in ones are never written.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The trading sessions of a market: regular hours and extended hours (minutes from midnight in the
 * market's time zone), traded Monday to Friday. A day's session may start the evening before. The
 * built-in sessions of the futures exchanges are registered under their ids; user-defined ones are
 * stored in trading_hours.json in the workspace config dir.
 */
public class TradingHours implements Cloneable
{
  public static final String CME_ENERGY = "CME_ENERGY", CME_EQUITY = "CME_EQUITY", CME_CURRENCY = "CME_CURRENCY",
      CME_INTEREST = "CME_INTEREST", CME_METALS = "CME_METALS", CME_AGRICULTURE = "CME_AGRICULTURE", CME_WHEAT = "CME_WHEAT",
      ICE_FCOJ_A = "ICE_FCOJ_A", ICE_SUGAR11 = "ICE_SUGAR11", ICE_COFFEE = "ICE_COFFEE", ICE_COCOA = "ICE_COCOA",
      ICE_COTTON2 = "ICE_COTTON2", ICE_RUSSELL = "ICE_RUSSELL", ICE_CURRENCY = "ICE_CURRENCY";

  /** Around the clock on weekdays, in the local time zone. */
  public static final TradingHours DEFAULT = new TradingHours("DEFAULT", "24 Hours", TimeZone.getDefault(), 0, 1440, 0, 1440, true);

  /**
   * The default user session: 570 to 960 is 9:30 to 16:00, and extended hours of 240 to 1200 are
   * 4:00 to 20:00, in the local zone.
   */
  public TradingHours() { this(null, null, TimeZone.getDefault(), 570, 960, 240, 1200, false); }

  public TradingHours(String id, String name, TimeZone tz, int start, int end, int ehStart, int ehEnd, boolean builtIn)
  {
    this.id = id; this.name = name; this.timeZone = tz;
    this.regular = new DailyHours(start, end);
    this.extended = new DailyHours(ehStart, ehEnd);
    this.builtIn = builtIn;
  }

  //**************************************************************************
  // Sessions
  //**************************************************************************

  public DailyHours getRegularHours(Object dayOfWeek) { return regular; }
  /**
   * Like getRegularHours, the day is not looked at: each weekday has the same session.
   */
  public DailyHours getExtendedHours(Object dayOfWeek) { return extended; }

  private DailyHours hours(boolean includeEH) { return includeEH ? extended : regular; }

  private Calendar cal(long time)
  {
    // getTimeZone falls back to the local zone, so a session without a zone works in local time.
    Calendar c = Calendar.getInstance(getTimeZone());
    c.setTimeInMillis(time);
    return c;
  }

  private static boolean isWeekend(Calendar c)
  {
    int d = c.get(Calendar.DAY_OF_WEEK);
    return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
  }

  /** The start of the session of the trading day a time falls in. */
  public long getStartOfDay(long time, boolean includeEH)
  {
    // Example with a 1020 to 960 session that counts as overnight: Monday 18:00 has trading day
    // Tuesday, plus 1020 minutes is Tuesday 17:00, less a day gives Monday 17:00.
    DailyHours h = hours(includeEH);
    Calendar c = tradingDay(time, h);
    c.add(Calendar.MINUTE, h.getStartMinute());
    if (h.isOvernight()) c.add(Calendar.DAY_OF_MONTH, -1);
    return c.getTimeInMillis();
  }

  /** The end of the session of the trading day a time falls in. */
  public long getEndOfDay(long time, boolean includeEH)
  {
    DailyHours h = hours(includeEH);
    Calendar c = tradingDay(time, h);
    // The end minute is added to the trading day's midnight with no day shift: in the example
    // above the session that started Monday 17:00 ends Tuesday 16:00.
    c.add(Calendar.MINUTE, h.getEndMinute());
    return c.getTimeInMillis();
  }

  /** Midnight of the trading day of a time: an overnight session's evening part belongs to the next day. */
  private Calendar tradingDay(long time, DailyHours h)
  {
    Calendar c = cal(time);
    // Minute of the day in the market's zone; seconds are dropped, so 16:59:59 counts as minute
    // 1019.
    int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    // A minute equal to the start already belongs to the next day, so the session's first minute
    // opens the new trading day.
    if (h.isOvernight() && minute >= h.getStartMinute()) c.add(Calendar.DAY_OF_MONTH, 1);
    return c;
  }

  /** True when a time is inside a weekday session. */
  public boolean isInside(long time, boolean includeEH)
  {
    DailyHours h = hours(includeEH);
    Calendar day = tradingDay(time, h);
    // The test is on the trading day, not the calendar day: with an overnight session Sunday
    // evening trades for Monday and can be inside, while Friday evening trades for Saturday and is
    // outside.
    if (isWeekend(day)) return false;
    // The end is exclusive: a time equal to the session end is outside.
    return time >= getStartOfDay(time, includeEH) && time < getEndOfDay(time, includeEH);
  }

  /** The session of the day of a time, or null on days without trading. */
  public DailyHours getHours(long time, boolean regularHours)
  {
    // The flag is inverted here, as hours takes whether to include extended hours: regularHours
    // true gives the regular session.
    DailyHours h = hours(!regularHours);
    return isWeekend(tradingDay(time, h)) ? null : h;
  }

  public long getStartOfWeek(long time, boolean includeEH)
  {
    // Steps back a full day at a time, each time taking that day's session start, until the
    // start's trading day is a Monday; starting from a Wednesday takes two steps.
    Calendar c = cal(getStartOfDay(time, includeEH));
    while (tradingDay(c.getTimeInMillis(), hours(includeEH)).get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.setTimeInMillis(getStartOfDay(c.getTimeInMillis() - 86400000L, includeEH));
    return c.getTimeInMillis();
  }

  public long getEndOfWeek(long time, boolean includeEH)
  {
    // Steps forward a day from each session end until the end time's own calendar day in the
    // market's zone is a Friday.
    long t = getEndOfDay(time, includeEH);
    while (cal(t).get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) t = getEndOfDay(t + 86400000L, includeEH);
    return t;
  }

  public long getStartOfMonth(long time, boolean includeEH)
  {
    Calendar c = cal(time);
    c.set(Calendar.DAY_OF_MONTH, 1);
    // Noon of the first date picks its trading day; with an overnight session starting at 1020,
    // noon is before 17:00, so day one is kept and its start is the evening before, in the month
    // before.
    c.set(Calendar.HOUR_OF_DAY, 12);
    return getStartOfDay(c.getTimeInMillis(), includeEH);
  }

  public long getEndOfMonth(long time, boolean includeEH)
  {
    Calendar c = cal(time);
    // getActualMaximum gives the month's last date, 29 for a leap February; that date is not
    // checked for a weekend.
    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
    c.set(Calendar.HOUR_OF_DAY, 12);
    return getEndOfDay(c.getTimeInMillis(), includeEH);
  }

  /** Reads a trading_hours element of a backup: its attributes as in trading_hours.json. */
  public void read(org.w3c.dom.Element e)
  {
    // A missing tz keeps the current zone; missing minute attributes fall back to the defaults of
    // the no-argument constructor.
    id = e.getAttribute("id");
    name = e.getAttribute("name");
    if (e.hasAttribute("tz")) timeZone = TimeZone.getTimeZone(e.getAttribute("tz"));
    setRegularHours(minutes(e, "start", 570), minutes(e, "end", 960));
    setExtendedHours(minutes(e, "ehStart", 240), minutes(e, "ehEnd", 1200));
  }

  private static int minutes(org.w3c.dom.Element e, String attr, int def)
  {
    String s = e.getAttribute(attr);
    // Surrounding spaces are trimmed; a value that is not a number throws NumberFormatException
    // out of read.
    return s == null || s.isEmpty() ? def : Integer.parseInt(s.trim());
  }

  public String getId() { return id; }
  public void setId(String s) { id = s; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public TimeZone getTimeZone() { return timeZone == null ? TimeZone.getDefault() : timeZone; }
  public void setTimeZone(TimeZone tz) { timeZone = tz; }
  public boolean isBuiltIn() { return builtIn; }
  public void setRegularHours(int start, int end) { regular = new DailyHours(start, end); }
  public void setExtendedHours(int start, int end) { extended = new DailyHours(start, end); }

  /** A copy to edit. */
  @Override
  public TradingHours clone()
  {
    // A new object from the same values; builtIn is kept, so a copy of a built-in session is
    // neither removed by delete nor written by saveAll.
    TradingHours c = new TradingHours(id, name, timeZone, regular.getStartMinute(), regular.getEndMinute(),
        extended.getStartMinute(), extended.getEndMinute(), builtIn);
    return c;
  }

  @Override
  public String toString() { return name == null ? String.valueOf(id) : name; }

  //**************************************************************************
  // Registry
  //**************************************************************************

  public static TradingHours get(String id) { synchronized (registry) { return id == null ? null : registry.get(id); } }
  /**
   * A copy taken under the lock, so callers can loop over it while sessions are registered or
   * removed.
   */
  public static List<TradingHours> getAll() { synchronized (registry) { return new ArrayList<>(registry.values()); } }

  public static void register(TradingHours th)
  {
    // A session with the same id is replaced, built-in ones included, and keeps its place in the
    // insertion order.
    if (th == null || th.id == null) return;
    synchronized (registry) { registry.put(th.id, th); }
  }

  /** Removes this user-defined session; built-in ones stay. */
  public void delete()
  {
    if (builtIn) return;
    synchronized (registry) { registry.remove(id); }
  }

  /** Removes the user-defined sessions. */
  public static void clear()
  {
    synchronized (registry) { registry.values().removeIf(th -> !th.builtIn); }
  }

  private static File file()
  {
    Workspace ws = ServiceHome.getWorkspace();
    return ws == null ? null : new File(ws.getConfigDir(), "trading_hours.json");
  }

  public static void load()
  {
    // clear runs before the file is read, so the user sessions become those in the file, and a
    // missing file leaves none.
    loadFailed = false;
    clear();
    File f = file();
    if (f == null || !f.exists()) return;
    try {
      for (Object o : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) {
        JSONObject j = (JSONObject) o;
        // A missing tz gives America/New_York here, unlike read, which keeps the current zone; an
        // unknown zone id gives GMT, as TimeZone.getTimeZone does.
        register(new TradingHours(j.str("id"), j.str("name"), TimeZone.getTimeZone(j.str("tz", "America/New_York")),
            j.getInt("start", 570), j.getInt("end", 960), j.getInt("ehStart", 240), j.getInt("ehEnd", 1200), false));
      }
    }
    catch (Exception e) { loadFailed = true; e.printStackTrace(); }
  }

  /** Set when trading_hours.json could not be read, so that it is not overwritten with a partial list. */
  private static volatile boolean loadFailed;

  /**
   * Writes into the directory of trading_hours.json; nothing is written without a workspace or
   * after a failed load.
   */
  public static void saveAll() { File f = file(); if (f != null && !loadFailed) saveAll(f.getParentFile()); }

  public static void saveAll(File dir)
  {
    JSONArray arr = new JSONArray();
    for (TradingHours th : getAll()) {
      // Built-in sessions are set up by the static block each time the class loads, so only user
      // sessions are stored.
      if (th.builtIn) continue;
      JSONObject j = new JSONObject();
      j.put("id", th.id); j.put("name", th.name); j.put("tz", th.getTimeZone().getID());
      j.put("start", th.regular.getStartMinute()); j.put("end", th.regular.getEndMinute());
      j.put("ehStart", th.extended.getStartMinute()); j.put("ehEnd", th.extended.getEndMinute());
      arr.put(j);
    }
    // A failed write is only printed; the registry is unchanged either way.
    try { Files.write(new File(dir, "trading_hours.json").toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Declared above the static block, so the map exists when the block registers into it; its
   * insertion order puts built-in sessions ahead of user ones in getAll.
   */
  private static final Map<String, TradingHours> registry = new LinkedHashMap<>();

  private static void builtIn(String id, String name, String tz, int start, int end, int ehStart, int ehEnd)
  {
    register(new TradingHours(id, name, TimeZone.getTimeZone(tz), start, end, ehStart, ehEnd, true));
  }

  /**
   * Runs when the class loads, so built-in sessions are registered before any get or load, and
   * load's clear leaves them as they are marked builtIn. As minutes, 1020 and 960 are 17:00 and
   * 16:00, a start later in the day than the end.
   */
  static
  {
    // Regular (pit) hours and electronic hours of the exchanges, in Chicago or New York time.
    builtIn(CME_ENERGY, "CME Energy", "America/Chicago", 480, 810, 1020, 960);
    builtIn(CME_EQUITY, "CME Equity", "America/Chicago", 510, 915, 1020, 960);
    builtIn(CME_CURRENCY, "CME Currency", "America/Chicago", 440, 840, 1020, 960);
    builtIn(CME_INTEREST, "CME Interest Rate", "America/Chicago", 440, 840, 1020, 960);
    builtIn(CME_METALS, "CME Metals", "America/Chicago", 440, 810, 1020, 960);
    builtIn(CME_AGRICULTURE, "CME Agriculture", "America/Chicago", 510, 800, 1140, 800);
    builtIn(CME_WHEAT, "CME Wheat", "America/Chicago", 510, 800, 1140, 800);
    builtIn(ICE_FCOJ_A, "ICE FCOJ-A", "America/New_York", 480, 840, 480, 840);
    builtIn(ICE_SUGAR11, "ICE Sugar No. 11", "America/New_York", 210, 780, 210, 780);
    builtIn(ICE_COFFEE, "ICE Coffee", "America/New_York", 255, 810, 255, 810);
    builtIn(ICE_COCOA, "ICE Cocoa", "America/New_York", 285, 810, 285, 810);
    builtIn(ICE_COTTON2, "ICE Cotton No. 2", "America/New_York", 1260, 860, 1260, 860);
    builtIn(ICE_RUSSELL, "ICE Russell", "America/New_York", 570, 975, 1200, 1020);
    builtIn(ICE_CURRENCY, "ICE Currency", "America/New_York", 1200, 1020, 1200, 1020);
  }

  private String id, name;
  private TimeZone timeZone;
  private DailyHours regular, extended;
  private final boolean builtIn;
}
