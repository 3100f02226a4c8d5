package app.metastock;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.TimedBar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.component.ProgressDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads MetaStock databases. The MASTER file of a directory lists its securities in 53 byte
 * records after a 53 byte header; each security's bars are in F&lt;n&gt;.DAT, one record of
 * 4 byte fields per bar after a header record. All numbers are Microsoft Binary Format floats;
 * dates are YYYMMDD with the year counted from 1900 (1230115 is 15 Jan 2023), times HHMMSS. The
 * fields of a bar are the date, for intraday data the time, then high, low, close and volume, with
 * the open before them when there are five or more, and the open interest after them when there
 * are six or more.
 */
public class MetaStockReader {
  private static final int MASTER_RECORD = 53;

  /** Lists the securities of the database in the directory and its subdirectories */
  public static void readDatabase(File dir, List<MetaStockRecord> records, List barSizes) {
    if (dir == null || !dir.isDirectory()) return;
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) readDatabase(f, records, barSizes);
      else if (f.getName().equalsIgnoreCase("MASTER")) readMaster(f, records, barSizes);
    }
  }

  private static void readMaster(File master, List<MetaStockRecord> records, List barSizes) {
    byte[] data;
    try { data = Files.readAllBytes(master.toPath()); }
    catch (Exception e) {
      CollectionUtil.log.warning("MetaStockReader::readMaster() " + master + ": " + e.getMessage());
      return;
    }
    for (int off = MASTER_RECORD; off + MASTER_RECORD <= data.length; off += MASTER_RECORD) {
      int fileNumber = data[off] & 0xff;
      int fields = data[off + 4] & 0xff;
      if (fileNumber == 0 || fields < 5) continue;
      String name = text(data, off + 7, 16);
      char timeFrame = (char)data[off + 33];
      String symbol = text(data, off + 36, 14);
      if (CollectionUtil.isBlank(symbol)) continue;
      MetaStockRecord rec = new MetaStockRecord(master.getParentFile(), fileNumber, fields, timeFrame, symbol, name);
      records.add(rec);
      if (!barSizes.contains(rec.getBarSize())) barSizes.add(rec.getBarSize());
    }
  }

  private static String text(byte[] data, int off, int len) {
    return new String(data, off, len, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
  }

  /**
   * Reads the bars of each record and hands them to the callback, stopping when the progress is
   * cancelled. A record whose data file can't be read is logged and skipped.
   */
  public static void importRecords(List<MetaStockRecord> records, File dir, DataParseCallback callback, ProgressDialog progress) {
    for (MetaStockRecord rec : records) {
      if (progress != null && progress.isCancelled()) return;
      List bars;
      try { bars = readBars(rec); }
      catch (Exception e) {
        CollectionUtil.log.warning("MetaStockReader::importRecords() " + rec.getDataFile() + ": " + e.getMessage());
        continue;
      }
      callback.onDataParsed(new ParsedInstrument(rec), bars);
    }
  }

  /** The bars of the record's data file, oldest first */
  public static List<Bar> readBars(MetaStockRecord rec) throws Exception {
    ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(rec.getDataFile().toPath())).order(ByteOrder.LITTLE_ENDIAN);
    int fields = rec.getFieldCount(), len = fields * 4;
    BarSize barSize = BarSize.getBarSize(rec.getBarSize());
    boolean intraday = rec.isIntraday();
    int values = fields - (intraday ? 2 : 1);
    List<Bar> bars = new ArrayList<>();
    Calendar cal = Calendar.getInstance(CollectionUtil.TIME_ZONE);
    for (int off = len; off + len <= buf.limit(); off += len) {
      int f = off;
      int date = Math.round(mbf(buf, f)); f += 4;
      int time = 0;
      if (intraday) { time = Math.round(mbf(buf, f)); f += 4; }
      if (date <= 0) continue;
      cal.clear();
      cal.set(1900 + date / 10000, (date / 100) % 100 - 1, date % 100, time / 10000, (time / 100) % 100, time % 100);
      float open = 0;
      if (values >= 5) { open = mbf(buf, f); f += 4; }
      float high = mbf(buf, f), low = mbf(buf, f + 4), close = mbf(buf, f + 8), volume = mbf(buf, f + 12);
      f += 16;
      Bar bar = new TimedBar(barSize, cal.getTimeInMillis());
      bar.setOpen(values >= 5 ? open : close);
      bar.setHigh(high);
      bar.setLow(low);
      bar.setClose(close);
      bar.setVolume(volume);
      if (values >= 6) bar.setOpenInterest(Math.round(mbf(buf, f)));
      bars.add(bar);
    }
    return bars;
  }

  /** The Microsoft Binary Format float at the offset: exponent in the last byte, biased by 129 */
  static float mbf(ByteBuffer buf, int off) {
    int b0 = buf.get(off) & 0xff, b1 = buf.get(off + 1) & 0xff, b2 = buf.get(off + 2) & 0xff, exp = buf.get(off + 3) & 0xff;
    if (exp == 0) return 0;
    int bits = ((b2 & 0x80) << 24) | (((exp - 2) & 0xff) << 23) | ((b2 & 0x7f) << 16) | (b1 << 8) | b0;
    return Float.intBitsToFloat(bits);
  }
}
