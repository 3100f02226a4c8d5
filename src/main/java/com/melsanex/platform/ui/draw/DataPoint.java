package com.melsanex.platform.ui.draw;

import java.awt.geom.Point2D;

import com.melsanex.platform.common.Enums.WaveDegree;

/**
 * A chart point found on screen: its time and value with the pixel it was found at, and, for
 * points of a wave or pattern, the handle it belongs to and the degree of its figure.
 */
public class DataPoint extends Anchor
{
  private double x, y;
  private ResizePoint owner;
  private WaveDegree degree;

  public DataPoint(long time, double value)
  {
    super(time, value);
  }

  public DataPoint(long time, double value, double x, double y)
  {
    super(time, value);
    this.x = x;
    this.y = y;
  }

  public DataPoint(long time, double value, double x, double y, ResizePoint owner, WaveDegree degree)
  {
    this(time, value, x, y);
    this.owner = owner;
    this.degree = degree;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public ResizePoint getOwner() { return owner; }
  public WaveDegree getDegree() { return degree; }

  public long getTimestamp() { return getTime(); }

  /** The time the point stands for in the graph. */
  public long getTime(Graph g) { return getTime(); }

  /** Where the point falls on another graph, or null when that graph has no scale yet. */
  public Point2D toPoint(Graph g)
  {
    if (g == null || g.getMainPanel() == null || g.getTimeAxis() == null) return null;
    return new Point2D.Double(g.getXForTime(getTime()), g.getMainPanel().toY(getValue()));
  }
}
