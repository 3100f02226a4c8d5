package chart.callout;

import app.config.CalloutModel;
import app.config.ComponentSettings;
import app.config.DrawingModel;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.databean.DataBean;
import app.anchor.AnchorPoint;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.EdgeResizePoint;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.MenuItemHandler;
import app.geometry.GeometryUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

/***
 * The CalloutDrawing is an annotation that renders a callout shape around text along with a handle that allows the user
 * to point to a chart coordinate
 */
public class CalloutDrawing extends TextBoxDrawing
{
  private AnchorPoint handlePoint;
  private Line2D connector;
  private Shape outline;

  /** Create a new CalloutDrawing at the default coordinates */
  public CalloutDrawing(DrawableArea area)
  {
    // The default callout has its handle at view point (60,20) and a balloon shape; the box is
    // then set to the top half of the 120x80 default bounds.
    this(new CalloutModel(((Graph)area).toDataPointXY(60, 20), new Point2D.Double(30, 60), Enums.CalloutType.BALLOON), (Graph)area);
    setSize(120, 80);
    Rectangle2D r = getDefaultBounds();
    setBox(r.getX(), r.getY(), r.getWidth(), r.getHeight() * 0.5);
  }

  public CalloutDrawing(CalloutModel callout, Graph graph)
  {
    super(callout, graph);
  }

  @Override
  public void destroy()
  {
    super.destroy();
    handlePoint = null;
    connector = null;
    outline = null;
  }

  @Override
  public Color getFillColor()
  {
    var callout = getCallout();
    // White is the fallback when there is no model or no colour is set.
    if (callout == null) return Color.WHITE;
    var color = callout.getFillColor();
    if (color == null) return Color.WHITE;
    return color;
  }

  /** Returns a localized name for this Drawing type */
  @Override
  public String getTypeName()
  {
    switch(getCallout().getCalloutType())
    {
      case LINE: return localize("CMP_LINE_CALLOUT");
      case ANNOTATION: return localize("CMP_ANNOTATION_CALLOUT");
      case BALLOON: return localize("CMP_BALLOON_CALLOUT");
      case BOX: return localize("CMP_BOX_CALLOUT");
      case CURLY_ANNOTATION: return localize("CMP_CURLY_ANNOTATION_CALLOUT");
    }
    // Any callout type not listed uses the generic type name.
    return super.getTypeName();
  }

  @Override
  public boolean supportsFill() { return FeatureFlags.isEnabled(); }

  @Override
  public boolean supportsShadow() { return FeatureFlags.isEnabled(); }

  @Override
  public boolean supportsBorder() { return FeatureFlags.isEnabled(); }

  @Override
  protected void addControlPoints()
  {
    super.addControlPoints();
    // Base control points are created and then cleared, so this drawing keeps only its own four
    // points: the handle, the left and right edge resizers, and the centre.
    clearControlPoints();
    handlePoint = new AnchorPoint(this, getCallout().getCoordinate(Enums.Coordinate.HANDLE));
    handlePoint.setVisible(true);
    addControlPoint(handlePoint);
    addControlPoint(new EdgeResizePoint(ResizePoint.ResizeType.MIDDLE_LEFT, this));
    addControlPoint(new EdgeResizePoint(ResizePoint.ResizeType.MIDDLE_RIGHT, this));
    addControlPoint(centerPoint);
  }

  @Override
  public void fillContextMenu(ContextMenu menu, Point p)
  {
    addBaseMenuItems(menu);
    var subMenu = addSubMenu(menu, "LBL_TYPE");
    addTypeItem(subMenu, Enums.CalloutType.BALLOON);
    addTypeItem(subMenu, Enums.CalloutType.LINE);
    addTypeItem(subMenu, Enums.CalloutType.BOX);
    addTypeItem(subMenu, Enums.CalloutType.ANNOTATION);
    addTypeItem(subMenu, Enums.CalloutType.CURLY_ANNOTATION);

    if (getCallout().canRound()) addActionItem(menu, Enums.Action.SET_ROUNDED);
    if (getCallout().canShowShadow()) addActionItem(menu, Enums.Action.DISPLAY_SHADOW);
    super.fillContextMenu(menu, p);
  }

  private void addTypeItem(Menu menu, Enums.CalloutType type)
  {
    addCheckItem(menu, type.toString(), getCallout().getCalloutType() == type, (MenuItemHandler)model ->
    {
      ((CalloutModel)model).setCalloutType(type);
    });
  }

  @Override
  protected void setDefaults()
  {
    setAutoSize(true);
    // The padding is set before super.setDefaults(), so the base defaults run with autosize and
    // padding already in place.
    getTextBox().setPadding(5, 5, 5, 5);
    super.setDefaults();
    // This fixed size applies only when autosize is turned off.
    setDefaultSize(40, 30); // default size for non-autosize
  }

  /** Draws the callout shape, the connector and the text content for this Drawing */
  @Override
  protected void drawContent(Graphics2D g)
  {
    var callout = getCallout();
    TextBox textBox = getTextBox();
    // The outline is captured once, so the balloon branch fills and draws one consistent shape.
    var outline = this.outline;
    if (callout == null || textBox == null) return;
    var oldStroke = g.getStroke();
    g.setStroke(UIUtil.thickenStroke(callout.getStroke(), selected));
    switch(callout.getCalloutType())
    {
      case LINE:
        drawConnector(g);
        break;
      // Annotation types only stroke their bracket; they have no fill or shadow.
      case ANNOTATION:
        // intentional fall-through
      case CURLY_ANNOTATION:
        drawConnector(g);
        g.setPaint(getBorderPaint());
        // The annotation outline is an open path, so it is stroked only; filling it would close
        // the bracket into a solid area.
        g.draw(this.outline);
        break;
      // A balloon's pointer is part of its outline, so no separate connector is drawn.
      case BALLOON:
        drawShadow(g, outline);
        g.setPaint(getFillColor());
        g.fill(outline);
        g.setPaint(getBorderPaint());
        g.draw(outline);
        break;
      case BOX:
        drawConnector(g);
        drawShadow(g, outline);
        g.setPaint(getFillColor());
        g.fill(this.outline);
        g.setPaint(getBorderPaint());
        g.draw(this.outline);
        break;
    }
    // The text is drawn last so it sits above the fill and border, and the stroke is restored
    // afterwards for later painting.
    textBox.setSelected(selected);
    textBox.draw(g);
    g.setStroke(oldStroke);
  }

  private void drawConnector(Graphics2D g)
  {
    if (connector == null) return;
    g.setPaint(getBorderPaint());
    g.draw(connector);
  }

  @Override
  protected void drawOverlay(Graphics2D g)
  {
    drawHandles(g);
  }

  @Override
  protected void updateBounds()
  {
    Rectangle2D box = getBox();
    Point2D handle = handlePoint.getPoint();
    // leave room for the curly bubble outside the box
    int off = 0;
    // The curly shape draws 8 px beyond the box. Without this 10 px pad, that bump would be
    // clipped or miss hit tests.
    if (getCallout().getCalloutType() == Enums.CalloutType.CURLY_ANNOTATION) off = 10;
    // The bounds are the union of the text box and the handle, so the connector and pointer are
    // always inside the drawing's bounds.
    var minX = Math.min(box.getX() - off, handle.getX());
    var maxX = Math.max(box.getMaxX() + off, handle.getX());
    var minY = Math.min(box.getY() - off, handle.getY());
    var maxY = Math.max(box.getMaxY() + off, handle.getY());
    var insets = getInsets();
    setBounds(minX - insets.left, minY - insets.top,
      maxX - minX + insets.left + insets.right, maxY - minY + insets.top + insets.bottom);
    // The shape is rebuilt after the bounds change, because every outline is derived from the
    // current box and handle position.
    updateShape();
  }

  @Override
  protected void resizeTo(Rectangle2D r)
  {
    Rectangle2D box = getBox();
    Rectangle2D viewBounds = getViewBounds();
    double dx = r.getX() - viewBounds.getX();
    double dy = r.getY() - viewBounds.getY();
    // These are scale factors from the current view bounds to the new rectangle. Zero-width or
    // zero-height view bounds give an infinite scale.
    double sx = r.getWidth()/viewBounds.getWidth();
    double sy = r.getHeight()/viewBounds.getHeight();
    getTextBox().setBounds(box.getX() + dx, box.getY() + dy, box.getWidth() * sx, box.getHeight() * sy);
    List<ResizePoint> points = getResizePoints();
    // Without resize points, the shape is never rebuilt here; only the text box has been moved.
    if (CollectionUtil.isEmpty(points)) return;
    for(ResizePoint rp : points)
    {
      if (!rp.isResizable()) continue;
      rp.setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
    updateShape();
  }

  /** Called when a resizable / movable point has been moved */
  @Override
  public void onPointMoved(ResizePoint rp)
  {
    super.onPointMoved(rp);
    if (rp == handlePoint)
    {
      // This recentres the centre point relative to the handle's new position before the bounds
      // are recomputed.
      double dx = centerPoint.getX() - handlePoint.getX();
      double dy = centerPoint.getY() - handlePoint.getY();
      centerPoint.setPoint(pointAt(handlePoint.getX() + dx, handlePoint.getY() + dy));
      updateBounds();
    }
    else
    {
      startDrag();
    }
  }

  @Override
  public void translate(double dx, double dy)
  {
    super.translate(dx, dy);
    updateShape();
  }

  @Override
  public boolean hitTest(double x, double y)
  {
    if (!getViewBounds().contains(x, y)) return false;
    switch(getCallout().getCalloutType())
    {
      case LINE:
        // intentional fall-through
      case ANNOTATION:
        // intentional fall-through
      case BOX:
        // intentional fall-through
      case CURLY_ANNOTATION:
        if (getBox().contains(x, y)) return true;
        // The connector counts as hit within 6 px, so thin lines can still be clicked.
        if (connector != null && GeometryUtils.distanceToLine(x, y, connector) < 6) return true;
        break;
      case BALLOON:
        // The balloon is hit-tested against its full outline, including the pointer.
        if (outline.contains(x, y)) return true;
        break;
    }
    // Control points are checked last, so handles remain grabbable even outside the shape.
    for(ResizePoint cp : (List<ResizePoint>)getResizePoints())
      if (cp.hitTest(x, y)) return true;
    return false;
  }

  @Override
  public void startDrag()
  {
    // Drag and handle selection are ignored until the graph is ready, because the handle and
    // bounds depend on graph coordinates.
    if (!getGraph().isReady()) return;
    // The handle is reset before the base drag starts, and the bounds are recomputed afterwards so
    // they reflect the reset handle.
    handlePoint.reset();
    super.startDrag();
    updateBounds();
  }

  @Override
  public void selectHandle(int index)
  {
    if (!getGraph().isReady()) return;
    handlePoint.select(index);
    super.selectHandle(index);
    updateBounds();
  }

  public CalloutModel getCallout() { return (CalloutModel)super.getModel(); }

  ///////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS
  ///////////////////////////////////////////////////////////////////////

  private void updateShape()
  {
    switch (getCallout().getCalloutType())
    {
      case LINE: updateLeaderLine(); break;
      case ANNOTATION: updateAnnotationShape(); break;
      case BALLOON: updateBalloonShape(); break;
      case BOX: updateBoxShape(); break;
      case CURLY_ANNOTATION: updateCurlyShape(); break;
    }
  }

  private void updateLeaderLine()
  {
    // Draw a line from the box to the handle
    Rectangle2D box = getBox();
    Point2D h = handlePoint.getPoint();
    Point2D p = centerPoint.getPoint(); // Intersect line from handle to center of box with outside of box
    Point2D p1 = pointAt(box.getX(), box.getY());
    Point2D p2 = pointAt(box.getX(), box.getMaxY());
    Point2D p3 = pointAt(box.getMaxX(), box.getY());
    Point2D p4 = pointAt(box.getMaxX(), box.getMaxY());
    // Each of the four box edges is tried in turn against the segment from the handle to the box
    // centre, and the first hit wins. If nothing intersects (for example, the handle is inside the
    // box), no connector is drawn.
    Point2D i = GeometryUtils.intersection(h, p, p1, p2);
    if (i == null) i = GeometryUtils.intersection(h, p, p2, p4);
    if (i == null) i = GeometryUtils.intersection(h, p, p1, p3);
    if (i == null) i = GeometryUtils.intersection(h, p, p3, p4);
    // The connector is reset on every rebuild, so switching types or moving the handle inside the
    // box leaves no stale line behind.
    connector = null;
    if (i != null)
    {
      connector = createConnector(h, i);
    }
  }

  private void updateBoxShape()
  {
    updateLeaderLine();
    if (getCallout().isRounded())
    {
      Rectangle2D r = getBox();
      outline = new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), 12, 12);
    }
    else
    {
      outline = (Rectangle2D)getBox().clone();
    }
  }

  private void updateBalloonShape()
  {
    Rectangle2D box = getBox();
    Point2D h = handlePoint.getPoint();

    // All box and handle coordinates are truncated to int, so the outline snaps to whole pixels.
    // The pointer tip, by contrast, uses the exact handle coordinates.
    int hx = (int)h.getX();
    int hy = (int)h.getY();
    int b1 = (int)box.getX(); // left
    int b2 = (int)box.getMaxX(); // right
    int bx =  (b1+b2) / 2;
    int b3 = (int)box.getY(); // top
    int b4 = (int)box.getMaxY(); // bottom
    int by = (b3+b4) / 2;
    int w = b2-b1;
    int h2 = b4-b3;

    // Notch half-width, about one eighth of the box diagonal, capped at 30% of the shorter side.
    // Example: a 120x40 box has diagonal about 126, so s=16; the cap is 0.3*40=12, so s=12 and the
    // notch spans 24 px.
    int s = (int)Math.round(.125 * Math.sqrt(w*w+h2*h2)); // dist from each corner
    // make sure the length is not more than .3*the height or .3*the width
    int d = (int)Math.round(Math.min(.3*h2, .3*w));
    if (s > d) s = d;

    int corner = 8;
    int offset = 0;

    // Determine which side of the rectangle the handle is on
    if (hx >= b1 && hx <= b2 && hy >= b3 && hy <= b4)
    {
      if (getCallout().isRounded()) outline = new RoundRectangle2D.Double(b1, b3, w, h2, 12, 12);
      else outline = new Rectangle2D.Double(b1, b3, w, h2);
      return;
    }

    Path2D.Double path = new Path2D.Double();

    // The side tests run in order: above or below within the box width first, then the corners and
    // the left side, then the right side. A handle beyond a corner takes the corner branch, not a
    // side branch.
    if (hx >= b1 && hx <= b2) // Top or bottom
    {
      if (hy > b4) // bottom
      {
        // Each branch moves to one notch base, goes out to the handle, then back to the other
        // notch base. The rest of the outline then runs around the box so that closePath joins the
        // last corner to the first notch base.
        path.moveTo(bx+s, b4);
        path.lineTo(h.getX(), h.getY());
        path.lineTo(bx-s, b4);

        // Draw the outline starting at the bottom left
        if (getCallout().isRounded())
        {
          path.lineTo(b1+corner, b4);
          // With offset 0 the control point sits exactly on the box corner, so each quadTo rounds
          // the corner with a radius of about 8 px.
          path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner
          path.lineTo(b1, b3+corner);
          path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner
          path.lineTo(b2-corner, b3); // top
          path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner
          path.lineTo(b2, b4-corner);
          path.quadTo(b2-offset, b4-offset, b2-corner, b4);  // corner
        }
        else
        {
          path.lineTo(b1, b4);
          path.lineTo(b1, b3);
          path.lineTo(b2, b3);
          path.lineTo(b2, b4);
        }
      }
      else if (hy < b3) // top
      {
        path.moveTo(bx-s, b3);
        path.lineTo(h.getX(), h.getY());
        path.lineTo(bx+s, b3);

        // Draw the outline starting at the top right
        if (getCallout().isRounded())
        {
          path.lineTo(b2-corner, b3); // top
          path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner

          path.lineTo(b2, b4-corner); // right
          path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner

          path.lineTo(b1+corner, b4); // bottom
          path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner

          path.lineTo(b1, b3+corner); // left
          path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner
        }
        else
        {
          path.lineTo(b2, b3);
          path.lineTo(b2, b4);
          path.lineTo(b1, b4);
          path.lineTo(b1, b3);
        }
      }
    }
    // Left half
    else if (hx < b1 && hy > b4) // bottom left
    {
      path.moveTo(b1+s, b4);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b1, b4-s);

      // Draw the outline starting at the top left
      if (getCallout().isRounded())
      {
        path.lineTo(b1, b3+corner); // left
        path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner

        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner

        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner
      }
      else
      {
        path.lineTo(b1, b3);
        path.lineTo(b2, b3);
        path.lineTo(b2, b4);
      }
    }
    else if (hx < b1 && hy < b3) // top left
    {
      path.moveTo(b1, b3+s);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b1+s, b3);

      // Draw the outline starting at the top right
      if (getCallout().isRounded())
      {
        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner

        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner

        path.lineTo(b1+corner, b4); // bottom
        path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner
      }
      else
      {
        path.lineTo(b2, b3);
        path.lineTo(b2, b4);
        path.lineTo(b1, b4);
      }
    }
    else if (hx < b1) // left
    {
      path.moveTo(b1, by+s);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b1, by-s);

      // Draw the entire outline starting at the top left
      if (getCallout().isRounded())
      {
        path.lineTo(b1, b3+corner); // left
        path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner

        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner

        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner

        path.lineTo(b1+corner, b4); // bottom
        path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner
      }
      else
      {
        path.lineTo(b1, b3);
        path.lineTo(b2, b3);
        path.lineTo(b2, b4);
        path.lineTo(b1, b4);
      }
    }
    // Right half
    else if (hx > b2 && hy > b4) // bottom right
    {
      path.moveTo(b2, b4-s);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b2-s, b4);

      // Draw the entire outline starting at the bottom left
      if (getCallout().isRounded())
      {
        path.lineTo(b1+corner, b4); // bottom
        path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner

        path.lineTo(b1, b3+corner); // left
        path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner

        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner
      }
      else
      {
        path.lineTo(b1, b4);
        path.lineTo(b1, b3);
        path.lineTo(b2, b3);
      }
    }
    else if (hx > b2 && hy < b3) // top right
    {
      path.moveTo(b2-s, b3);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b2, b3+s);

      // Draw the entire outline starting at the bottom right
      if (getCallout().isRounded())
      {
        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner

        path.lineTo(b1+corner, b4); // bottom
        path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner

        path.lineTo(b1, b3+corner); // left
        path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner
      }
      else
      {
        path.lineTo(b2, b4);
        path.lineTo(b1, b4);
        path.lineTo(b1, b3);
      }
    }
    else if (hx > b2) // right
    {
      path.moveTo(b2, by-s);
      path.lineTo(h.getX(), h.getY());
      path.lineTo(b2, by+s);

      // Draw the entire outline starting at the bottom right
      if (getCallout().isRounded())
      {
        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2-offset, b4-offset, b2-corner, b4); // corner

        path.lineTo(b1+corner, b4); // bottom
        path.quadTo(b1+offset, b4-offset, b1, b4-corner); // corner

        path.lineTo(b1, b3+corner); // left
        path.quadTo(b1+offset, b3+offset, b1+corner, b3); // corner

        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2-offset, b3+offset, b2, b3+corner); // corner
      }
      else
      {
        path.lineTo(b2, b4);
        path.lineTo(b1, b4);
        path.lineTo(b1, b3);
        path.lineTo(b2, b3);
      }
    }

    path.closePath();
    outline = path;
  }

  private void updateAnnotationShape()
  {
    Rectangle2D box = getBox();
    Point2D h = handlePoint.getPoint();

    int hx = (int)h.getX();
    int hy = (int)h.getY();
    int b1 = (int)box.getX(); // left
    int b2 = (int)box.getMaxX(); // right
    int bx =  (b1+b2) / 2;  // middle x
    int b3 = (int)box.getY(); // top
    int b4 = (int)box.getMaxY(); // bottom
    int by = (b3+b4) / 2;   // middle y

    int handleWidth = 14;

    int corner = 8; // curves

    Path2D.Double path = new Path2D.Double();
    connector = null;
    // The top and bottom branches need the handle strictly inside the box's x range and on that
    // side of the vertical centre. Any other position falls through to the right or left bracket,
    // keyed on hx only.
    if (hy < by && hx > b1 && hx < b2) // top
    {
      if (getCallout().isRounded())
      {
        path.moveTo(b1, b3+handleWidth); // left
        path.lineTo(b1, b3+corner);
        path.quadTo(b1, b3, b1+corner, b3); // corner top-left
        path.lineTo(b2-corner, b3); // top
        path.quadTo(b2, b3, b2, b3+corner); // corner top-right
        path.lineTo(b2, b3+handleWidth); // right
      }
      else
      {
        path.moveTo(b1, b3+handleWidth); // left
        path.lineTo(b1, b3);
        path.lineTo(b2, b3); // top
        path.lineTo(b2, b3+handleWidth); // right
      }
      // The connector is drawn only once the handle is outside the box; a handle inside the
      // bracket area shows no line. The line ends 2 px outside the box edge, leaving a small gap
      // before the bracket.
      if (hy < b3) connector = createConnector(h, pointAt(bx, b3-2));
    }
    else if (hy > by && hx > b1 && hx < b2) // bottom
    {
      if (getCallout().isRounded())
      {
        path.moveTo(b1, b4-handleWidth); // left
        path.lineTo(b1, b4-corner);
        path.quadTo(b1, b4, b1+corner, b4);
        path.lineTo(b2-corner, b4);
        path.quadTo(b2, b4, b2, b4-corner); // corner bottom-right
        path.lineTo(b2, b4-handleWidth); // right
      }
      else
      {
        path.moveTo(b1, b4-handleWidth); // left
        path.lineTo(b1, b4);
        path.lineTo(b2, b4); // bottom
        path.lineTo(b2, b4-handleWidth); // right
      }
      if (hy > b4) connector = createConnector(h, pointAt(bx, b4+2));
    }
    else if (hx > b2) // right
    {
      if (getCallout().isRounded())
      {
        path.moveTo(b2-handleWidth, b3); // top
        path.lineTo(b2-corner, b3);
        path.quadTo(b2, b3, b2, b3+corner); // corner top-right
        path.lineTo(b2, b4-corner); // right
        path.quadTo(b2, b4, b2-corner, b4); // corner bottom-right
        path.lineTo(b2-handleWidth, b4);
      }
      else
      {
        path.moveTo(b2-handleWidth, b3); // top
        path.lineTo(b2, b3);
        path.lineTo(b2, b4); // right
        path.lineTo(b2-handleWidth, b4);
      }
      // This test always holds inside this branch, because the branch is only entered when hx >
      // b2.
      if (hx > b2) connector = createConnector(h, pointAt(b2+2, by));
    }
    else // Default to left
    {
      if (getCallout().isRounded())
      {
        path.moveTo(b1+handleWidth, b3); // top
        path.lineTo(b1+corner, b3);
        path.quadTo(b1, b3, b1, b3+corner); // corner top-left
        path.lineTo(b1, b4-corner); // left
        path.quadTo(b1, b4, b1+corner, b4); // corner bottom-left
        path.lineTo(b1+handleWidth, b4);
      }
      else
      {
        path.moveTo(b1+handleWidth, b3); // top
        path.lineTo(b1, b3);
        path.lineTo(b1, b4); // left
        path.lineTo(b1+handleWidth, b4);
      }
      // The default branch also catches handles inside the box or directly above or below its
      // centre line. In those cases this test fails, so no connector is drawn.
      if (hx < b1) connector = createConnector(h, pointAt(b1-2, by));
    }
    outline = path;
  }

  private void updateCurlyShape()
  {
    Rectangle2D box = getBox();
    Point2D h = handlePoint.getPoint();

    int hx = (int)h.getX();
    int hy = (int)h.getY();
    int b1 = (int)box.getX(); // left
    int b2 = (int)box.getMaxX(); // right
    int bx =  (b1+b2) / 2;  // middle x
    int b3 = (int)box.getY(); // top
    int b4 = (int)box.getMaxY(); // bottom
    int by = (b3+b4) / 2;
    int handleWidth = 14;

    int corner = 8; // curves
    int bubble = 8;

    Path2D.Double path = new Path2D.Double();
    connector = null;
    if (hy < by && hx > b1 && hx < b2) // top
    {
      path.moveTo(b1, b3+handleWidth); // left
      path.lineTo(b1, b3+corner);
      path.quadTo(b1, b3, b1+corner, b3); // corner top-left
      path.lineTo(bx-bubble, b3);
      // The bubble is a pair of quadratic curves 16 px wide (bx +/- 8) peaking 8 px outside the
      // edge. updateBounds pads by 10 px so that this tip stays inside the drawing bounds.
      path.quadTo(bx-bubble+corner, b3, bx, b3-corner); // first curve
      path.quadTo(bx+bubble-corner, b3, bx+bubble, b3); // second curve
      path.lineTo(b2-corner, b3); // top
      path.quadTo(b2, b3, b2, b3+corner); // corner top-right
      path.lineTo(b2, b3+handleWidth); // right
      // If the handle is far enough away then draw a line from the bubble to the handle
      if (hy < b3-corner) connector = createConnector(h, pointAt(bx, b3-corner-2));
    }
    else if (hy > by && hx > b1 && hx < b2) // bottom
    {
      path.moveTo(b1, b4-handleWidth); // left
      path.lineTo(b1, b4-corner);
      path.quadTo(b1, b4, b1+corner, b4); // corner bottom-left
      path.lineTo(bx-bubble, b4);
      path.quadTo(bx-bubble+corner, b4, bx, b4+corner); // first curve
      path.quadTo(bx+bubble-corner, b4, bx+bubble, b4); // second curve
      path.lineTo(b2-corner, b4); // bottom
      path.quadTo(b2, b4, b2, b4-corner); // corner bottom-right
      path.lineTo(b2, b4-handleWidth); // right
      // If the handle is far enough away then draw a line from the bubble to the handle
      if (hy > b4+corner) connector = createConnector(h, pointAt(bx, b4+corner+2));
    }
    else if (hx > b2) // right
    {
      path.moveTo(b2-handleWidth, b3); // top
      path.lineTo(b2-corner, b3);
      path.quadTo(b2, b3, b2, b3+corner); // corner top-right
      path.lineTo(b2, by-bubble); // right
      path.quadTo(b2, by-bubble+corner, b2+corner, by); // first curve
      path.quadTo(b2, by+bubble-corner, b2, by+bubble); // second curve
      path.lineTo(b2, b4-corner); // right
      path.quadTo(b2, b4, b2-corner, b4); // corner bottom-right
      path.lineTo(b2-handleWidth, b4);
      // If the handle is far enough away then draw a line from the bubble to the handle
      if (hx > b2+corner) connector = createConnector(h, pointAt(b2+corner+2, by));
    }
    else // Default to left
    {
      path.moveTo(b1+handleWidth, b3); // top
      path.lineTo(b1+corner, b3);
      path.quadTo(b1, b3, b1, b3+corner); // corner top-left
      path.lineTo(b1, by-bubble); // left
      path.quadTo(b1, by-bubble+corner, b1-corner, by); // first curve
      path.quadTo(b1, by+bubble-corner, b1, by+bubble); // second curve
      path.lineTo(b1, b4-corner); // left
      path.quadTo(b1, b4, b1+corner, b4); // corner bottom-left
      path.lineTo(b1+handleWidth, b4);
      // If the handle is far enough away then draw a line from the bubble to the handle
      if (hx < b1-corner) connector = createConnector(h, pointAt(b1-corner-2, by));
    }
    outline = path;
  }

  ///////////////////////////////////////////////////////////////////////
  // Model interface
  ///////////////////////////////////////////////////////////////////////

  /** Returns the DrawingModel for this Drawing (or null) */
  @Override
  public DrawingModel getModel() { return getCallout(); }

  /** Returns the ComponentSettings for this Drawing (or null); this can be the same as {@link #getModel()} or may be a nested drawing component */
  @Override
  public ComponentSettings getStyle() { return getCallout(); }

  /** Returns the property holding DataBean for this Drawing (or null); this can be the same as {@link #getModel()} or exist on another component reachable from the model */
  @Override
  public DataBean getPropertyHolder() { return getCallout(); }
}
