/*
 * Builds the outline and text of a chart callout from its points and its style. A NOTE or COMMENT
 * takes one point and every other style takes two. build measures the text rows, places a box just
 * above the point where the text sits, adds the style's outline, filled parts or leader to lines
 * and fills, and writes the rows inside the box. Typing stores the text in the settings and calls
 * updateLayoutState. isHit counts a point inside any filled part as a hit before it falls back to
 * the inherited test.
 */
package com.melsanex.platform.ui.draw.component.shape;

import java.awt.FontMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import app.config.ComponentSettings;
import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A text on the chart (note, comment, callouts and annotations): the text sits at the second point
 * in a box, balloon or under a line, and callouts point from it to the first point. Typing on the
 * selected callout edits its text.
 */
public class CalloutShape extends ShapeComponent
{
  public enum Style { BALLOON, LINE, BOX, ANNOTATION, CURLY_ANNOTATION, NOTE, COMMENT }

  protected final Style style;

  public CalloutShape(DrawableArea area, Style style)
  {
    // The point count is chosen here: NOTE and COMMENT have a single point, and the others have a
    // first point to aim at and a second where the text sits.
    super(area, Feature.COMMENTARY, style == Style.NOTE || style == Style.COMMENT ? 1 : 2, true);
    this.style = style;
  }

  public CalloutShape(ComponentSettings s, Graph g, Style style)
  {
    super(s, g, Feature.COMMENTARY, style == Style.NOTE || style == Style.COMMENT ? 1 : 2);
    this.style = style;
  }

  public Style getCalloutStyle() { return style; }

  /** The text shown: the user's, else the prompt to type one. */
  public String getText()
  {
    String t = getSettings() == null ? null : getSettings().getText();
    // When no text is set, the prompt looked up by that key is measured and drawn, so an empty
    // callout still gets a box of real size.
    return CollectionUtil.isBlank(t) ? BarSizeUtil.getString("MSG_SELECT_AND_TYPE") : t;
  }

  /** The text typed into it. */
  @Override
  public void setLabel(String label)
  {
    // Unlike getText, this does not check getSettings() for null.
    getSettings().setText(label);
    updateLayoutState();
  }

  public java.awt.Font getFont() { return font(); }

  /** Its box (or balloon) is hit inside too, where its text is. */
  @Override
  public boolean isHit(double x, double y)
  {
    // Balloons, boxes, notes and the COMMENT dot add their shapes to fills, so a click on their
    // inside selects the callout.
    for (java.awt.Shape s : fills) if (s.contains(x, y)) return true;
    return super.isHit(x, y);
  }

  /** A double click edits its text. */
  @Override
  public void onDoubleClick(java.awt.Point p)
  {
    Rectangle2D b = getBounds();
    // The editor is placed at the top-left of the bounds and gets an undo state made from this
    // shape's model and the graph's model.
    new app.chart.tools.TextEditor(getGraph(), this, new com.melsanex.platform.ui.draw.Undo.UndoState(getModel(), getGraph().getModel())).show(new Point2D.Double(b.getX(), b.getY()));
  }

  @Override
  protected void build(Point2D[] p)
  {
    // With only one point, as for NOTE and COMMENT, the text sits at that point.
    Point2D at = p.length > 1 ? p[1] : p[0];
    FontMetrics fm = UIUtil.getFontMetrics(font());
    String[] rows = getText().split("\n");
    int w = 0;
    for (String r : rows) w = Math.max(w, fm.stringWidth(r));
    double h = rows.length * fm.getHeight();
    // The box is the widest row plus 10 wide and the rows plus 8 high, with its bottom 2 px below
    // the anchor. With 2 rows of 15 px, h is 30 and the box spans at.y - 36 to at.y + 2.
    Rectangle2D box = new Rectangle2D.Double(at.getX(), at.getY() - h - 6, w + 10, h + 8);
    switch (style) {
      case BALLOON: {
        RoundRectangle2D rr = new RoundRectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight(), 16, 16);
        lines.add(rr);
        fills.add(rr);
        pointer(p[0], box);
        break;
      }
      // The connector is drawn only when a second point exists, so a NOTE has none. If the first
      // point lies inside the box, nearest returns it unchanged and the connector has zero length.
      case BOX: case NOTE: lines.add(box); fills.add(box); if (p.length > 1) line(p[0], nearest(p[0], box)); break;
      // The underline runs along the box bottom, and a leader joins the first point to its
      // bottom-left corner.
      case LINE: line(box.getX(), box.getMaxY(), box.getMaxX(), box.getMaxY()); line(p[0], new Point2D.Double(box.getX(), box.getMaxY())); break;
      case ANNOTATION: line(p[0], new Point2D.Double(box.getX(), box.getMaxY())); break;
      case CURLY_ANNOTATION: {
        Path2D path = new Path2D.Double();
        path.moveTo(p[0].getX(), p[0].getY());
        // The control points (p0.x, box bottom) and (box.x, p0.y) bend the leader into an S
        // between the point and the box corner.
        path.curveTo(p[0].getX(), box.getMaxY(), box.getX(), p[0].getY(), box.getX(), box.getMaxY());
        lines.add(path);
        break;
      }
      case COMMENT: {
        // The dot is 6 px wide and centred on the point; the text box still sits above it.
        Ellipse2D dot = new Ellipse2D.Double(p[0].getX() - 3, p[0].getY() - 3, 6, 6);
        fills.add(dot);
        break;
      }
    }
    // The first baseline is the ascent plus 4 below the box top, and rows are indented 5 px,
    // inside the 10 and 8 px of padding.
    double y = box.getY() + fm.getAscent() + 4;
    for (String r : rows) {
      text(r, box.getX() + 5, y, getSettings().getTextColor());
      y += fm.getHeight();
    }
  }

  private static Point2D nearest(Point2D p, Rectangle2D r)
  {
    // Clamps each coordinate into the rectangle, which gives the nearest point on its edge for an
    // outside point. For a box from (0,0) to (100,50), the point (150,20) becomes (100,20).
    return new Point2D.Double(Math.max(r.getMinX(), Math.min(p.getX(), r.getMaxX())), Math.max(r.getMinY(), Math.min(p.getY(), r.getMaxY())));
  }

  private void pointer(Point2D tip, Rectangle2D box)
  {
    Point2D c = new Point2D.Double(box.getCenterX(), box.getCenterY());
    // Adding 90 degrees to the angle from the centre to the tip gives the perpendicular, so the
    // two base corners lie w either side of the centre across the pointing direction.
    double a = Math.atan2(tip.getY() - c.getY(), tip.getX() - c.getX()) + Math.PI / 2;
    // The half-width of the base is at most 10 and at most a quarter of the box width: a 28 px box
    // gets w = 7 and a 14 px base.
    double w = Math.min(10, box.getWidth() / 4);
    Path2D path = new Path2D.Double();
    path.moveTo(c.getX() + w * Math.cos(a), c.getY() + w * Math.sin(a));
    path.lineTo(tip.getX(), tip.getY());
    path.lineTo(c.getX() - w * Math.cos(a), c.getY() - w * Math.sin(a));
    path.closePath();
    fills.add(path);
  }
}
