/*
 * TextBox keeps the text, font, insets, colours and placement of one label and paints it onto a
 * Graphics2D. Setters that change what the size depends on (text, font, insets, max or fixed
 * width, bounds) mark the box dirty. The size is then recomputed by pack only when a width,
 * height, placement or paint asks for it. The location and the offset are stored apart, and getX
 * and getY add them, so every bound, hit test and paint uses the shifted point. paint fills and
 * borders the shape, then draws each text line with its alignment, an optional shadow and an alpha
 * that can rise over a fade duration.
 */
package com.melsanex.platform.ui.draw;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import app.ui.fonts.UIUtil;

import com.melsanex.common.Enums.Text;
import com.melsanex.platform.common.Enums.Align;

/**
 * A box of text drawn on a chart: price and time labels, ratio labels, order buttons. The box is
 * sized to its text plus the insets (pack); its location is the top left corner, or the point
 * given by the alignment when it is placed with setPosition.
 */
public class TextBox
{
  private String text = "";
  private Font font;
  /**
   * pack and getPreferredSize add these insets to the measured text: 3 px on the left and 2 on the
   * right are added to the width, and 1 px at the top and bottom to the height.
   */
  private Insets insets = new Insets(1, 3, 1, 2);
  private boolean bordered = false;
  private boolean filled = true;
  private boolean opaque = true;
  private boolean visible = true;
  private boolean selected = false;
  private boolean backgroundVisible = true;
  private Color background = Color.WHITE;
  private Color foreground = Color.BLACK;
  private Color borderColor = Color.GRAY;
  private Stroke stroke = new BasicStroke(1);
  private Align align = Align.LEFT;
  private Text.Align textAlign = null;
  private Text.Align vAlign = null;
  /** The colour of the text's shadow (one pixel down and right); null for none. */
  private Color shadowColor = null;
  private Text.Outline outline = null;
  private int alpha = 255;
  /**
   * A zero in any of these three means the size follows the text; pack tests each one with > 0.
   */
  private int maxWidth = 0;
  private int fixedWidth = 0;
  private int fixedHeight = 0;
  private int z = 0;
  private double x, y;
  private double offsetX, offsetY;
  private double width, height;
  /**
   * paint reads these two to scale the alpha while the fade is in progress; a duration of 0 turns
   * the fade off.
   */
  private long fadeStart = 0;
  private int duration = 0;
  /**
   * This starts true so that the first size query packs the box.
   */
  private boolean dirty = true;

  public TextBox()
  {
    this("", null);
  }

  public TextBox(String text, Font font)
  {
    this.text = text == null ? "" : text;
    this.font = font == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 11) : font;
  }

  /** A box (filled and bordered) of the text, or the plain text (a trade marker's price label). */
  public TextBox(String text, Font font, Insets insets, boolean bordered)
  {
    this(text, font);
    // The Insets are cloned so the box never shares the caller's mutable object.
    if (insets != null) this.insets = (Insets)insets.clone();
    this.bordered = bordered;
    // The fill follows the border, so an unbordered box paints only its text.
    this.filled = bordered;
  }

  public void destroy()
  {
    text = "";
    visible = false;
  }

  public String getText() { return text; }

  public void setText(String text)
  {
    text = text == null ? "" : text;
    // Text equal to the current text returns here without marking the box dirty, so setting the
    // same label again causes no repack.
    if (text.equals(this.text)) return;
    this.text = text;
    dirty = true;
  }

  public Font getFont() { return font; }
  public void setFont(Font font) { if (font != null) { this.font = font; dirty = true; } }

  public void setInsets(int top, int left, int bottom, int right) { insets = new Insets(top, left, bottom, right); dirty = true; }
  public void setPadding(int top, int left, int bottom, int right) { setInsets(top, left, bottom, right); }

  public void setBordered(boolean b) { bordered = b; }
  public void setBorderVisible(boolean b) { bordered = b; }
  public void setBorderColor(Color c) { if (c != null) borderColor = c; }
  public void setFilled(boolean b) { filled = b; }
  public void setOpaque(boolean b) { opaque = b; }
  public void setBackgroundVisible(boolean b) { backgroundVisible = b; }
  /**
   * A null colour turns the fill off and keeps the previous colour.
   */
  public void setBackground(Color c) { if (c != null) background = c; else backgroundVisible = false; }
  public void setFillColor(Color c) { setBackground(c); }
  public void setForeground(Color c) { if (c != null) foreground = c; }
  public void setTextColor(Color c) { setForeground(c); }
  public void setColor(Color c) { setForeground(c); }
  public void setShadowColor(Color c) { shadowColor = c; }
  public void setStroke(Stroke s) { if (s != null) stroke = s; }
  public void setAlign(Align a) { if (a != null) align = a; }
  public void setTextAlign(Text.Align a) { textAlign = a; }
  /** How the text lines sit across the box (left, centred, right). */
  public void setHAlign(Text.Align a) { setTextAlign(a); }
  /** How the text sits in a box taller than it (top, centred, bottom). */
  public void setVAlign(Text.Align a) { vAlign = a; }
  public void setOutline(Text.Outline o) { outline = o; }
  /**
   * The value is clamped to 0..255, so 300 becomes 255 and -5 becomes 0.
   */
  public void setAlpha(int alpha) { this.alpha = Math.max(0, Math.min(255, alpha)); }
  public void setSelected(boolean b) { selected = b; }
  public boolean isSelected() { return selected; }
  public void setVisible(boolean b) { visible = b; }
  public boolean isVisible() { return visible; }
  public void setMaxWidth(int w) { maxWidth = w; dirty = true; }
  public void setWidth(int w) { fixedWidth = w; dirty = true; }
  public void setZ(int z) { this.z = z; }
  public int getZ() { return z; }

  /** Fades the box in over the given milliseconds, starting now. */
  public void setDuration(int millis)
  {
    duration = millis;
    // Each call resets the start time, so calling it again restarts the fade.
    fadeStart = System.currentTimeMillis();
  }

  /** Sizes the box to its text. */
  public void pack()
  {
    FontMetrics fm = UIUtil.getFontMetrics(font);
    double w = 0;
    // The limit -1 keeps trailing empty strings, so "a\n" counts as two lines and adds a line of
    // height.
    String[] lines = text.split("\n", -1);
    for (String l : lines) w = Math.max(w, fm.stringWidth(l));
    w += insets.left + insets.right;
    // A fixed width replaces the text width and insets, and maxWidth then caps even a fixed width.
    // For example, an 80 px text gives 85 px with the default insets, and a maxWidth of 60 cuts
    // that to 60.
    if (fixedWidth > 0) w = fixedWidth;
    if (maxWidth > 0) w = Math.min(w, maxWidth);
    width = w;
    // With 2 lines at a 14 px line height and the default insets, the height is 2*14+1+1 = 30.
    height = fixedHeight > 0 ? fixedHeight : lines.length * fm.getHeight() + insets.top + insets.bottom;
    dirty = false;
  }

  public void build() { pack(); }

  /** Places the box and fixes its size (a size of 0 follows the text). */
  public void setBounds(double x, double y, double w, double h)
  {
    setLocation(x, y);
    fixedWidth = (int)Math.round(w);
    fixedHeight = (int)Math.round(h);
    dirty = true;
  }

  /** The size the text needs, with the insets. */
  public java.awt.Dimension getPreferredSize()
  {
    // Unlike pack, this ignores the fixed and maximum widths and leaves the cached width and
    // height unchanged.
    FontMetrics fm = UIUtil.getFontMetrics(font);
    int w = 0;
    String[] lines = text.split("\n", -1);
    for (String l : lines) w = Math.max(w, fm.stringWidth(l));
    return new java.awt.Dimension(w + insets.left + insets.right, lines.length * fm.getHeight() + insets.top + insets.bottom);
  }

  public Insets getInsets() { return insets; }
  public void layout() { pack(); }
  public void updateSize() { pack(); }
  public void refresh() { pack(); }

  private void ensureSize() { if (dirty) pack(); }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setOrigin(double x, double y) { setLocation(x, y); }

  public void setOffset(double x, double y)
  {
    // The offset is added on top of the location, so it is kept when setLocation or setPosition
    // moves the box.
    offsetX = x;
    offsetY = y;
  }

  /** Places the box so that the point is at the side given by the alignment. */
  public void setPosition(Point2D p)
  {
    if (p == null) return;
    // The size must be current because the placement subtracts the width and height.
    ensureSize();
    double px = p.getX(), py = p.getY();
    // For example, RIGHT with the point at (100,50) and a 40x20 box gives the location (60,40), so
    // the middle of the right edge sits on the point. The default case puts the middle of the left
    // edge on the point.
    switch (align) {
      case RIGHT: setLocation(px - width, py - height / 2); break;
      case TOP: setLocation(px - width / 2, py - height); break;
      case BOTTOM: setLocation(px - width / 2, py); break;
      case MIDDLE: case HCENTER: setLocation(px - width / 2, py - height / 2); break;
      default: setLocation(px, py - height / 2); break;
    }
  }

  public void setCenter(double cx, double cy)
  {
    ensureSize();
    setLocation(cx - width / 2, cy - height / 2);
  }

  public double getX() { return x + offsetX; }
  public double getY() { return y + offsetY; }
  public double getWidth() { ensureSize(); return width; }
  public double getHeight() { ensureSize(); return height; }
  public double getRight() { return getX() + getWidth(); }
  public double getMaxX() { return getRight(); }
  public double getMaxY() { return getY() + getHeight(); }
  public double getMinY() { return getY(); }
  public Point2D getCenter() { return new Point2D.Double(getX() + getWidth() / 2, getY() + getHeight() / 2); }

  public Rectangle2D getBounds() { return new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight()); }

  /** The outline the box is drawn with. */
  public Shape getShape()
  {
    Rectangle2D b = getBounds();
    // The outline is compared by its enum name: null or RECTANGLE gives the plain bounds, and any
    // other outline gives corners with an arc of 6.
    if (outline == null || "RECTANGLE".equals(outline.name())) return b;
    return new RoundRectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight(), 6, 6);
  }

  /**
   * A hidden box never takes a hit.
   */
  public boolean contains(double px, double py) { return visible && getBounds().contains(px, py); }
  public boolean contains(int px, int py) { return contains((double)px, (double)py); }
  public boolean hitTest(double px, double py) { return contains(px, py); }

  public void draw(Graphics2D g) { paint(g); }

  public void paint(Graphics2D g)
  {
    // By operator precedence this returns when the box is hidden, or when the text is empty and
    // the box has no border.
    if (!visible || text.isEmpty() && !bordered) return;
    ensureSize();
    Composite oldComp = g.getComposite();
    float a = alpha / 255f;
    if (duration > 0) {
      long el = System.currentTimeMillis() - fadeStart;
      // The factor is the elapsed share of the duration, with a floor of 0.1. For example, 100 ms
      // into a 500 ms fade gives 0.2 of the alpha. Once the duration has passed, the plain alpha
      // applies.
      if (el < duration) a *= Math.max(0.1f, el / (float)duration);
    }
    // The composite is changed only when the box is translucent, and the final line of paint
    // restores it.
    if (a < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
    Shape s = getShape();
    if (opaque && filled && backgroundVisible) {
      g.setColor(background);
      g.fill(s);
    }
    // A selected box gets an outline even without a border, drawn in the text colour.
    if (bordered || selected) {
      Stroke old = g.getStroke();
      g.setStroke(stroke);
      g.setColor(selected ? foreground : borderColor);
      g.draw(s);
      g.setStroke(old);
    }
    g.setFont(font);
    g.setColor(foreground);
    FontMetrics fm = g.getFontMetrics();
    String[] lines = text.split("\n", -1);
    // This is the first line's baseline: the top edge, plus the top inset, plus the font's ascent.
    double ty = getY() + insets.top + fm.getAscent();
    String va = vAlign == null ? "" : vAlign.name();
    double free = getHeight() - insets.top - insets.bottom - lines.length * fm.getHeight();
    // Vertical alignment is chosen by enum name: a name starting with V, or CENTER or MIDDLE, adds
    // half of the free space, and BOTTOM adds all of it. For example, a box 40 high with 1 px
    // insets and one 14 px line has 24 px free, so centring moves the baseline down 12 px.
    if (free > 0 && (va.startsWith("V") || va.equals("CENTER") || va.equals("MIDDLE"))) ty += free / 2;
    else if (free > 0 && va.equals("BOTTOM")) ty += free;
    for (String l : lines) {
      double tx = getX() + insets.left;
      int lw = fm.stringWidth(l);
      String ta = textAlign == null ? "" : textAlign.name();
      // Names starting with H, or CENTER, centre the line across the full width and ignore the
      // insets. RIGHT puts the line's end at the right inset.
      if (ta.startsWith("H") || ta.equals("CENTER")) tx = getX() + (getWidth() - lw) / 2;
      else if (ta.equals("RIGHT")) tx = getRight() - insets.right - lw;
      if (shadowColor != null) {
        g.setColor(shadowColor);
        g.drawString(l, (float)tx + 1, (float)ty + 1);
        g.setColor(foreground);
      }
      g.drawString(l, (float)tx, (float)ty);
      // Each line moves the baseline down by one line height, as pack assumed when it measured the
      // box.
      ty += fm.getHeight();
    }
    g.setComposite(oldComp);
  }
}
