/*
 * Describes one gauge and keeps all gauges in one shared BeanStore over gauges.json. getNVPs and
 * fromJSON map each field to JSON, writing colors as six-digit hex and the study as a nested
 * object. The NotNull getters supply default colors for the colors left unset. updateOrCreate,
 * delete and the static methods all delegate to the store, where gauges are found by id, a random
 * UUID unless one is read from JSON.
 */
package com.melsanex.platform.databean;

import app.config.StudyConfig;
import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.GaugeStatistic;
import com.melsanex.platform.common.Enums.GaugeType;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A gauge: a meter of one instrument's statistic (price, volume, delta...) over an interval in
 * seconds, or of a study value (an output of a study, by its key, over the instrument's bars). Its scale is fixed (min/max) or follows the values (auto). Gauges
 * are kept by id in gauges.json in the workspace config dir; a ticker shows a gauge's value as the
 * property of its id.
 */
public class GaugeInfo implements JsonText, JsonPersistable
{
  /**
   * Each new gauge gets a fresh random UUID, so gauges made here get distinct ids.
   */
  public GaugeInfo() { id = UUID.randomUUID().toString(); }

  /**
   * this() runs first so that JSON without an id keeps the generated one; a null JSON gives a
   * gauge with the field defaults and a new id.
   */
  public GaugeInfo(JSONObject jo) { this(); if (jo != null) fromJSON(jo); }

  @Override
  public List getNVPs()
  {
    // auto, posNeg and rth are written with the same defaults (true, false, false) that fromJSON
    // reads back. The study is embedded as raw JSON built from its own name/value pairs, and the
    // chosen study output is stored under "value".
    return CollectionUtil.asList(nvpString("id", id), nvpString("name", name), nvpString("title", title),
      nvpString("symbol", instrument == null ? null : instrument.getSymbol()),
      nvp("type", type == null ? null : type.name()), nvp("statistic", statistic == null ? null : statistic.name()),
      nvp("interval", interval), nvp("min", gaugeMin), nvp("max", gaugeMax), nvp("auto", autoGauge, true),
      nvp("posNeg", posNeg, false), nvp("rth", rthData, false),
      color("gaugeColor", gaugeColor), color("highColor", highColor), color("midColor", midColor), color("lowColor", lowColor),
      color("histColor", histColor), color("histNegColor", histNegColor), color("histPosColor", histPosColor),
      color("meterColor", meterColor), color("meterNegColor", meterNegColor), color("meterPosColor", meterPosColor),
      rawNvp("study", study == null ? null : JsonText.joinPairs(study.getNVPs())), nvpString("value", valueKey));
  }

  /**
   * getRGB carries alpha in its top byte; masking with 0xffffff drops it, and %06x pads to six
   * digits, e.g. opaque blue 0xff0000ff becomes "#0000ff". An unset color yields an empty string.
   */
  private String color(String name, Color c) { return c == null ? "" : nvp(name, String.format("#%06x", c.getRGB() & 0xffffff)); }

  private static Color color(JSONObject jo, String name)
  {
    String s = jo.str(name);
    // Color.decode reads the "#rrggbb" text written by the method above; an absent key gives null,
    // which leaves the color unset so its NotNull getter supplies the default.
    return s == null ? null : Color.decode(s);
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // The current id is passed as the fallback, so reading JSON without an id keeps the id this
    // gauge already has.
    id = jo.str("id", id);
    name = jo.str("name");
    title = jo.str("title");
    String sym = jo.str("symbol");
    // Only the symbol is stored; the instrument is looked up again through MWInstrument.get on
    // each read.
    instrument = sym == null ? null : MWInstrument.get(sym);
    String t = jo.str("type");
    // Absent type and statistic fall back to STATISTIC and PRICE, the field defaults; a name
    // matching no constant makes valueOf throw.
    type = t == null ? GaugeType.STATISTIC : GaugeType.valueOf(t);
    String s = jo.str("statistic");
    statistic = s == null ? GaugeStatistic.PRICE : GaugeStatistic.valueOf(s);
    // The fallbacks 60, 0, 100 and true match the field initializers, so a gauge saved and read
    // back without these keys keeps its defaults.
    interval = jo.getInt("interval", 60);
    gaugeMin = jo.getDouble("min", 0);
    gaugeMax = jo.getDouble("max", 100);
    autoGauge = jo.is("auto", true);
    posNeg = jo.is("posNeg", false);
    rthData = jo.is("rth", false);
    gaugeColor = color(jo, "gaugeColor"); highColor = color(jo, "highColor"); midColor = color(jo, "midColor");
    lowColor = color(jo, "lowColor"); histColor = color(jo, "histColor"); histNegColor = color(jo, "histNegColor");
    histPosColor = color(jo, "histPosColor"); meterColor = color(jo, "meterColor"); meterNegColor = color(jo, "meterNegColor");
    meterPosColor = color(jo, "meterPosColor");
    // The study is cleared first so that reading into an existing gauge drops its old study when
    // the JSON has none.
    study = null;
    if (jo.obj("study") != null) { study = new StudyConfig(); study.fromJSON(jo.obj("study")); }
    valueKey = jo.str("value");
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public void setName(String s) { name = s; }
  /**
   * An untitled gauge shows its name, and toString relies on this.
   */
  public String getTitle() { return title == null ? name : title; }
  public void setTitle(String s) { title = s; }
  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument i) { instrument = i; }
  public GaugeType getType() { return type; }
  public void setType(GaugeType t) { type = t; }
  public GaugeStatistic getStatistic() { return statistic; }
  public void setStatistic(GaugeStatistic s) { statistic = s; }
  /** The interval the statistic is summed over, in seconds. */
  public int getInterval() { return interval; }
  public void setInterval(int i) { interval = i; }
  public double getGaugeMin() { return gaugeMin; }
  public void setGaugeMin(double d) { gaugeMin = d; }
  public double getGaugeMax() { return gaugeMax; }
  public void setGaugeMax(double d) { gaugeMax = d; }
  public boolean isAutoGauge() { return autoGauge; }
  public void setAutoGauge(boolean b) { autoGauge = b; }
  public boolean isPosNeg() { return posNeg; }
  public void setPosNeg(boolean b) { posNeg = b; }
  public boolean isRthData() { return rthData; }
  public void setRthData(boolean b) { rthData = b; }
  /** The study (its settings and bar size) of a study value gauge, and the key of its output shown. */
  public StudyConfig getStudy() { return study; }
  public void setStudy(StudyConfig c) { study = c; }
  public String getValueKey() { return valueKey; }
  public void setValueKey(String s) { valueKey = s; }

  // The colors, with the defaults used where none is set
  public Color getGaugeColorNotNull() { return gaugeColor != null ? gaugeColor : Color.DARK_GRAY; }
  public Color getHighColorNotNull() { return highColor != null ? highColor : Color.GREEN; }
  public Color getMidColorNotNull() { return midColor != null ? midColor : Color.YELLOW; }
  public Color getLowColorNotNull() { return lowColor != null ? lowColor : Color.RED; }
  public Color getHistColorNotNull() { return histColor != null ? histColor : Color.GRAY; }
  public Color getHistNegColorNotNull() { return histNegColor != null ? histNegColor : Color.RED; }
  public Color getHistPosColorNotNull() { return histPosColor != null ? histPosColor : Color.GREEN; }
  public Color getMeterColorNotNull() { return meterColor != null ? meterColor : Color.BLUE; }
  public Color getMeterNegColorNotNull() { return meterNegColor != null ? meterNegColor : Color.RED; }
  public Color getMeterPosColorNotNull() { return meterPosColor != null ? meterPosColor : Color.GREEN; }

  //**************************************************************************
  // The gauges (gauges.json)
  //**************************************************************************

  /** Saves a new gauge or tells the listeners of a changed one. */
  public void updateOrCreate() { store.update(this); }
  /**
   * Removes this gauge from the shared store.
   */
  public void delete() { store.remove(this); }

  /**
   * A null id returns null without searching; otherwise the store is searched by comparing getId
   * with the given id.
   */
  public static GaugeInfo findById(String id) { return id == null ? null : store.find(GaugeInfo::getId, id); }
  public static List<GaugeInfo> getAll() { return store.getAll(); }
  public static void read() { store.read(); }
  public static void save() { store.save(); }
  public static void write(File dir) { store.write(dir); }
  public static void addListener(DirectoryListener l) { store.addListener(l); }
  public static void removeListener(DirectoryListener l) { store.removeListener(l); }

  @Override
  public String toString() { return getTitle(); }

  /**
   * One store serves every gauge; GaugeInfo::new is handed over as the factory for the entries it
   * reads.
   */
  private static final BeanStore<GaugeInfo> store = new BeanStore<>("gauges.json", GaugeInfo::new);

  private String id, name, title, valueKey;
  private StudyConfig study;
  private MWInstrument instrument;
  private GaugeType type = GaugeType.STATISTIC;
  private GaugeStatistic statistic = GaugeStatistic.PRICE;
  /**
   * Seconds; 60 matches the fallback in fromJSON.
   */
  private int interval = 60;
  /**
   * The fixed scale runs from 0 to 100 until set otherwise.
   */
  private double gaugeMin, gaugeMax = 100;
  /**
   * autoGauge starts true, so a new gauge scales to its values; posNeg and rthData start false.
   */
  private boolean autoGauge = true, posNeg, rthData;
  /**
   * A null color means unset; the NotNull getters pick the default in its place.
   */
  private Color gaugeColor, highColor, midColor, lowColor, histColor, histNegColor, histPosColor, meterColor, meterNegColor, meterPosColor;
}
