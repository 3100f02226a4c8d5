/*
 * Draws a text box tied to a chart time and value. layout turns the location into pixels and sizes
 * the box from the font, keeping the result in bounds; draw and contains read only bounds. A
 * change of text, font, location or position therefore shows only after the next layout.
 */
package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Text in a box at a time and value. The box is centered on the time and sits above the value
 * (TOP) or below it (BOTTOM), offset by the given pixels.
 */
public class Label extends Figure
{
  private String text;
  private Font font;
  private Color textColor;
  private Color background;
  private Coordinate location;
  private Enums.Position position = Enums.Position.TOP;
  private Enums.StackPolicy stackPolicy;
  private boolean showLine = true;
  private double offset;
  private int offsetPixels = 4;
  private Rectangle bounds;

  public Label(String text, Font font, Color textColor, Color background)
  {
    this.text = text;
    this.font = font;
    this.textColor = textColor;
    this.background = background;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public void setFont(Font font) { this.font = font; }
  public void setTextColor(Color textColor) { this.textColor = textColor; }
  public Coordinate getLocation() { return location; }
  public void setLocation(Coordinate location) { this.location = location; }
  public void setLocation(long time, double value) { this.location = new Coordinate(time, value); }
  public void setPosition(Enums.Position position) { this.position = position; }
  /** Which way labels at the same point are stacked. */
  public Enums.StackPolicy getStackPolicy() { return stackPolicy; }
  public void setStackPolicy(Enums.StackPolicy stackPolicy) { this.stackPolicy = stackPolicy; }
  /** Whether the box is outlined. */
  public void setShowLine(boolean showLine) { this.showLine = showLine; }
  /** A distance from the value in value units. */
  public void setOffset(double offset) { this.offset = offset; }
  public void setOffsetPixels(int offsetPixels) { this.offsetPixels = offsetPixels; }

  @Override
  public void layout(DrawContext ctx)
  {
    // Without location or text, clearing bounds makes draw and contains skip the label.
    if (location == null || text == null) { bounds = null; return; }
    FontMetrics fm = com.melsanex.platform.sdk.common.Util.getFontMetrics(font);
    // Six pixels wider than the text, three on each side, and two taller than the font height:
    // text 40 px wide in a font 14 px high gives a 46 by 16 box.
    int w = fm.stringWidth(text) + 6, h = fm.getHeight() + 2;
    // Any position but BOTTOM, null included, puts the box above.
    boolean top = position != Enums.Position.BOTTOM;
    // The offset in value units moves the anchor the same way as the box.
    double value = top ? location.getValue() + offset : location.getValue() - offset;
    int x = ctx.translateTime(location.getTime()) - w/2;
    int y = ctx.translateValue(value);
    // Screen y grows downward: with the value at y 200, offsetPixels 4 and h 16, a top box spans
    // 180 to 196, a bottom box starts at 204.
    y = top ? y - offsetPixels - h : y + offsetPixels;
    bounds = new Rectangle(x, y, w, h);
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    if (bounds == null) return;
    if (background != null)
    {
      gc.setColor(background);
      gc.fill(bounds);
    }
    // Without its own color the text takes the context default, and the outline shares that color.
    Color c = textColor == null ? ctx.getDefaults().getTextColor() : textColor;
    gc.setColor(c);
    if (showLine) gc.draw(bounds);
    gc.setFont(font);
    FontMetrics fm = gc.getFontMetrics();
    // The baseline is one pixel below the box top plus the ascent, using one of the two extra
    // pixels of height.
    gc.drawString(text, bounds.x + 3, bounds.y + 1 + fm.getAscent());
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    return bounds != null && bounds.contains(x, y);
  }
}
