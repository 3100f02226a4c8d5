package com.melsanex.platform.databean;

import java.awt.Color;

/** An Elliott wave ratio and the colors its label is drawn in (none: the default colors). */
public class EWRatioInfo
{
  public EWRatioInfo(double ratio) { this(ratio, null, null); }

  public EWRatioInfo(double ratio, Color background, Color foreground)
  {
    this.ratio = ratio;
    this.background = background;
    this.foreground = foreground;
  }

  public double getRatio() { return ratio; }
  public Color getBackground() { return background; }
  public Color getForeground() { return foreground; }

  private final double ratio;
  private final Color background, foreground;
}
