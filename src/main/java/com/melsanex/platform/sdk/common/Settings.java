/*
 * Stores a study's settings in an insertion-ordered map by key and falls back to the
 * SettingsDescriptor's default for any key never stored. Each typed setter goes through put, which
 * also records a kind for the key, and the getInputs, getMAMethods, getInstruments and getValues
 * lists merge those recorded kinds with the descriptor's declarations of the matching class. Typed
 * getters either convert Numbers or cast, so a key holding the wrong type gives null, the given
 * default or a ClassCastException, depending on the getter. Strategy trade options and session
 * time frames sit in plain fields beside the map.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.MAMethodDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The values of a study's settings by key. A key without a value of its own reads the default
 * value its descriptor declares. The keys of inputs, moving average methods, instruments and
 * plain values are also listed by kind. A strategy's trade options are kept here too.
 */
public class Settings implements Cloneable
{
  /**
   * Kind tags stored in kinds; getKeys matches them with equals, so each setter must pass the same
   * constant its list getter asks for.
   */
  private static final String INPUT = "input", MA_METHOD = "maMethod", INSTRUMENT = "instrument", VALUE = "value";

  /**
   * Holds only keys that were set; an absent key falls through to the descriptor in getValue,
   * while a key stored with null stays null.
   */
  private Map<String, Object> values = new LinkedHashMap<>();
  /** key to the kind of value set under it */
  private Map<String, String> kinds = new LinkedHashMap<>();
  /**
   * May be null; then getValue gives null for unset keys and the key lists hold only keys that
   * were set.
   */
  private SettingsDescriptor descriptor;
  private boolean barUpdates;
  /**
   * Appended to by addSession and returned live by getSessions, so adding to the returned list
   * changes these settings; clone copies the list but shares the TimeFrame objects.
   */
  private List<TimeFrame> sessions = new ArrayList<>();
  /**
   * Until set, a strategy trades one lot, with DAY time in force and position type BOTH.
   */
  private int tradeLots = 1;
  private Enums.TIF timeInForce = Enums.TIF.DAY;
  private Enums.PositionType positionType = Enums.PositionType.BOTH;
  private boolean enterOnActivate, closeOnDeactivate, enterOnSessionStart, closeOnSessionEnd;
  private TimeZone timeZone;

  /** A copy whose values and sessions can change without changing these (the values themselves are shared) */
  @Override
  public Settings clone()
  {
    try {
      // super.clone copies every field, the descriptor and timeZone references included, so the
      // three collections are replaced to keep the copy's later puts and addSession calls from
      // reaching this object.
      Settings s = (Settings)super.clone();
      s.values = new LinkedHashMap<>(values);
      s.kinds = new LinkedHashMap<>(kinds);
      s.sessions = new ArrayList<>(sessions);
      return s;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public SettingsDescriptor getDescriptor() { return descriptor; }
  public void setDescriptor(SettingsDescriptor descriptor) { this.descriptor = descriptor; }

  /** Whether the study is also computed on the bar that is still forming. */
  public boolean isBarUpdates() { return barUpdates; }
  public void setBarUpdates(boolean barUpdates) { this.barUpdates = barUpdates; }

  public void addSession(TimeFrame session) { sessions.add(session); }
  public List<TimeFrame> getSessions() { return sessions; }

  // Strategy trade options
  public int getTradeLots() { return tradeLots; }
  public void setTradeLots(int tradeLots) { this.tradeLots = tradeLots; }
  public Enums.TIF getTimeInForce() { return timeInForce; }
  public void setTimeInForce(Enums.TIF timeInForce) { this.timeInForce = timeInForce; }
  public Enums.PositionType getPositionType() { return positionType; }
  public void setPositionType(Enums.PositionType positionType) { this.positionType = positionType; }
  public boolean isEnterOnActivate() { return enterOnActivate; }
  public void setEnterOnActivate(boolean b) { enterOnActivate = b; }
  public boolean isCloseOnDeactivate() { return closeOnDeactivate; }
  public void setCloseOnDeactivate(boolean b) { closeOnDeactivate = b; }
  public boolean isEnterOnSessionStart() { return enterOnSessionStart; }
  public void setEnterOnSessionStart(boolean b) { enterOnSessionStart = b; }
  public boolean isCloseOnSessionEnd() { return closeOnSessionEnd; }
  public void setCloseOnSessionEnd(boolean b) { closeOnSessionEnd = b; }
  /** The time zone the sessions are in; null for the application's. */
  public TimeZone getTimeZone() { return timeZone; }
  public void setTimeZone(TimeZone timeZone) { this.timeZone = timeZone; }

  /** The keys of the input settings: those set with setInput and those an InputDescriptor declares. */
  public Set<String> getInputs() { return getKeys(INPUT, InputDescriptor.class); }
  public Set<String> getMAMethods() { return getKeys(MA_METHOD, MAMethodDescriptor.class); }
  public Set<String> getInstruments() { return getKeys(INSTRUMENT, InstrumentDescriptor.class); }
  /** The keys of the plain values: those set with setValue, setInteger, setDouble, setBoolean, setString or setBarSize. */
  public Set<String> getValues() { return getKeys(VALUE, null); }

  /**
   * Adds the names the descriptor declares with the given class first, in descriptor order, then
   * the keys whose recorded kind matches; the LinkedHashSet drops repeats. A descriptor declaring
   * input "input" plus setInput("input2", x) gives [input, input2]. A null descClass, as for plain
   * values, skips the descriptor, and a declared input later set with setValue is listed by both
   * getInputs and getValues.
   */
  private Set<String> getKeys(String kind, Class descClass)
  {
    Set<String> keys = new LinkedHashSet<>();
    if (descriptor != null && descClass != null)
      for(SettingDescriptor sd : descriptor.getSettings())
        if (descClass.isInstance(sd)) keys.add(sd.getName());
    for(Map.Entry<String, String> e : kinds.entrySet())
      if (e.getValue().equals(kind)) keys.add(e.getKey());
    return keys;
  }

  /**
   * Records the value and the kind of the last setter; a null kind takes the key out of every kind
   * list, so setValue followed by setColor on the same key drops it from getValues. Keys are never
   * removed from values.
   */
  private void put(String key, Object value, String kind)
  {
    values.put(key, value);
    if (kind == null) kinds.remove(key);
    else kinds.put(key, kind);
  }

  /** The value stored under the key, else its descriptor's default, else null. */
  public Object getValue(String key)
  {
    // containsKey rather than a null check, so setValue(k, null) hides the descriptor default and
    // getValue returns null.
    if (values.containsKey(key)) return values.get(key);
    if (descriptor == null) return null;
    SettingDescriptor sd = descriptor.getSetting(key);
    return sd == null ? null : sd.getDefaultValue();
  }

  public void setValue(String key, Object value) { put(key, value, VALUE); }

  public Object getSetting(String key) { return getValue(key); }

  public Integer getInteger(String key)
  {
    Object v = getValue(key);
    // Any Number is truncated by intValue, so a Double 14.7 gives 14; anything else, including the
    // string "14", gives null.
    return v instanceof Number ? ((Number)v).intValue() : null;
  }

  public int getInteger(String key, int def)
  {
    Integer v = getInteger(key);
    return v == null ? def : v;
  }

  public void setInteger(String key, Integer value) { put(key, value, VALUE); }

  public Long getLong(String key)
  {
    Object v = getValue(key);
    return v instanceof Number ? ((Number)v).longValue() : null;
  }

  /**
   * Stores with no kind, so a key set here is not listed by getValues, unlike one set with
   * setInteger.
   */
  public void setLong(String key, Long value) { put(key, value, null); }

  public Double getDouble(String key)
  {
    Object v = getValue(key);
    return v instanceof Number ? ((Number)v).doubleValue() : null;
  }

  public double getDouble(String key, double def)
  {
    Double v = getDouble(key);
    return v == null ? def : v;
  }

  public void setDouble(String key, Double value) { put(key, value, VALUE); }

  /** False when the key holds no boolean. */
  public boolean getBoolean(String key) { return getBoolean(key, false); }

  public boolean getBoolean(String key, boolean def)
  {
    Object v = getValue(key);
    // A value that is not a Boolean, such as the string "true", returns def.
    return v instanceof Boolean ? (Boolean)v : def;
  }

  public void setBoolean(String key, Boolean value) { put(key, value, VALUE); }

  public String getString(String key)
  {
    Object v = getValue(key);
    // Any value is turned to text, so an Integer 20 reads as "20"; only a stored null or an unset
    // key without a default gives null.
    return v == null ? null : v.toString();
  }

  public String getString(String key, String def)
  {
    String v = getString(key);
    return v == null ? def : v;
  }

  public void setString(String key, String value) { put(key, value, VALUE); }

  /** The input value: a bar input, a choice string or another study's value key. */
  public Object getInput(String key) { return getValue(key); }

  public Object getInput(String key, Object def)
  {
    Object v = getValue(key);
    // Returns def both for an unset key and for one stored as null.
    return v == null ? def : v;
  }

  public void setInput(String key, Object value) { put(key, value, INPUT); }

  /**
   * Casts, so a key holding another type throws ClassCastException.
   */
  public Enums.MAMethod getMAMethod(String key) { return (Enums.MAMethod)getValue(key); }
  public void setMAMethod(String key, Enums.MAMethod value) { put(key, value, MA_METHOD); }

  public BarSize getBarSize(String key) { return (BarSize)getValue(key); }
  public void setBarSize(String key, BarSize value) { put(key, value, VALUE); }

  public Color getColor(String key)
  {
    Object v = getValue(key);
    // Accepts both the ColorInfo that setColor stores and a bare Color, such as a descriptor
    // default; any other type gives null.
    if (v instanceof ColorInfo) return ((ColorInfo)v).getColor();
    return v instanceof Color ? (Color)v : null;
  }

  public ColorInfo getColorInfo(String key)
  {
    Object v = getValue(key);
    // A bare Color is wrapped in a new ColorInfo on each call, and that wrapper is not stored
    // back; any other value that is not a ColorInfo throws ClassCastException.
    if (v instanceof Color) return new ColorInfo((Color)v);
    return (ColorInfo)v;
  }

  /**
   * Both setColor forms store a ColorInfo with no kind, so a color appears in none of the key
   * lists.
   */
  public void setColor(String key, ColorInfo value) { put(key, value, null); }
  public void setColor(String key, Color value) { put(key, new ColorInfo(value), null); }

  public PathInfo getPath(String key) { return (PathInfo)getValue(key); }
  public void setPath(String key, PathInfo value) { put(key, value, null); }

  public IndicatorInfo getIndicator(String key) { return (IndicatorInfo)getValue(key); }
  public void setIndicator(String key, IndicatorInfo value) { put(key, value, null); }

  public GuideInfo getGuide(String key) { return (GuideInfo)getValue(key); }
  public void setGuide(String key, GuideInfo value) { put(key, value, null); }

  public MarkerInfo getMarker(String key) { return (MarkerInfo)getValue(key); }
  public void setMarker(String key, MarkerInfo value) { put(key, value, null); }

  public ShadeInfo getShade(String key) { return (ShadeInfo)getValue(key); }
  public void setShade(String key, ShadeInfo value) { put(key, value, null); }

  public FontInfo getFont(String key) { return (FontInfo)getValue(key); }
  public void setFont(String key, FontInfo value) { put(key, value, null); }

  public PriceBarInfo getPriceBar(String key) { return (PriceBarInfo)getValue(key); }
  public void setPriceBar(String key, PriceBarInfo value) { put(key, value, null); }

  public BarInfo getBars(String key) { return (BarInfo)getValue(key); }
  public void setBars(String key, BarInfo value) { put(key, value, null); }

  public TimeFrame getTimeFrame(String key) { return (TimeFrame)getValue(key); }
  public void setTimeFrame(String key, TimeFrame value) { put(key, value, null); }

  public ExitPoint getExitPoint(String key) { return (ExitPoint)getValue(key); }
  public void setExitPoint(String key, ExitPoint value) { put(key, value, null); }

  public Enums.OrderType getOrderType(String key) { return (Enums.OrderType)getValue(key); }
  public void setOrderType(String key, Enums.OrderType value) { put(key, value, null); }

  public Enums.TIF getTIF(String key) { return (Enums.TIF)getValue(key); }
  public void setTIF(String key, Enums.TIF value) { put(key, value, null); }

  public Instrument getInstrument(String key) { return (Instrument)getValue(key); }
  public void setInstrument(String key, Instrument value) { put(key, value, INSTRUMENT); }

  public File getFile(String key) { return (File)getValue(key); }
  public void setFile(String key, File value) { put(key, value, null); }

  /**
   * The values of the given settings as text, joined by ", ", for labels. Settings without a value
   * are left out.
   */
  public static String format(Settings settings, String[] keys)
  {
    // Null settings or null keys give an empty string.
    if (settings == null || keys == null) return "";
    StringBuilder buf = new StringBuilder();
    for(String key : keys)
    {
      Object v = settings.getValue(key);
      // Keys without a value add no separator, so keys holding 20, nothing and 2.5 give "20, 2.5".
      if (v == null) continue;
      if (buf.length() > 0) buf.append(", ");
      // An instrument shows its symbol rather than its toString.
      buf.append(v instanceof Instrument ? ((Instrument)v).getSymbol() : v.toString());
    }
    return buf.toString();
  }
}
