package com.melsanex.platform.common;

import action.ActionItem;
import app.chart.Chart;
import app.columns.Column;
import app.search.SearchOptions;
import app.search.SymbolSearchDialog;
import app.ui.fonts.UIUtil;
import app.window.ChartHost;
import app.window.DecoratedStage;
import app.window.DialogHelper;
import app.window.LinkedWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.NameValuePair;
import com.melsanex.common.Enums.Orientation;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressListener;

import java.awt.geom.Path2D;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.w3c.dom.Element;

/**
 * Helpers shared by the charts, panels and services: bar sizes (parsing, checking, resampling),
 * the text formats of prices, quantities, amounts and times, the open windows and charts, and the
 * set-up of price spinners.
 */
public class BarSizeUtil
{
  //**************************************************************************
  // Bar sizes
  //**************************************************************************

  /** A usable bar size: known type and a positive interval. */
  public static boolean isValid(BarSize size)
  {
    return size != null && size.getType() != null && size.getInterval() > 0 && (!size.isFixedSize() || size.getSizeMillis() > 0);
  }

  public static boolean isSupported(BarSize size) { return isValid(size); }

  /** The bar size itself when it is valid, else the default of 15 minutes. */
  public static BarSize getSupportedBarSize(BarSize size) { return isValid(size) ? size : BarSize.getBarSize(15); }

  /**
   * Reads a bar size from text in the form BarSize.getName writes ("5 min", "1 day", "500 tick",
   * "10 renko", "3 hybrid renko 8"), or a plain number of minutes. Null when the text is not a bar
   * size.
   */
  public static BarSize parseBarSize(String text)
  {
    if (CollectionUtil.isBlank(text)) return null;
    String[] parts = text.trim().toLowerCase().split("\\s+");
    try {
      int interval = Integer.parseInt(parts[0]);
      if (interval <= 0) return null;
      if (parts.length == 1) return BarSize.getBarSize(interval);
      String unit = parts[1];
      IntervalType it = null;
      if (unit.startsWith("sec")) it = IntervalType.SECOND;
      else if (unit.startsWith("min")) it = IntervalType.MINUTE;
      else if (unit.startsWith("hour")) it = IntervalType.HOUR;
      else if (unit.startsWith("day")) it = IntervalType.DAY;
      else if (unit.startsWith("week")) it = IntervalType.WEEK;
      else if (unit.startsWith("month")) it = IntervalType.MONTH;
      if (it != null) {
        boolean ofa = parts.length > 2 && parts[2].equals("ofa");
        return BarSize.getBarSize(ofa ? BarSizeType.OFA_LINEAR : BarSizeType.LINEAR, it, interval);
      }
      // The type name runs until the first number after it: the reverse, then the source interval
      int i = 1;
      StringBuilder type = new StringBuilder();
      while (i < parts.length && !parts[i].matches("\\d+")) type.append(type.length() == 0 ? "" : "_").append(parts[i++]);
      BarSizeType bt = BarSizeType.valueOf(type.toString().toUpperCase());
      int reverse = i < parts.length ? Integer.parseInt(parts[i++]) : 0;
      int source = i < parts.length ? Integer.parseInt(parts[i]) : 0;
      return BarSize.getBarSize(bt, interval, reverse, source);
    }
    catch (RuntimeException e) { return null; }
  }

  /** A bar size element: attributes type, interval, reverse and source, or the size as its text. */
  public static BarSize fromXml(Element e)
  {
    if (e == null) return null;
    String type = e.getAttribute("type");
    if (CollectionUtil.isBlank(type)) return parseBarSize(XmlUtil.getText(e));
    try {
      return BarSize.getBarSize(BarSizeType.valueOf(type), CollectionUtil.toInt(e.getAttribute("interval")),
          CollectionUtil.toInt(e.getAttribute("reverse")), CollectionUtil.toInt(e.getAttribute("source")));
    }
    catch (RuntimeException ex) { return null; }
  }

  public static BarSize parseBarSize(Element e) { return fromXml(e); }

  /** A bar size in minutes the instrument's data can be built in: at least one minute. */
  public static int adjustBarSize(int minutes, MWInstrument instrument) { return Math.max(1, minutes); }
  public static int normalizeSize(int minutes, MWInstrument instrument) { return adjustBarSize(minutes, instrument); }

  /** The minutes of the instrument's trading day (24 hours when it trades around the clock). */
  public static int getSessionMinutes(MWInstrument instrument, boolean regularOnly)
  {
    TradingHours th = getTradingHours(instrument);
    long now = System.currentTimeMillis();
    long start = th.getStartOfDay(now, !regularOnly), end = th.getEndOfDay(now, !regularOnly);
    int minutes = (int)((end - start) / 60000L);
    return minutes <= 0 ? 1440 : minutes;
  }

  public static TradingHours getTradingHours(MWInstrument instrument)
  {
    TradingHours th = instrument == null ? null : instrument.getTradingHours();
    return th == null ? TradingHours.DEFAULT : th;
  }

  /**
   * The smallest time bar size (from the selectors) at which the span fits the plot width with bars
   * at least minBarWidth pixels wide.
   */
  public static BarSize calcBarSize(MWInstrument instrument, long start, long end, int plotWidth, int minBarWidth, boolean regularHours)
  {
    int bars = Math.max(1, plotWidth / Math.max(1, minBarWidth));
    long span = Math.max(60000L, end - start);
    if (regularHours && instrument != null) span = span * getSessionMinutes(instrument, true) / 1440;
    long perBar = span / bars;
    BarSize best = null;
    for (BarSize size : AppSettings.getBarSizes(instrument)) {
      if (!size.isLinear()) continue;
      if (size.getSizeMillis() >= perBar && (best == null || size.getSizeMillis() < best.getSizeMillis())) best = size;
    }
    return best != null ? best : BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1);
  }

  /** The start of the bar of this size that holds the time; bars are counted from midnight UTC. */
  public static long computeBarStart(List bars, BarSize size, long time, Object sessionInfo)
  {
    if (!isValid(size) || !size.isFixedSize()) return time;
    long ms = size.getSizeMillis();
    if (bars != null) {
      int i = findBarIndex(bars, time);
      if (i >= 0) {
        Bar b = (Bar) bars.get(i);
        if (time < b.getStartTime() + ms) return b.getStartTime();
      }
    }
    return time - Math.floorMod(time, ms);
  }

  /** The index of the last bar starting at or before the time, or -1; the bars are in time order. */
  public static int findBarIndex(List bars, long time)
  {
    if (bars == null || bars.isEmpty()) return -1;
    int lo = 0, hi = bars.size() - 1, found = -1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      if (((Bar) bars.get(mid)).getStartTime() <= time) { found = mid; lo = mid + 1; }
      else hi = mid - 1;
    }
    return found;
  }

  /**
   * Joins bars of sourceMinutes into bars of targetMinutes, counted from midnight in the
   * instrument's time zone, weeks from Monday and months (43200) from the month's first day: open of the first, close of the last, the extremes and the summed
   * volume. With regularOnly, bars outside the instrument's regular hours are left out.
   */
  public static List<Bar> aggregate(List bars, int sourceMinutes, int targetMinutes, boolean regularOnly, MWInstrument instrument)
  {
    List<Bar> result = new ArrayList<>();
    if (bars == null || bars.isEmpty()) return result;
    if (targetMinutes <= sourceMinutes) { result.addAll(bars); return result; }
    BarSize size = BarSize.getBarSize(targetMinutes);
    long ms = targetMinutes * 60000L;
    TimeZone tz = instrument == null || instrument.getTimeZone() == null ? TimeZone.getDefault() : instrument.getTimeZone();
    Bar current = null;
    for (Bar b : (List<Bar>) bars) {
      if (regularOnly && instrument != null && !getTradingHours(instrument).isInside(b.getStartTime(), false)) continue;
      long start;
      if (targetMinutes % 43200 == 0) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(b.getStartTime());
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / (targetMinutes / 43200) * (targetMinutes / 43200), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        start = c.getTimeInMillis();
      }
      else {
        long offset = tz.getOffset(b.getStartTime());
        // 1970-01-01 was a Thursday: weeks are counted from Monday 1970-01-05
        start = b.getStartTime() - Math.floorMod(b.getStartTime() + offset - (ms % 604800000L == 0 ? 345600000L : 0), ms);
      }
      if (current == null || current.getStartTime() != start) {
        current = new Bar(size, start);
        current.setOpen(b.getOpen()); current.setHigh(b.getHigh()); current.setLow(b.getLow());
        result.add(current);
      }
      current.setHigh(Math.max(current.getHigh(), b.getHigh()));
      current.setLow(Math.min(current.getLow(), b.getLow()));
      current.setClose(b.getClose());
      current.setVolume(current.getVolume() + b.getVolume());
    }
    return result;
  }

  public static List<Bar> resampleBars(List bars, int sourceMinutes, int targetMinutes, boolean regularOnly, MWInstrument instrument)
  {
    return aggregate(bars, sourceMinutes, targetMinutes, regularOnly, instrument);
  }

  //**************************************************************************
  // Text
  //**************************************************************************

  public static String localize(String key, Object... args) { return Messages.get(key, args); }
  public static String getString(String key, Object... args) { return localize(key, args); }
  public static String format(String key, Object... args) { return localize(key, args); }

  /** Strings are used as they are written: they are not decoded. */
  public static String lookupString(String s) { return s; }

  /** Escapes the separator '|' (and the escape character) of the text forms JsonSupport writes. */
  public static String escape(String s)
  {
    if (s == null) return "";
    return s.replace("\\", "\\\\").replace("|", "\\|");
  }

  public static String normalizeSymbol(String symbol) { return symbol == null ? null : symbol.trim().toUpperCase(); }

  private static String df(String pattern, double v) { return new DecimalFormat(pattern).format(v); }

  /** A profit or loss with its sign and two decimals: "+12.50", "-3.00". */
  public static String formatPnL(double v) { return (v > 0 ? "+" : "") + df("#,##0.00", v); }

  public static String formatAmount(double v) { return df("#,##0.##", v); }
  public static String formatCount(long n) { return df("#,##0", n); }

  /** An amount in a currency; crypto amounts keep eight decimals. */
  public static String formatCurrency(double v, String currency)
  {
    boolean crypto = CollectionUtil.equal(currency, "BTC") || CollectionUtil.equal(currency, "ETH");
    return df(crypto ? "#,##0.00000000" : "#,##0.00", v) + (currency == null ? "" : " " + currency);
  }

  /** Large numbers shortened with K, M, B or T: 1234567 gives "1.23M". */
  public static String formatLargeNumber(double v)
  {
    String[] units = { "", "K", "M", "B", "T" };
    int u = 0;
    double a = Math.abs(v);
    while (a >= 1000 && u < units.length - 1) { a /= 1000; v /= 1000; u++; }
    return df(u == 0 ? "#,##0.##" : "#,##0.##", v) + units[u];
  }

  /** Whole quantities without decimals, fractional ones (forex, crypto) with up to eight. */
  public static String formatQuantity(double q) { return df(q == Math.rint(q) ? "#,##0" : "#,##0.########", q); }
  public static String formatQuantity(double q, MWInstrument instrument) { return formatQuantity(q); }
  public static String formatVolume(double v) { return df("#,##0", v); }

  private static String formatTime(long time, TimeZone tz, String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    if (tz != null) f.setTimeZone(tz);
    return f.format(new Date(time));
  }

  public static String formatTime(long time, TimeZone tz) { return formatTime(time, tz, "HH:mm:ss"); }
  public static String formatTimeShort(long time, TimeZone tz) { return formatTime(time, tz, "HH:mm"); }
  public static String formatDate(long time, TimeZone tz) { return formatTime(time, tz, "yyyy-MM-dd"); }
  public static String formatDateTime(long time, TimeZone tz) { return formatTime(time, tz, "yyyy-MM-dd HH:mm:ss"); }
  /** The date of a bar in the given time zone, else the instrument's. */
  public static String formatDate(long time, MWInstrument instrument, TimeZone tz) { return formatDate(time, tz != null ? tz : instrument == null ? null : instrument.getTimeZone()); }
  public static String formatBarDate(long time, MWInstrument instrument, TimeZone tz) { return formatDate(time, instrument, tz); }
  /** The date in the pattern (a String); formatDate(time, null) is the TimeZone form. */
  public static String formatDate(long time, Object pattern) { return formatTime(time, null, String.valueOf(pattern)); }

  public static String getCurrency(Account account)
  {
    String c = account == null ? null : account.getCurrency();
    return CollectionUtil.isBlank(c) ? "USD" : c;
  }

  /** The symbol of a currency code ("USD" gives "$"), or the code when Java does not know it. */
  public static String getCurrency(String code)
  {
    try { return java.util.Currency.getInstance(code).getSymbol(); }
    catch (RuntimeException e) { return code; }
  }

  //**************************************************************************
  // Days
  //**************************************************************************

  private static Calendar calendar(long time, TimeZone tz)
  {
    Calendar c = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
    c.setTimeInMillis(time);
    return c;
  }

  public static boolean isWeekend(long time)
  {
    int d = calendar(time, null).get(Calendar.DAY_OF_WEEK);
    return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
  }

  public static boolean isNonTradingDay(long time, TimeZone tz)
  {
    int d = calendar(time, tz).get(Calendar.DAY_OF_WEEK);
    return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
  }

  public static boolean isNonTradingDay(long time) { return isNonTradingDay(time, null); }

  /** After 17:00 New York time, when the US trading day has closed. */
  public static boolean isAfterClose(long time) { return calendar(time, TimeZone.getTimeZone("America/New_York")).get(Calendar.HOUR_OF_DAY) >= 17; }

  //**************************************************************************
  // Instruments, options and actions
  //**************************************************************************

  /** The folder name of the instrument's symbol data: the symbol with characters files cannot hold replaced. */
  public static String getDefaultSymbolDir(MWInstrument instrument) { return instrument == null ? "" : instrument.getSymbol().replaceAll("[\\\\/:*?\"<>|]", "_"); }

  public static String getInstrumentFileName(MWInstrument instrument)
  {
    if (instrument == null) return "";
    return (instrument.getSymbol() + (instrument.getExchange() == null ? "" : "." + instrument.getExchange())).replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  /**
   * Lets the user pick any number of instruments in the symbol search; the picked ones, empty when
   * cancelled, as registered (MWInstrument.create: an instrument already registered under the key of
   * a pick stands for it), so that a service finds the instrument of an order on it.
   */
  public static List<MWInstrument> searchInstruments()
  {
    List<MWInstrument> list = new ArrayList();
    List picks = getInstruments(null, false);
    MWInstrument.beginUpdate();
    for (Object i : picks) list.add(MWInstrument.create((MWInstrument) i));
    MWInstrument.endUpdate();
    return list;
  }

  /**
   * Lets the user pick one instrument, or several unless single, in the symbol search, which also
   * searches the service (without one, the connected service); the picked ones.
   */
  public static List getInstruments(AbstractService service, boolean single)
  {
    SymbolSearchDialog ssd = service == null ? new SymbolSearchDialog(single, new SearchOptions()) : new SymbolSearchDialog(service, single, new SearchOptions());
    ssd.showAndWait();
    return ssd.getSelection();
  }

  /** Asks before the tickers' instruments are deleted; true when they were. */
  public static boolean confirmDelete(DialogHelper dialog, List<LiveTicker> tickers)
  {
    if (CollectionUtil.isEmpty(tickers) || !dialog.confirm("TITLE_DELETE_INSTRUMENT", "MSG_DELETE_INSTRUMENT")) return false;
    for (LiveTicker t : tickers) MWInstrument.remove(t.getInstrument());
    return true;
  }

  /**
   * An option symbol in the OCC form: the root, then the expiry as yyMMdd, C or P, and the strike in
   * thousandths ("AAPL  240119C00150000"). Null when the symbol has another form.
   */
  public static OptionInfo parseOptionSymbol(String symbol, Enums.ServiceType service)
  {
    if (symbol == null) return null;
    String s = symbol.replace(" ", "");
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\.?([A-Z0-9.]+?)(\\d{6})([CP])(\\d{8}|[\\d.]+)$").matcher(s.toUpperCase());
    if (!m.matches()) return null;
    try {
      OptionInfo info = new OptionInfo();
      info.underlying = m.group(1);
      SimpleDateFormat f = new SimpleDateFormat("yyMMdd");
      info.expires = f.parse(m.group(2)).getTime();
      info.putCall = m.group(3).equals("C") ? Enums.OptionType.CALL : Enums.OptionType.PUT;
      String k = m.group(4);
      info.strikePrice = k.length() == 8 && !k.contains(".") ? Integer.parseInt(k) / 1000.0 : Double.parseDouble(k);
      return info;
    }
    catch (Exception e) { return null; }
  }

  public static OptionInfo parseOptionInfo(String symbol, Enums.ServiceType service) { return parseOptionSymbol(symbol, service); }

  /** A tool bar item by id: an action, a tool, a custom tool or a tool group; null when none has the id. */
  public static ActionItem findAction(String id)
  {
    ActionItem a = Enums.Action.find(id);
    if (a == null) a = Enums.Tool.find(id);
    if (a == null)
      for (CustomTool ct : (List<CustomTool>) AppSettings.getCustomTools())
        if (CollectionUtil.equal(ct.getId(), id)) return ct;
    if (a == null)
      for (ToolGroup g : AppSettings.getToolGroups())
        if (CollectionUtil.equal(g.getId(), id)) return g;
    return a;
  }

  public static ActionItem parseItem(String id) { return findAction(id); }

  /** Reads the instruments of an instruments.csv file, adds them and lists them in imported. */
  public static void importInstruments(ProgressListener progress, File file, List imported)
  {
    List<MWInstrument> list = MWInstrument.load(file);
    for (MWInstrument i : list) {
      imported.add(MWInstrument.create(i));
      if (progress != null) progress.onStep(10.0 / Math.max(1, list.size()));
    }
  }

  /** Starts live quotes for the tickers. */
  public static void subscribe(Object owner, List<LiveTicker> tickers)
  {
    if (tickers != null) for (LiveTicker t : tickers) addTicker(t);
  }

  /** Starts live quotes for a ticker added to a watch list. */
  public static void addTicker(LiveTicker ticker) { if (ticker != null) ServiceHome.registerTicker(ticker); }

  /** Renames the default template when it is the one renamed. */
  public static void updateTemplate(String oldName, String newName)
  {
    if (CollectionUtil.equal(AppSettings.getDefaultTemplate(), oldName)) AppSettings.setDefaultTemplate(newName);
  }

  //**************************************************************************
  // Windows and charts
  //**************************************************************************

  private static final List<Runnable> idleListeners = new CopyOnWriteArrayList<>();

  public static void addIdleListener(Runnable r) { if (!idleListeners.contains(r)) idleListeners.add(r); }
  public static void removeIdleListener(Runnable r) { idleListeners.remove(r); }
  /** Runs the idle listeners; the UI calls this when it has nothing else to do. */
  public static void notifyIdle() { for (Runnable r : idleListeners) r.run(); }
  /** The console's pages were added or changed: the dock's listeners see them. */
  public static void notifyChanged() { AppSettings.notifyChanged(Enums.ConfigOption.DOCK); }

  /** The program's open windows. */
  public static List<DecoratedStage> getAllWindows()
  {
    List<DecoratedStage> list = new ArrayList<>();
    for (Window w : new ArrayList<>(Window.getWindows())) if (w instanceof DecoratedStage) list.add((DecoratedStage) w);
    return list;
  }

  public static List<DecoratedStage> getWindows() { return getAllWindows(); }

  public static List<LinkedWindow> getLinkedWindows() { return getAllLinkedWindows(); }

  public static List<LinkedWindow> getAllLinkedWindows()
  {
    List<LinkedWindow> list = new ArrayList<>();
    for (DecoratedStage w : getAllWindows()) if (w instanceof LinkedWindow) list.add((LinkedWindow) w);
    return list;
  }

  /** The windows in the link group other than the given one; every window for LINK_ALL. */
  public static List<LinkedWindow> getLinkedWindows(Enums.ChartLink link, LinkedWindow except)
  {
    List<LinkedWindow> list = new ArrayList<>();
    if (link == null) return list;
    for (LinkedWindow w : getAllLinkedWindows())
      if (w != except && (link == Enums.ChartLink.LINK_ALL || w.getChartLink() == link)) list.add(w);
    return list;
  }

  public static List<Chart> getCharts()
  {
    List<Chart> list = new ArrayList<>();
    for (LinkedWindow w : getAllLinkedWindows()) if (w.getChart() != null) list.add(w.getChart());
    return list;
  }

  public static List<Chart> getChartsFor(MWInstrument instrument)
  {
    List<Chart> list = new ArrayList<>();
    for (Chart c : getCharts()) if (instrument != null && instrument.equals(c.getInstrument())) list.add(c);
    return list;
  }

  /** Shows the instrument in the windows of the link group. */
  public static void applyLink(Enums.ChartLink link, MWInstrument instrument, LinkedWindow source)
  {
    for (LinkedWindow w : getLinkedWindows(link, source)) applyInstrument(w, instrument);
  }

  /** Shows the instrument in the window's chart, or in the window itself when it has none (a DOM window). */
  public static void applyInstrument(LinkedWindow w, MWInstrument instrument)
  {
    if (w.getChart() == null && instrument != null) w.setInstrument(instrument);
    else applyInstrument(w.getChart(), instrument);
  }

  public static void applyInstrument(Chart chart, MWInstrument instrument)
  {
    if (chart != null && instrument != null) chart.setInstrument(instrument);
  }

  /** Shows the instrument in the chart and in the other windows of its window's link group (charts not showing it yet). */
  public static void setInstrument(Chart chart, MWInstrument instrument)
  {
    applyInstrument(chart, instrument);
    for (LinkedWindow w : getAllLinkedWindows())
      if (chart != null && w.getChart() == chart)
        for (LinkedWindow o : getLinkedWindows(w.getChartLink(), w))
          if (o.getChart() == null || !CollectionUtil.isEqual((Object)instrument, (Object)o.getChart().getInstrument())) applyInstrument(o, instrument);
  }

  /** A window's instrument was changed by the user: the rest of its link group follows. */
  public static void updateInstrument(LinkedWindow window, MWInstrument instrument) { applyLink(window.getChartLink(), instrument, window); }

  /** Changes the host's bar size once the current UI event is done. */
  public static void applyBarSize(ChartHost host, BarSize size)
  {
    if (host != null && isValid(size)) Platform.runLater(() -> new BarSizeTask(host, size).execute());
  }

  /** Makes the themes current and redraws the windows. */
  public static void applyTheme(ChartTheme chartTheme, BarTheme barTheme)
  {
    ChartTheme.setTheme(chartTheme);
    BarTheme.setTheme(barTheme);
    updateAll();
  }

  /** Tells every window that the settings changed, so it redraws. */
  public static void updateAll() { for (LinkedWindow w : getAllLinkedWindows()) w.onSettingsChanged(); }

  /** Closes the open windows, on the UI thread (the shutdown calls this from its saving task). */
  public static void closeAll() { UIUtil.runAndWait(() -> { for (DecoratedStage w : getAllWindows()) w.close(); }); }

  /** Writes the open windows of a known type, each with its settings, to windows.json in the folder: the file the start reads them back from. */
  public static void saveWindows(File dir)
  {
    List<String> windows = new ArrayList<>();
    for (DecoratedStage w : getAllWindows()) {
      String json = w.toJson();
      if (!CollectionUtil.isBlank(new org.json.JSONObject(json).str("type"))) windows.add(json);
    }
    try (FileWriter out = new FileWriter(new File(dir, "windows.json"))) { out.write(app.util.JsonText.arrayOf(windows)); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void saveWindows() { saveWindows(Workspace.findDir("windows.json")); }
  public static void saveWindowLayouts() { saveWindows(); }

  public static void showErrorDialog(Window owner, String titleKey, String message)
  {
    Alert a = new Alert(Alert.AlertType.ERROR, message);
    a.setTitle(Messages.get(titleKey));
    if (owner != null) a.initOwner(owner);
    a.show();
  }

  /** The column of the table cell under the mouse (the Column its table column was made from), or null. */
  public static Column findColumnAt(MouseEvent evt)
  {
    Node n = evt.getPickResult() == null ? null : evt.getPickResult().getIntersectedNode();
    while (n != null && !(n instanceof TableCell)) n = n.getParent();
    TableColumn tc = n == null ? null : ((TableCell) n).getTableColumn();
    return tc != null && tc.getUserData() instanceof Column ? (Column) tc.getUserData() : null;
  }

  //**************************************************************************
  // Styles and controls
  //**************************************************************************

  /** Adds the style sheet of this name from the program's resources, when there is one. */
  public static void addStylesheet(Scene scene, String name)
  {
    java.net.URL url = BarSizeUtil.class.getResource("/" + name);
    if (url != null && !scene.getStylesheets().contains(url.toExternalForm())) scene.getStylesheets().add(url.toExternalForm());
  }

  /** Sets the scene's base font size from the configured font/icon size. */
  public static void applyStyles(Scene scene)
  {
    if (scene == null || scene.getRoot() == null) return;
    scene.getRoot().setStyle("-fx-font-size: " + (12 + fontSizeOffset()) + "px;");
  }

  private static int fontSizeOffset()
  {
    switch (AppSettings.getFontIconSize()) {
      case SMALL: return -2;
      case MEDIUM: return 2;
      case MED_LARGE: return 4;
      case LARGE: return 8;
      case EXTRA_LARGE: return 12;
      default: return 0;
    }
  }

  /** Restyles the open windows, on the UI thread (the start calls this from its loading task). */
  public static void initialize() { UIUtil.runAndWait(() -> { for (Window w : new ArrayList<>(Window.getWindows())) if (w.getScene() != null) applyStyles(w.getScene()); }); }

  /** A price spinner for the ticker: steps of one tick, text in the instrument's price format. */
  public static void configurePriceSpinner(Spinner spinner, Ticker ticker, double value)
  {
    MWInstrument i = ticker.getInstrument();
    SpinnerValueFactory.DoubleSpinnerValueFactory f = new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, value, i.getMinTick());
    f.setConverter(new InstrumentConverter(i));
    spinner.setValueFactory(f);
    spinner.setEditable(true);
    // the text is written again only when the value changes: the same value keeps the old factory's text (2 decimals)
    spinner.getEditor().setText(f.getConverter().toString(f.getValue()));
  }

  public static void configureSpinner(Spinner spinner, Ticker ticker) { configurePriceSpinner(spinner, ticker, ticker.getLastPrice()); }

  /** A spinner of pips (tenths allowed) for offsets from the price, on either side (the ticket's stop and trail pips are negative). */
  public static void configurePipSpinner(Spinner spinner, MWInstrument instrument, double value)
  {
    spinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-100000, 100000, value, 0.1));
    spinner.setEditable(true);
  }

  /** Makes the spinner step by the ticker's tick. */
  public static void applyTickSize(Spinner spinner, LiveTicker ticker)
  {
    if (spinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory)
      ((SpinnerValueFactory.DoubleSpinnerValueFactory) spinner.getValueFactory()).setAmountToStepBy(ticker.getMinTick());
  }

  /** The expiry choices of an order: the order's own expiry time, when it has one (shown as its date), then the standard periods. */
  public static List getExpiryOptions(Long expiry, Account account, MWInstrument instrument)
  {
    List list = new ArrayList();
    if (expiry != null && expiry > 0) list.add(new NameValuePair(formatDateTime(expiry, (TimeZone)null), expiry));
    for (Enums.OrderExpiry e : Enums.OrderExpiry.values()) list.add(e);
    return list;
  }

  /**
   * Loads the expiry dates into the combo box, each as its formatted text with its time as the
   * value (the option ticket reads the time of the date chosen).
   */
  public static void loadDates(ComboBox combo, List expiries, String pattern, boolean addBlank)
  {
    List items = new ArrayList();
    if (addBlank) items.add(new NameValuePair("", null));
    if (expiries != null) for (Object e : expiries) items.add(new NameValuePair(formatDate(CollectionUtil.toLong(e), pattern), Long.valueOf(CollectionUtil.toLong(e))));
    combo.getItems().setAll(items);
  }

  /** Selects the loaded date that shows as the time's date. */
  public static void selectDate(ComboBox combo, long time, String pattern)
  {
    String date = formatDate(time, pattern);
    for (Object item : combo.getItems())
      if (String.valueOf(item).equals(date)) combo.setValue(item);
  }

  //**************************************************************************
  // Figures
  //**************************************************************************

  /** An arrow pointing the given way with its tip at x,y: a head size wide and a shaft len long. */
  public static Path2D createArrow(Orientation o, double x, double y, double width, double size, double len)
  {
    Path2D p = new Path2D.Double();
    double s = size, w = width / 2;
    switch (o) {
      case UP:
        p.moveTo(x, y); p.lineTo(x + s, y + s); p.lineTo(x + w, y + s); p.lineTo(x + w, y + s + len);
        p.lineTo(x - w, y + s + len); p.lineTo(x - w, y + s); p.lineTo(x - s, y + s); break;
      case DOWN:
        p.moveTo(x, y); p.lineTo(x + s, y - s); p.lineTo(x + w, y - s); p.lineTo(x + w, y - s - len);
        p.lineTo(x - w, y - s - len); p.lineTo(x - w, y - s); p.lineTo(x - s, y - s); break;
      case LEFT:
        p.moveTo(x, y); p.lineTo(x + s, y - s); p.lineTo(x + s, y - w); p.lineTo(x + s + len, y - w);
        p.lineTo(x + s + len, y + w); p.lineTo(x + s, y + w); p.lineTo(x + s, y + s); break;
      default:
        p.moveTo(x, y); p.lineTo(x - s, y - s); p.lineTo(x - s, y - w); p.lineTo(x - s - len, y - w);
        p.lineTo(x - s - len, y + w); p.lineTo(x - s, y + w); p.lineTo(x - s, y + s); break;
    }
    p.closePath();
    return p;
  }

  /** A small triangle beside a bar, pointing at it from the given side. */
  public static Path2D createSideMarker(Orientation o, int x, int y, int width, int height, int len)
  {
    Path2D p = new Path2D.Double();
    int dx = o == Orientation.LEFT ? len : -len;
    p.moveTo(x, y);
    p.lineTo(x + dx, y - height);
    p.lineTo(x + dx, y + height);
    p.closePath();
    return p;
  }
}
