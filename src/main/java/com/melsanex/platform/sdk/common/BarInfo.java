/*
 * Holds the color of a bar plot and a switch that turns the plot on or off.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** How a study value is drawn as vertical bars from a base line. */
public class BarInfo implements Cloneable
{
  private Color color;
  private boolean enabled = true;

  public BarInfo(Color color, boolean enabled)
  {
    this.color = color;
    this.enabled = enabled;
  }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  /**
   * A shallow copy gives an independent setting, since java.awt.Color is immutable; the catch
   * cannot be reached because the class is Cloneable.
   */
  @Override
  public BarInfo clone()
  {
    try { return (BarInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
