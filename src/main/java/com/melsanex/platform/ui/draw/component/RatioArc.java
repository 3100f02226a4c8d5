/*
 * Holds one arc of a ratio wedge with its optional label and colours, filling its pie at a
 * caller-given alpha and stroking the arc, both in its own colour or, when that is null, the
 * owner's line colour.
 */
package com.melsanex.platform.ui.draw.component;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import com.melsanex.platform.ui.draw.TextBox;

/** A ratio arc of a wedge: the arc, its label and, when filled, the pie it covers. */
public class RatioArc
{
  private final RatioComponent owner;
  private final Shape arc;
  private final TextBox label;
  private final Color background, color;
  /**
   * Null leaves the arc unfilled, since fill then paints nothing.
   */
  public Shape fillShape;

  public RatioArc(RatioComponent owner, Shape arc, TextBox label, Color background, Color color)
  {
    this.owner = owner;
    this.arc = arc;
    this.label = label;
    this.background = background;
    this.color = color;
  }

  public Shape getArc() { return arc; }
  public TextBox getLabel() { return label; }

  public void fill(Graphics2D g, int alpha)
  {
    if (fillShape == null) return;
    Color c = color != null ? color : owner.getLineColor();
    // The given alpha replaces the colour's own and must lie in 0 to 255, or the Color constructor
    // throws.
    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
    g.fill(fillShape);
  }

  public void draw(Graphics2D g)
  {
    g.setColor(color != null ? color : owner.getLineColor());
    g.draw(arc);
    if (label != null) {
      // The background is set again on every draw, before painting the label.
      label.setBackground(background);
      label.paint(g);
    }
  }
}
