/*
 * Checks the static helpers of CollectionUtil, imported wholesale, one JUnit test per family:
 * equality, emptiness, lenient parsing, text, rounding and formatting, lists, dates and time
 * zones, colours and compression. Each test calls the helpers directly and compares with fixed
 * expected values. The date test is the exception: for the configured TIME_ZONE it builds its
 * expectations with a Calendar, so it holds in any zone. The list test rearranges one list through
 * several calls, so each of its assertions depends on the moves before it.
 */
package com.melsanex.common;

import static com.melsanex.common.CollectionUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CollectionUtilTest
{
  @Test
  void equalityIsNullSafeAndComparesArraysByContent()
  {
    assertTrue(isEqual(null, null));
    assertFalse(isEqual(null, "a"));
    assertFalse(equal("a", null));
    assertTrue(areEqual(new float[] { 1f, 2f }, new float[] { 1f, 2f }));
    // Equal numeric values in different boxed types are expected to compare unequal, so the check
    // goes by type as well as by number.
    assertFalse(isEqual(Integer.valueOf(1), Long.valueOf(1)));
    assertTrue(isEqualIgnoreCase("Put", "PUT"));
    assertFalse(equalIgnoreCase(null, "x"));
    assertTrue(isOneOf("B", new String[] { "A", "B" }));
    // The first argument is the value sought and the rest are the candidates; 0.5 matches the
    // second candidate.
    assertTrue(contains(0.5, 0.146, 0.5));
    // A null value with a null candidate array is expected to give false rather than throw.
    assertFalse(isOneOf(null, (Object[])null));
    assertTrue(containsAny(Arrays.asList("X", "Y"), "Q", "Y"));
    // Duplicates don't count: [1, 2, 2] and [2, 1] hold the same distinct values, so they match; a
    // null collection counts as empty on the next line.
    assertTrue(sameElements(Arrays.asList(1, 2, 2), Arrays.asList(2, 1)));
    assertTrue(sameElements(null, Collections.emptyList()));
    // isSameList, unlike sameElements, needs the same order.
    assertFalse(isSameList(Arrays.asList(1, 2), Arrays.asList(2, 1)));
  }

  @Test
  void emptinessAndBlankness()
  {
    assertTrue(isEmpty(null));
    assertTrue(isEmpty(""));
    // A space is content for isEmpty but not for isBlank.
    assertFalse(isEmpty(" "));
    assertTrue(isBlank(" \t"));
    assertTrue(isBlank(new StringBuffer()));
    assertTrue(isNullOrEmpty(new ArrayList<>()));
    assertTrue(isEmpty(new HashMap<>()));
    assertTrue(isEmptyArray(new Object[0]));
    assertTrue(isEmpty(new int[0]));
    // A list holding one null element is not empty: the element count is checked, not the values.
    assertFalse(isEmpty(Arrays.asList((Object)null)));
  }

  @Test
  void parsingIsLenientAboutNullBlankAndBadText()
  {
    assertEquals(0, parseInt(null));
    assertEquals(0, parseInt("  "));
    assertEquals(42, parseInt(" 42 "));
    assertEquals(7, parseInt("+7"));
    // A decimal with a zero fraction parses as its whole number, while 12.5 below gives 0 instead
    // of being truncated, as does text with trailing letters.
    assertEquals(12, parseInt("12.0"));
    assertEquals(0, parseInt("12.5"));
    assertEquals(0, parseInt("4x"));
    assertEquals(0L, parseLong("abc"));
    assertEquals(1000.0, parseDouble("1e3"));
    // A comma is not taken as a decimal point here, although parseNumber next accepts it as a
    // thousands separator.
    assertEquals(0.0, parseDouble("1,5"));
    assertEquals(1234.5f, parseNumber("1,234.5"));
    // Parentheses mark a negative amount; the dollar sign and grouping commas are dropped.
    assertEquals(-1234.5, parseMoney("($1,234.50)"));
    // Empty text gives 1.0, the factor that changes nothing, not 0.
    assertEquals(1.0, parseMultiplier(""));
    // Ratios come as a fraction, 5 / 8 = 0.625, or as a percentage, 61.8 / 100 = 0.618.
    assertEquals(0.625, parseRatio("5/8"));
    assertEquals(0.618, parseRatio("61.8%"), 1e-12);
    assertEquals(-12L, parseMillis("/Date(-12)/"));
    assertEquals(Boolean.FALSE, parseBoolean(null));
    assertTrue(parseBoolean(" TRUE "));
    assertTrue(isTrue("yes"));
    assertFalse(toBoolean("no"));
    assertTrue(toBoolean(" ", true));
    // 2.6 becomes 3, so doubles are rounded, not truncated; an unrecognised object gives 0.
    assertEquals(3, toInt(Double.valueOf(2.6)));
    assertEquals(5, toInt("5"));
    assertEquals(0, toInt(new Object()));
    assertEquals(0f, toFloat(null));
    assertArrayEquals(new float[] { 4f, 2f }, toFloatArray("4, 2"));
    // Empty text gives null, not an empty array.
    assertNull(toFloatArray(""));
    assertFalse(isNumber("1,0"));
    assertTrue(isNumber("-1.5"));
  }

  @Test
  void textHelpers()
  {
    // Adjacent separators keep the empty field between them; null text gives an empty list.
    assertEquals(Arrays.asList("a", "", "b"), split("a,,b", ','));
    assertEquals(Collections.emptyList(), split(null, ','));
    assertNull(trim(null));
    assertEquals("", trimSafe(null));
    assertNull(trimToNull("  "));
    assertEquals("a", trimChar("++a+", '+'));
    assertEquals("x", trimTrailing("x==", "="));
    assertNull(replace(null, "a", "b"));
    assertEquals("1-2", replace("1:2", ":", "-"));
    assertEquals("ABC", substringBefore("ABC", "@"));
    assertEquals("\"a,b\"", escapeCsv("a,b"));
    assertEquals("\"say \"\"hi\"\"\"", quote("say \"hi\""));
    assertEquals("a,,c", join(Arrays.asList("a", null, "c"), ","));
    assertEquals(2, countOccurrences("a\nb\nc", "\n"));
    assertEquals("ESM4", normalizeSymbol("es/m4"));
    // The zone id is the text before the bracketed abbreviation.
    assertEquals("America/New_York", getTimeZoneId("America/New_York (EST)"));
  }

  @Test
  void roundingAndNumberFormatting()
  {
    assertEquals(2.35, round(2.345, 2));
    assertEquals(1.3f, round(1.25f, 1));
    // Nearest multiple of the step: 2.4 lies 0.1 from 2.5 and 0.4 from 2.0.
    assertEquals(2.5, roundTo(2.4, 0.5));
    assertEquals(3, countDecimals(0.125));
    assertEquals("1.50", formatFixed(1.5, 2));
    assertEquals("1.5", formatMaxDecimals(1.5, 4));
    // -0.001 rounds to zero and is written without a minus sign.
    assertEquals("0.00", formatFixed(-0.001, 2));
    // formatNumber writes no grouping separators, unlike formatCurrency.
    assertEquals("1234567.25", formatNumber(1234567.25));
    assertEquals("12.34%", formatPercent(0.1234, 2));
    assertEquals("$1,234.50", formatCurrency(1234.5, "USD"));
    // A null currency still gives a dollar sign, with the minus before it rather than the
    // parentheses parseMoney reads.
    assertEquals("-$2.00", formatCurrency(-2, null));
    assertEquals(0.5, combine(new double[] { 0.5, 0 }), 1e-12);
    // 85 snaps to the nearest candidate: 5 from 90 against 40 from 45.
    assertEquals(90.0, snapAngle(85, new double[] { 0, 45, 90 }));
  }

  @Test
  void listHelpers()
  {
    // asList must give a modifiable list, since moveUp and moveDown rearrange it in place.
    List<Integer> l = asList(1, 2, 3, 4);
    assertEquals(Arrays.asList(2, 3), subList(l, 1, 3));
    // An end past the size is clamped to it instead of throwing.
    assertEquals(Arrays.asList(3, 4), subList(l, 2, 99));
    // Unlike subList, slice(l, 1, 3) yields three elements, those at indices 1 to 3.
    assertEquals(Arrays.asList(2, 3, 4), slice(l, 1, 3));
    // 3 swaps with its predecessor: [1, 2, 3, 4] becomes [1, 3, 2, 4]; the first element can't
    // move up, so the next call returns false.
    assertTrue(moveUp(l, Integer.valueOf(3)));
    assertEquals(Arrays.asList(1, 3, 2, 4), l);
    assertFalse(moveUp(l, Integer.valueOf(1)));
    // 1 and 3 move down together as a block: [1, 3, 2, 4] becomes [2, 1, 3, 4].
    assertTrue(moveDown(l, Arrays.asList(1, 3)));
    assertEquals(Arrays.asList(2, 1, 3, 4), l);
    List<Integer> back = new ArrayList<>();
    for (Integer i : reversed(l)) back.add(i);
    assertEquals(Arrays.asList(4, 3, 1, 2), back);
    List<String> s = asList("b", null, "a");
    sort(s);
    assertEquals(Arrays.asList("a", "b", null), s);
    removeNulls(s);
    assertEquals(2, s.size());
    // This single-element list accepts add without throwing, unlike Collections.singletonList.
    singletonList("x").add("y");
  }

  @Test
  void datesFollowTheGivenZoneAndTheConfiguredOne() throws Exception
  {
    TimeZone ny = TimeZone.getTimeZone("America/New_York");
    long t = 1710000000000L; // 2024-03-09 16:00 UTC, 11:00 in New York, the day before DST starts
    assertEquals("2024-03-09", formatDate(t, ny));
    assertEquals("2024-03-09 11:00:00", formatDateTime(t, ny));
    // Fourteen hours later is 01:00 on the next day in New York.
    assertEquals("2024-03-10", formatDate(t + 14 * 3600000L, ny));
    long sod = getStartOfDay(t, ny);
    assertEquals("2024-03-09 00:00:00", formatDateTime(sod, ny));
    // Daylight saving time starts in New York on March 10, so that day is 23 hours long from its
    // start to the next day's start.
    assertEquals(23 * 3600000L, nextDay(t + 86400000L, ny) - getStartOfDay(t + 86400000L, ny));
    assertEquals(Calendar.SATURDAY, getDayOfWeek(t, ny));

    Calendar c = Calendar.getInstance(TIME_ZONE);
    c.setTimeInMillis(t);
    String expected = String.format("%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    assertEquals(expected, formatDateTime(t));
    assertEquals(expected.substring(0, 10), formatDate(t));
    assertEquals(getStartOfDay(System.currentTimeMillis(), TIME_ZONE), getMidnight());
    // 65000 ms is 1 min 5 s; adding getTimeOffset() is expected to cancel the shift formatTime
    // applies, leaving 00:01:05.
    assertEquals("00:01:05", formatTime(getTimeOffset() + 65000L));
    // A value shifted by the zone's offset converts back to the instant t.
    assertEquals(t, convertTimeZone(t + ny.getOffset(t), ny));
    assertNull(parseDate(" ", "yyyy-MM-dd"));
    assertThrows(java.text.ParseException.class, () -> parseDate("not a date", "yyyy-MM-dd"));
    assertEquals("2024-03-09", formatDate(parseDate("2024-03-09", "yyyy-MM-dd")));
  }

  @Test
  void colorsParseToThePaletteValues()
  {
    assertEquals(ColorPalette.CORNFLOWER_BLUE, parseColor("#6495ED"));
    assertEquals(ColorPalette.FUCHSIA, ColorPalette.MAGENTA);
    // Eight hex digits put alpha first, 0x80 here, then red, green and blue.
    assertEquals(new Color(0x64, 0x95, 0xED, 0x80), parseColor("#806495ED"));
    assertEquals(ColorPalette.TOMATO, parseColor("255,99,71"));
    assertNull(parseColor("not a color"));
    assertNull(parseColor(""));
  }

  @Test
  void compressedDataComesBack()
  {
    byte[] data = "some text some text some text".getBytes();
    assertArrayEquals(data, decompress(compress(data)));
    // Bytes that are not compressed data give null instead of throwing.
    assertNull(decompress(new byte[] { 1, 2, 3 }));
    byte[] packed = compress(data);
    assertNull(decompress(Arrays.copyOf(packed, packed.length / 2)), "cut-off data is bad data, not a shorter text");
  }
}
