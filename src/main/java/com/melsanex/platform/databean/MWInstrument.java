package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.CsvUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.beans.InvalidationListener;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A tradable instrument. Instruments are kept in a static registry keyed by symbol (see getKey) and
 * stored in instruments.csv under the workspace config dir; custom instruments keep their own
 * definition file in the symbol dir. Prices are rounded to the minimum tick, which may vary by
 * price level when tick rules are set.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MWInstrument implements Comparable<MWInstrument>
{
  /** A price level rule: at or above fromPrice the minimum tick is tick. */
  public static class TickRule
  {
    public TickRule(double fromPrice, double tick) { this.fromPrice = fromPrice; this.tick = tick; }
    public double getFromPrice() { return fromPrice; }
    public double getTick() { return tick; }
    private final double fromPrice, tick;
  }

  /** An instrument a custom instrument is worked out from. */
  public static class Dependency
  {
    public Dependency(MWInstrument instr) { this.instr = instr; }
    public final MWInstrument instr;
  }

  public MWInstrument() { this(null, InstrumentType.STOCK, null, "USD"); }

  public MWInstrument(String symbol, InstrumentType type, String exchange, String currency)
  {
    this.symbol = symbol;
    this.type = type == null ? InstrumentType.STOCK : type;
    this.exchange = exchange;
    this.currency = currency;
    if (this.type == InstrumentType.CASH) { minTick = 0.00001; pointSize = 0.0001; }
  }

  public MWInstrument(JSONObject obj)
  {
    this();
    fromJSON(obj);
  }

  //**************************************************************************
  // Registry
  //**************************************************************************

  private static String keyOf(String symbol) { return symbol == null ? null : symbol.trim().toUpperCase(); }

  /** The registry key of a symbol on an exchange: the symbol, and the exchange after a colon when there is one. */
  public static String getKey(String symbol, String exchange)
  {
    String k = keyOf(symbol);
    return k == null || exchange == null || exchange.trim().isEmpty() ? k : k + ":" + exchange.trim().toUpperCase();
  }

  public String getKey() { return getKey(symbol, exchange); }

  /** The key this instrument's symbol would have on another exchange. */
  public String getKey(String exch) { return getKey(symbol, exch); }

  public static MWInstrument getByKey(String key) { synchronized (MWInstrument.class) { return key == null ? null : registry.get(key); } }

  /** Looks up by symbol: the instrument without an exchange, else the first on any exchange. */
  public static MWInstrument get(String symbol)
  {
    if (symbol == null) return null;
    String k = keyOf(symbol);
    synchronized (MWInstrument.class) {
      MWInstrument i = registry.get(k);
      if (i != null) return i;
      for (MWInstrument j : registry.values()) if (k.equals(keyOf(j.symbol))) return j;
    }
    return null;
  }

  /** The instrument behind a study's instrument (a ticker), or the registered one of its symbol. */
  public static MWInstrument get(com.melsanex.platform.sdk.common.Instrument inst)
  {
    if (inst == null) return null;
    if (inst instanceof Ticker) return ((Ticker) inst).getInstrument();
    return get(inst.getSymbol());
  }

  /** The registered instrument of the symbol and exchange in the JSON, else one made from it and registered. */
  public static MWInstrument get(JSONObject o)
  {
    if (o == null) return null;
    MWInstrument i = get(o.str("symbol"), o.str("exchange"));
    return i != null ? i : create(new MWInstrument(o));
  }

  /** Looks up by symbol and exchange; a blank exchange matches any exchange. */
  public static MWInstrument get(String symbol, String exchange)
  {
    if (exchange == null || exchange.trim().isEmpty()) return get(symbol);
    MWInstrument i = getByKey(getKey(symbol, exchange));
    if (i != null) return i;
    i = get(symbol);
    return i != null && (i.exchange == null || i.exchange.trim().isEmpty()) ? i : null;
  }

  /** True when more than one instrument has this symbol (on different exchanges). */
  public static boolean hasMultiple(String symbol)
  {
    String k = keyOf(symbol);
    int n = 0;
    for (MWInstrument j : getAll()) if (k != null && k.equals(keyOf(j.symbol)) && ++n > 1) return true;
    return false;
  }

  /** Looks up by the symbol a service uses; falls back to the plain symbol. */
  public static MWInstrument get(String symbol, ServiceType service)
  {
    MWInstrument i = getExact(symbol, service);
    return i != null ? i : get(symbol);
  }

  /** The instrument a service knows by this id (its getServiceId for the service). */
  public static MWInstrument get(ServiceType service, String serviceId)
  {
    if (serviceId == null) return null;
    for (MWInstrument i : getAll()) if (serviceId.equals(i.getServiceId(service))) return i;
    return null;
  }

  /** Looks up by the symbol and exchange a service uses; a blank exchange matches any exchange. */
  public static MWInstrument get(String symbol, String exchange, ServiceType service)
  {
    if (symbol == null) return null;
    for (MWInstrument i : getAll())
      if (symbol.equalsIgnoreCase(i.getSymbol(service)) && (CollectionUtil.isBlank(exchange) || exchange.equalsIgnoreCase(i.getExchange(service)))) return i;
    return null;
  }

  /** Only an instrument whose symbol for the service (mapped or its own) is this symbol. */
  public static MWInstrument getExact(String symbol, ServiceType service)
  {
    if (symbol == null) return null;
    for (MWInstrument i : getAll()) if (symbol.equalsIgnoreCase(i.getSymbol(service))) return i;
    return null;
  }

  /** Like getExact, but an instrument taken from another service does not match. */
  public static MWInstrument getStrict(String symbol, ServiceType service)
  {
    MWInstrument i = getExact(symbol, service);
    return i == null || i.getSourceType() == null || service == null || i.getSourceType() == service ? i : null;
  }

  /** The instrument to trade through a service: this one, or the registered one the service knows by this symbol. */
  public MWInstrument getInstrument(ServiceType service)
  {
    if (service == null || service == getSourceType() || serviceMap.containsKey(service)) return this;
    MWInstrument i = getStrict(symbol, service);
    return i != null ? i : this;
  }

  /** Two instruments are related when they are the same or one is the underlying of the other. */
  public static boolean isRelated(MWInstrument a, MWInstrument b)
  {
    if (a == null || b == null) return false;
    if (a.equals(b)) return true;
    return a.getSymbol().equalsIgnoreCase(String.valueOf(b.underlying)) || b.getSymbol().equalsIgnoreCase(String.valueOf(a.underlying));
  }

  /** The future on an underlying that expires first and has not expired. */
  public static MWInstrument findNearestContract(String underlying)
  {
    MWInstrument best = null;
    for (MWInstrument i : getAll()) {
      if (!i.isFuture() || underlying == null || !underlying.equalsIgnoreCase(i.underlying) || i.expiryDate == null || i.isExpired()) continue;
      if (best == null || i.expiryDate.before(best.expiryDate)) best = i;
    }
    return best;
  }

  /** An expired future is replaced by the nearest contract on its underlying, when there is one. */
  public static MWInstrument resolveExpiredContract(MWInstrument i)
  {
    if (i == null || !i.isFuture() || !i.isExpired() || i.underlying == null) return i;
    MWInstrument front = findNearestContract(i.underlying);
    return front != null ? front : i;
  }

  /** The instrument whose symbol dir has this name (the symbol with characters not allowed in file names replaced). */
  public static MWInstrument resolveFromDirName(String dirName)
  {
    if (dirName == null) return null;
    for (MWInstrument i : getAll()) if (dirName.equalsIgnoreCase(i.getDirName())) return i;
    return get(dirName);
  }

  public String getDirName() { return symbol == null ? null : symbol.replaceAll("[\\\\/:*?\"<>|]", "_"); }

  public static List<MWInstrument> getAll() { synchronized (MWInstrument.class) { return new ArrayList(registry.values()); } }

  /** Registers the instrument unless one with its key exists; returns the registered instrument. */
  public static MWInstrument create(MWInstrument inst)
  {
    if (inst == null || CollectionUtil.isBlank(inst.symbol)) return null;
    synchronized (MWInstrument.class) {
      MWInstrument existing = registry.get(inst.getKey());
      if (existing != null) return existing;
      registry.put(inst.getKey(), inst);
      unsavedChanges = true;
    }
    fireChanged();
    return inst;
  }

  /** Registers the instrument and saves the registry at once. */
  public static MWInstrument createAndRegister(MWInstrument inst)
  {
    MWInstrument i = create(inst);
    if (i != null) save();
    return i;
  }

  /** Registers the instrument, replacing one with the same key. */
  public static MWInstrument createOrReplace(MWInstrument inst)
  {
    if (inst == null || CollectionUtil.isBlank(inst.symbol)) return null;
    synchronized (MWInstrument.class) {
      registry.put(inst.getKey(), inst);
      unsavedChanges = true;
    }
    fireChanged();
    return inst;
  }

  /** Copies the definition of inst into the registered instrument with the same key. */
  public static MWInstrument update(MWInstrument inst)
  {
    if (inst == null) return null;
    MWInstrument reg = getByKey(inst.getKey());
    if (reg == null) reg = get(inst.symbol, inst.exchange);
    // the registered instrument itself, its exchange just changed, is filed again below
    synchronized (MWInstrument.class) { if (reg == null && registry.containsValue(inst)) reg = inst; }
    if (reg == null) return create(inst);
    if (reg != inst) reg.copyFrom(inst);
    synchronized (MWInstrument.class) {
      // A changed exchange changes the key, so the instrument is filed again under its key.
      registry.values().remove(reg);
      registry.put(reg.getKey(), reg);
      unsavedChanges = true;
    }
    reg.pcs.firePropertyChange("definition", null, reg);
    fireChanged();
    return reg;
  }

  public static void remove(MWInstrument inst)
  {
    if (inst == null) return;
    synchronized (MWInstrument.class) {
      if (registry.remove(inst.getKey()) != null) unsavedChanges = true;
    }
    fireChanged();
  }

  public static void clearServiceMap() { synchronized (MWInstrument.class) { unsavedChanges = true; } }

  public static void addListener(InvalidationListener l) { listeners.add(l); }
  public static void removeListener(InvalidationListener l) { listeners.remove(l); }

  private static void fireChanged()
  {
    synchronized (MWInstrument.class) {
      if (updateDepth > 0) { changedInUpdate = true; return; }
    }
    for (InvalidationListener l : new ArrayList<InvalidationListener>(listeners)) l.invalidated(null);
  }

  //**************************************************************************
  // Saving and loading
  //**************************************************************************

  public static void save()
  {
    Workspace ws = ServiceHome.getWorkspace();
    if (ws == null) return;
    File f = new File(ws.getConfigDir(), "instruments.csv");
    if (!unsavedChanges && f.exists()) return;
    unsavedChanges = false;
    save(f, getAll());
  }

  public static void save(File f, List instruments)
  {
    try (PrintWriter w = new PrintWriter(f)) {
      for (Iterator it = instruments.iterator(); it.hasNext(); ) ((MWInstrument) it.next()).toCSV(w);
      if (w.checkError()) unsavedChanges = true;
    }
    catch (Exception e) { unsavedChanges = true; e.printStackTrace(); }
  }

  public static void load()
  {
    Workspace ws = ServiceHome.getWorkspace();
    synchronized (MWInstrument.class) { registry.clear(); }
    if (ws == null) return;
    for (MWInstrument i : load(new File(ws.getConfigDir(), "instruments.csv"))) createOrReplace(i);
    unsavedChanges = false;
  }

  public static List<MWInstrument> load(File f)
  {
    List<MWInstrument> list = new ArrayList<>();
    if (f == null || !f.exists()) return list;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        MWInstrument i = null;
        try { i = fromCSV(CsvUtil.parseLine(line)); }
        catch (Exception e) { e.printStackTrace(); }
        if (i != null) list.add(i);
      }
    }
    catch (Exception e) { e.printStackTrace(); }
    return list;
  }

  private static final String[] CSV_FIELDS = { "symbol", "type", "exchange", "currency", "description", "title",
      "symbolDisplay", "minTick", "pointSize", "pointValue", "expiry", "strike", "optionType", "underlying",
      "tradingHours", "plDivisor", "priceMagnifier", "displayMultiplier", "displayMask", "contractSize", "custom", "source",
      "intradayData", "useDefaultCommission", "baseCost", "unitCost", "unitSize" };

  private void toCSV(PrintWriter w)
  {
    JSONObject o = toJSON();
    Object[] vals = new Object[CSV_FIELDS.length];
    for (int i = 0; i < vals.length; i++) vals[i] = o.has(CSV_FIELDS[i]) ? toText(o.opt(CSV_FIELDS[i])) : "";
    CsvUtil.writeLine(w, vals);
  }

  private static MWInstrument fromCSV(List fields)
  {
    if (fields == null || fields.size() < 4) return null;
    JSONObject o = new JSONObject();
    for (int i = 0; i < CSV_FIELDS.length && i < fields.size(); i++) {
      String v = (String) fields.get(i);
      if (!CollectionUtil.isBlank(v)) o.put(CSV_FIELDS[i], v);
    }
    if (!o.has("symbol")) return null;
    return new MWInstrument(o);
  }

  private static String toText(Object o) { return o == null ? "" : o.toString(); }

  public JSONObject toJSON()
  {
    JSONObject o = new JSONObject();
    o.put("symbol", symbol);
    o.put("type", type == null ? null : type.name());
    if (exchange != null) o.put("exchange", exchange);
    if (currency != null) o.put("currency", currency);
    if (description != null) o.put("description", description);
    if (title != null) o.put("title", title);
    if (symbolDisplay != null) o.put("symbolDisplay", symbolDisplay);
    o.put("minTick", minTick);
    o.put("pointSize", pointSize);
    o.put("pointValue", pointValue);
    if (expiryDate != null) o.put("expiry", expiryDate.getTime());
    if (strikePrice != 0) o.put("strike", strikePrice);
    if (optionType != null) o.put("optionType", optionType.name());
    if (underlying != null) o.put("underlying", underlying);
    if (tradingHoursID != null) o.put("tradingHours", tradingHoursID);
    o.put("plDivisor", plDivisor);
    o.put("priceMagnifier", priceMagnifier);
    o.put("displayMultiplier", displayMultiplier);
    if (displayMask != null) o.put("displayMask", displayMask);
    o.put("contractSize", contractSize);
    if (custom) o.put("custom", true);
    if (source != null) o.put("source", source.getService().name());
    o.put("intradayData", intradayData);
    o.put("useDefaultCommission", useDefaultCommission);
    o.put("baseCost", baseCost);
    o.put("unitCost", unitCost);
    o.put("unitSize", unitSize);
    return o;
  }

  public void fromJSON(JSONObject o)
  {
    symbol = o.str("symbol", symbol);
    String t = o.str("type");
    if (t != null) type = InstrumentType.valueOf(t);
    exchange = o.str("exchange", exchange);
    currency = o.str("currency", currency);
    description = o.str("description", description);
    title = o.str("title", title);
    symbolDisplay = o.str("symbolDisplay", symbolDisplay);
    minTick = o.getDouble("minTick", minTick);
    pointSize = o.getDouble("pointSize", pointSize);
    pointValue = o.getDouble("pointValue", pointValue);
    if (o.has("expiry")) expiryDate = new Date((long) o.getDouble("expiry", 0));
    strikePrice = o.getDouble("strike", strikePrice);
    String ot = o.str("optionType");
    if (ot != null) optionType = OptionType.valueOf(ot);
    underlying = o.str("underlying", underlying);
    tradingHoursID = o.str("tradingHours", tradingHoursID);
    plDivisor = o.getDouble("plDivisor", plDivisor);
    priceMagnifier = o.getDouble("priceMagnifier", priceMagnifier);
    displayMultiplier = o.getDouble("displayMultiplier", displayMultiplier);
    displayMask = o.str("displayMask", displayMask);
    contractSize = o.getInt("contractSize", contractSize);
    custom = o.is("custom", custom);
    if (o.str("source") != null) source = new ConnectionID(ServiceType.valueOf(o.str("source")), null);
    intradayData = o.is("intradayData", intradayData);
    useDefaultCommission = o.is("useDefaultCommission", useDefaultCommission);
    baseCost = o.getDouble("baseCost", baseCost);
    unitCost = o.getDouble("unitCost", unitCost);
    unitSize = o.getInt("unitSize", unitSize);
  }

  /** Reads an instrument from an element with the attributes of toJSON. */
  public static MWInstrument read(Element e)
  {
    if (e == null) return null;
    JSONObject o = new JSONObject();
    for (String f : CSV_FIELDS) if (e.hasAttribute(f)) o.put(f, e.getAttribute(f));
    MWInstrument i = get(o.str("symbol"));
    return i != null ? i : new MWInstrument(o);
  }

  /**
   * Reads an instrument from its saved text (its JSON, or a line of instruments.csv) into the
   * registry: the registered one with its key takes the definition, else it is registered.
   */
  public static MWInstrument read(String s)
  {
    if (CollectionUtil.isBlank(s)) return null;
    MWInstrument i = s.trim().startsWith("{") ? new MWInstrument(new JSONObject(s)) : fromCSV(CsvUtil.parseLine(s));
    return i == null ? null : update(i);
  }

  /** Loads the definition file of a custom instrument from its symbol dir. */
  public void loadDefinition() throws Exception
  {
    File dir = getSymbolDir() == null ? null : new File(getSymbolDir());
    if (dir == null) {
      Workspace ws = ServiceHome.getWorkspace();
      if (ws == null) return;
      dir = new File(ws.getConfigDir(), "custom");
    }
    File f = new File(dir, getKey() + ".json");
    if (!f.exists()) return;
    fromJSON(new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")));
  }

  public void copyFrom(MWInstrument i)
  {
    fromJSON(i.toJSON());
    source = i.source; realTimeSource = i.realTimeSource; historicalSource = i.historicalSource; newsSource = i.newsSource;
    historicalSymbol = i.historicalSymbol; historicalExchange = i.historicalExchange; historicalInstrument = i.historicalInstrument;
    primaryExchange = i.primaryExchange; serviceId = i.serviceId; sourceDescription = i.sourceDescription;
    symbolData = i.symbolData; symbolDir = i.symbolDir; tickOverride = i.tickOverride; intradayData = i.intradayData;
    localDataOnly = i.localDataOnly; supportsExtendedData = i.supportsExtendedData; showExtendedData = i.showExtendedData;
    useContinuousData = i.useContinuousData; useDefaultCommission = i.useDefaultCommission; minTickRules = i.minTickRules;
    baseSymbol = i.baseSymbol; productCode = i.productCode; sectorId = i.sectorId; industryGroupId = i.industryGroupId;
  }

  //**************************************************************************
  // Prices
  //**************************************************************************

  public double getMinTick() { return minTick; }
  public double getTickSize() { return getMinTick(); }

  /** The minimum tick at a price: the last tick rule whose level is at or below the price. */
  public double getMinTick(float price)
  {
    List rules = minTickRules;
    if (CollectionUtil.isEmpty(rules)) return minTick;
    double tick = minTick;
    double abs = Math.abs(price);
    for (Object o : rules) {
      TickRule r = (TickRule) o;
      if (abs >= r.getFromPrice()) tick = r.getTick();
    }
    return tick;
  }

  public String getMinTickAsString() { return BigDecimal.valueOf(minTick).stripTrailingZeros().toPlainString(); }
  public float getMinStep() { return (float) (minTick > 0 ? minTick : 0.01); }

  public void setMinTick(double minTick)
  {
    double old = this.minTick;
    this.minTick = minTick;
    pcs.firePropertyChange("minTick", old, minTick);
  }

  public void setMinTickRules(List rules) { this.minTickRules = rules; }

  public float round(float price) { return (float) roundTo(price, getMinTick(price)); }
  public float round(double price) { return round((float) price); }
  public float round(Double price) { return price == null ? 0 : round(price.floatValue()); }
  public float round(float price, boolean usePips) { return usePips ? roundToPoint(price) : round(price); }
  public float round(Float price, boolean usePips) { return price == null ? 0 : round(price.floatValue(), usePips); }

  /** Rounds to the point (pip) size. */
  public float roundToPoint(float price) { return (float) roundTo(price, getPointSize()); }

  private static double roundTo(double price, double tick)
  {
    if (tick <= 0 || Double.isNaN(price) || Double.isInfinite(price)) return price;
    BigDecimal t = BigDecimal.valueOf(tick);
    BigDecimal n = BigDecimal.valueOf(price).divide(t, 0, RoundingMode.HALF_UP);
    return n.multiply(t).doubleValue();
  }

  /** A price is valid when it is a real number other than the unset markers 0 and MAX_VALUE. */
  public boolean isValueValid(float value)
  {
    return !Float.isNaN(value) && !Float.isInfinite(value) && value != Float.MAX_VALUE && value != -Float.MAX_VALUE
        && (value > 0 || (value < 0 && allowsNegativePrices()));
  }

  public boolean isValueValid(double value) { return isValueValid((float) value); }

  private boolean allowsNegativePrices()
  {
    return type == InstrumentType.SPREAD || type == InstrumentType.INDICATOR || type == InstrumentType.FUTURE
        || type == InstrumentType.CUSTOM;
  }

  /** Number of decimals of the minimum tick (or of the display mask when one is set). */
  public int getDecimals()
  {
    if (minTick <= 0) return 2;
    return Math.max(0, BigDecimal.valueOf(minTick).stripTrailingZeros().scale());
  }

  public String formatValue(float value)
  {
    if (!CollectionUtil.isBlank(displayMask)) return new DecimalFormat(displayMask).format(value * displayMultiplier);
    int d = getDecimals();
    return BigDecimal.valueOf(value * displayMultiplier).setScale(d, RoundingMode.HALF_UP).toPlainString();
  }

  /** As the float form, but a value over a float's 24 bits (a study of volumes) keeps its digits. */
  public String formatValue(double value)
  {
    if (!CollectionUtil.isBlank(displayMask)) return new DecimalFormat(displayMask).format(value * displayMultiplier);
    return BigDecimal.valueOf(value * displayMultiplier).setScale(getDecimals(), RoundingMode.HALF_UP).toPlainString();
  }
  public String formatValue(Double value) { return value == null ? "" : formatValue(value.doubleValue()); }

  public static double parseDouble(String s) { return Double.parseDouble(s.trim()); }

  //**************************************************************************
  // Money
  //**************************************************************************

  /** Profit or loss of qty units for a price difference, in the instrument's currency. */
  public double calcPnL(double priceDiff, float qty)
  {
    double pv = pointValue > 0 ? pointValue : 1;
    // FXCM's divisor (USOil's 0.1) is its pip cost's, FXCMPoller.pipValue: the point value counts it already
    double div = plDivisor > 0 && getSourceType() != ServiceType.FXCM ? plDivisor : 1;
    return priceDiff * qty * pv / div;
  }

  /** P&L of qty from entry to exit, converted to a currency. */
  public double calcPnLAndConvert(float entryPrice, float exitPrice, float qty, String toCurrency)
  {
    return convertTo(calcPnL(entryPrice, exitPrice, qty), toCurrency);
  }

  public double calcPnLAndConvert(float entryPrice, float exitPrice, int qty, String toCurrency)
  {
    return calcPnLAndConvert(entryPrice, exitPrice, (float) qty, toCurrency);
  }

  public double calcPnL(double priceDiff, int qty) { return calcPnL(priceDiff, (float) qty); }
  public double calcPnL(float priceDiff, float qty) { return calcPnL((double) priceDiff, qty); }
  public double calcPnL(float priceDiff, int qty) { return calcPnL((double) priceDiff, (float) qty); }
  public double calcPnL(float entryPrice, float exitPrice, float qty) { return calcPnL((double) exitPrice - entryPrice, qty); }

  /** Commission for a quantity: the type's commission when this instrument uses the default one and
   *  its type has one, else the base cost plus the unit cost for each started unit. */
  public double calcCommission(float qty)
  {
    Commission typeCommission = useDefaultCommission && type != null ? Commission.get(type.name()) : null;
    if (typeCommission != null) return typeCommission.calc(qty);
    float q = Math.abs(qty);
    int size = unitSize > 0 ? unitSize : 1;
    return baseCost + unitCost * Math.ceil(q / size);
  }

  public double calcCommission(int qty) { return calcCommission((float) qty); }

  /** Converts a value in this instrument's currency to the account's currency. */
  public double convertTo(double value, Account account)
  {
    return account == null ? value : convertTo(value, account.getCurrency());
  }

  public double convertTo(double value, String toCurrency)
  {
    if (CollectionUtil.isBlank(toCurrency) || CollectionUtil.isBlank(currency) || toCurrency.equalsIgnoreCase(currency)) return value;
    return Currency.convert(value, currency, toCurrency);
  }

  //**************************************************************************
  // Trading hours
  //**************************************************************************

  public TradingHours getTradingHours()
  {
    TradingHours th = tradingHoursID == null ? null : TradingHours.get(tradingHoursID);
    return th != null ? th : TradingHours.DEFAULT;
  }

  public long getStartOfDay(long time, boolean includeEH) { return getTradingHours().getStartOfDay(time, includeEH); }
  public long getEndOfDay(long time, boolean includeEH) { return getTradingHours().getEndOfDay(time, includeEH); }
  public long getEndOfDay(Long time, boolean includeEH) { return getEndOfDay(time == null ? System.currentTimeMillis() : time, includeEH); }
  public long getStartOfWeek(long time, boolean includeEH) { return getTradingHours().getStartOfWeek(time, includeEH); }
  public long getEndOfWeek(long time, boolean includeEH) { return getTradingHours().getEndOfWeek(time, includeEH); }
  public long getStartOfMonth(long time, boolean includeEH) { return getTradingHours().getStartOfMonth(time, includeEH); }
  public long getEndOfMonth(long time, boolean includeEH) { return getTradingHours().getEndOfMonth(time, includeEH); }
  public boolean isInsideTradingHours(long time, boolean includeEH) { return getTradingHours().isInside(time, includeEH); }
  /** The day of the week of the trading day a time belongs to, Monday = 1 ... Sunday = 7. */
  public int getTradingDay(long time)
  {
    Calendar c = Calendar.getInstance(resolveTimeZone());
    c.setTimeInMillis(getEndOfDay(time, true) - 1);
    int d = c.get(Calendar.DAY_OF_WEEK);
    return d == Calendar.SUNDAY ? 7 : d - 1;
  }

  /** The instrument's own time zone when one is set, else that of its trading hours. */
  public TimeZone getTimeZone() { return timeZone != null ? timeZone : getTradingHours().getTimeZone(); }
  public void setTimeZone(TimeZone tz) { timeZone = tz; }
  public TimeZone resolveTimeZone() { TimeZone tz = getTimeZone(); return tz != null ? tz : TimeZone.getDefault(); }

  public Calendar getCalendar()
  {
    Calendar c = Calendar.getInstance(resolveTimeZone());
    c.setTimeInMillis(System.currentTimeMillis());
    return c;
  }

  //**************************************************************************
  // Type
  //**************************************************************************

  public InstrumentType getType() { return type; }
  public boolean isCash() { return type == InstrumentType.CASH; }
  public boolean isFuture() { return type == InstrumentType.FUTURE || type == InstrumentType.CONT_FUTURE; }
  public boolean isOption()
  {
    return type == InstrumentType.OPTION || type == InstrumentType.FUTURE_OPTION || type == InstrumentType.INDEX_OPTION
        || type == InstrumentType.CURRENCY_OPTION;
  }
  public boolean isStock() { return type == InstrumentType.STOCK; }
  public boolean isIndex() { return type == InstrumentType.INDEX; }
  public boolean isCFD() { return type == InstrumentType.CFD; }
  public boolean isCustom() { return custom || type == InstrumentType.CUSTOM; }
  public boolean isIB() { return getSourceType() == ServiceType.IB; }

  public boolean isExpired()
  {
    return expiryDate != null && getEndOfDay(expiryDate.getTime(), true) < System.currentTimeMillis();
  }

  //**************************************************************************
  // Related instruments
  //**************************************************************************

  public MWInstrument getUnderlyingInstrument() { return underlying == null ? null : get(underlying); }
  /** The folder of this instrument's saved analyses in the workspace. */
  public File getAnalysisDirectory() { return new File(Workspace.current().getAnalysisDir(), getDirName()); }

  public MWInstrument getHistoricalInstrument() { return historicalInstrument; }
  public void setHistoricalInstrument(MWInstrument i) { historicalInstrument = i; }

  /** The registered instruments of a symbol, on any exchange and from any service. */
  public static List<MWInstrument> getRelated(String symbol)
  {
    List<MWInstrument> list = new ArrayList<>();
    String k = keyOf(symbol);
    if (k != null) for (MWInstrument i : getAll()) if (k.equals(keyOf(i.symbol))) list.add(i);
    return list;
  }

  //**************************************************************************
  // Sources
  //**************************************************************************

  public ConnectionID getSource() { return source; }
  public void setSource(ConnectionID source) { this.source = source; }
  public ConnectionID getRealTimeSource() { return realTimeSource; }
  public void setRealTimeSource(ConnectionID c) { realTimeSource = c; }
  public ConnectionID getHistoricalSource() { return historicalSource; }
  public void setHistoricalSource(ConnectionID c) { historicalSource = c; }
  public ConnectionID getNewsSource() { return newsSource; }
  public void setNewsSource(ConnectionID c) { newsSource = c; }

  public ServiceType getSourceType() { return source == null ? null : source.getService(); }
  public String getConnectionName() { return source == null ? null : source.getName(); }
  public String getServiceName() { return getSourceType() == null ? null : getSourceType().name(); }

  public Map getServiceMap() { return serviceMap; }

  /** The symbol the given service uses for this instrument. */
  public String getSymbol(ServiceType service)
  {
    SymbolInfo si = service == null ? null : (SymbolInfo) serviceMap.get(service);
    return si != null && !CollectionUtil.isBlank(si.getSymbol()) ? si.getSymbol() : symbol;
  }

  public String getExchange(ServiceType service)
  {
    SymbolInfo si = service == null ? null : (SymbolInfo) serviceMap.get(service);
    return si != null && !CollectionUtil.isBlank(si.getExchange()) ? si.getExchange() : exchange;
  }

  //**************************************************************************
  // Listeners and updates
  //**************************************************************************

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }

  /** Starts a batch of registry changes: the listeners are told once, at the matching endUpdate. */
  public static void beginUpdate() { synchronized (MWInstrument.class) { updateDepth++; } }

  public static void endUpdate()
  {
    synchronized (MWInstrument.class) {
      if (updateDepth == 0 || --updateDepth > 0 || !changedInUpdate) return;
      changedInUpdate = false;
    }
    fireChanged();
  }

  //**************************************************************************
  // Accessors
  //**************************************************************************

  public String getSymbol() { return symbol; }
  public void setType(InstrumentType t) { type = t; }
  public void setContractValue(double v) { pointValue = contractSize == 0 ? v : v / contractSize; }
  public void setPipSize(double d) { setPointSize(d); }
  public void setSymbol(String s) { symbol = s; }
  public String getSymbolDisplay() { return CollectionUtil.isBlank(symbolDisplay) ? symbol : symbolDisplay; }
  public void setSymbolDisplay(String s) { symbolDisplay = s; }
  public String getHistoricalSymbol() { return historicalSymbol == null ? symbol : historicalSymbol; }
  /** The symbol a service's history is asked for: the historical symbol when set, else the service's symbol. */
  public String getHistoricalSymbol(ServiceType service) { return historicalSymbol != null ? historicalSymbol : getSymbol(service); }
  public void setHistoricalSymbol(String s) { historicalSymbol = s; }
  public String getNewsSymbol() { return CollectionUtil.isBlank(baseSymbol) ? symbol : baseSymbol; }
  public void setBaseSymbol(String s) { baseSymbol = s; }
  public void setProductCode(String s) { productCode = s; }
  public String getProductCode() { return productCode; }
  public String getSymbolData() { return symbolData; }
  public void setSymbolData(String s) { symbolData = s; }
  public String getSymbolDir() { return symbolDir; }
  public void setSymbolDir(String s) { symbolDir = s; }
  public String getExchange() { return exchange; }
  public void setExchange(String s) { exchange = s; }
  public String getHistoricalExchange() { return historicalExchange == null ? exchange : historicalExchange; }
  public void setHistoricalExchange(String s) { historicalExchange = s; }
  public String getPrimaryExchange() { return primaryExchange; }
  public void setPrimaryExchange(String s) { primaryExchange = s; }
  public String getCurrency() { return currency; }
  public void setCurrency(String s) { currency = s; }
  public String getDescription() { return description; }
  public void setDescription(String s) { description = s; }
  public String getTitle() { return CollectionUtil.isBlank(title) ? getDescription() : title; }
  public void setTitle(String s) { title = s; }
  public String getSourceDescription() { return sourceDescription; }
  public void setSourceDescription(String s) { sourceDescription = s; }
  public String getServiceId() { return serviceId; }
  /** The id a service knows the instrument by: the own id for its source service, else the service's symbol. */
  public String getServiceId(ServiceType service)
  {
    if (service == null || service == getSourceType() || !serviceMap.containsKey(service)) return serviceId;
    return getSymbol(service);
  }
  public void setServiceId(String s) { serviceId = s; }
  public String getTradingHoursID() { return tradingHoursID; }
  public void setTradingHoursID(String s) { tradingHoursID = s; }
  public String getDisplayMask() { return displayMask; }
  public void setDisplayMask(String s) { displayMask = s; }

  public double getPointSize() { return pointSize > 0 ? pointSize : minTick; }
  public String getPointSizeAsString() { return BigDecimal.valueOf(getPointSize()).stripTrailingZeros().toPlainString(); }
  public void setPointSize(double d) { pointSize = d; }
  /** Sets the point size as a number of decimals (4 gives 0.0001). */
  public void setPointSize(int decimals) { pointSize = Math.pow(10, -decimals); }
  public double getPointValue() { return pointValue; }
  public void setPointValue(double d) { pointValue = d; }
  public double getPLDivisor() { return plDivisor; }
  public void setPLDivisor(double d) { plDivisor = d; }
  public double getPriceMagnifier() { return priceMagnifier; }
  public void setPriceMagnifier(double d) { priceMagnifier = d; }
  public double getDisplayMultiplier() { return displayMultiplier; }
  public void setDisplayMultiplier(double d) { displayMultiplier = d; }
  public int getContractSize() { return contractSize; }
  public void setContractSize(int i) { contractSize = i; }
  public double getContractValue() { return contractSize * pointValue; }

  public Date getExpiryDate() { return expiryDate; }
  public void setExpiryDate(Date d) { expiryDate = d; }
  public long getExpiryTime() { return expiryDate == null ? 0 : expiryDate.getTime(); }
  public LocalDate getExpiryLocalDate()
  {
    return expiryDate == null ? null : Instant.ofEpochMilli(expiryDate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
  }
  /** The expiry an order on the instrument takes when it names none: a month, as the order panel's expiry choices give it. */
  public com.melsanex.platform.common.Enums.OrderExpiry getDefaultExpiry() { return com.melsanex.platform.common.Enums.OrderExpiry.ONE_MONTH; }
  public Double getStrikePrice() { return strikePrice; }
  public void setStrikePrice(double d) { strikePrice = d; }
  public OptionType getOptionType() { return optionType; }
  public void setOptionType(OptionType t) { optionType = t; }
  public String getUnderlying() { return underlying; }
  public void setUnderlying(String s) { underlying = s; }

  public OrderPreset getOrderPreset() { return orderPreset != null ? orderPreset : OrderPreset.getDefault(); }
  public void setOrderPreset(OrderPreset p) { orderPreset = p; }
  public int getDefaultQuantity() { return getOrderPreset().getQuantity(); }
  public TIF getDefaultTIF() { return getOrderPreset().getTif(); }
  public float getLimitOffsetPips() { return getOrderPreset().getLimitOffset(); }
  public float getStopOffsetPips() { return getOrderPreset().getStopOffset(); }
  public float getTrailOffsetPips() { return getOrderPreset().getTrailOffset(); }
  /** A preset's offset is in ticks: its price distance is offset × tick, as the order panel bounds an exit. */
  public double getLimitOffsetAmount() { return getLimitOffsetPips() * getTickSize(); }
  public double getStopOffsetAmount() { return getStopOffsetPips() * getTickSize(); }
  public double getTrailOffsetAmount() { return getTrailOffsetPips() * getTickSize(); }

  public double getBaseCost() { return baseCost; }
  public void setBaseCost(double d) { baseCost = d; }
  public double getUnitCost() { return unitCost; }
  public void setUnitCost(double d) { unitCost = d; }
  public int getUnitSize() { return unitSize; }
  public void setUnitSize(int i) { unitSize = i; }
  public boolean isUseDefaultCommission() { return useDefaultCommission; }
  public void setUseDefaultCommission(boolean b) { useDefaultCommission = b; }

  public boolean isTickOverride() { return tickOverride; }
  public void setTickOverride(boolean b) { tickOverride = b; }
  public boolean hasIntradayData() { return intradayData; }
  public void setIntradayData(boolean b) { intradayData = b; }
  public boolean hasHistoricalBidAskData() { return isCash() || isCFD(); }
  public boolean isLocalDataOnly() { return localDataOnly; }
  public void setLocalDataOnly(boolean b) { localDataOnly = b; }
  public boolean isExtendedDataSupported() { return supportsExtendedData; }
  public boolean supportsExtendedData() { return supportsExtendedData; }
  public void setSupportsExtendedData(boolean b) { supportsExtendedData = b; }
  public boolean isShowExtendedData() { return showExtendedData != null ? showExtendedData : false; }
  public boolean isShowExtendedDataSet() { return showExtendedData != null; }
  public void setShowExtendedData(boolean b) { showExtendedData = b; }
  public boolean isUseContinuousData() { return useContinuousData; }
  public void setUseContinuousData(boolean b) { useContinuousData = b; }
  /** Level 1 prices (bid/ask/last) are shown for everything but indicators. */
  public boolean isLevel1PriceSupported() { return type != InstrumentType.INDICATOR; }

  public String getSectorId() { return sectorId; }
  public void setSectorId(String s) { sectorId = s; }
  public Sector getSector() { return Sector.get(sectorId); }
  public void setSector(Sector s) { sectorId = s == null ? null : s.getId(); }
  public String getSectorName() { Sector s = getSector(); return s == null ? null : s.getName(); }
  public String getIndustryGroupId() { return industryGroupId; }
  public void setIndustryGroupId(String s) { industryGroupId = s; }
  public IndustryGroup getIndustryGroup() { return IndustryGroup.get(industryGroupId); }
  public void setIndustryGroup(IndustryGroup g) { industryGroupId = g == null ? null : g.getId(); }
  public String getIndustryGroupName() { IndustryGroup g = getIndustryGroup(); return g == null ? null : g.getName(); }


  @Override
  public int compareTo(MWInstrument o)
  {
    if (o == null) return -1;
    return String.valueOf(getKey()).compareTo(String.valueOf(o.getKey()));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof MWInstrument)) return false;
    MWInstrument i = (MWInstrument) o;
    return java.util.Objects.equals(getKey(), i.getKey()) && java.util.Objects.equals(exchange, i.exchange);
  }

  @Override
  public int hashCode() { return symbol == null ? 0 : keyOf(symbol).hashCode(); }

  @Override
  public String toString() { return getSymbolDisplay(); }

  private static final Map<String, MWInstrument> registry = new LinkedHashMap<>();
  private static final List<InvalidationListener> listeners = new ArrayList<>();
  private static boolean unsavedChanges = false;

  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private static int updateDepth = 0;
  private static boolean changedInUpdate;

  private String symbol, symbolDisplay, historicalSymbol, baseSymbol, productCode, symbolData, symbolDir;
  private InstrumentType type;
  private String exchange, historicalExchange, primaryExchange, currency, description, title;
  private String sourceDescription, serviceId, tradingHoursID, displayMask, underlying;
  private String sectorId, industryGroupId;
  private ConnectionID source, realTimeSource, historicalSource, newsSource;
  private MWInstrument historicalInstrument;
  private final Map serviceMap = new HashMap();
  private double minTick = 0.01, pointSize = 0, pointValue = 1, plDivisor = 1, priceMagnifier = 1, displayMultiplier = 1;
  private List minTickRules;
  private int contractSize = 1;
  private Date expiryDate;
  private double strikePrice;
  private OptionType optionType;
  private OrderPreset orderPreset;
  private double baseCost, unitCost;
  private int unitSize = 1;
  private boolean useDefaultCommission = true, tickOverride, intradayData = true, localDataOnly, supportsExtendedData;
  private Boolean showExtendedData;
  private TimeZone timeZone;
  private boolean useContinuousData, custom;
}
