package app.config;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.FigureModels;

/**
 * The drawing model of one graph: the beans of its drawings, guides and studies with their undo
 * history.
 */
public class DataModel extends FigureModels.AreaModel
{
  /** Adds a guide or line placed on the graph. */
  public void addDefinition(DataBean definition) { store(definition); }

  /** The model's id as text. */
  @Override
  public String getId()
  {
    Object id = super.getId();
    return id == null ? null : id.toString();
  }

  public void addModelListener(FigureModels.ModelListener l) { addListener(l); }
  public void removeModelListener(FigureModels.ModelListener l) { removeListener(l); }

  /** The stored component settings, in order. */
  public java.util.List getComponents()
  {
    java.util.List l = new java.util.ArrayList();
    for (Object o : getItems()) if (o instanceof model.ComponentConfig) l.add(o);
    return l;
  }
}
