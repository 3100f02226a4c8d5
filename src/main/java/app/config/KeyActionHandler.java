package app.config;

import java.util.List;

import org.json.JSONObject;

/**
 * A guide the user placed on a chart: a horizontal line at a price or a vertical line at a time,
 * under a key, with its label shown or not. Its figure is the graph's guide for the key.
 */
public class KeyActionHandler extends ComponentSettings
{
  private String key;
  private boolean horizontal;
  private double value;
  private boolean labelVisible = true;

  public KeyActionHandler() {}

  /** A horizontal guide at the price. */
  public KeyActionHandler(String key, double price)
  {
    this.key = key;
    this.horizontal = true;
    this.value = price;
  }

  /** A vertical guide at the time. */
  public KeyActionHandler(String key, long time)
  {
    this.key = key;
    this.horizontal = false;
    this.value = time;
  }

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }

  /** A copy of the guide's settings, for a new guide made from this one. */
  public KeyActionHandler getConfigField() { return (KeyActionHandler)copy(); }
  public boolean isHorizontal() { return horizontal; }
  public double getValue() { return value; }
  public void setValue(double value) { this.value = value; }
  public long getTime() { return (long)value; }
  public boolean isLabelVisible() { return labelVisible; }
  public void setLabelVisible(boolean v) { labelVisible = v; }
  /** Whether the guide's label shows. */
  public void setVisible(boolean v) { setLabelVisible(v); }

  @Override
  public List getNVPs()
  {
    List l = super.getNVPs();
    l.add(nvp("key", key));
    l.add(nvp("horizontal", horizontal));
    l.add(nvp("value", value));
    l.add(nvp("labelVisible", labelVisible, true));
    return l;
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    super.fromJSON(json);
    key = json.str("key");
    horizontal = json.is("horizontal", true);
    value = json.getDouble("value", 0d);
    labelVisible = json.is("labelVisible", true);
  }
}
