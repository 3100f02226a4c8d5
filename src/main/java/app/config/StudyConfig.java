package app.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.selsarix.StudyFactory;
import model.ComponentConfig;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.OverlayPosition;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * The saved state of a study on a chart: which study (its registered info, found by id), its
 * input settings, the bar size and graph it runs on, and how it is shown (overlay or own graph,
 * compact, underlay, live updates). createComponent makes the study wrapper through StudyFactory.
 */
public class StudyConfig extends ComponentConfig
{
  private String namespace;
  private Settings settings;
  private BarSize barSize;
  private String graphId;
  private Object sourceId;
  private Object componentId;
  private boolean compact, temporary, underlay, liveUpdates = true, useAccountPosition, showOnOverlay = true, autoAttach,
      candlestickOnly, ownBarType, updateEnabled = true, detached;
  private OverlayPosition overlayPosition;
  private Visibility visibility = Visibility.ALL;
  private Map<String, PlotConfig> plots = new LinkedHashMap<>();
  private String savedState;

  public StudyConfig() {}

  public StudyConfig(StudyInfo info)
  {
    setStudyInfo(info);
  }

  // ---------- The study ---------- //

  /** The registered study, by namespace and id (the config's id is the study's id, as StudyFactory.createConfig sets it). */
  public StudyInfo getStudyInfo() { return getId() == null ? null : StudyFactory.getStudyInfo(namespace, getId()); }
  public StudyInfo getHeader() { return getStudyInfo(); }
  public StudyInfo getStrategyInfo() { return getStudyInfo(); }
  public StudyInfo getDescriptor() { return getStudyInfo(); }

  public void setStudyInfo(StudyInfo info)
  {
    if (info == null) return;
    setId(info.getID());
    namespace = info.getNamespace();
  }

  public String getName()
  {
    StudyInfo i = getStudyInfo();
    return i == null ? getId() : i.getName();
  }

  public String getNamespace() { return namespace; }
  public void setNamespace(String ns) { namespace = ns; }

  public Settings getSettings() { return settings; }
  public void setSettings(Settings s) { settings = s; }

  /** The same study with the same inputs on the same bar size. */
  public boolean isDuplicateOf(StudyConfig o)
  {
    if (o == null || o == this) return false;
    return Objects.equals(getId(), o.getId()) && Objects.equals(namespace, o.namespace) && Objects.equals(barSize, o.barSize)
        && Objects.equals(getInstrument(), o.getInstrument())
        && Objects.equals(settingsJson(settings).toString(), settingsJson(o.settings).toString());
  }

  /** Gives the copy a graph of its own, so it does not clash with the original. */
  public void assignNewId() { graphId = Long.toString(System.nanoTime(), 36); }

  // ---------- Where and how it runs ---------- //

  public BarSize getBarSize() { return barSize; }
  public void setBarSize(BarSize bs) { barSize = bs; }
  public String getGraphId() { return graphId; }
  public void setGraphId(String id) { graphId = id; }
  public Object getSourceId() { return sourceId; }
  public void setSourceId(Object id) { sourceId = id; }
  public void setComponentId(Object id) { componentId = id; }
  public Object getComponentId() { return componentId; }
  /** The key of the chart figure the study draws on, for studies attached to a component. */
  public Object getFigureKey() { return componentId; }

  public boolean isCompact() { return compact; }
  public void setCompact(boolean b) { compact = b; }
  public boolean isTemporary() { return temporary; }
  public void setTemporary(boolean b) { temporary = b; }
  public boolean isUnderlay() { return underlay; }
  public void setUnderlay(boolean b) { underlay = b; }
  public boolean isLiveUpdates() { return liveUpdates; }
  public boolean isLiveUpdate() { return liveUpdates; }
  public void setLiveUpdates(boolean b) { liveUpdates = b; }
  public boolean isUseAccountPosition() { return useAccountPosition; }
  public void setUseAccountPosition(boolean b) { useAccountPosition = b; }
  public void setShowOnOverlay(boolean b) { showOnOverlay = b; }
  public boolean isShowOnOverlay() { return showOnOverlay; }
  public void setOverlayPosition(OverlayPosition p) { overlayPosition = p; }
  public OverlayPosition getOverlayPosition() { return overlayPosition; }
  public boolean isAutoAttach() { return autoAttach; }
  public boolean isCandlestickOnly() { return candlestickOnly; }
  public boolean hasOwnBarType() { return ownBarType; }
  public boolean isUseDefaultBarType() { return !ownBarType; }
  public boolean isUpdateEnabled() { return updateEnabled && !detached; }
  public void setVisibility(Visibility v) { if (v != null) visibility = v; }
  public Visibility getVisibility() { return visibility; }

  /** Takes the study off its source, so it no longer updates from it. */
  public void detach() { detached = true; }

  /** Whether the study needs bars before its first value: it always reads history. */
  public boolean requiresHistory() { return true; }

  /** Gives the config the study's default settings when it has none yet. */
  public void initialize()
  {
    if (settings != null || getStudyInfo() == null) return;
    Study study = StudyFactory.createStudy(getStudyInfo());
    StudyConfig defaults = study == null ? null : StudyFactory.createConfig(study);
    if (defaults != null) settings = defaults.getSettings();
  }
  public void refresh() { initialize(); }

  /** The user's overrides for one plot of the study; null when the plot keeps its own values. */
  public PlotConfig getPlotConfig(String key) { return plots.get(key); }
  public void setPlotConfig(PlotConfig pc) { plots.put(pc.getKey(), pc); }

  /** Which figures a strategy's panel on the chart shows */
  public com.melsanex.platform.databean.StrategyPanelSettings getStrategyPanelSettings() { return strategyPanel; }
  private com.melsanex.platform.databean.StrategyPanelSettings strategyPanel = new com.melsanex.platform.databean.StrategyPanelSettings();

  /** The chart template a strategy brings (applied to the chart it runs on); null for none. */
  public com.melsanex.platform.databean.ChartTemplate getTemplate() { return template; }
  public void setTemplate(com.melsanex.platform.databean.ChartTemplate t) { template = t; }
  private com.melsanex.platform.databean.ChartTemplate template;

  /** The same study with the same inputs (as isDuplicateOf, or this very config). */
  public boolean matches(StudyConfig o) { return o == this || isDuplicateOf(o); }

  @Override
  public Figure createComponent(Graph graph) { return StudyFactory.createInstance(this, graph); }

  /** Makes the strategy the config stands for, on the price graph. */
  public studies.StrategyStudy createStrategy(app.chart2.PriceGraph graph)
  {
    Figure f = createComponent(graph);
    return f instanceof studies.StrategyStudy ? (studies.StrategyStudy)f : null;
  }

  // ---------- Saved study state ---------- //

  public Object saveState() { return savedState; }
  public void restoreState(Object state) { savedState = state == null ? null : state.toString(); }

  public void loadJsonSettings(String json)
  {
    if (CollectionUtil.isBlank(json)) return;
    initialize();
    if (settings == null) return;
    JSONObject o = new JSONObject(json);
    for(String key : o.keySet()) {
      Object v = o.get(key), def = settings.getValue(key);
      if (def instanceof Integer && v instanceof Number) settings.setInteger(key, ((Number)v).intValue());
      else if (def instanceof Long && v instanceof Number) settings.setLong(key, ((Number)v).longValue());
      else if (v instanceof Number) settings.setDouble(key, ((Number)v).doubleValue());
      else if (v instanceof Boolean) settings.setBoolean(key, (Boolean)v);
      else if (def instanceof Enum) settings.setInput(key, Enum.valueOf(((Enum)def).getDeclaringClass(), v.toString()));
      else settings.setString(key, v.toString());
    }
  }

  /** The plain values (numbers, flags, texts, choices) of the settings, by key. */
  static JSONObject settingsJson(Settings s)
  {
    JSONObject o = new JSONObject();
    if (s == null || s.getDescriptor() == null) return o;
    for(Object d : s.getDescriptor().getSettings()) {
      String key = ((SettingDescriptor)d).getName();
      Object v = s.getValue(key);
      if (v instanceof Number || v instanceof Boolean || v instanceof String) o.put(key, v);
      else if (v instanceof Enum) o.put(key, ((Enum)v).name());
    }
    return o;
  }

  /** A strategy's trade options, saved beside its inputs. */
  static JSONObject tradeJson(Settings s)
  {
    JSONObject o = new JSONObject();
    o.put("tradeLots", s.getTradeLots());
    if (s.getTimeInForce() != null) o.put("timeInForce", s.getTimeInForce().name());
    if (s.getPositionType() != null) o.put("positionType", s.getPositionType().name());
    o.put("enterOnActivate", s.isEnterOnActivate());
    o.put("closeOnDeactivate", s.isCloseOnDeactivate());
    o.put("enterOnSessionStart", s.isEnterOnSessionStart());
    o.put("closeOnSessionEnd", s.isCloseOnSessionEnd());
    return o;
  }

  void loadTrade(JSONObject o)
  {
    settings.setTradeLots(o.getInt("tradeLots", 1));
    if (o.has("timeInForce")) settings.setTimeInForce(com.melsanex.platform.sdk.common.Enums.TIF.valueOf(o.str("timeInForce")));
    if (o.has("positionType")) settings.setPositionType(com.melsanex.platform.sdk.common.Enums.PositionType.valueOf(o.str("positionType")));
    settings.setEnterOnActivate(o.is("enterOnActivate", false));
    settings.setCloseOnDeactivate(o.is("closeOnDeactivate", false));
    settings.setEnterOnSessionStart(o.is("enterOnSessionStart", false));
    settings.setCloseOnSessionEnd(o.is("closeOnSessionEnd", false));
  }

  public void loadSettingsXml(String xml) {}

  // ---------- Persistence ---------- //

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("namespace", namespace));
    if (settings != null) l.add(nvp("settings", settingsJson(settings)));
    if (settings != null && getStudyInfo() != null && getStudyInfo().isStrategy()) l.add(nvp("trade", tradeJson(settings)));
    l.add(nvp("barSize", barSize == null ? null : barSize.toString()));
    l.add(nvp("graphId", graphId));
    l.add(nvp("compact", compact, false));
    l.add(nvp("underlay", underlay, false));
    l.add(nvp("liveUpdates", liveUpdates, true));
    l.add(nvp("useAccountPosition", useAccountPosition, false));
    l.add(nvp("visibility", visibility));
    l.add(nvp("strategyPanel", strategyPanel));
    JSONObject p = new JSONObject();
    for(PlotConfig pc : plots.values()) p.put(pc.getKey(), new JSONObject().put("enabled", pc.isEnabled()).put("topInset", pc.getTopInset()).put("bottomInset", pc.getBottomInset()));
    if (!plots.isEmpty()) l.add(nvp("plots", p));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    namespace = json.str("namespace");
    barSize = json.has("barSize") ? BarSizeUtil.parseBarSize(json.str("barSize")) : null;
    graphId = json.str("graphId");
    compact = json.is("compact", false);
    underlay = json.is("underlay", false);
    liveUpdates = json.is("liveUpdates", true);
    useAccountPosition = json.is("useAccountPosition", false);
    if (json.has("visibility")) visibility = Visibility.valueOf(json.str("visibility"));
    if (json.has("settings")) loadJsonSettings(json.obj("settings").toString());
    if (json.has("trade") && settings != null) loadTrade(json.obj("trade"));
    if (json.has("strategyPanel")) strategyPanel.fromJSON(json.obj("strategyPanel"));
    JSONObject saved = json.has("plots") ? json.obj("plots") : new JSONObject();
    for(String key : saved.keySet()) {
      JSONObject p = saved.obj(key);
      PlotConfig pc = new PlotConfig(key);
      pc.setEnabled(p.is("enabled", true));
      pc.setTopInset(p.getInt("topInset", 0));
      pc.setBottomInset(p.getInt("bottomInset", 0));
      setPlotConfig(pc);
    }
  }

  /** Reads a config saved as an XML text; null when the text is not XML. */
  public static StudyConfig fromXML(String xml)
  {
    try {
      return read(com.melsanex.platform.common.xml.XmlUtil.parse(xml).getDocumentElement());
    }
    catch (Exception ex) {
      return null;
    }
  }

  /** A config read from its XML element. */
  public static StudyConfig read(Element el)
  {
    StudyConfig c = new StudyConfig();
    if (el.hasAttribute("id")) c.setId(el.getAttribute("id"));
    if (el.hasAttribute("namespace")) c.namespace = el.getAttribute("namespace");
    c.loadXml(el);
    return c;
  }
}
