package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Helpers for studies: rounding and formatting numbers, colors, text sizes and background work. */
public class Util
{
  private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  /** One background thread, so scheduled study work runs in the order it was scheduled. */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "StudyWorker");
    t.setDaemon(true);
    return t;
  });

  /** Rounds half up to the given number of decimals: round(2.345, 2) is 2.35. */
  public static double round(double value, int places)
  {
    if (Double.isNaN(value) || Double.isInfinite(value)) return value;
    return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
  }

  /** The value with exactly the given number of decimals: formatDouble(45.5, 2) is "45.50". */
  public static String formatDouble(double value, int places)
  {
    if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
    return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
  }

  /** Shortens large numbers with K and M: 1500 is "1.5K", 2500000 is "2.5M", 999 is "999". */
  public static String formatMK(double value)
  {
    DecimalFormat fmt = new DecimalFormat("#.##");
    double abs = Math.abs(value);
    if (abs >= 1000000) return fmt.format(value / 1000000) + "M";
    if (abs >= 1000) return fmt.format(value / 1000) + "K";
    return fmt.format(value);
  }

  /** The color with alpha 100 of 255, for fills that let the bars show through. */
  public static Color getAlphaFill(Color color)
  {
    return getAlphaFill(color, 100);
  }

  public static Color getAlphaFill(Color color, int alpha)
  {
    if (color == null) return null;
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
  }

  public static FontMetrics getFontMetrics(Font font)
  {
    synchronized(measure)
    {
      return measure.getFontMetrics(font);
    }
  }

  /** The width of the text in pixels in the font. */
  public static int strWidth(String text, Font font)
  {
    return getFontMetrics(font).stringWidth(text);
  }

  /** Null-safe equality. */
  public static boolean compare(Object o1, Object o2)
  {
    return Objects.equals(o1, o2);
  }

  public static boolean isEmpty(Collection c)
  {
    return c == null || c.isEmpty();
  }

  public static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /** The value as an int: numbers are truncated, text is parsed, anything else gives 0. */
  public static int toInt(Object value)
  {
    if (value instanceof Number) return ((Number)value).intValue();
    if (value == null) return 0;
    try { return (int)Double.parseDouble(value.toString().trim()); }
    catch (NumberFormatException ex) { return 0; }
  }

  /** Runs the task on the study worker thread. */
  public static void schedule(Runnable task)
  {
    executor.execute(task);
  }

  /**
   * The time the ticks of a bar start at: a bar of a day or longer starts at the start of its
   * trading day, a shorter or non-time bar at its own start time. The flag is passed on to the
   * instrument's trading hours (Instrument.getStartOfDay).
   */
  public static long getStartOfBar(long start, long end, Instrument instrument, BarSize barSize, boolean includeEH)
  {
    if (barSize != null && barSize.isFixedSize() && !barSize.isIntraday())
      return instrument.getStartOfDay(start, includeEH);
    return start;
  }
}
