package com.melsanex.platform.sdk.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/** The value label a study draws on the price axis. */
public class IndicatorInfo implements Cloneable
{
  private static final Stroke LINE_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3, 3 }, 0f);

  private Color background;
  private Color textColor;
  private boolean showLine;
  private boolean enabled = true;

  public IndicatorInfo(Color background, Color textColor, boolean showLine, boolean enabled)
  {
    this.background = background;
    this.textColor = textColor;
    this.showLine = showLine;
    this.enabled = enabled;
  }

  public Color getBackground() { return background; }
  public void setBackground(Color background) { this.background = background; }
  /** The text color; null lets the renderer pick one that contrasts with the background. */
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color textColor) { this.textColor = textColor; }
  /** Whether a line is drawn across the graph at the value. */
  public boolean isShowLine() { return showLine; }
  /** The line takes the label's background color. */
  public Color getLineColor() { return background; }
  public Stroke getLineStroke() { return LINE_STROKE; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  @Override
  public IndicatorInfo clone()
  {
    try { return (IndicatorInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
