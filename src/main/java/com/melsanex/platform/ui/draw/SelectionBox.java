package com.melsanex.platform.ui.draw;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** The rubber band of a drawing area: the rectangle dragged out to select figures or zoom. */
public class SelectionBox
{
  private final DrawableArea area;
  private Rectangle2D bounds = new Rectangle2D.Double();
  private Color color = new Color(0x40, 0x80, 0xE0);

  public SelectionBox(DrawableArea area)
  {
    this.area = area;
  }

  /** Starts the band at the press point px,py reaching to mx,my. */
  public void start(int px, int py, int mx, int my)
  {
    bounds = new Rectangle2D.Double(Math.min(px, mx), Math.min(py, my), Math.abs(mx - px), Math.abs(my - py));
  }

  public void update(Rectangle2D r)
  {
    Rectangle2D old = bounds;
    bounds = (Rectangle2D)r.clone();
    area.repaint(old.createUnion(bounds));
  }

  public Rectangle2D getBounds() { return bounds; }
  public void setColor(Color c) { if (c != null) color = c; }

  public void paint(Graphics2D g)
  {
    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 40));
    g.fill(bounds);
    g.setColor(color);
    g.setStroke(new BasicStroke(1));
    g.draw(bounds);
  }
}
