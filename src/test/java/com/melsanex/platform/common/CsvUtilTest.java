/*
 * Checks that fields holding commas, quotes and null, written by CsvUtil, read back through
 * parseLine, with null coming back as an empty field.
 */
package com.melsanex.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CsvUtilTest
{
  @Test
  void writtenLineReadsBackField()
  {
    StringWriter w = new StringWriter();
    CsvUtil.writeLine(w, "ES", "E-mini, S&P", "say \"hi\"", null, 0.25);
    // trim drops any line ending written after the fields.
    assertEquals(Arrays.asList("ES", "E-mini, S&P", "say \"hi\"", "", "0.25"), CsvUtil.parseLine(w.toString().trim()));
  }

  @Test
  void emptyFieldsAreKept()
  {
    // Leading, middle and trailing empty fields all count: three commas give four fields.
    assertEquals(Arrays.asList("", "a", "", ""), CsvUtil.parseLine(",a,,"));
  }
}
