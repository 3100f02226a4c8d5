package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class TradingHoursTest
{
  private static final ZoneId CHICAGO = ZoneId.of("America/Chicago");

  private static long at(int day, int hour, int minute)
  {
    return ZonedDateTime.of(2024, 3, day, hour, minute, 0, 0, CHICAGO).toInstant().toEpochMilli();
  }

  @Test
  void anEveningTickBelongsToTheNextDaysOvernightSession()
  {
    TradingHours th = TradingHours.get(TradingHours.CME_EQUITY);
    // Monday 4 March 2024, 18:00: the electronic session of Tuesday opened at 17:00.
    long t = at(4, 18, 0);
    assertEquals(at(4, 17, 0), th.getStartOfDay(t, true));
    assertEquals(at(5, 16, 0), th.getEndOfDay(t, true));
    assertTrue(th.isInside(t, true));
    // The regular (pit) session of that day has not started yet.
    assertFalse(th.isInside(t, false));
    assertTrue(th.isInside(at(5, 10, 0), false));
  }

  @Test
  void anOvernightSessionsWeekStartsOnSundayEvening()
  {
    TradingHours th = TradingHours.get(TradingHours.CME_EQUITY);
    // Wednesday 6 March 2024: the week's first session, Monday's, opened on Sunday 3 March at 17:00.
    assertEquals(at(3, 17, 0), th.getStartOfWeek(at(6, 10, 0), true));
  }

  @Test
  void nothingTradesAtTheWeekend()
  {
    TradingHours th = TradingHours.get(TradingHours.CME_EQUITY);
    assertFalse(th.isInside(at(9, 12, 0), true));
    assertEquals(null, th.getHours(at(9, 12, 0), true));
  }
}
