package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * The data of something drawn on a chart (a drawing, a study, a marker). The chart keeps these in
 * its model and makes a figure for each. This base has no shape and makes no figure; the kinds of
 * drawings override what they support.
 */
public class DataBean implements Cloneable
{
  public DataBean() {}

  /** The figure that draws this bean on a graph; none for the base. */
  public Figure createFigure(Graph graph) { return null; }

  /** The definition of the bean's shape, or null when it has none. */
  public Object getDefinition() { return null; }
  public boolean hasShape() { return getDefinition() != null; }

  public String getId() { return id; }
  public void setId(String s) { id = s; }
  public String getDescription() { return description == null ? getClass().getSimpleName() : description; }
  public void setDescription(String s) { description = s; }
  public boolean isHidden() { return hidden; }
  public void setHidden(boolean b) { hidden = b; }
  public boolean isEditable() { return editable; }
  public void setEditable(boolean b) { editable = b; }
  public boolean isModified() { return modified; }
  public void setModified(boolean b) { modified = b; }
  /** Kept in a chart's model. */
  public boolean isRegistered() { return registered; }
  public void setRegistered(boolean b) { registered = b; }
  /** Anchored to one bar rather than spanning bars. */
  public boolean isSingleBar() { return singleBar; }
  public void setSingleBar(boolean b) { singleBar = b; }

  public boolean isTextEditable() { return false; }
  /** A text drawing (one whose text the user types) takes a font and an alignment. */
  public boolean supportsFont() { return isTextEditable(); }
  public boolean supportsAlignment() { return isTextEditable(); }

  /** A copy that is not in any model and has no id yet. */
  public DataBean copy()
  {
    try {
      DataBean c = (DataBean) super.clone();
      c.id = null;
      c.registered = false;
      return c;
    }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  private String id, description;
  private boolean hidden, editable = true, modified, registered, singleBar;
}
