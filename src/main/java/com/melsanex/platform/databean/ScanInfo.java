/*
 * Describes a saved market scan and keeps every scan in a BeanStore backed by scans.json. A scan
 * is written as name-value pairs. Bar sizes become interval minutes, scanned items become tagged
 * strings, studies become their configs, and each condition points to its study by that study's
 * place in the list. fromJSON rebuilds the studies through StudyFactory and reconnects conditions
 * by index. The static methods change the store and tell the registered UpdateListeners
 * afterwards. register and remove also save the file; clear and readScans do not.
 */
package com.melsanex.platform.databean;

import app.config.StudyConfig;
import app.selsarix.StudyFactory;
import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.ElliottWaveScanPattern;
import com.melsanex.platform.common.Enums.EvalMethod;
import com.melsanex.platform.common.Enums.GartleyScanPattern;
import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.common.Enums.ScanType;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.ValueType;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.Study;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.w3c.dom.Element;

import scan.StudyEntry;

/**
 * A saved market scan: what it looks for (study conditions, an Elliott wave or a Gartley pattern),
 * over which instruments and watch lists, on which bar sizes and how much data. Scans are kept in
 * scans.json in the workspace config dir, a study scan with its studies' configs and its conditions.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ScanInfo implements JsonText, JsonPersistable
{
  // A new scan starts with no type, so isSupported() is false until one is set.
  public ScanInfo(String name) { this.name = name; }

  public ScanInfo(JSONObject jo) { fromJSON(jo); }

  public String getName() { return name; }
  public void setName(String s) { name = s; }
  public ScanType getType() { return type; }
  public void setType(ScanType t) { type = t; }
  /** A scan can run when it has a type. */
  public boolean isSupported() { return type != null; }
  public List<BarSize> getBarSizes() { return barSizes; }
  public int getMaxBars() { return maxBars; }
  public void setMaxBars(int i) { maxBars = i; }
  public int getMinBars() { return minBars; }
  public void setMinBars(int i) { minBars = i; }
  public int getLookback() { return lookback; }
  public void setLookback(int i) { lookback = i; }
  public EvalMethod getEvalMethod() { return evalMethod; }
  public ElliottWaveScanPattern getEWPattern() { return eWPattern; }
  public void setEWPattern(ElliottWaveScanPattern p) { eWPattern = p; }
  public GartleyScanPattern getGartleyPattern() { return gartleyPattern; }
  public void setGartleyPattern(GartleyScanPattern p) { gartleyPattern = p; }
  public boolean isDecomposeAll() { return decomposeAll; }
  public int getDecomposeLevels() { return decomposeLevels; }
  public boolean isExtendedData() { return extendedData; }
  public boolean isUseAllData() { return useAllData; }
  public List getStudies() { return studies; }
  public List<StudyCondition> getConditions() { return conditions; }
  /** What is scanned: instruments and watch lists. */
  public List getScanList() { return scanList; }

  @Override
  public List getNVPs()
  {
    // Bar sizes are saved as interval minutes and rebuilt by BarSize.getBarSize, so a 60-minute
    // size is written as 60.
    List<Integer> bs = new ArrayList<>();
    for (BarSize b : barSizes) bs.add(b.getIntervalMinutes());
    List<String> list = new ArrayList<>();
    // Instruments are tagged "I:" plus symbol and watch lists "W:" plus name; items of any other
    // class are not saved.
    for (Object o : scanList) {
      if (o instanceof MWInstrument) list.add("I:" + ((MWInstrument) o).getSymbol());
      else if (o instanceof WatchList) list.add("W:" + ((WatchList) o).getName());
    }
    // A study is saved by its config, a condition names its study by its place among them
    List configs = new ArrayList(), studyOf = new ArrayList();
    for (StudyEntry e : (List<StudyEntry>) studies) {
      configs.add(e.getConfig().getStudyConfig());
      studyOf.add(e.getStudy());
    }
    List<String> conds = new ArrayList<>();
    // The index is -1 when a condition's study is not among the scan's studies, and fromJSON then
    // drops that condition. The key is saved in its string form.
    for (StudyCondition c : (List<StudyCondition>) conditions)
      conds.add(toObject(nvp("study", studyOf.indexOf(c.getStudy())), nvpString("key", String.valueOf(c.getKey())), nvp("valueType", c.getValueType()),
          nvp("operator", c.getOperator()), nvp("value", c.getValue())));
    return CollectionUtil.asList(nvpString("name", name), nvp("type", type == null ? null : type.name()), listNvp("barSizes", bs),
        nvp("maxBars", maxBars), nvp("minBars", minBars), nvp("lookback", lookback),
        nvp("evalMethod", evalMethod == null ? null : evalMethod.name()), nvp("ewPattern", eWPattern == null ? null : eWPattern.name()),
        nvp("gartleyPattern", gartleyPattern == null ? null : gartleyPattern.name()), nvp("decomposeAll", decomposeAll, false),
        nvp("decomposeLevels", decomposeLevels), nvp("extendedData", extendedData, false), nvp("useAllData", useAllData, false),
        listNvp("scanList", list), listNvp("studies", configs), listNvp("conditions", conds));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    // A missing type leaves the scan unsupported.
    type = jo.str("type") == null ? null : ScanType.valueOf(jo.str("type"));
    barSizes.clear();
    for (Object m : jo.getList("barSizes")) barSizes.add(BarSize.getBarSize(Integer.parseInt(String.valueOf(m))));
    maxBars = jo.getInt("maxBars", 500);
    minBars = jo.getInt("minBars", 50);
    lookback = jo.getInt("lookback", 0);
    // A missing eval method gives ALL, as the field initializer does.
    evalMethod = jo.str("evalMethod") == null ? EvalMethod.ALL : EvalMethod.valueOf(jo.str("evalMethod"));
    eWPattern = jo.str("ewPattern") == null ? null : ElliottWaveScanPattern.valueOf(jo.str("ewPattern"));
    gartleyPattern = jo.str("gartleyPattern") == null ? null : GartleyScanPattern.valueOf(jo.str("gartleyPattern"));
    decomposeAll = jo.is("decomposeAll", false);
    decomposeLevels = jo.getInt("decomposeLevels", 0);
    extendedData = jo.is("extendedData", false);
    useAllData = jo.is("useAllData", false);
    scanList.clear();
    // Symbols or watch list names that cannot be found now are skipped, so the list can come back
    // shorter.
    for (Object o : jo.getList("scanList")) {
      String s = String.valueOf(o);
      Object item = s.startsWith("I:") ? MWInstrument.get(s.substring(2)) : s.startsWith("W:") ? WatchListDirectory.get(s.substring(2)) : null;
      if (item != null) scanList.add(item);
    }
    studies.clear();
    // made keeps one slot per saved config, null included, so condition indexes still match the
    // saved order. For configs A, B, C where B fails, made is [a, null, c] and studies is [a, c];
    // index 2 finds c, while index 1 is dropped.
    List<Study> made = new ArrayList<>();
    for (JSONObject o : jo.getObjList("studies")) {
      StudyConfig config = new StudyConfig();
      config.fromJSON(o);
      Study study = StudyFactory.createStudy2(config);
      made.add(study);
      if (study != null) studies.add(new StudyEntry(study, config));
    }
    conditions.clear();
    for (JSONObject o : jo.getObjList("conditions")) {
      int i = o.getInt("study", -1);
      Study study = i < 0 || i >= made.size() ? null : made.get(i);
      if (study == null) continue;
      // The key starts as the saved string and is swapped for the study's own exported-value key
      // whose string form matches, so the condition holds the same key object the study reports.
      Object key = o.str("key");
      if (study.getRuntimeDescriptor() != null)
        for (ValueDescriptor v : study.getRuntimeDescriptor().getExportedValues()) if (String.valueOf(v.getKey()).equals(o.str("key"))) key = v.getKey();
      // valueType and operator must be valid constant names, or valueOf throws and reading stops.
      conditions.add(new StudyCondition(study, key, ValueType.valueOf(o.str("valueType")), Operator.valueOf(o.str("operator")), o.getDoubleObj("value")));
    }
  }

  //**************************************************************************
  // The scans (scans.json)
  //**************************************************************************

  public static List<ScanInfo> getAll() { return store.getAll(); }

  // Matches the scan whose name equals the given one; a null name finds nothing.
  public static ScanInfo find(String name) { return name == null ? null : store.find(ScanInfo::getName, name); }

  // Clears memory only; the file is rewritten at the next save.
  public static void clear() { store.clear(); fire(); }

  /** Adds a new scan and saves the scans. */
  public static void register(ScanInfo scan) { store.add(scan); store.save(); fire(); }

  public static void remove(ScanInfo scan) { store.remove(scan); store.save(); fire(); }

  public static void read() { store.read(); fire(); }

  /** Adds the scans of a backup: each scan_wrapper element holds the JSON of one scan. */
  public static void readScans(Element root)
  {
    // A backup without a scans element adds nothing and fires no update.
    Element scans = XmlUtil.getChild("scans", root);
    if (scans == null) return;
    for (Element e : (List<Element>) XmlUtil.getChildren("scan_wrapper", scans)) {
      String text = e.getTextContent();
      // Elements with empty or non-JSON text are skipped.
      if (text == null || !JsonText.isJson(text.trim())) continue;
      ScanInfo si = new ScanInfo(new JSONObject(text.trim()));
      ScanInfo old = find(si.getName());
      // A scan of the same name is replaced. The store is not saved here, so the file changes only
      // at the next save.
      if (old != null) store.remove(old);
      store.add(si);
    }
    fire();
  }

  public static void saveAll() { store.save(); }
  public static void saveAll(File dir) { store.write(dir); }

  // Null and duplicate listeners are ignored. The copy-on-write list lets fire() iterate while
  // listeners are added or removed.
  public static void addListener(UpdateListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  public static void removeListener(UpdateListener l) { listeners.remove(l); }

  private static void fire() { for (UpdateListener l : listeners) l.updated(); }

  @Override
  public String toString() { return name; }

  // The store is named by its file and builds each scan through the JSON constructor.
  private static final BeanStore<ScanInfo> store = new BeanStore<>("scans.json", ScanInfo::new);
  private static final List<UpdateListener> listeners = new CopyOnWriteArrayList<>();

  private String name;
  private ScanType type;
  private final List<BarSize> barSizes = new ArrayList<>();
  private int maxBars = 500, minBars = 50, lookback, decomposeLevels;
  private EvalMethod evalMethod = EvalMethod.ALL;
  private ElliottWaveScanPattern eWPattern;
  private GartleyScanPattern gartleyPattern;
  private boolean decomposeAll, extendedData, useAllData;
  private final List studies = new ArrayList(), conditions = new ArrayList(), scanList = new ArrayList();
}
