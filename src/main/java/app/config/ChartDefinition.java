package app.config;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.json.JSONObject;

import analysis.AnalysisListener;
import analysis.GraphDescriptor;
import config.GraphSettings;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Analysis;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.AnalysisSource;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.CompositeGraph;

/**
 * An analysis of an instrument as the charts use it: its graphs (price and studies, each with its
 * drawings), the chart settings it was saved with, and the charts showing it. Saving writes the
 * chart's state as the analysis data and stores it in the analysis directory.
 */
public class ChartDefinition
{
  private Analysis analysis;
  private List<GraphDescriptor> graphs = new ArrayList<>();
  private ChartSettings settings;
  private List<CompositeGraph> charts = new ArrayList<>();
  private List<AnalysisListener> listeners = new ArrayList<>();
  private UndoManager undoManager = new UndoManager();
  private List<UndoableEditListener> editListeners = new ArrayList<>();
  private BooleanProperty modified = new SimpleBooleanProperty(false);
  private boolean saved = false, untitled = false, destroyed = false;
  private int updating = 0;

  public ChartDefinition(Analysis analysis)
  {
    this.analysis = analysis;
    untitled = analysis.getName() == null;
    if (analysis.getData() != null) {
      saved = true;
      fromJSON(new JSONObject(analysis.getData()));
    }
  }

  public Analysis getAnalysis() { return analysis; }
  public Analysis getCurrentAnalysis() { return analysis; }
  public String getName() { return analysis.getName(); }
  public String getTitle() { return (analysis.getName() == null ? "" : analysis.getName() + " - ") + (getInstrument() == null ? "" : getInstrument().getSymbol()); }
  /** Lists show a definition by its title, as the unsaved changes dialog lists them. */
  @Override public String toString() { return getTitle(); }
  public MWInstrument getInstrument() { return analysis.getInstrument(); }
  /** The directory entry of the analysis; before it is first saved, one of its name. */
  public AnalysisInfo getAnalysisInfo()
  {
    try {
      for (AnalysisInfo i : AnalysisDirectory.getInfos(getInstrument())) if (CollectionUtil.isEqual((Object)i.getName(), (Object)getName())) return i;
    }
    catch (Exception ex) {
      return null;
    }
    return getName() == null ? null : new AnalysisInfo(getName(), getInstrument());
  }
  public void setSource(AnalysisSource source) { analysis.setSource(source); }

  public boolean isNew() { return !saved; }
  public boolean isSaved() { return saved && !isModified(); }
  public boolean isUntitled() { return untitled; }
  public boolean isDestroyed() { return destroyed; }
  public boolean isModified() { return modified.get(); }
  public void setModified(boolean b) { modified.set(b); }
  public BooleanProperty modifiedProperty() { return modified; }

  // ---------- Graphs ---------- //

  public List getGraphDescriptors() { return new ArrayList<>(graphs); }

  public GraphDescriptor findGraphDescriptor(Object id)
  {
    for (GraphDescriptor g : graphs) if (CollectionUtil.isEqual(g.getId(), id)) return g;
    return null;
  }

  public GraphDescriptor getPriceGraphDescriptor()
  {
    for (GraphDescriptor g : graphs) if (g.getType() == Enums.Graph.PRICE) return g;
    return null;
  }

  public void addGraphDescriptor(GraphDescriptor g)
  {
    if (g == null || graphs.contains(g)) return;
    g.setBundle(this);
    // The price graph every chart has, added to an analysis without one, is no change of the analysis
    if (!g.isPrice() || getPriceGraphDescriptor() != null) setModified(true);
    graphs.add(g);
  }

  public void addGraph(GraphDescriptor g) { addGraphDescriptor(g); }
  public void addGraphSettings(GraphSettings g) { addGraphDescriptor(g); }

  /** Drops a graph from the analysis (its model is not loaded again). */
  public void removeGraphConfig(GraphDescriptor g) { removeGraphDescriptor(g); }

  public void removeGraphDescriptor(GraphDescriptor g)
  {
    if (graphs.remove(g)) setModified(true);
  }

  public void removeDataModel(config.GraphModel model)
  {
    if (model instanceof GraphDescriptor) removeGraphDescriptor((GraphDescriptor)model);
  }

  // ---------- Settings ---------- //

  public ChartSettings getSettingsConfig() { return settings; }
  public ChartSettings getAnalysisSettings() { return settings; }
  /** The settings of a chart showing the analysis; with none, those it was saved with (a chart's, which follow that chart to another symbol). */
  public ChartSettings getPlotSettings() { return charts.isEmpty() ? settings : charts.get(0).getSettings(); }
  public void setSettings(ChartSettings s) { settings = s; }

  // ---------- Charts and listeners ---------- //

  public void addChart(CompositeGraph g) { if (!charts.contains(g)) charts.add(g); }
  public void removeChart(CompositeGraph g) { charts.remove(g); }
  boolean isShown() { return !charts.isEmpty(); }
  public void addAnalysisListener(AnalysisListener l) { if (!listeners.contains(l)) listeners.add(l); }
  public void removeAnalysisListener(AnalysisListener l) { listeners.remove(l); }
  public UndoManager getUndoManager() { return undoManager; }

  /** Where the charts of the analysis add their edits: the undo manager takes them and the listeners hear of them. */
  public EditSupport getUndoSupport() { return editSupport; }

  public class EditSupport
  {
    public void addEdit(javax.swing.undo.UndoableEdit edit)
    {
      if (edit == null) return;
      undoManager.addEdit(edit);
      setModified(true);
      javax.swing.event.UndoableEditEvent ev = new javax.swing.event.UndoableEditEvent(ChartDefinition.this, edit);
      for (UndoableEditListener l : new ArrayList<>(editListeners)) l.undoableEditHappened(ev);
    }
  }

  private final EditSupport editSupport = new EditSupport();
  public void addUndoableEditListener(UndoableEditListener l) { editListeners.add(l); }
  public void removeUndoableEditListener(UndoableEditListener l) { editListeners.remove(l); }

  public void beginUpdate() { updating++; }
  public void endUpdate()
  {
    if (updating > 0) updating--;
    if (updating == 0) {
      setModified(true);
      for (AnalysisListener l : new ArrayList<>(listeners)) l.analysisChanged(this);
    }
  }

  // ---------- Saving ---------- //

  /** Takes the chart's current state as the analysis. */
  public void updateFrom(CompositeGraph g)
  {
    if (g == null) return;
    analysis.setData(g.toJSONString());
    settings = g.getSettings();
  }

  public void copyFrom(CompositeGraph g) { updateFrom(g); }

  /** The analysis as another chart showing it shows it now (a linked window's unsaved drawings too); with none, its stored data. */
  public String getData(CompositeGraph except)
  {
    for (CompositeGraph c : charts) if (c != except) return c.toJSONString();
    return analysis.getData();
  }

  /** Forgets the saved state, so the chart starts over with a price graph. */
  public void resetAnalysis(CompositeGraph g)
  {
    graphs.clear();
    analysis.setData(null);
    setModified(true);
  }

  /** Saves the analysis as the chart shows it; a failed write reaches the caller */
  public void save(CompositeGraph g) throws MWException
  {
    updateFrom(g);
    write();
  }

  /** Saves the analysis as a chart showing it shows it now (its stored data is that of the last save); with neither, nothing is written. */
  public void save()
  {
    if (!charts.isEmpty()) updateFrom(charts.get(0));
    if (analysis.getData() == null) return;
    try {
      write();
    }
    catch (MWException ex) {
      CollectionUtil.log.warning("ChartDefinition::save() " + ex.getMessage());
    }
  }

  private void write() throws MWException
  {
    analysis.setLastUpdated(System.currentTimeMillis());
    AnalysisDirectory.write(analysis, !saved);
    saved = true;
    untitled = false;
    setModified(false);
  }

  public void destroy()
  {
    destroyed = true;
    charts.clear();
    listeners.clear();
  }

  private void fromJSON(JSONObject json)
  {
    for (JSONObject g : json.getObjList("graphs")) {
      GraphDescriptor d = new GraphDescriptor(g.has("type") ? Enums.Graph.valueOf(g.str("type")) : Enums.Graph.PRICE);
      d.setId(g.str("id"));
      addGraphDescriptor(d);
    }
    setModified(false);
  }
}
