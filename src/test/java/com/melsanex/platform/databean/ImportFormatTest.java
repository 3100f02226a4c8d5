/*
 * Checks that ImportFormat.detectFormat works out a price file's layout from its name and lines,
 * and that tokenize and the getters then read bar fields from one line. Each test writes its file
 * into a fresh temporary directory.
 */
package com.melsanex.platform.databean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportFormatTest
{
  @TempDir
  Path dir;

  @Test
  void theLayoutBarSizeTickAndSymbolComeFromTheFile() throws Exception
  {
    // The file name gives symbol ESH4 and bar size 5, and prices with two decimals give a tick of
    // 0.01.
    File f = new File(dir.toFile(), "ESH4_5min.csv");
    Files.write(f.toPath(), List.of("Date,Time,Open,High,Low,Close,Volume",
        "20240304,09:30,5100.25,5102.50,5099.75,5101.00,1200",
        "20240304,09:35,5101.00,5103.25,5100.50,5102.75,900"));
    ImportFormat fmt = new ImportFormat(TimeZone.getTimeZone("UTC"));
    fmt.detectFormat(f);
    assertEquals(5, fmt.getBarSize());
    assertEquals(0.01, fmt.getMinTick(), 1e-12);
    assertEquals("ESH4", fmt.getSymbol());
    assertTrue(fmt.isValidNameFormat());
    assertFalse(fmt.isMultiSymbol());
    assertFalse(fmt.isBidAskData());

    List toks = fmt.tokenize("20240304,09:35,5101.00,5103.25,5100.50,5102.75,900");
    // The date and time columns read in UTC give 1709544900000 ms, and a date column that does not
    // parse gives -1.
    assertEquals(1709544900000L, fmt.getTime(toks));
    assertEquals(5103.25f, fmt.getHigh(toks));
    assertEquals(5102.75f, fmt.getClose(toks));
    assertEquals(900, fmt.getVolume(toks));
    assertEquals(-1, fmt.getTime(fmt.tokenize("not a date,09:35,1,1,1,1,1")));
  }

  @Test
  void aFileWithoutHeaderAndWithASymbolColumnIsMultiSymbolDaily() throws Exception
  {
    File f = new File(dir.toFile(), "all.txt");
    // No header, semicolons, a symbol in the first column and dates with no time. 186.125 has
    // three decimals, hence a tick of 0.001, and daily bars count as 1440 minutes.
    Files.write(f.toPath(), List.of("IBM;03/04/2024;185.5;187.25;184.75;186.125;5000000",
        "MSFT;03/04/2024;410.2;412.9;409.1;411.5;8000000"));
    ImportFormat fmt = new ImportFormat(TimeZone.getTimeZone("UTC"));
    fmt.detectFormat(f);
    assertTrue(fmt.isMultiSymbol());
    assertEquals(1440, fmt.getBarSize());
    assertEquals(0.001, fmt.getMinTick(), 1e-12);
    List toks = fmt.tokenize("MSFT;03/04/2024;410.2;412.9;409.1;411.5;8000000");
    // With several symbols, the symbol is read from each line rather than from the file name.
    assertEquals("MSFT", fmt.getSymbol(toks));
    assertEquals(410.2f, fmt.getOpen(toks));
  }
}
