/*
 * Describes how a study value is drawn, either as a line (width and optional dash) or as points
 * (type and size), plus flags for on/off, continuity and point display and a cap on the point
 * count. Each constructor fills only its own group: the line form leaves pointType and pointSize
 * null, and the point form keeps width 1.0 and no dash. getStroke and getSelectedStroke build a
 * new BasicStroke from width and dash on each call, so a change made through setWidth or setDash
 * shows on the next call.
 */
package com.melsanex.platform.sdk.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/** How a study value is drawn as a line (or as points). */
public class PathInfo implements Cloneable
{
  private Color color;
  private float width = 1.0f;
  private float[] dash;
  private Enums.PointType pointType;
  private Enums.Size pointSize;
  private boolean enabled = true;
  private boolean continuous = true;
  private int maxPoints;
  private boolean showPoints;

  public PathInfo(Color color, float width, float[] dash, boolean enabled, boolean continuous)
  {
    this.color = color;
    this.width = width;
    this.dash = dash;
    this.enabled = enabled;
    this.continuous = continuous;
  }

  public PathInfo(Color color, Enums.PointType pointType, Enums.Size pointSize, boolean enabled, boolean continuous)
  {
    this.color = color;
    this.pointType = pointType;
    this.pointSize = pointSize;
    this.enabled = enabled;
    this.continuous = continuous;
  }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public float getWidth() { return width; }
  public void setWidth(float width) { this.width = width; }
  public float[] getDash() { return dash; }
  public void setDash(float[] dash) { this.dash = dash; }
  public Enums.PointType getPointType() { return pointType; }
  public Enums.Size getPointSize() { return pointSize; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  /** Whether the line is drawn across bars without a value. */
  public boolean isContinuous() { return continuous; }
  public boolean isShowPoints() { return showPoints; }
  public void setShowPoints(boolean showPoints) { this.showPoints = showPoints; }
  /** The most points drawn, 0 for all. */
  public int getMaxPoints() { return maxPoints; }
  public void setMaxPoints(int maxPoints) { this.maxPoints = maxPoints; }

  /** A stroke of this path's width and dash pattern. */
  public Stroke getStroke()
  {
    // With no dash this is a solid BasicStroke(width), which uses square caps; a dash pattern
    // switches to butt caps, a miter limit of 10 and a dash phase of 0.
    if (dash == null) return new BasicStroke(width);
    return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
  }

  /** The stroke drawn while the study is selected: two pixels wider. */
  public Stroke getSelectedStroke()
  {
    // A width of 1.5 is drawn at 3.5 while selected; the dash pattern is kept as is, not scaled to
    // the wider line.
    if (dash == null) return new BasicStroke(width + 2);
    return new BasicStroke(width + 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
  }

  @Override
  public PathInfo clone()
  {
    // Shallow copy: the dash array and the colors are shared with the original.
    try { return (PathInfo)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
