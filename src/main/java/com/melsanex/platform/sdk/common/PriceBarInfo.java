package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** How a study's price bars (see PriceData) are drawn. */
public class PriceBarInfo implements Cloneable
{
  private Color color;
  private Enums.BarInput input;
  private boolean enabled = true;

  public PriceBarInfo(Color color, Enums.BarInput input, boolean enabled)
  {
    this.color = color;
    this.input = input;
    this.enabled = enabled;
  }

  /** Null to draw each bar in its own color. */
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  /** The value drawn when the bars are shown as a line. */
  public Enums.BarInput getInput() { return input; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public PriceBarInfo clone()
  {
    try { return (PriceBarInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
