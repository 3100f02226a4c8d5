/*
 * A color and an on or off switch; the one-argument constructor starts switched on.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** A color setting that can be switched off. */
public class ColorInfo implements Cloneable
{
  private Color color;
  private boolean enabled = true;

  public ColorInfo(Color color) { this(color, true); }

  public ColorInfo(Color color, boolean enabled)
  {
    this.color = color;
    this.enabled = enabled;
  }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  /**
   * A shallow copy gives an independent setting, as Color is immutable; the catch cannot be
   * reached since the class is Cloneable.
   */
  @Override
  public ColorInfo clone()
  {
    try { return (ColorInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
