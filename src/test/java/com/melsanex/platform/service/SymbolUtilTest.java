package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SymbolUtilTest
{
  static Date date(int year, int month, int day)
  {
    Calendar cal=Calendar.getInstance();
    cal.clear();
    cal.set(year, month, day);
    return cal.getTime();
  }

  @Test
  void contractsExpireByTheirProductsRule()
  {
    int year=Calendar.getInstance().get(Calendar.YEAR)+1;
    String y=String.valueOf(year%10);
    // currency futures: two days before the third Wednesday of the quarter month
    assertEquals(ContractSeries.nthWeekday(year, Calendar.MARCH, 3, Calendar.WEDNESDAY, -2), SymbolUtil.getNextExpiry("6E", "H"+y));
    // stock index futures: third Friday
    assertEquals(ContractSeries.nthWeekday(year, Calendar.DECEMBER, 3, Calendar.FRIDAY, 0), SymbolUtil.getNextExpiry("ES", "Z"+y));
    assertNull(SymbolUtil.getNextExpiry("6E", "F"+y), "no January contract in a quarterly series");
    assertNull(SymbolUtil.getNextExpiry("NOSUCH", "H"+y));
  }

  @Test
  void nthWeekdayAndBusinessDayRules()
  {
    assertEquals(date(2024, Calendar.MARCH, 15), ContractSeries.nthWeekday(2024, Calendar.MARCH, 3, Calendar.FRIDAY, 0));
    // last business day of June 2024 is Friday the 28th; two business days back is the 26th
    assertEquals(date(2024, Calendar.JUNE, 26), ContractSeries.lastBusinessDay(2024, Calendar.JUNE, 2));
    // the 15th of September 2024 is a Sunday: the business day before is Friday the 13th
    assertEquals(date(2024, Calendar.SEPTEMBER, 13), ContractSeries.businessDayBefore(2024, Calendar.SEPTEMBER, 15));
  }
}
