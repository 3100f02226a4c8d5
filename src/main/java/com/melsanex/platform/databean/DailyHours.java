package com.melsanex.platform.databean;

/**
 * The hours of one trading day as minutes from midnight in the exchange's time zone. A session
 * whose start is after its end begins the evening before.
 */
public class DailyHours
{
  public DailyHours(int startMinute, int endMinute)
  {
    this.startMinute = startMinute;
    this.endMinute = endMinute;
  }

  public int getStartMinute() { return startMinute; }
  public int getEndMinute() { return endMinute; }
  /** The start as hhmm (e.g. 1700 for 5 pm). */
  public int getStartTime1() { return (startMinute / 60) * 100 + startMinute % 60; }
  public int getEndTime1() { return (endMinute / 60) * 100 + endMinute % 60; }
  public boolean isOvernight() { return startMinute > endMinute; }

  /** The length of the session in minutes. */
  public int getLength() { return isOvernight() ? 1440 - startMinute + endMinute : endMinute - startMinute; }

  private final int startMinute, endMinute;
}
