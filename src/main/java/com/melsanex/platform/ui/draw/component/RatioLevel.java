package com.melsanex.platform.ui.draw.component;

import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/** A ratio level as drawn: its ratio, colour, line style and label font. */
public class RatioLevel
{
  public final double ratio;
  public final Color color;
  public final Stroke style;
  private final Font font;
  private double top, bottom;

  public RatioLevel(double ratio, Color color, Stroke style, Font font)
  {
    this.ratio = ratio;
    this.color = color;
    this.style = style;
    this.font = font == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 10) : font;
  }

  public Font getFont() { return font; }
  public Font getLabelFont() { return font; }

  /** The pixel range of the level's band, set when it is laid out. */
  public double getTop() { return top; }
  public double getBottom() { return bottom; }
  public void setRange(double top, double bottom)
  {
    this.top = top;
    this.bottom = bottom;
  }
}
