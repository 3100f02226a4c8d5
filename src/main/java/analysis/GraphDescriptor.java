package analysis;

import app.chart2.PriceGraph;
import app.chart2.StudyGraph;
import app.config.ChartConfig;
import app.config.StudyConfig;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;

/**
 * One graph of an analysis: the price graph or a study graph (with the study it shows), and its
 * saved model. createGraph makes the graph that shows it.
 */
public class GraphDescriptor extends ChartConfig
{
  private Enums.Graph type = Enums.Graph.PRICE;
  private boolean strategy = false;
  private boolean disabled = false;
  private boolean temporary = false;
  private String name;
  private StudyConfig studyConfig;
  private com.melsanex.platform.databean.DataBean primary;

  public GraphDescriptor() {}

  public GraphDescriptor(Enums.Graph type)
  {
    this.type = type == null ? Enums.Graph.PRICE : type;
  }

  public GraphDescriptor(Enums.Graph type, boolean strategy)
  {
    this(type);
    this.strategy = strategy;
  }

  public Enums.Graph getType() { return type; }
  public boolean isPrice() { return type == Enums.Graph.PRICE; }
  public boolean isStrategy() { return strategy; }
  public boolean isDisabled() { return disabled; }
  public void setDisabled(boolean b) { disabled = b; }
  public boolean isTemporary() { return temporary; }
  public void setTemporary(boolean b) { temporary = b; }

  public String getName()
  {
    if (name != null) return name;
    return studyConfig != null ? studyConfig.getName() : type.name();
  }

  public void setName(String name) { this.name = name; }

  public StudyConfig getStudyConfig() { return studyConfig; }

  /** The analysis the graph belongs to. */
  public app.config.ChartDefinition getChartDefinition() { return getBundle(); }

  /** Keeps a component (a pattern, a study) in the graph's model. */
  public void addComponent(com.melsanex.platform.databean.DataBean b) { if (b != null) store(b); }

  /** Adds a guide to the graph. */
  public void addConfig(app.config.KeyActionHandler guide) { addGuide(guide); }
  public void removeConfig(app.config.KeyActionHandler guide) { removeGuide(guide); }

  public void setUniqueId(String id) { setId(id); }

  /** The component the graph was made for (a pattern a scan found), kept in the graph's model. */
  public void setPrimary(com.melsanex.platform.databean.DataBean b)
  {
    primary = b;
    if (b != null && !contains(b)) store(b);
  }

  public com.melsanex.platform.databean.DataBean getPrimary() { return primary; }

  /** The strategies stored on the graph (studies whose info is a strategy). */
  public java.util.List getStrategies()
  {
    java.util.List l = new java.util.ArrayList();
    for (Object o : getItems())
      if (o instanceof StudyConfig && ((StudyConfig)o).getStudyInfo() != null && ((StudyConfig)o).getStudyInfo().isStrategy()) l.add(o);
    return l;
  }
  public void setStudyConfig(StudyConfig sc) { studyConfig = sc; }

  /** The graph that shows this descriptor with the chart's settings. */
  public Graph createGraph(ChartSettings settings)
  {
    setSettings(settings);
    Graph g = isPrice() ? new PriceGraph(this) : new StudyGraph(this);
    g.setSettings(settings);
    return g;
  }
}
