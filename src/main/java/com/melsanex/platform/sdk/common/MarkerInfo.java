/*
 * Bundles a marker's type, size, fill and outline colors with an on/off flag; only the flag has a
 * setter, so the rest is fixed once constructed.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** The look of the markers a study places at its signals. */
public class MarkerInfo implements Cloneable
{
  private Enums.MarkerType type;
  private Enums.Size size;
  private Color fillColor;
  private Color outlineColor;
  private boolean enabled = true;

  public MarkerInfo(Enums.MarkerType type, Enums.Size size, Color fillColor, Color outlineColor, boolean enabled)
  {
    this.type = type;
    this.size = size;
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    this.enabled = enabled;
  }

  public Enums.MarkerType getType() { return type; }
  public Enums.Size getSize() { return size; }
  public Color getFillColor() { return fillColor; }
  public Color getOutlineColor() { return outlineColor; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public MarkerInfo clone()
  {
    // Field-by-field copy: the copy's enabled flag can change without touching the original, while
    // the type, size and colors are shared.
    try { return (MarkerInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
