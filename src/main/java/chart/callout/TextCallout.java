package chart.callout;

import java.awt.Color;
import java.awt.geom.Point2D;

import app.config.CalloutModel;

import com.melsanex.platform.common.Enums.CalloutType;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A text written on the chart: a callout box with no border or fill whose handle stays inside
 * it. The other click-placed callouts (notes, balloons, boxes, lines, brackets) extend it with
 * their shapes, their handle pointing below and left of the box.
 */
public class TextCallout extends CalloutDrawing
{
  /** How far below and left of the box a new callout's handle points, in pixels. */
  static final int HANDLE_OFFSET = 30;
  private final boolean plain;

  public TextCallout(Graph graph)
  {
    this(graph, CalloutType.BOX, true);
    getCallout().setFillColor(new Color(0, 0, 0, 0));
    getCallout().setLineColor(new Color(0, 0, 0, 0));
  }

  protected TextCallout(Graph graph, CalloutType type, boolean plain)
  {
    super(new CalloutModel(graph.toDataPointXY(60, 20), new Point2D.Double(HANDLE_OFFSET, -HANDLE_OFFSET), type), graph);
    this.plain = plain;
  }

  public TextCallout(CalloutModel model, Graph graph)
  {
    super(model, graph);
    this.plain = false;
  }

  /** Moves the box; the handle goes inside a plain text, else below and left of the box. */
  @Override
  public void setLocation(Point2D p)
  {
    super.setLocation(p);
    Graph g = getGraph();
    Anchor h = getCallout().getCoordinate(Coordinate.HANDLE);
    if (g == null || h == null) return;
    java.awt.geom.Rectangle2D b = getBox();
    Anchor a = plain ? g.toDataPoint(new Point2D.Double(b.getCenterX(), b.getCenterY()))
        : g.toDataPoint(new Point2D.Double(b.getX() - HANDLE_OFFSET, b.getMaxY() + HANDLE_OFFSET));
    if (a == null) return;
    h.setTime(a.getTime());
    h.setPrice(a.getPrice());
  }
}
