/*
 * Holds a line's width, dash flag and colour, turns them into an AWT Stroke, copies itself, and is
 * saved as JSON name-value pairs and read back from them.
 */
package bean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util.JsonPersistable;
import app.util.JsonText;

/** The style of a drawn line: width, dash pattern and colour (null colour means the theme's). */
public class LineStyle implements JsonText, JsonPersistable
{
  private int width = 1;
  private boolean dashed = false;
  private Color color = null;

  public LineStyle(int width)
  {
    // Width is clamped to at least 1, here and in setWidth, so zero or negative widths become 1.
    this.width = Math.max(1, width);
  }

  public LineStyle(JSONObject json)
  {
    // A null JSON object gives the default style: width 1, not dashed, no colour.
    this(json == null ? 1 : json.getInt("width", 1));
    if (json == null) return;
    dashed = json.is("dashed", false);
    if (json.has("color")) color = json.getColor("color");
  }

  public int getWidth() { return width; }
  public void setWidth(int width) { this.width = Math.max(1, width); }
  public boolean isDashed() { return dashed; }
  public void setDashed(boolean dashed) { this.dashed = dashed; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  public Stroke getStroke()
  {
    // The dash pattern scales with the width, e.g. width 2 gives 8-pixel dashes and 6-pixel gaps.
    if (dashed) return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f * width, 3f * width }, 0f);
    return new BasicStroke(width);
  }

  public LineStyle copyStyle()
  {
    // The copy shares the Color object, which AWT keeps immutable.
    LineStyle c = new LineStyle(width);
    c.dashed = dashed;
    c.color = color;
    return c;
  }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    l.add(nvp("width", width));
    l.add(nvp("dashed", dashed, false));
    l.add(nvp("color", color));
    return l;
  }
}
