package model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * The saved state of something placed on a chart (a drawing component or a study). It is stored
 * as JSON with the name of its class, so ComponentFactory can make it again, and it builds the
 * figure that shows it: the figure class set with setComponentClass, made with its constructor
 * taking (this settings class, Graph).
 */
public abstract class ComponentConfig extends DataBean implements MWJsonUtil
{
  private Class componentClass;
  private String daysBack;
  private boolean persistent = true;
  private MWInstrument instrument;

  public Class getComponentClass() { return componentClass; }
  public void setComponentClass(Class c) { componentClass = c; }

  /** How many days of data the component needs, blank when it needs no more than is loaded. */
  public String getDaysBack() { return daysBack; }
  public void setDaysBack(String daysBack) { this.daysBack = daysBack; }

  /** Whether the component is saved with the chart. */
  public boolean isPersistent() { return persistent; }
  public void setPersistent(boolean persistent) { this.persistent = persistent; }

  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument instrument) { this.instrument = instrument; }

  /** Whether typing on the selected figure edits its text. */
  public boolean isEditableText() { return isTextEditable(); }

  @Override
  public Figure createFigure(Graph graph) { return createComponent(graph); }

  /** Builds the figure showing these settings on the graph. */
  public Figure createComponent(Graph graph)
  {
    if (componentClass == null || graph == null) return null;
    for (Constructor c : componentClass.getConstructors()) {
      Class[] p = c.getParameterTypes();
      if (p.length == 2 && p[0].isInstance(this) && p[1].isInstance(graph)) {
        try {
          return (Figure)c.newInstance(this, graph);
        }
        catch (Exception ex) {
          throw new IllegalStateException("cannot create " + componentClass.getName(), ex);
        }
      }
    }
    return null;
  }

  /** The generic flags of the settings; subclasses answer their own keys and pass the rest up. */
  public boolean getBoolean(String key) { return false; }
  public boolean setBoolean(String key, boolean flag) { return false; }
  public boolean isKnown(String key) { return false; }

  /** Copies the saved values of another settings object of the same kind. */
  public void copyFrom(DataBean obj)
  {
    if (!(obj instanceof ComponentConfig)) return;
    ComponentConfig src = (ComponentConfig)obj;
    componentClass = src.componentClass;
    daysBack = src.daysBack;
    persistent = src.persistent;
    instrument = src.instrument;
    setDescription(src.getDescription());
    setHidden(src.isHidden());
    setEditable(src.isEditable());
  }

  /** A separate copy of the data, to keep as a preset or in the clipboard. */
  public DataBean copyData() { return copy(); }

  /** Reads the values of an older XML document. */
  protected void loadXml(Element el)
  {
    if (el == null) return;
    if (el.hasAttribute("daysBack")) daysBack = el.getAttribute("daysBack");
    if (el.hasAttribute("hidden")) setHidden(Boolean.parseBoolean(el.getAttribute("hidden")));
  }

  public void fromXML(Element el) { loadXml(el); }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    l.add(nvp("settingsClass", getClass().getName()));
    if (componentClass != null) l.add(nvp("componentClass", componentClass.getName()));
    l.add(nvp("id", getId()));
    l.add(nvp("daysBack", daysBack));
    l.add(nvp("hidden", isHidden(), false));
    l.add(nvp("editable", isEditable(), true));
    l.add(nvp("persistent", persistent, true));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    if (json.has("componentClass")) {
      try {
        componentClass = Class.forName(json.str("componentClass"));
      }
      catch (ClassNotFoundException ex) {
        componentClass = null;
      }
    }
    if (json.has("id")) setId(json.str("id"));
    daysBack = json.has("daysBack") ? json.str("daysBack") : null;
    setHidden(json.is("hidden", false));
    setEditable(json.is("editable", true));
    persistent = json.is("persistent", true);
  }
}
