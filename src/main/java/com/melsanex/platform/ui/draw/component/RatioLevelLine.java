/*
 * Holds one level's line segment and text label and draws them both, the line in the owner's line
 * paint; a click counts as on the level when it falls near the segment or inside the label.
 */
package com.melsanex.platform.ui.draw.component;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import com.melsanex.platform.ui.draw.TextBox;

/** One drawn ratio level: its line, its label and the strokes it is drawn with. */
public class RatioLevelLine
{
  private final RatioComponent owner;
  private final Line2D line;
  private final TextBox label;
  private final Stroke stroke, levelStroke;

  public RatioLevelLine(RatioComponent owner, Line2D line, TextBox label, Stroke stroke, Stroke levelStroke)
  {
    this.owner = owner;
    this.line = line;
    this.label = label;
    this.stroke = stroke;
    this.levelStroke = levelStroke;
  }

  public Line2D getLine() { return line; }
  public TextBox getLabel() { return label; }
  public double getY() { return line == null ? 0 : line.getY1(); }

  public void draw(Graphics2D g)
  {
    if (line != null) {
      // The level's own stroke is used over the shared one; with neither set, the graphics keeps
      // whatever stroke it already had.
      Stroke s = levelStroke != null ? levelStroke : stroke;
      if (s != null) g.setStroke(s);
      g.setPaint(owner.getLinePaint());
      g.draw(line);
    }
    if (label != null) label.paint(g);
  }

  public boolean contains(double x, double y)
  {
    // && binds tighter than ||, so each null check guards only its own test; for example, a point
    // 3 pixels from the segment hits, but one 5 pixels away does not.
    return line != null && line.ptSegDist(x, y) <= 4 || label != null && label.contains(x, y);
  }
}
