package com.melsanex.platform.ui.draw;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.figure.DataDefinition;
import app.ui.fonts.UIUtil;

/**
 * The text shape of a figure: the text, laid out in lines that fit the shape's width in the
 * definition's font. refreshLayout breaks the text into lines, applyLayout grows the height to
 * hold them.
 */
public class TextShape implements Cloneable
{
  private DataDefinition definition;
  private String text = "";
  private Rectangle2D bounds = new Rectangle2D.Double();
  private List<String> lines = new ArrayList<>();
  private int lineHeight = 0;

  public TextShape(DataDefinition definition)
  {
    this.definition = definition;
    if (definition != null && definition.getDefaultText() != null) text = definition.getDefaultText();
  }

  public void destroy()
  {
    definition = null;
    lines.clear();
  }

  public DataDefinition getDefinition() { return definition; }
  public void setDefinition(DataDefinition definition) { this.definition = definition; }

  public Font getFont()
  {
    return definition == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 12) : definition.getFont();
  }

  public String getText() { return text; }

  public void setText(String text)
  {
    this.text = text == null ? "" : text;
  }

  public Rectangle2D getShapeBounds() { return bounds; }

  public void setBounds(double x, double y, double w, double h)
  {
    bounds.setRect(x, y, w, h);
  }

  public void setLocation(double x, double y)
  {
    bounds.setRect(x, y, bounds.getWidth(), bounds.getHeight());
  }

  /** Breaks the text into lines no wider than the shape; a word longer than the width keeps its own line. */
  public void refreshLayout()
  {
    FontMetrics fm = UIUtil.getFontMetrics(getFont());
    lineHeight = fm.getHeight();
    lines = new ArrayList<>();
    double max = bounds.getWidth();
    for (String para : text.split("\r?\n", -1)) {
      StringBuilder line = new StringBuilder();
      for (String word : para.split(" ")) {
        String next = line.length() == 0 ? word : line + " " + word;
        if (max > 0 && line.length() > 0 && fm.stringWidth(next) > max) {
          lines.add(line.toString());
          line = new StringBuilder(word);
        }
        else line = new StringBuilder(next);
      }
      lines.add(line.toString());
    }
  }

  /** Makes the shape tall enough for the laid out lines. */
  public void applyLayout()
  {
    double h = lines.size() * lineHeight;
    if (h > bounds.getHeight()) bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), h);
  }

  public List<String> getLines() { return lines; }

  public void paint(Graphics2D g, Color color)
  {
    if (lines.isEmpty()) refreshLayout();
    g.setFont(getFont());
    g.setColor(color);
    FontMetrics fm = g.getFontMetrics();
    double y = bounds.getY() + fm.getAscent();
    for (String l : lines) {
      g.drawString(l, (float)bounds.getX(), (float)y);
      y += fm.getHeight();
    }
  }

  public TextShape copy()
  {
    try {
      TextShape c = (TextShape)super.clone();
      c.bounds = (Rectangle2D)bounds.clone();
      c.lines = new ArrayList<>(lines);
      return c;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
