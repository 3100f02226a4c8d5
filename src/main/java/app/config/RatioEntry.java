/*
 * Holds one ratio value with its shown flag and colour. getNVPs and fromJSON save and load all
 * three, while readXml reads only the value and the flag. equals, hashCode and compareTo look at
 * the ratio alone. Two entries for 0.618 with different colours are therefore equal, sort as
 * equal, and only one of them stays in a set.
 */
package app.config;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.util.JsonPersistable;
import app.util.JsonText;

/** One ratio of a ratio component (0.618, 1.272...): whether it is shown and its colour. */
public class RatioEntry implements Comparable<RatioEntry>, JsonText, JsonPersistable
{
  private double ratio;
  private boolean enabled = true;
  private Color color;

  public RatioEntry() {}

  public RatioEntry(double ratio)
  {
    this.ratio = ratio;
  }

  /**
   * fromJSON sets every field, so missing keys give ratio 0, enabled true and no colour.
   */
  public RatioEntry(JSONObject json)
  {
    fromJSON(json);
  }

  public double getRatio() { return ratio; }
  public void setRatio(double ratio) { this.ratio = ratio; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  public RatioEntry copyEntry()
  {
    // The copy shares the Color object; AWT colours cannot be changed, so edits to one entry never
    // reach the other.
    RatioEntry e = new RatioEntry(ratio);
    e.enabled = enabled;
    e.color = color;
    return e;
  }

  public void readXml(Element el)
  {
    // The "value" attribute must hold a number, or parseDouble throws NumberFormatException.
    // Without an "enabled" attribute the flag keeps its current value, and the colour is never
    // touched here.
    ratio = Double.parseDouble(el.getAttribute("value"));
    if (el.hasAttribute("enabled")) enabled = Boolean.parseBoolean(el.getAttribute("enabled"));
  }

  @Override
  public int compareTo(RatioEntry o) { return Double.compare(ratio, o.ratio); }

  @Override
  public boolean equals(Object o) { return o instanceof RatioEntry && ((RatioEntry)o).ratio == ratio; }

  @Override
  public int hashCode() { return Double.hashCode(ratio); }

  @Override
  public List getNVPs()
  {
    List l = new ArrayList();
    l.add(nvp("ratio", ratio));
    l.add(nvp("enabled", enabled, true));
    l.add(nvp("color", color));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    ratio = json.getDouble("ratio", 0d);
    enabled = json.is("enabled", true);
    color = json.has("color") ? json.getColor("color") : null;
  }
}
