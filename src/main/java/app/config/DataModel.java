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
}
