package com.melsanex.platform.ui.draw.component.graph;

import java.awt.Graphics2D;

import app.config.KeyActionHandler;

import com.melsanex.platform.ui.draw.Graph;

/**
 * A line across a graph at a value (price) or time, under a key: the crosshair parts, markers and
 * the guides the user places. A user guide keeps the saved guide it shows (its action), so moving
 * the line can write the new value back.
 */
public abstract class Guide
{
  private final String key;
  private Double value;
  private boolean visible = true;
  private KeyActionHandler action;

  protected Guide(String key)
  {
    this.key = key;
  }

  public String getKey() { return key; }
  public Double getValue() { return value; }
  public void setValue(Double value) { this.value = value; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }
  public KeyActionHandler getAction() { return action; }
  /** The saved guide (its settings in the graph's model). */
  public KeyActionHandler getConfig() { return action; }
  /** The guide's price, or time for a time line, as stored. */
  public Object getRawValue() { return action != null ? (Object)action.getValue() : value; }
  public void setAction(KeyActionHandler action) { this.action = action; }

  public abstract void draw(Graphics2D g, Graph graph);
}
