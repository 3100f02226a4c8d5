package com.melsanex.platform.sdk.common;

import java.awt.Color;

/**
 * A horizontal guide line at a value the user can move, optionally with a label on the value axis
 * (the indicator).
 */
public class GuideInfo implements Cloneable
{
  private double value;
  private Color lineColor;
  private Color labelColor;
  private Color textColor;
  private float width = 1.0f;
  private float[] dash;
  private boolean showLine;
  private boolean showIndicator = true;
  private boolean enabled = true;

  public GuideInfo(double value, Color lineColor, Color labelColor, Color textColor, float width, float[] dash, boolean showLine, boolean showIndicator, boolean enabled)
  {
    this.value = value;
    this.lineColor = lineColor;
    this.labelColor = labelColor;
    this.textColor = textColor;
    this.width = width;
    this.dash = dash;
    this.showLine = showLine;
    this.showIndicator = showIndicator;
    this.enabled = enabled;
  }

  public double getValue() { return value; }
  public void setValue(double value) { this.value = value; }
  /** Null for the chart's default line color. */
  public Color getLineColor() { return lineColor; }
  public void setLineColor(Color lineColor) { this.lineColor = lineColor; }
  /** The background of the value label; null for the line color. */
  public Color getLabelColor() { return labelColor; }
  public Color getTextColor() { return textColor; }
  public float getWidth() { return width; }
  public float[] getDash() { return dash; }
  public void setDash(float[] dash) { this.dash = dash; }
  public boolean isShowLine() { return showLine; }
  public boolean isShowIndicator() { return showIndicator; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public GuideInfo clone()
  {
    try { return (GuideInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
