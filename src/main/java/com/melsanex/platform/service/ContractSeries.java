package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A futures product: its root code, tick size, contract multiplier and name, the months it lists
 * contracts in and the rule for the last trading day of a contract. Each kind of product is a
 * subclass that names its months and its rule.
 */
public abstract class ContractSeries
{
  protected ContractSeries(String code, double tickSize, double multiplier, String name, Enums.FuturesCategory category)
  {
    this.code=code;
    this.tickSize=tickSize;
    this.multiplier=multiplier;
    this.fractionalTick=tickSize;
    this.name=name;
    this.category=category;
  }

  /**
   * The price magnifier (such as 100 for the yen contracts) is not kept: a connector that scales
   * quotes takes the instrument's own (MWInstrument.getPriceMagnifier). Ticks stay as given.
   */
  protected ContractSeries(String code, double tickSize, double priceMagnifier, double multiplier, String name,
      Enums.FuturesCategory category)
  {
    this(code, tickSize, multiplier, name, category);
  }

  protected ContractSeries(String code, double tickSize, double multiplier, String name, int decimals, int contractMonths,
      Enums.FuturesCategory category)
  {
    this(code, tickSize, multiplier, name, category);
    this.decimals=decimals;
    this.contractMonths=contractMonths;
  }

  protected ContractSeries(String code, double tickSize, double priceMagnifier, double multiplier, String name, int decimals,
      int contractMonths, Enums.FuturesCategory category)
  {
    this(code, tickSize, multiplier, name, decimals, contractMonths, category);
  }

  /**
   * The month codes the product lists contracts in, such as "HMUZ" for the quarterly months.
   */
  protected abstract String getMonths();

  /**
   * The last trading day of the contract of the given month (zero-based, as Calendar.MONTH).
   */
  protected abstract Date getExpiry(int year, int month);

  /**
   * The contracts of one year in month order. Historical symbols carry two year digits.
   */
  public List<ContractEntry> getContracts(int year)
  {
    List<ContractEntry> list=new ArrayList<>();
    for (int month=0; month<12; month++)
    {
      String mc=SymbolUtil.monthCode(month);
      if (getMonths().indexOf(mc)<0) continue;
      String yr=SymbolUtil.historicalMode ? String.format("%02d", year%100) : String.valueOf(year%10);
      list.add(new ContractEntry(this, mc+yr, getExpiry(year, month)));
    }
    return list;
  }

  static Calendar day(int year, int month, int day)
  {
    Calendar cal=Calendar.getInstance();
    cal.clear();
    cal.set(year, month, day);
    return cal;
  }

  static boolean isWeekend(Calendar cal)
  {
    int dow=cal.get(Calendar.DAY_OF_WEEK);
    return dow==Calendar.SATURDAY || dow==Calendar.SUNDAY;
  }

  /**
   * The nth given weekday of the month, moved by offset days.
   */
  static Date nthWeekday(int year, int month, int n, int dayOfWeek, int offset)
  {
    Calendar cal=day(year, month, 1);
    while (cal.get(Calendar.DAY_OF_WEEK)!=dayOfWeek) cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.add(Calendar.DAY_OF_MONTH, 7*(n-1)+offset);
    return cal.getTime();
  }

  /**
   * The business day that lies back business days before the last business day of the month.
   */
  static Date lastBusinessDay(int year, int month, int back)
  {
    Calendar cal=day(year, month, 1);
    cal.add(Calendar.MONTH, 1);
    cal.add(Calendar.DAY_OF_MONTH, -1);
    while (isWeekend(cal)) cal.add(Calendar.DAY_OF_MONTH, -1);
    for (int i=0; i<back; i++)
    {
      cal.add(Calendar.DAY_OF_MONTH, -1);
      while (isWeekend(cal)) cal.add(Calendar.DAY_OF_MONTH, -1);
    }
    return cal.getTime();
  }

  /**
   * The last business day before the given day of the month.
   */
  static Date businessDayBefore(int year, int month, int dayOfMonth)
  {
    Calendar cal=day(year, month, dayOfMonth);
    do cal.add(Calendar.DAY_OF_MONTH, -1); while (isWeekend(cal));
    return cal.getTime();
  }

  @Override
  public String toString() { return code; }

  final String code;
  final double tickSize;
  final double multiplier;
  final double fractionalTick;
  final String name;
  final Enums.FuturesCategory category;
  int decimals;
  int contractMonths;
  String currency="USD";
}
