package com.melsanex.platform.sdk.common;

import java.awt.Color;

/** A fixed horizontal line drawn in a plot. */
public class LineInfo
{
  private double value;
  private Color color;
  private float width;
  private float[] dash;

  public LineInfo(double value, Color color, float width, float[] dash)
  {
    this.value = value;
    this.color = color;
    this.width = width;
    this.dash = dash;
  }

  public double getValue() { return value; }
  /** Null for the chart's default line color. */
  public Color getColor() { return color; }
  public float getWidth() { return width; }
  public float[] getDash() { return dash; }
}
