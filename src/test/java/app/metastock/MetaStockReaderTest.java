/*
 * Writes a small database by hand, a MASTER file of 53-byte records and an F1.DAT file of 28-byte
 * records, then reads it back with MetaStockReader, and separately checks the reader's float
 * decoding against the mbf encoder below. readDatabase fills the record and bar-size lists the
 * caller passes in, and readBars then reads the bars of one of those records.
 */
package app.metastock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Bar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A MetaStock database lists its securities in MASTER and keeps their bars in F<n>.DAT. */
class MetaStockReaderTest {
  @TempDir Path dir;

  @Test
  void readsTheSecuritiesAndTheirBars() throws Exception {
    // MASTER: a header record, then a daily security with 7 fields (date, OHLC, volume, OI)
    ByteBuffer master = ByteBuffer.allocate(2 * 53).order(ByteOrder.LITTLE_ENDIAN);
    // The security's record begins at byte 53, after the header. The 28 matches the length of each
    // F1.DAT record below, seven 4-byte fields, and 7 is the field count.
    master.put(53, (byte)1).put(53 + 3, (byte)28).put(53 + 4, (byte)7);
    put(master, 53 + 7, "ACME CORP");
    master.put(53 + 33, (byte)'D');
    put(master, 53 + 36, "ACME");
    Files.write(dir.resolve("MASTER"), master.array());

    // F1.DAT: a header record, then two bars
    float[][] rows = { {1240102, 10.5f, 11, 10, 10.75f, 1000, 7}, {1240103, 10.75f, 11.5f, 10.5f, 11.25f, 1500, 8} };
    // The data file holds three 28-byte records. The first is the header and is left zero, so row
    // r starts at byte 28 + r*28.
    ByteBuffer data = ByteBuffer.allocate(3 * 28).order(ByteOrder.LITTLE_ENDIAN);
    // Every field is written as a float, dates included. 1240103 is checked below as 3 January
    // 2024, and since it is below 2^24 the float holds it exactly.
    for (int r = 0; r < rows.length; r++)
      for (int f = 0; f < 7; f++) data.putInt(28 + r * 28 + f * 4, mbf(rows[r][f]));
    Files.write(dir.resolve("F1.DAT"), data.array());

    List<MetaStockRecord> records = new ArrayList<>();
    List barSizes = new ArrayList();
    MetaStockReader.readDatabase(dir.toFile(), records, barSizes);
    assertEquals(1, records.size());
    assertEquals("ACME", records.get(0).getSymbol());
    assertEquals("ACME CORP", records.get(0).getName());
    // The daily security is reported with bar size 1440, the number of minutes in a day.
    assertEquals(List.of(1440), barSizes);

    List<Bar> bars = MetaStockReader.readBars(records.get(0));
    assertEquals(2, bars.size());
    Calendar day = Calendar.getInstance(CollectionUtil.TIME_ZONE);
    day.clear();
    day.set(2024, Calendar.JANUARY, 3);
    Bar second = bars.get(1);
    assertEquals(day.getTimeInMillis(), second.getStartTime());
    assertEquals(10.75f, second.getOpen());
    assertEquals(11.5f, second.getHigh());
    assertEquals(10.5f, second.getLow());
    assertEquals(11.25f, second.getClose());
    assertEquals(1500, (long)second.getVolume());
  }

  @Test
  void decodesMicrosoftBinaryFormat() {
    ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(0, mbf(1)).putInt(4, mbf(-0.375f)).putInt(8, 0);
    assertEquals(1f, MetaStockReader.mbf(b, 0));
    assertEquals(-0.375f, MetaStockReader.mbf(b, 4));
    // A word of all zero bits decodes to 0.
    assertEquals(0f, MetaStockReader.mbf(b, 8));
  }

  /** The float in Microsoft Binary Format: IEEE's exponent plus two in the high byte, the sign beside the mantissa */
  private static int mbf(float v) {
    // Zero is written as all zero bits rather than given a shifted exponent, which matches the
    // decoding checked at offset 8.
    if (v == 0) return 0;
    int ieee = Float.floatToIntBits(v);
    int sign = ieee >>> 31, exp = (ieee >>> 23) & 0xff, mantissa = ieee & 0x7fffff;
    // For 1f the IEEE exponent is 127 and the mantissa 0, giving 129 in the top byte and
    // 0x81000000. For -0.375f the exponent is 125, the sign sits at bit 23 and the mantissa is
    // 0x400000, giving 0x7FC00000.
    return ((exp + 2) << 24) | (sign << 23) | mantissa;
  }

  private static void put(ByteBuffer b, int off, String s) {
    // ISO-8859-1 gives one byte per character, so each name takes exactly as many bytes as it has
    // characters.
    byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
    for (int i = 0; i < bytes.length; i++) b.put(off + i, bytes[i]);
  }
}
