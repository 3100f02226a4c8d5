package com.melsanex.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

/** Static helpers shared by the whole program: logging, equality, emptiness, parsing, formatting, dates. */
public class CollectionUtil
{
  protected CollectionUtil() {}

  public static final Logger logger = Logger.getLogger("com.melsanex");
  public static final Logger log = logger;
  public static final Logger LOG = logger;

  /** The time zone dates are shown in (the JVM default unless set up otherwise). */
  public static TimeZone TIME_ZONE = TimeZone.getDefault();

  public static long getMidnight()
  {
    return getStartOfDay(System.currentTimeMillis(), TIME_ZONE);
  }

  public static long getStartOfDay(long time, TimeZone tz)
  {
    Calendar cal = Calendar.getInstance(tz == null ? TIME_ZONE : tz);
    cal.setTimeInMillis(time);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  public static String formatDate(long time)
  {
    return formatDate(time, TIME_ZONE);
  }

  public static String formatDate(long time, TimeZone tz)
  {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
    fmt.setTimeZone(tz == null ? TIME_ZONE : tz);
    return fmt.format(new Date(time));
  }
}
