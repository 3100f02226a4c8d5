package com.melsanex.platform.sdk.common;

import java.awt.Color;

/**
 * A fill between a path and either another path or guide (by key) or a fixed value, on the side
 * the shade type names.
 */
public class ShadeInfo implements Cloneable
{
  private String path1;
  private String path2;
  private Double value;
  private Enums.ShadeType type;
  private Color color;
  private boolean enabled = true;

  public ShadeInfo(String path1, String path2, Double value, Enums.ShadeType type, Color color, boolean enabled)
  {
    this.path1 = path1;
    this.path2 = path2;
    this.value = value;
    this.type = type;
    this.color = color;
    this.enabled = enabled;
  }

  public String getPath1() { return path1; }
  public String getPath2() { return path2; }
  /** The fixed value filled against when there is no second path. */
  public Double getValue() { return value; }
  public Enums.ShadeType getType() { return type; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public ShadeInfo clone()
  {
    try { return (ShadeInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
