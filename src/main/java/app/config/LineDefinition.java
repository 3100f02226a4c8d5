/*
 * Holds a line's type, owner, visibility, selectability and the tag of what made it, on top of the
 * START and END chart points kept by ComponentSettings. getNVPs writes and fromJSON reads back the
 * same keys, so a saved line reloads with the same values. The owner is not among those keys and
 * is kept only in memory.
 */
package app.config;

import java.util.List;

import org.json.JSONObject;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.LineType;
import com.melsanex.platform.ui.draw.Anchor;

/** A plain horizontal or vertical line placed with a click shortcut, between two chart points. */
public class LineDefinition extends ComponentSettings
{
  /**
   * Stays HORIZONTAL unless the constructor gets a non-null type or the saved JSON has "lineType".
   */
  private LineType type = LineType.HORIZONTAL;
  private Object owner;
  private boolean visible = true, selectable = true;
  /** The tag of what made the line (such as "component;hline_shortcut" for a click shortcut). */
  private String component;

  public LineDefinition() {}

  /**
   * A null type keeps the HORIZONTAL default.
   */
  public LineDefinition(Anchor start, Anchor end, LineType type)
  {
    setCoordinate(Coordinate.START, start);
    setCoordinate(Coordinate.END, end);
    if (type != null) this.type = type;
  }

  public LineType getType() { return type; }
  public String getComponent() { return component; }
  public void setComponent(String component) { this.component = component; }
  public Object getOwner() { return owner; }
  public void setOwner(Object owner) { this.owner = owner; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }
  public boolean isSelectable() { return selectable; }
  public void setSelectable(boolean v) { selectable = v; }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("lineType", type));
    // fromJSON reads visible and selectable back as true when their keys are missing, matching the
    // defaults passed here.
    l.add(nvp("visible", visible, true));
    l.add(nvp("selectable", selectable, true));
    l.add(nvp("component", component));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    // A missing "lineType" keeps the current type. A name that matches no LineType constant makes
    // valueOf throw IllegalArgumentException.
    if (json.has("lineType")) type = LineType.valueOf(json.str("lineType"));
    visible = json.is("visible", true);
    selectable = json.is("selectable", true);
    component = json.str("component");
  }
}
