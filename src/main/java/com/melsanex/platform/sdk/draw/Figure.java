package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;

/**
 * Something a study draws on its graph. The graph lays a figure out when its scales change and
 * draws it on every repaint; hit tests and tool tips use the layout.
 */
public abstract class Figure
{
  /** Computes the figure's screen positions from the context's scales. */
  public void layout(DrawContext ctx) {}

  public abstract void draw(Graphics2D gc, DrawContext ctx);

  public boolean isVisible(DrawContext ctx) { return true; }

  /** Whether the screen point hits the figure. */
  public boolean contains(double x, double y, DrawContext ctx) { return false; }

  /** The tool tip at the screen point, or null. */
  public String getPopupMessage(double x, double y, DrawContext ctx) { return null; }
}
