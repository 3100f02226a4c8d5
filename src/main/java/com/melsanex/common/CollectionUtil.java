package com.melsanex.common;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.w3c.dom.Element;

/**
 * Static helpers shared by the whole program: logging, null-safe equality and emptiness, lenient
 * parsing, number and date formatting (dates in {@link #TIME_ZONE}), lists, files and reflection.
 * Where callers use several names for one helper, each name delegates to the fullest one.
 */
public class CollectionUtil
{
  protected CollectionUtil() {}

  // ---------------------------------------------------------------- logging

  public static final Logger logger = Logger.getLogger("com.melsanex");
  public static final Logger log = logger;
  public static final Logger LOG = logger;

  /** Program start: one-line log records. */
  public static void setup()
  {
    if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
      System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %5$s%6$s%n");
  }

  public static void flushLog()
  {
    for (Logger l = logger; l != null; l = l.getParent())
      for (Handler h : l.getHandlers()) h.flush();
  }

  /** Logs where the caller is, as a warning. */
  public static void logStackTrace()
  {
    logger.warning(stackText(new Throwable("stack trace")));
  }

  public static void dumpStack() { logStackTrace(); }

  public static void logThreadDump()
  {
    StringBuilder sb = new StringBuilder("thread dump\n");
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
    {
      sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
      for (StackTraceElement el : e.getValue()) sb.append("    at ").append(el).append('\n');
    }
    logger.warning(sb.toString());
  }

  /** A failure that callers already logged: the stack goes to the fine level. */
  public static void reportFailure()
  {
    if (logger.isLoggable(Level.FINE)) logger.fine(stackText(new Throwable("failure")));
  }

  public static void failNotFound()
  {
    logger.warning(stackText(new Throwable("not found")));
  }

  public static void warnNull()
  {
    logger.warning(stackText(new Throwable("unexpected null")));
  }

  private static String stackText(Throwable t)
  {
    StringBuilder sb = new StringBuilder(t.getMessage());
    StackTraceElement[] st = t.getStackTrace();
    for (int i = 1; i < st.length; i++) sb.append("\n    at ").append(st[i]);
    return sb.toString();
  }

  // ---------------------------------------------------------------- environment

  private static String osName() { return System.getProperty("os.name", "").toLowerCase(Locale.US); }
  public static boolean isMac() { return osName().startsWith("mac"); }
  public static boolean isWindows() { return osName().startsWith("windows"); }
  public static boolean isLinux() { return osName().startsWith("linux"); }

  /** The menu bar sits in the system's screen menu bar (macOS). */
  public static boolean isSystemMenuBar() { return isMac(); }

  /** -Dmelsanex.menubar=true shows the window menu bars everywhere. */
  public static boolean isMenuBarForced() { return Boolean.getBoolean("melsanex.menubar"); }

  /** Running from a packaged application bundle rather than from a class path. */
  public static boolean isBundled() { return System.getProperty("jpackage.app-path") != null; }

  public static boolean isDebugMode() { return Boolean.getBoolean("melsanex.debug"); }
  public static boolean isDevMode() { return isDebugMode(); }
  public static boolean isSupportBuild() { return Boolean.getBoolean("melsanex.support"); }

  /** Linux desktops often lack the standard fonts, so the fallback fonts are used there. */
  public static boolean useFallbackFont() { return isLinux(); }

  public static String getBuildNumber()
  {
    String v = CollectionUtil.class.getPackage() == null ? null : CollectionUtil.class.getPackage().getImplementationVersion();
    return v == null ? "dev" : v;
  }

  /** Clears the cached parsed colors. */
  public static void clearCaches()
  {
    synchronized (colorCache) { colorCache.clear(); }
  }

  /** Nothing is kept selected between dialogs; kept for callers that reset a selection. */
  public static void clearSelection()
  {
  }

  public static String joinArgs(List<String> args)
  {
    return join(args, " ");
  }

  // ---------------------------------------------------------------- equality

  /** Null-safe equality; arrays compare by content. */
  public static boolean isEqual(Object a, Object b)
  {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a.getClass().isArray() && b.getClass().isArray())
      return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
    return a.equals(b);
  }

  public static boolean equal(Object a, Object b) { return isEqual(a, b); }
  public static boolean areEqual(Object a, Object b) { return isEqual(a, b); }
  public static boolean equals(Object a, Object b) { return isEqual(a, b); }
  public static boolean equalsSafe(Object a, Object b) { return isEqual(a, b); }
  public static boolean equalsValue(Object a, Object b) { return isEqual(a, b); }
  public static boolean equalOrBothNull(Object a, Object b) { return isEqual(a, b); }
  public static boolean objectEquals(Object a, Object b) { return isEqual(a, b); }
  public static boolean sameValue(Object a, Object b) { return isEqual(a, b); }
  public static boolean same(Object a, Object b) { return isEqual(a, b); }
  public static boolean matches(Object a, Object b) { return isEqual(a, b); }
  public static boolean isMatch(Object a, Object b) { return isEqual(a, b); }
  public static boolean valueMatches(Object a, Object b) { return isEqual(a, b); }
  public static boolean valuesMatch(Object a, Object b) { return isEqual(a, b); }
  public static boolean colorsEqual(Color a, Color b) { return isEqual(a, b); }

  /** Null-safe, case-insensitive comparison of the values' text. */
  public static boolean isEqualIgnoreCase(Object a, Object b)
  {
    if (a == null || b == null) return a == b;
    return a.toString().equalsIgnoreCase(b.toString());
  }

  public static boolean equalIgnoreCase(Object a, Object b) { return isEqualIgnoreCase(a, b); }
  public static boolean sameText(Object a, Object b) { return isEqualIgnoreCase(a, b); }
  public static boolean isSameText(Object a, Object b) { return isEqualIgnoreCase(a, b); }

  /** True when value equals one of the choices (an array may be given as the choices). */
  public static boolean isOneOf(Object value, Object... choices)
  {
    if (choices == null) return false;
    for (Object c : choices)
      if (isEqual(value, c)) return true;
    return false;
  }

  public static boolean isAnyOf(Object value, Object... choices) { return isOneOf(value, choices); }
  public static boolean isIn(Object value, Object... choices) { return isOneOf(value, choices); }
  public static boolean inArray(Object value, Object... choices) { return isOneOf(value, choices); }
  public static boolean equalsAny(Object value, Object... choices) { return isOneOf(value, choices); }
  public static boolean matchesAny(Object value, Object... choices) { return isOneOf(value, choices); }
  public static boolean contains(Object value, Object... choices) { return isOneOf(value, choices); }

  /** True when the container (a collection, an array or a single value) holds one of the values. */
  public static boolean containsAny(Object container, Object... values)
  {
    if (container instanceof Collection)
    {
      for (Object v : values)
        if (((Collection)container).contains(v)) return true;
      return false;
    }
    if (container instanceof Object[])
    {
      for (Object o : (Object[])container)
        if (isOneOf(o, values)) return true;
      return false;
    }
    return isOneOf(container, values);
  }

  /** Same elements in the same order; two nulls are the same, null and empty are not. */
  public static boolean isSameList(List a, List b)
  {
    return isEqual(a, b);
  }

  public static boolean listEquals(List a, List b) { return isSameList(a, b); }
  public static boolean listsEqual(List a, List b) { return isSameList(a, b); }

  /** Same elements regardless of order or duplicates; null counts as empty. */
  public static boolean sameElements(Collection a, Collection b)
  {
    Collection ca = a == null ? Collections.emptySet() : new HashSet(a);
    Collection cb = b == null ? Collections.emptySet() : new HashSet(b);
    return ca.equals(cb);
  }

  public static boolean sameItems(Collection a, Collection b) { return sameElements(a, b); }
  public static boolean sameContents(Collection a, Collection b) { return sameElements(a, b); }

  // ---------------------------------------------------------------- emptiness

  /**
   * Null, an empty string, collection, map or array. A string of blanks is not empty (see
   * {@link #isBlank}).
   */
  public static boolean isEmpty(Object o)
  {
    if (o == null) return true;
    if (o instanceof CharSequence) return ((CharSequence)o).length() == 0;
    if (o instanceof Collection) return ((Collection)o).isEmpty();
    if (o instanceof Map) return ((Map)o).isEmpty();
    if (o.getClass().isArray()) return java.lang.reflect.Array.getLength(o) == 0;
    return false;
  }

  public static boolean isNullOrEmpty(Object o) { return isEmpty(o); }
  public static boolean isEmptyCollection(Object o) { return isEmpty(o); }
  public static boolean isEmptyArray(Object[] o) { return isEmpty(o); }
  public static boolean isInvalidArray(Object[] o) { return isEmpty(o); }
  public static boolean isEmptyMap(Map o) { return isEmpty(o); }
  public static boolean isNotEmpty(Object o) { return !isEmpty(o); }

  /** Null, or text that is empty or only white space. */
  public static boolean isBlank(Object o)
  {
    return o == null || o.toString().trim().isEmpty();
  }

  public static boolean isNull(Object o) { return o == null; }
  public static boolean isNullElement(Element e) { return e == null; }

  /** True for Boolean.TRUE and for the text "true", "yes", "y", "on" or "1" (any case). */
  public static boolean isTrue(Object o)
  {
    if (o instanceof Boolean) return (Boolean)o;
    if (o == null) return false;
    String s = o.toString().trim();
    return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
        || s.equalsIgnoreCase("on") || s.equals("1");
  }

  public static boolean toBoolean(Object o) { return isTrue(o); }

  public static boolean toBoolean(String s, boolean def) { return isBlank(s) ? def : isTrue(s); }

  /** Boolean.TRUE only for the text "true" (any case); null and anything else give FALSE. */
  public static Boolean parseBoolean(String s)
  {
    return Boolean.valueOf(s != null && s.trim().equalsIgnoreCase("true"));
  }

  public static boolean isValid(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

  /** A number in plain or scientific notation (no grouping). */
  public static boolean isNumber(Object o)
  {
    if (o instanceof Number) return true;
    if (isBlank(o)) return false;
    try { Double.parseDouble(o.toString().trim()); return true; }
    catch (NumberFormatException e) { return false; }
  }

  public static boolean isNumeric(String s) { return isNumber(s); }

  public static boolean isValidEmail(String s)
  {
    return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }

  public static boolean isInstance(Object o, Class c) { return o != null && c != null && c.isInstance(o); }
  public static boolean isInstanceOf(Object o, Class c) { return isInstance(o, c); }
  public static boolean isAssignable(Class from, Class to) { return from != null && to != null && to.isAssignableFrom(from); }

  // ---------------------------------------------------------------- parsing (lenient: null, blank or bad text gives 0)

  private static String numberText(String s)
  {
    if (s == null) return null;
    s = s.trim();
    if (s.startsWith("+")) s = s.substring(1);
    return s.isEmpty() ? null : s;
  }

  public static int parseInt(String s)
  {
    String t = numberText(s);
    if (t == null) return 0;
    try { return Integer.parseInt(t); }
    catch (NumberFormatException e)
    {
      // "12.0" and similar whole numbers written with decimals
      double d = parseDouble(t);
      return d == (int)d ? (int)d : 0;
    }
  }

  public static int parseIntSafe(String s) { return parseInt(s); }
  public static int parseIntOrZero(String s) { return parseInt(s); }

  public static long parseLong(String s)
  {
    String t = numberText(s);
    if (t == null) return 0;
    try { return Long.parseLong(t); }
    catch (NumberFormatException e)
    {
      double d = parseDouble(t);
      return d == (long)d ? (long)d : 0;
    }
  }

  public static double parseDouble(String s)
  {
    String t = numberText(s);
    if (t == null) return 0;
    try { return Double.parseDouble(t); }
    catch (NumberFormatException e) { return 0; }
  }

  public static float parseFloat(String s) { return (float)parseDouble(s); }
  public static float parseFloatSafe(String s) { return parseFloat(s); }

  /** A number that may carry grouping commas, e.g. "1,234.5"; bad text gives 0. */
  public static float parseNumber(String s)
  {
    return s == null ? 0f : parseFloat(s.replace(",", ""));
  }

  /** A money amount such as "$1,234.50" or "(12.00)" (negative); bad text gives 0. */
  public static double parseMoney(String s)
  {
    if (isBlank(s)) return 0;
    String t = s.trim();
    boolean negative = t.startsWith("(") && t.endsWith(")");
    t = t.replaceAll("[^0-9.\\-]", "");
    double d = parseDouble(t);
    return negative ? -Math.abs(d) : d;
  }

  /** A contract multiplier such as "100" or "x100"; missing or bad text gives 1. */
  public static double parseMultiplier(String s)
  {
    double d = isBlank(s) ? 0 : parseDouble(s.trim().replaceAll("^[xX*]", ""));
    return d == 0 ? 1 : d;
  }

  /** A ratio written as a decimal ("0.618"), a percentage ("61.8%") or a fraction ("5/8"). */
  public static double parseRatio(String s)
  {
    if (isBlank(s)) return 0;
    String t = s.trim();
    if (t.endsWith("%")) return parseDouble(t.substring(0, t.length() - 1)) / 100.0;
    int slash = t.indexOf('/');
    if (slash > 0)
    {
      double d = parseDouble(t.substring(slash + 1));
      return d == 0 ? 0 : parseDouble(t.substring(0, slash)) / d;
    }
    return parseDouble(t);
  }

  /** Milliseconds from text that holds them among other characters, e.g. "/Date(1600000000000)/". */
  public static long parseMillis(String s)
  {
    if (s == null) return 0;
    int i = 0, n = s.length();
    while (i < n && !Character.isDigit(s.charAt(i))) i++;
    int start = i > 0 && s.charAt(i - 1) == '-' ? i - 1 : i;
    while (i < n && Character.isDigit(s.charAt(i))) i++;
    return parseLong(s.substring(start, i));
  }

  /** The text of a selection, without a trailing description in parentheses. */
  public static String parseText(String s)
  {
    if (s == null) return null;
    int p = s.indexOf(" (");
    return (p > 0 ? s.substring(0, p) : s).trim();
  }

  /** Pairs "key=value" separated by the given character, in order. */
  public static Map<String, String> parseKeyValues(String s, char separator)
  {
    Map<String, String> map = new LinkedHashMap<>();
    for (String part : split(s, separator))
    {
      int eq = part.indexOf('=');
      if (eq < 0) { if (!isBlank(part)) map.put(part.trim(), ""); }
      else map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    return map;
  }

  /** Numbers separated by commas or blanks, e.g. a line dash "4,2"; null when there are none. */
  public static float[] toFloatArray(String s)
  {
    if (isBlank(s)) return null;
    String[] parts = s.trim().split("[,\\s]+");
    float[] f = new float[parts.length];
    for (int i = 0; i < parts.length; i++) f[i] = parseFloat(parts[i]);
    return f;
  }

  // ---------------------------------------------------------------- conversion

  public static double toDouble(Object o)
  {
    if (o instanceof Number) return ((Number)o).doubleValue();
    return o == null ? 0 : parseDouble(o.toString());
  }

  public static float toFloat(Object o)
  {
    if (o instanceof Number) return ((Number)o).floatValue();
    return o == null ? 0 : parseFloat(o.toString());
  }

  /** A number (decimals rounded to the nearest whole) or its text; anything else gives 0. */
  public static int toInt(Object o)
  {
    if (o instanceof Double || o instanceof Float) return (int)Math.round(((Number)o).doubleValue());
    if (o instanceof Number) return ((Number)o).intValue();
    return o == null ? 0 : parseInt(o.toString());
  }

  public static long toLong(Object o)
  {
    if (o instanceof Double || o instanceof Float) return Math.round(((Number)o).doubleValue());
    if (o instanceof Number) return ((Number)o).longValue();
    if (o instanceof Date) return ((Date)o).getTime();
    return o == null ? 0 : parseLong(o.toString());
  }

  public static int toInt(double d) { return (int)Math.round(d); }
  public static Integer toInteger(double d) { return toInt(d); }
  public static int roundToInt(double d) { return toInt(d); }
  public static int toIntValue(Object o) { return toInt(o); }
  public static int unbox(Integer i) { return i == null ? 0 : i; }
  public static long unboxOrZero(Number n) { return longOrZero(n); }
  public static float toFloatValue(Object o) { return toFloat(o); }
  public static float floatOrZero(Float f) { return f == null ? 0f : f; }
  public static long longValue(Long l) { return l == null ? 0L : l; }

  /** A stored number as a long: null gives 0. */
  public static long longOrZero(Number n) { return n == null ? 0L : n.longValue(); }

  /** The value's text, or "" for null. */
  public static String toText(Object o) { return o == null ? "" : o.toString(); }

  public static String toStr(Object o) { return toText(o); }
  public static String asString(Object o) { return toText(o); }
  public static String safeString(Object o) { return toText(o); }
  public static String toStringValue(Object o) { return toText(o); }
  public static String valueToString(Object o) { return toText(o); }
  public static String stringify(Object o) { return toText(o); }
  public static String toServerName(Object o) { return toText(o).trim(); }
  public static String nullToEmpty(String s) { return toText(s); }
  public static String toStringOrNull(Object o) { return o == null ? null : o.toString(); }

  /** Numbers formatted with up to the decimals they need, anything else as text. */
  public static String formatValue(Object o)
  {
    if (o instanceof Double || o instanceof Float) return formatNumber(((Number)o).doubleValue());
    return toText(o);
  }

  /** The account's text, or "" when there is none. */
  public static String accountLabel(Object account) { return toText(account); }

  /** Arrays as their elements, byte arrays in hexadecimal, anything else as its text. */
  public static String toDebugString(Object o)
  {
    if (o instanceof byte[]) return describe((byte[])o);
    if (o instanceof Object[]) return Arrays.deepToString((Object[])o);
    if (o != null && o.getClass().isArray())
      return Arrays.deepToString(new Object[] { o }).replaceAll("^\\[|\\]$", "");
    return String.valueOf(o);
  }

  /** Length and hexadecimal content of a byte array, for logging. */
  public static String describe(byte[] data)
  {
    if (data == null) return "null";
    StringBuilder sb = new StringBuilder("[").append(data.length).append(" bytes]");
    for (byte b : data) sb.append(' ').append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  /** An order reference as the text the order directory keys on, or null. */
  public static String convertReference(Object ref) { return toStringOrNull(ref); }

  // ---------------------------------------------------------------- text

  /** The text without its leading and trailing blanks; null stays null (a reader's lines end at it). */
  public static String trim(String s) { return s == null ? null : s.trim(); }
  /** As trim, but "" for null. */
  public static String trimSafe(String s) { return s == null ? "" : s.trim(); }
  public static String trimString(String s) { return trimSafe(s); }
  public static String normalize(String s) { return trimSafe(s); }
  public static String cleanString(String s) { return trimSafe(s); }

  public static String trimToNull(String s) { return isBlank(s) ? null : s.trim(); }

  /** Strips the character from both ends. */
  public static String trimChar(String s, char c)
  {
    if (s == null) return null;
    int b = 0, e = s.length();
    while (b < e && s.charAt(b) == c) b++;
    while (e > b && s.charAt(e - 1) == c) e--;
    return s.substring(b, e);
  }

  /** Strips every trailing copy of the suffix. */
  public static String trimTrailing(String s, String suffix)
  {
    if (s == null || isEmpty(suffix)) return s;
    while (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
    return s;
  }

  public static String removeSuffix(String s, String suffix)
  {
    return s != null && suffix != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
  }

  /** Replaces every occurrence (plain text, not a pattern); null text stays null. */
  public static String replace(String s, String from, String to)
  {
    if (s == null || isEmpty(from)) return s;
    return s.replace(from, to == null ? "" : to);
  }

  public static String removeAll(String s, String part) { return replace(s, part, ""); }

  /** Removes every character that appears in chars. */
  public static String stripChars(String s, String chars)
  {
    if (s == null || chars == null) return s;
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray())
      if (chars.indexOf(c) < 0) sb.append(c);
    return sb.toString();
  }

  /** Keeps letters and digits only. */
  public static String stripSpecial(String s)
  {
    return s == null ? "" : s.replaceAll("[^\\p{L}\\p{Nd}]", "");
  }

  /** A symbol in capitals without separators, e.g. "es/m4" gives "ESM4". */
  public static String normalizeSymbol(String s) { return stripSpecial(s).toUpperCase(Locale.US); }

  /** An exchange code: trimmed capitals, "" for none. */
  public static String exchangeCode(String exchange) { return trimSafe(exchange).toUpperCase(Locale.US); }
  public static String exchangeName(String exchange) { return exchangeCode(exchange); }
  public static String shortCode(String exchange) { return normalizeSymbol(exchange); }

  /** Text on one line: control characters become blanks. */
  public static String clean(String s)
  {
    return s == null ? "" : s.replaceAll("\\p{Cntrl}+", " ").trim();
  }

  /** A name without the characters that file names and keys can't hold. */
  public static String cleanName(String s)
  {
    return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|;\\p{Cntrl}]", "").trim();
  }

  public static String formatUser(String user) { return trimSafe(user); }

  /** A column name such as "execTime" as a header, "Exec Time". */
  public static String getColumnLabel(String name)
  {
    if (isEmpty(name)) return "";
    String s = name.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ');
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /** A time zone ID from a choice that may show more after the ID, e.g. "America/New_York (EST)". */
  public static String getTimeZoneId(Object choice)
  {
    String s = toText(choice).trim();
    int p = s.indexOf(' ');
    return p > 0 ? s.substring(0, p) : s;
  }

  public static String decodeId(String id)
  {
    return id == null ? null : URLDecoder.decode(id, StandardCharsets.UTF_8);
  }

  public static String encode(String s)
  {
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** The key of an ID such as "type;key": the part after the last ';'. */
  public static String toKey(String id)
  {
    if (id == null) return null;
    return id.substring(id.lastIndexOf(';') + 1);
  }

  /** A directory path typed by the user: trimmed, with '/' or '\' as this system's separator, no trailing separator; null when blank. */
  public static String normalizePath(String s)
  {
    if (isBlank(s)) return null;
    String p = s.trim().replace('/', File.separatorChar).replace('\\', File.separatorChar);
    while (p.length() > 1 && p.endsWith(File.separator)) p = p.substring(0, p.length() - 1);
    return p;
  }

  /** A path with "~" for the user's home directory and ${name} for system properties resolved. */
  public static String resolvePath(String s)
  {
    if (s == null) return null;
    String p = s.trim();
    if (p.startsWith("~")) p = System.getProperty("user.home") + p.substring(1);
    int b;
    while ((b = p.indexOf("${")) >= 0)
    {
      int e = p.indexOf('}', b);
      if (e < 0) break;
      p = p.substring(0, b) + System.getProperty(p.substring(b + 2, e), "") + p.substring(e + 1);
    }
    return p;
  }

  /** An ISO date-time such as "2020-01-17T00:00:00.000-05:00" cut to its date, "2020-01-17". */
  public static String normalizeDate(String s)
  {
    if (s == null) return null;
    String t = s.trim();
    int p = t.indexOf('T');
    return p > 0 ? t.substring(0, p) : t;
  }

  public static int indexOf(String s, String part)
  {
    return s == null || part == null ? -1 : s.indexOf(part);
  }

  public static int indexOfIgnoreCase(String s, String part)
  {
    return s == null || part == null ? -1 : s.toLowerCase(Locale.ROOT).indexOf(part.toLowerCase(Locale.ROOT));
  }

  public static boolean containsIgnoreCase(String s, String part) { return indexOfIgnoreCase(s, part) >= 0; }

  public static boolean startsWith(String s, String prefix) { return startsWith(s, prefix, false); }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase)
  {
    if (s == null || prefix == null) return false;
    return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  public static boolean startsWithIgnoreCase(String s, String prefix) { return startsWith(s, prefix, true); }

  public static int countOccurrences(String s, String part)
  {
    if (s == null || isEmpty(part)) return 0;
    int n = 0;
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) n++;
    return n;
  }

  /** The text before the first separator, or all of it when there is none. */
  public static String substringBefore(String s, String sep)
  {
    if (s == null || sep == null) return s;
    int p = s.indexOf(sep);
    return p < 0 ? s : s.substring(0, p);
  }

  public static String substringBefore(String s, char sep) { return substringBefore(s, String.valueOf(sep)); }

  /** Parts between the separators, empty parts kept; null or empty text gives an empty list. */
  public static List<String> split(String s, char sep)
  {
    List<String> parts = new ArrayList<>();
    if (s == null || s.isEmpty()) return parts;
    int b = 0;
    for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, b))
    {
      parts.add(s.substring(b, i));
      b = i + 1;
    }
    parts.add(s.substring(b));
    return parts;
  }

  public static List<String> splitToList(String s, char sep) { return split(s, sep); }

  /** Lines split at \n, \r\n or \r, blank lines dropped. */
  public static List<String> splitLines(String s)
  {
    List<String> lines = new ArrayList<>();
    if (s == null) return lines;
    for (String l : s.split("\\r\\n|\\r|\\n"))
      if (!isBlank(l)) lines.add(l);
    return lines;
  }

  /** The elements' text joined with the separator; null elements as "". */
  public static String join(Collection c, String sep)
  {
    if (c == null) return "";
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (Object o : c)
    {
      if (i++ > 0) sb.append(sep);
      sb.append(toText(o));
    }
    return sb.toString();
  }

  public static String join(double[] values, String sep)
  {
    StringBuilder sb = new StringBuilder();
    if (values != null)
      for (int i = 0; i < values.length; i++)
      {
        if (i > 0) sb.append(sep);
        sb.append(formatNumber(values[i]));
      }
    return sb.toString();
  }

  /** The value in double quotes, inner quotes doubled (CSV). */
  public static String quote(Object o)
  {
    return "\"" + toText(o).replace("\"", "\"\"") + "\"";
  }

  /** A CSV field: quoted when it holds a comma, quote or line break. */
  public static String escapeCsv(Object o)
  {
    String s = toText(o);
    if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) return quote(s);
    return s;
  }

  public static String csvEscape(Object o) { return escapeCsv(o); }

  /** The name-value pairs of a JSON object (each already "name":value text) as a modifiable list. */
  public static List<String> toJsonString(String[] nvps)
  {
    return asList(nvps);
  }

  /**
   * Replaces each placeholder with the text of the parameter at the same index. Placeholders are
   * looked for in the template only, so parameter text that looks like a placeholder stays.
   */
  public static String substitute(String template, String[] placeholders, Object[] params)
  {
    if (template == null) return null;
    StringBuilder sb = new StringBuilder(template.length() + 16);
    int i = 0, n = template.length();
    outer:
    while (i < n)
    {
      // longest placeholder first, so %10 is not read as %1 followed by 0
      int best = -1;
      for (int p = 0; p < placeholders.length; p++)
      {
        String ph = placeholders[p];
        if (ph != null && template.startsWith(ph, i) && (best < 0 || ph.length() > placeholders[best].length())) best = p;
      }
      if (best >= 0)
      {
        sb.append(best < params.length ? toText(params[best]) : placeholders[best]);
        i += placeholders[best].length();
        continue outer;
      }
      sb.append(template.charAt(i++));
    }
    return sb.toString();
  }

  public static void substitute(Writer w, String template, String[] placeholders, Object[] params) throws IOException
  {
    w.write(substitute(template, placeholders, params));
  }

  // ---------------------------------------------------------------- colors

  private static final Map<String, Color> colorCache = new java.util.HashMap<>();

  /**
   * A color written as "#RRGGBB", "#AARRGGBB", "0x..." or a decimal RGB number, or as "r,g,b" or
   * "r,g,b,a"; null when blank or not a color.
   */
  public static Color parseColor(String s)
  {
    if (isBlank(s)) return null;
    String t = s.trim();
    synchronized (colorCache)
    {
      if (colorCache.containsKey(t)) return colorCache.get(t);
    }
    Color c = null;
    try
    {
      if (t.indexOf(',') > 0)
      {
        List<String> p = split(t, ',');
        int a = p.size() > 3 ? parseInt(p.get(3)) : 255;
        c = new Color(parseInt(p.get(0)), parseInt(p.get(1)), parseInt(p.get(2)), a);
      }
      else
      {
        String hex = t.startsWith("#") ? t.substring(1) : t.startsWith("0x") || t.startsWith("0X") ? t.substring(2) : null;
        if (hex != null && hex.length() == 8) c = new Color((int)Long.parseLong(hex, 16), true);
        else if (hex != null) c = new Color(Integer.parseInt(hex, 16));
        else c = new Color(Integer.parseInt(t));
      }
    }
    catch (RuntimeException e)
    {
      logger.warning("CollectionUtil::parseColor() invalid color: " + s);
    }
    synchronized (colorCache) { colorCache.put(t, c); }
    return c;
  }

  /** The color an XML element holds as its text, or null. */
  public static Color toColor(Element e)
  {
    return e == null ? null : parseColor(e.getTextContent());
  }

  public static Color readColor(Element e) { return toColor(e); }

  // ---------------------------------------------------------------- numbers

  /** Rounds half up to the given number of decimals. */
  public static double round(double d, int decimals)
  {
    if (!isValid(d)) return d;
    return new BigDecimal(Double.toString(d)).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).doubleValue();
  }

  public static float round(float f, int decimals) { return (float)round((double)f, decimals); }
  public static double roundTo(double d, int decimals) { return round(d, decimals); }
  public static float roundTo(float f, int decimals) { return round(f, decimals); }
  public static float roundDigits(float f, int decimals) { return round(f, decimals); }

  /** Rounds to the nearest multiple of the increment (0 leaves the value). */
  public static double roundTo(double d, double increment)
  {
    if (increment == 0 || !isValid(d)) return d;
    return round(Math.round(d / increment) * increment, 10);
  }

  public static double roundToIncrement(double d, double increment) { return roundTo(d, increment); }
  public static double roundToTick(double d, double tick) { return roundTo(d, tick); }
  public static double toPrice(double d, double tick) { return roundTo(d, tick); }

  /** The step nearest to the value. */
  public static double roundToStep(double d, double[] steps)
  {
    if (steps == null || steps.length == 0) return d;
    double best = steps[0];
    for (double s : steps)
      if (Math.abs(s - d) < Math.abs(best - d)) best = s;
    return best;
  }

  /** An angle in degrees snapped to the nearest step, comparing around the circle. */
  public static double snapAngle(double angle, double[] steps)
  {
    if (steps == null || steps.length == 0) return angle;
    double a = ((angle % 360) + 360) % 360;
    double best = steps[0], bestDist = Double.MAX_VALUE;
    for (double s : steps)
    {
      double dist = Math.abs(a - (((s % 360) + 360) % 360));
      dist = Math.min(dist, 360 - dist);
      if (dist < bestDist) { bestDist = dist; best = s; }
    }
    return best;
  }

  /** A large number rounded to three significant digits, e.g. 123456789 gives 123000000. */
  public static double roundNumber(Double d)
  {
    if (d == null || !isValid(d) || d == 0) return d == null ? 0 : d;
    return new BigDecimal(d).round(new java.math.MathContext(3, RoundingMode.HALF_UP)).doubleValue();
  }

  /** The number of decimals the value shows, e.g. 0.25 gives 2 and 5 gives 0. */
  public static int countDecimals(double d)
  {
    if (!isValid(d)) return 0;
    BigDecimal b = new BigDecimal(Double.toString(d)).stripTrailingZeros();
    return Math.max(0, b.scale());
  }

  public static int getPrecision(double d) { return countDecimals(d); }

  /** The combined risk of rules scored together: the chance that any one of them fails. */
  public static double combine(double[] risks)
  {
    double keep = 1;
    if (risks != null)
      for (double r : risks) keep *= 1 - r;
    return 1 - keep;
  }

  /** The distance between the two values, 0 when either is not a number. */
  public static double safeDiff(double a, double b)
  {
    return isValid(a) && isValid(b) ? Math.abs(a - b) : 0;
  }

  public static double max(double... values)
  {
    double m = Double.NEGATIVE_INFINITY;
    for (double v : values) m = Math.max(m, v);
    return m;
  }

  public static double min(double... values)
  {
    double m = Double.POSITIVE_INFINITY;
    for (double v : values) m = Math.min(m, v);
    return m;
  }

  public static double minOf(double... values) { return min(values); }
  public static int maxOf(int a, int b) { return Math.max(a, b); }
  public static int minOf(int a, int b) { return Math.min(a, b); }

  public static int randomInt(int min, int max)
  {
    if (max <= min) return min;
    return ThreadLocalRandom.current().nextInt(min, max + 1);
  }

  public static boolean randomChance(double probability)
  {
    return ThreadLocalRandom.current().nextDouble() < probability;
  }

  public static Object randomElement(List list)
  {
    return isEmpty(list) ? null : list.get(ThreadLocalRandom.current().nextInt(list.size()));
  }

  public static String randomId() { return UUID.randomUUID().toString(); }
  public static String newId() { return randomId(); }

  // ---------------------------------------------------------------- number formatting (US digits, no grouping)

  private static String format(double d, int minDecimals, int maxDecimals)
  {
    if (!isValid(d)) return Double.toString(d);
    DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    f.setRoundingMode(RoundingMode.HALF_UP);
    f.setMinimumFractionDigits(Math.max(0, minDecimals));
    f.setMaximumFractionDigits(Math.max(0, maxDecimals));
    String s = f.format(d);
    // a negative value that rounds to zero shows as zero, not "-0.00"
    return s.matches("-0(\\.0*)?") ? s.substring(1) : s;
  }

  /** Exactly the given number of decimals. */
  public static String formatFixed(double d, int decimals) { return format(d, decimals, decimals); }
  public static String format(double d, int decimals) { return formatFixed(d, decimals); }
  public static String formatDecimal(double d, int decimals) { return formatFixed(d, decimals); }
  public static String formatDouble(double d, int decimals) { return formatFixed(d, decimals); }
  public static String formatNumber(double d, int decimals) { return formatFixed(d, decimals); }
  public static String formatRatio(double d, int decimals) { return formatFixed(d, decimals); }

  public static String formatNumber(Double d, int decimals) { return d == null ? "" : formatFixed(d, decimals); }

  /** Up to the given number of decimals, trailing zeros dropped. */
  public static String formatMaxDecimals(double d, int decimals) { return format(d, 0, decimals); }

  /** As many decimals as the value needs (up to 10). */
  public static String formatNumber(double d) { return format(d, 0, 10); }
  public static String formatDouble(double d) { return formatNumber(d); }

  /** A fraction as a percentage, e.g. 0.1234 with 2 decimals gives "12.34%". */
  public static String formatPercent(double fraction, int decimals) { return formatFixed(fraction * 100.0, decimals) + "%"; }

  /** An amount with the currency's symbol, e.g. "$1,234.50" or "-€12.00". */
  public static String formatCurrency(double amount, String currency)
  {
    String symbol = "$";
    int decimals = 2;
    if (!isBlank(currency))
    {
      try
      {
        Currency c = Currency.getInstance(currency.trim().toUpperCase(Locale.US));
        symbol = c.getSymbol(Locale.US);
        decimals = Math.max(0, c.getDefaultFractionDigits());
      }
      catch (IllegalArgumentException e) { symbol = currency.trim() + " "; }
    }
    DecimalFormat f = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
    f.setRoundingMode(RoundingMode.HALF_UP);
    f.setMinimumFractionDigits(decimals);
    f.setMaximumFractionDigits(decimals);
    return (amount < 0 && f.format(-amount).matches(".*[1-9].*") ? "-" : "") + symbol + f.format(Math.abs(amount));
  }

  // ---------------------------------------------------------------- time zones and dates

  /** The time zone dates are shown in: the JVM's default (-Duser.timezone) when the program starts. */
  public static final TimeZone TIME_ZONE = TimeZone.getDefault();
  public static final TimeZone timeZone = TIME_ZONE;
  public static final TimeZone DEFAULT_TIMEZONE = TIME_ZONE;
  public static final TimeZone DATE_TIMEZONE = TIME_ZONE;
  public static final TimeZone DATETIME_TIMEZONE = TIME_ZONE;
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
  public static final TimeZone UTC_ZONE = UTC;
  public static final TimeZone utcTimeZone = UTC;
  public static final TimeZone easternTimeZone = TimeZone.getTimeZone("America/New_York");

  private static final long MINUTE = 60000L, DAY = 86400000L;

  private static TimeZone zone(TimeZone tz) { return tz == null ? TIME_ZONE : tz; }

  public static Calendar newCalendar(TimeZone tz)
  {
    return Calendar.getInstance(zone(tz), Locale.US);
  }

  private static Calendar calendar(long time, TimeZone tz)
  {
    Calendar cal = newCalendar(tz);
    cal.setTimeInMillis(time);
    return cal;
  }

  private static Calendar calendar(Date date)
  {
    return calendar(date == null ? System.currentTimeMillis() : date.getTime(), TIME_ZONE);
  }

  public static long currentTime() { return System.currentTimeMillis(); }
  public static long systemMillis() { return currentTime(); }

  /** Midnight at the start of the day holding the time, in the zone. */
  public static long getStartOfDay(long time, TimeZone tz)
  {
    Calendar cal = calendar(time, tz);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  public static long getStartOfDay(long time) { return getStartOfDay(time, TIME_ZONE); }
  public static long startOfDay(long time) { return getStartOfDay(time); }
  public static long getDayStart(long time) { return getStartOfDay(time); }
  public static long dayStart(long time) { return getStartOfDay(time); }
  public static long dayOf(long time) { return getStartOfDay(time); }
  public static long truncateToDay(long time) { return getStartOfDay(time); }
  public static long todayMillis(long time) { return getStartOfDay(time); }
  public static long startOfDayMillis(long time) { return getStartOfDay(time); }
  public static long dateKey(long time) { return getStartOfDay(time); }

  public static long getMidnight() { return getStartOfDay(System.currentTimeMillis()); }

  /** The start of today: times at or after it are today's. */
  public static long getCutoffTime() { return getMidnight(); }

  /** The last millisecond of the day holding the time. */
  public static long endOfDay(long time, TimeZone tz) { return nextDay(time, tz) - 1; }
  public static long endOfDay(long time) { return endOfDay(time, TIME_ZONE); }

  /** Midnight starting the next day (a calendar day, so DST changes are kept). */
  public static long nextDay(long time, TimeZone tz)
  {
    Calendar cal = calendar(getStartOfDay(time, tz), tz);
    cal.add(Calendar.DAY_OF_MONTH, 1);
    return cal.getTimeInMillis();
  }

  /** Midnight starting the week (Sunday) that holds the time. */
  public static long getStartOfWeek(long time)
  {
    Calendar cal = calendar(getStartOfDay(time), TIME_ZONE);
    cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));
    return cal.getTimeInMillis();
  }

  public static long weekStart(long time) { return getStartOfWeek(time); }

  public static long getStartOfMonth(long time)
  {
    Calendar cal = calendar(getStartOfDay(time), TIME_ZONE);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    return cal.getTimeInMillis();
  }

  public static long monthStart(long time) { return getStartOfMonth(time); }

  public static long getStartOfYear(long time)
  {
    Calendar cal = calendar(getStartOfDay(time), TIME_ZONE);
    cal.set(Calendar.DAY_OF_YEAR, 1);
    return cal.getTimeInMillis();
  }

  /** The start of the hour holding the time (in the zone, for zones with half-hour offsets). */
  public static long startOfHour(long time)
  {
    Calendar cal = calendar(time, TIME_ZONE);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  public static long floorToMinute(long time) { return Math.floorDiv(time, MINUTE) * MINUTE; }
  public static long startOfMinute(long time) { return floorToMinute(time); }
  public static long toBarTime(long time) { return floorToMinute(time); }
  public static long alignDown(long time) { return floorToMinute(time); }
  public static long normalizeStart(long time) { return floorToMinute(time); }
  public static long ceilToMinute(long time) { return -Math.floorDiv(-time, MINUTE) * MINUTE; }
  public static long normalizeEnd(long time) { return ceilToMinute(time); }
  public static long roundToMinute(long time) { return floorToMinute(time + MINUTE / 2); }

  /** The next five-minute mark at or after the time. */
  public static long nextFiveMinutes(long time) { return -Math.floorDiv(-time, 5 * MINUTE) * 5 * MINUTE; }

  /** The time to the nearest second. */
  public static long roundTime(long time) { return Math.floorDiv(time + 500, 1000L) * 1000L; }

  /** The time cut to whole seconds. */
  public static long truncateTime(long time) { return Math.floorDiv(time, 1000L) * 1000L; }
  public static long timeKey(long time) { return truncateTime(time); }

  public static long toTime(Object o)
  {
    if (o instanceof Date) return ((Date)o).getTime();
    return toLong(o);
  }

  /** The latest end time a history request may ask for: now. */
  public static long getMaxEndTime() { return System.currentTimeMillis(); }

  /**
   * Minus the zone's offset: added to a duration, formatting the sum as a time of day in the zone
   * shows the duration itself.
   */
  public static long getTimeOffset() { return -TIME_ZONE.getOffset(0L); }

  /**
   * A time whose wall clock was given in UTC (e.g. a daily bar stamped at UTC midnight) moved to the
   * same wall clock in the zone.
   */
  public static long convertTimeZone(long time, TimeZone tz)
  {
    return time - zone(tz).getOffset(time - zone(tz).getRawOffset());
  }

  public static long toLocalTime(long time) { return convertTimeZone(time, TIME_ZONE); }

  /** A date from day, zero-based month and year, at midnight in the zone. */
  public static Date makeDate(int day, int month, int year)
  {
    Calendar cal = newCalendar(TIME_ZONE);
    cal.clear();
    cal.set(year, month, day);
    return cal.getTime();
  }

  /** The same calendar day as the date (read in the zone dates are shown in) at midnight in tz. */
  public static long toEpochMillis(Date date, TimeZone tz)
  {
    Calendar src = calendar(date);
    Calendar cal = newCalendar(tz);
    cal.clear();
    cal.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DAY_OF_MONTH));
    return cal.getTimeInMillis();
  }

  /** A date from a Date, a LocalDate (midnight in the zone), a time in milliseconds or its text; otherwise null. */
  public static Date toDate(Object o)
  {
    if (o instanceof Date) return (Date)o;
    if (o instanceof LocalDate) return Date.from(((LocalDate)o).atStartOfDay(TIME_ZONE.toZoneId()).toInstant());
    if (o instanceof Number || isNumber(o)) return new Date(toLong(o));
    return null;
  }

  public static LocalDate toLocalDate(Date d)
  {
    return d == null ? null : d.toInstant().atZone(TIME_ZONE.toZoneId()).toLocalDate();
  }

  public static int getYear(Date d) { return calendar(d).get(Calendar.YEAR); }
  public static int yearOf(Date d) { return getYear(d); }

  /** The zero-based month (January is 0). */
  public static int getMonth(Date d) { return calendar(d).get(Calendar.MONTH); }
  public static int monthOf(Date d) { return getMonth(d); }
  public static int dayOfMonth(Date d) { return calendar(d).get(Calendar.DAY_OF_MONTH); }
  public static int toYear(long time) { return calendar(time, TIME_ZONE).get(Calendar.YEAR); }

  /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
  public static int getDayOfWeek(long time, TimeZone tz) { return calendar(time, tz).get(Calendar.DAY_OF_WEEK); }
  public static int getDayOfWeek(long time) { return getDayOfWeek(time, TIME_ZONE); }
  public static int dayOfWeek(long time, TimeZone tz) { return getDayOfWeek(time, tz); }
  public static int dayOfWeek(TimeZone tz, long time) { return getDayOfWeek(time, tz); }

  /** Text in the pattern (read in the zone dates are shown in); null when blank. Text that is not a date throws. */
  public static Date parseDate(String s, String pattern) throws java.text.ParseException
  {
    if (isBlank(s)) return null;
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(TIME_ZONE);
    return f.parse(s.trim());
  }

  /** The time in the pattern, in the zone (the zone dates are shown in when null). */
  public static String formatDate(long time, String pattern, TimeZone tz)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(zone(tz));
    return f.format(new Date(time));
  }

  public static String formatDate(long time, String pattern) { return formatDate(time, pattern, TIME_ZONE); }

  /** yyyy-MM-dd */
  public static String formatDate(long time, TimeZone tz) { return formatDate(time, "yyyy-MM-dd", tz); }
  public static String formatDate(long time) { return formatDate(time, TIME_ZONE); }
  public static String formatDate(Date d) { return d == null ? "" : formatDate(d.getTime()); }
  public static String formatDate(Date d, String pattern) { return d == null ? "" : formatDate(d.getTime(), pattern); }
  public static String toDateString(long time) { return formatDate(time); }

  /** yyyy-MM-dd HH:mm:ss */
  public static String formatDateTime(long time, TimeZone tz) { return formatDate(time, "yyyy-MM-dd HH:mm:ss", tz); }
  public static String formatDateTime(long time) { return formatDateTime(time, TIME_ZONE); }

  /** HH:mm:ss */
  public static String formatTime(long time) { return formatDate(time, "HH:mm:ss", TIME_ZONE); }

  /** HH:mm:ss.SSS */
  public static String formatTimeMillis(long time) { return formatDate(time, "HH:mm:ss.SSS", TIME_ZONE); }

  /** yyyy-MM-dd HH:mm:ss.SSS */
  public static String formatTimestamp(long time) { return formatDate(time, "yyyy-MM-dd HH:mm:ss.SSS", TIME_ZONE); }
  public static String timestampString() { return formatTimestamp(System.currentTimeMillis()); }

  // ---------------------------------------------------------------- lists

  /** A new modifiable list of the values. */
  @SafeVarargs
  public static <T> List<T> asList(T... values)
  {
    List<T> l = new ArrayList<>();
    if (values != null) l.addAll(Arrays.asList(values));
    return l;
  }

  @SafeVarargs public static <T> List<T> toList(T... values) { return asList(values); }
  @SafeVarargs public static <T> List<T> listOf(T... values) { return asList(values); }
  @SafeVarargs public static <T> List<T> list(T... values) { return asList(values); }
  @SafeVarargs public static <T> List<T> newList(T... values) { return asList(values); }
  @SafeVarargs public static <T> List<T> newArrayList(T... values) { return asList(values); }
  public static <T> List<T> singletonList(T value) { return asList(value); }

  @SafeVarargs
  public static <T> void addAll(Collection<? super T> c, T... values)
  {
    if (c != null && values != null) c.addAll(Arrays.asList(values));
  }

  /** A new list of the elements from index from (inclusive) to to (exclusive), clamped to the list. */
  public static <T> List<T> subList(List<T> list, int from, int to)
  {
    if (list == null) return new ArrayList<>();
    int b = Math.max(0, from), e = Math.min(list.size(), to);
    return b >= e ? new ArrayList<>() : new ArrayList<>(list.subList(b, e));
  }

  /** A new list of the elements from index from to index to, both inclusive, clamped to the list. */
  public static <T> List<T> slice(List<T> list, int from, int to) { return subList(list, from, to + 1); }

  public static Object last(List list) { return isEmpty(list) ? null : list.get(list.size() - 1); }

  /** The list's elements from last to first, without copying. */
  public static <T> Iterable<T> reversed(List<T> list)
  {
    return (Iterable<T>)new ReversedList(list == null ? Collections.emptyList() : list);
  }

  /** A collection, an array or a single value as something a for loop can walk; null walks nothing. */
  public static Iterable iterable(Object o)
  {
    if (o == null) return Collections.emptyList();
    if (o instanceof Iterable) return (Iterable)o;
    if (o instanceof Object[]) return Arrays.asList((Object[])o);
    if (o instanceof Iterator) return () -> (Iterator)o;
    return Collections.singletonList(o);
  }

  public static void removeNulls(Collection c)
  {
    if (c != null) c.removeIf(o -> o == null);
  }

  /** Sorts in natural order; null elements last. */
  public static void sort(List list)
  {
    if (list != null) list.sort((a, b) -> a == null ? (b == null ? 0 : 1) : b == null ? -1 : ((Comparable)a).compareTo(b));
  }

  public static void sortList(List list) { sort(list); }
  public static void sortAscending(List list) { sort(list); }

  /** Moves the item one place towards the start; false when it is missing or first. */
  public static boolean moveUp(List list, Object item)
  {
    int i = list == null ? -1 : list.indexOf(item);
    if (i <= 0) return false;
    Collections.swap(list, i, i - 1);
    return true;
  }

  /** Moves the item one place towards the end; false when it is missing or last. */
  public static boolean moveDown(List list, Object item)
  {
    int i = list == null ? -1 : list.indexOf(item);
    if (i < 0 || i >= list.size() - 1) return false;
    Collections.swap(list, i, i + 1);
    return true;
  }

  /** Moves the selected items one place up together; false when none can move. */
  public static boolean moveUp(List list, List selected)
  {
    if (list == null || isEmpty(selected)) return false;
    boolean moved = false;
    for (int i = 1; i < list.size(); i++)
      if (selected.contains(list.get(i)) && !selected.contains(list.get(i - 1)))
      {
        Collections.swap(list, i, i - 1);
        moved = true;
      }
    return moved;
  }

  /** Moves the selected items one place down together; false when none can move. */
  public static boolean moveDown(List list, List selected)
  {
    if (list == null || isEmpty(selected)) return false;
    boolean moved = false;
    for (int i = list.size() - 2; i >= 0; i--)
      if (selected.contains(list.get(i)) && !selected.contains(list.get(i + 1)))
      {
        Collections.swap(list, i, i + 1);
        moved = true;
      }
    return moved;
  }

  /** The smallest rectangle holding both; either may be null. */
  public static Rectangle union(Rectangle a, Rectangle b)
  {
    if (a == null) return b == null ? null : new Rectangle(b);
    if (b == null) return new Rectangle(a);
    return a.union(b);
  }

  // ---------------------------------------------------------------- bundles

  public static ResourceBundle loadBundle(String name, Locale locale, ClassLoader loader)
  {
    return ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale,
        loader == null ? CollectionUtil.class.getClassLoader() : loader);
  }

  // ---------------------------------------------------------------- files

  /** The file's bytes; null when it is missing or can't be read. */
  public static byte[] readBytes(File f)
  {
    if (f == null || !f.isFile()) return null;
    try
    {
      return Files.readAllBytes(f.toPath());
    }
    catch (IOException e)
    {
      logger.warning("CollectionUtil::readBytes() " + f + " " + e);
      return null;
    }
  }

  /** The file's text (UTF-8); null when it is missing or can't be read. */
  public static String readFile(File f)
  {
    byte[] b = readBytes(f);
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  public static String readText(File f) { return readFile(f); }
  public static String readFileText(File f) { return readFile(f); }

  /** Writes the text (UTF-8), creating the parent directories; false when it can't. */
  public static boolean writeFile(File f, String text)
  {
    try
    {
      if (f.getParentFile() != null) f.getParentFile().mkdirs();
      Files.write(f.toPath(), toText(text).getBytes(StandardCharsets.UTF_8));
      return true;
    }
    catch (IOException e)
    {
      logger.warning(CommonMessages.writeFileError.format(CommonContext.getLocale(), f) + " " + e);
      return false;
    }
  }

  public static boolean writeText(File f, String text) { return writeFile(f, text); }
  public static boolean saveFile(File f, String text) { return writeFile(f, text); }

  public static void copyFile(File from, File to) throws IOException
  {
    if (to.getParentFile() != null) to.getParentFile().mkdirs();
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
  }

  /** Copies the directory with everything below it. */
  public static void copyDir(File from, File to) throws IOException
  {
    to.mkdirs();
    File[] files = from.listFiles();
    if (files == null) return;
    for (File f : files)
    {
      if (f.isDirectory()) copyDir(f, new File(to, f.getName()));
      else copyFile(f, new File(to, f.getName()));
    }
  }

  /** Deletes everything inside the directory, keeping the directory. */
  public static void clearDir(File dir)
  {
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) return;
    for (File f : files) deleteDir(f);
  }

  /** Deletes the file, or the directory with everything below it; false when something remains. */
  public static boolean deleteDir(File f)
  {
    if (f == null || !f.exists()) return true;
    if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) clearDir(f);
    return f.delete();
  }

  public static boolean deleteDirectory(File f) { return deleteDir(f); }
  public static boolean deleteRecursive(File f) { return deleteDir(f); }

  /** The files in the directory (and below it when recursive), directories left out. */
  public static List<File> listFiles(File dir, boolean recursive)
  {
    List<File> list = new ArrayList<>();
    File[] files = dir == null ? null : dir.listFiles();
    if (files == null) return list;
    Arrays.sort(files);
    for (File f : files)
    {
      if (f.isDirectory()) { if (recursive) list.addAll(listFiles(f, true)); }
      else list.add(f);
    }
    return list;
  }

  /** The bytes the file, or the directory with everything below it, takes. */
  public static long getSize(File f)
  {
    if (f == null || !f.exists()) return 0;
    if (!f.isDirectory()) return f.length();
    long size = 0;
    File[] files = f.listFiles();
    if (files != null) for (File c : files) size += getSize(c);
    return size;
  }

  /** The latest modification time of the file, or of anything below the directory. */
  public static long lastModified(File f)
  {
    if (f == null || !f.exists()) return 0;
    long t = f.lastModified();
    File[] files = f.isDirectory() ? f.listFiles() : null;
    if (files != null) for (File c : files) t = Math.max(t, lastModified(c));
    return t;
  }

  /**
   * Extracts the zip file into the directory; entries that would land outside it are skipped. A file
   * with no entry (no zip at all: ZipInputStream reads it as an empty archive) throws a ZipException.
   */
  public static void unzip(File zip, File dir) throws IOException
  {
    String root = dir.getCanonicalPath() + File.separator;
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath())))
    {
      ZipEntry e = in.getNextEntry();
      if (e == null) throw new java.util.zip.ZipException("no zip entry in " + zip);
      for (; e != null; e = in.getNextEntry())
      {
        File out = new File(dir, e.getName());
        if (!out.getCanonicalPath().startsWith(root)) continue;
        if (e.isDirectory()) { out.mkdirs(); continue; }
        out.getParentFile().mkdirs();
        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Opens the file or folder with the desktop's application for it, on a task thread: on Linux the
   * desktop call blocks when made on the JavaFX thread.
   */
  public static void openFile(File f)
  {
    CommonContext.addTask(() ->
    {
      try
      {
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(f);
        else logger.warning("CollectionUtil::openFile() no desktop to open " + f);
      }
      catch (Exception e)
      {
        logger.warning("CollectionUtil::openFile() " + f + " " + e.getMessage());
      }
    });
  }

  /** Plays the sound file in the background. */
  public static void playSound(File f)
  {
    if (f == null) return;
    Thread t = new Thread(() ->
    {
      try (javax.sound.sampled.AudioInputStream in = AudioSystem.getAudioInputStream(f))
      {
        Clip clip = AudioSystem.getClip();
        clip.open(in);
        clip.start();
        Thread.sleep(Math.max(0, clip.getMicrosecondLength() / 1000) + 100);
        clip.close();
      }
      catch (Exception e)
      {
        logger.warning(ErrorMessages.E_PLAY_SOUND.format(CommonContext.getLocale(), f.getName()) + " " + e.getMessage());
      }
    }, "PlaySound");
    t.setDaemon(true);
    t.start();
  }

  // ---------------------------------------------------------------- compression (zlib)

  public static byte[] compress(byte[] data)
  {
    if (data == null) return null;
    Deflater d = new Deflater();
    d.setInput(data);
    d.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
    byte[] buf = new byte[8192];
    while (!d.finished()) out.write(buf, 0, d.deflate(buf));
    d.end();
    return out.toByteArray();
  }

  public static byte[] deflate(byte[] data) { return compress(data); }

  /** The data compress made; null when it is not zlib data. */
  public static byte[] decompress(byte[] data)
  {
    if (data == null) return null;
    Inflater inf = new Inflater();
    inf.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
    byte[] buf = new byte[8192];
    try
    {
      while (!inf.finished())
      {
        int n = inf.inflate(buf);
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) return null;
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
    catch (DataFormatException e)
    {
      logger.warning("CollectionUtil::decompress() " + e.getMessage());
      return null;
    }
    finally
    {
      inf.end();
    }
  }

  // ---------------------------------------------------------------- reflection

  /** The declared field of the object's class or a superclass, made accessible; null when missing. */
  public static Field findField(Object o, String name)
  {
    for (Class c = o instanceof Class ? (Class)o : o == null ? null : o.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (Exception e) { }
    }
    return null;
  }

  /**
   * A handle on the method of the object's class (or the class given) or a superclass with the
   * parameter types; an instance method's handle takes the receiver first. Null when missing or
   * not accessible.
   */
  public static MethodHandle findMethod(Object o, String name, Class... types)
  {
    for (Class c = o instanceof Class ? (Class)o : o == null ? null : o.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
      }
      catch (Exception e) { }
    }
    return null;
  }

  /**
   * Calls the handle with no arguments, then calls the named one-argument method (or its setter,
   * "set" + name) on what it returned; null when either is missing or fails.
   */
  public static Object invokeMethod(MethodHandle target, String name, Object arg)
  {
    if (target == null) return null;
    try
    {
      Object o = target.invoke();
      if (o == null) return null;
      for (Method m : o.getClass().getMethods())
        if ((m.getName().equals(name) || m.getName().equalsIgnoreCase("set" + name)) && m.getParameterCount() == 1 && (arg == null || box(m.getParameterTypes()[0]).isInstance(arg)))
          return m.invoke(o, arg);
    }
    catch (Throwable t)
    {
      logger.warning("CollectionUtil::invokeMethod() " + name + " " + t);
    }
    return null;
  }

  private static Class box(Class c)
  {
    if (!c.isPrimitive()) return c;
    if (c == int.class) return Integer.class;
    if (c == long.class) return Long.class;
    if (c == boolean.class) return Boolean.class;
    if (c == double.class) return Double.class;
    if (c == float.class) return Float.class;
    return c;
  }
}
