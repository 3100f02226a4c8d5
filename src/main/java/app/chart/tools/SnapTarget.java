package app.chart.tools;

import java.awt.geom.Point2D;

/** Where a dragged point lands: a pixel and the time and price it stands for. */
public class SnapTarget
{
  private final double x, y;
  private final long time;
  private final double price;

  public SnapTarget(double x, double y, long time, double price)
  {
    this.x = x;
    this.y = y;
    this.time = time;
    this.price = price;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public long getTime() { return time; }
  public double getPrice() { return price; }
  public Point2D getPoint() { return new Point2D.Double(x, y); }
}
