/*
 * Draws a wedge on a chart: lines fan out from an origin through two end points, with optional
 * extra lines, midlines, a fill, an angle arc with its label, and ratio arcs. The three anchors
 * are registered as resize points in initComponents. Dragging one calls onResize, which applies
 * the wedge type's rule to the other points and then calls updateGeometry to rebuild every line,
 * the fill polygon, the labels, the arcs and the drag bounds. updateGeometry also stores arcAngle
 * and baseAngle, which the ANGLE origin drag and addArcLabel later read, so the geometry must be
 * built before those run. As a ValueProvider, the wedge reports where its top or bottom ray meets
 * the end of the bars.
 */
package app.trendline;

import app.anchor.AnchorPoint;
import anchors.ComponentAnchorPoint;
import app.geometry.GeometryUtils;
import app.ui.fonts.UIUtil;
import com.melsanex.platform.databean.DataBean;
import app.config.ComponentSettings;
import app.config.RatioSettings;
import app.config.WedgeData;
import com.melsanex.platform.common.Fonts;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Enums.Text.Align;
import com.melsanex.common.Enums.Text.Outline;
import com.melsanex.platform.common.DisplayDefaults;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.WedgeType;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.LineAction;
import com.melsanex.platform.ui.draw.component.RatioArc;
import com.melsanex.platform.ui.draw.component.RatioComponent;
import com.melsanex.platform.ui.draw.component.RatioLevel;
import com.melsanex.platform.ui.draw.component.ValueProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

public class Wedge extends RatioComponent implements ValueProvider {
  /**
   * The origin is the shared vertex and the two end points set the outer rays. All three are fixed
   * anchors, and all three are registered as resize points in initComponents.
   */
  private AnchorPoint originPoint, endPoint1, endPoint2;
  /**
   * Integer-pixel polygon that updateGeometry rebuilds on each call. It starts at the origin,
   * visits the far end of each drawn line, and closes back at the origin.
   */
  private Polygon fillPolygon;
  /**
   * mainLines holds the chart-clipped rays: end2 first, then end1, then any extra lines. subLines
   * holds the midline first, then the half-step lines between extra lines. Both are null until the
   * first updateGeometry and again after destroy.
   */
  private List mainLines, subLines;
  private TextBox angleLabel;
  private Arc2D arcShape;
  /**
   * arcAngle is the signed sweep in radians (side times sweep). baseAngle is the start angle moved
   * back by half that sweep, so it points along the bisector. Both stay null until updateGeometry
   * has run once.
   */
  private Double arcAngle, baseAngle;
  /**
   * These labels are placed by positionLabel along the origin-to-end1 and origin-to-end2 rays, and
   * are painted and hit-tested only while ratio labels are shown.
   */
  private TextBox firstRatioLabel, secondRatioLabel;
  
  /**
   * The two value keys match the strings that getLabelAnchor tests, so each choice selects the
   * upper or the lower end point.
   */
  private static List lineChoices = CollectionUtil.toList(new NVP[] {
      new NVP(localize("LBL_WEDGE_TOP_LINE"), "WEDGE_TOP_LINE"), 
      new NVP(localize("LBL_WEDGE_BOTTOM_LINE"), "WEDGE_BOTTOM_LINE")});
  /**
   * One shared list of alert operators, returned by getChoices whatever the reference.
   */
  private static List alertConditions = AlertOperator.getConditions();

  /**
   * Default shape in screen pixels: origin (0,40), end1 (150,80), end2 (150,0). The three-point
   * constructor converts these to data points. The area is cast to Graph, so any other
   * DrawableArea throws ClassCastException here.
   */
  public Wedge(DrawableArea area) {
    this((Graph)area, new Point2D.Double(0, 40), new Point2D.Double(150, 80), new Point2D.Double(150, 0));
  }

  public Wedge(WedgeData data, Graph graph) {
    super(data, graph, Feature.WEDGE);
  }

  /**
   * Each screen point is turned into a data point through graph.toDataPoint, and the new wedge
   * starts as FREE_FORM.
   */
  public Wedge(Graph graph, Point2D origin, Point2D initPoint1, Point2D initPoint2) {
    super(new WedgeData(graph.toDataPoint(origin), graph.toDataPoint(initPoint1), graph.toDataPoint(initPoint2), WedgeType.FREE_FORM), graph, Feature.WEDGE);
  }

  /**
   * Destroys the child labels and drops every geometry reference. Afterwards the lists and anchors
   * that drawing and geometry read are null, so the wedge is not rebuilt or painted again.
   */
  public synchronized void destroy() {
    super.destroy();
    arcShape = null;
    if (angleLabel != null) angleLabel.destroy();
    angleLabel = null;
    endPoint1 = null;
    endPoint2 = null;
    if (firstRatioLabel != null) firstRatioLabel.destroy();
    firstRatioLabel = null;
    if (secondRatioLabel!= null) secondRatioLabel.destroy();
    secondRatioLabel = null;
    mainLines = null;
    subLines = null;
    originPoint = null;
  }
  
  /**
   * Always false here. Whether ratio arcs are drawn is decided by getWedgeData().isArcs() inside
   * updateGeometry.
   */
  public boolean isArcs() {
    return false;
  }
  
  /**
   * Localised names exist for ANGLE, SQUARE and FREE_FORM. Any other type falls through to the
   * enum's own toString.
   */
  public String getTypeName() {
    switch(getWedgeData().getWedgeType()) {
      case ANGLE: return localizeFormat("CMP_ANGLE_WEDGE", new Object[0]);
      case SQUARE: return localizeFormat("CMP_SQUARE_WEDGE", new Object[0]);
      case FREE_FORM: return localizeFormat("CMP_FREE_WEDGE", new Object[0]);
    }
    return getWedgeData().getWedgeType().toString();
  }

  /**
   * Anchors are built from the stored ORIGIN, END_POINT1 and END_POINT2 coordinates.
   * ensureResizePoints runs before the three are registered, in the order origin, end1, end2. The
   * labels are created empty and get their text and position in updateGeometry.
   */
  protected void initComponents() {
    originPoint = new ComponentAnchorPoint(this, getWedgeData().getCoordinate(Coordinate.ORIGIN));
    originPoint.setFixed(true);
    endPoint1 = new ComponentAnchorPoint(this, getWedgeData().getCoordinate(Coordinate.END_POINT1));
    endPoint1.setFixed(true);

    endPoint2 = new ComponentAnchorPoint(this, getWedgeData().getCoordinate(Coordinate.END_POINT2));
    endPoint2.setFixed(true);

    ensureResizePoints();

    addResizePoint(originPoint);
    addResizePoint(endPoint1);
    addResizePoint(endPoint2);

    angleLabel = new TextBox("", Fonts.getLabelFont());
    addComponent(angleLabel);
    // The background keeps the degree text readable where it overlaps the lines and the arc.
    angleLabel.setBackgroundVisible(true);
    
    // Both ratio labels share the same insets, centred text and rounded outline, so the two ends
    // look alike.
    firstRatioLabel = new TextBox("", Fonts.getLabelFont(), new Insets(1,3,1,2), true);
    addComponent(firstRatioLabel);
    firstRatioLabel.setTextAlign(Align.HCENTER);
    firstRatioLabel.setOutline(Outline.ROUNDED);
    
    secondRatioLabel = new TextBox("", Fonts.getLabelFont(), new Insets(1,3,1,2), true);
    addComponent(secondRatioLabel);
    secondRatioLabel.setTextAlign(Align.HCENTER);   
    secondRatioLabel.setOutline(Outline.ROUNDED);
  }
  
  /**
   * Passes the selection on to the two ratio labels so they highlight with the wedge. The angle
   * label is not told.
   */
  public void setSelected(boolean b) {
    super.setSelected(b);
    firstRatioLabel.setSelected(b);
    secondRatioLabel.setSelected(b);
  }
  
  /**
   * Adds nothing at all when the WEDGE feature is off. Otherwise wedge-specific items are added
   * first and the superclass items are added last. Every check item reflects the current WedgeData
   * value when the menu is built.
   */
  public void populateContextMenu(ContextMenu menu, Point p) {
    if (!FeatureAccess.isEnabled(Feature.WEDGE)) return; 
    addBaseMenuItems(menu);
    
    addSpecialItems(menu, p);

    addActionItem(menu, Action.CREATE_COMPONENT_ALERT);
    addActionItem(menu, Action.SHOW_INFO);
    addActionItem(menu, Action.SHOW_FILL);
    addActionItem(menu, Action.SHOW_ANGLE);
    addActionItem(menu, Action.SHOW_MIDLINE);
    addIconItem(menu, "FLIP_WEDGE", Icon.FLIP, fig->((Wedge)fig).flip());
    addActionItem(menu, Action.EXTEND);
    Menu typeMenu = addSubMenu(menu, "LBL_TYPE");
    addTypeItem(typeMenu, WedgeType.SQUARE);
    addTypeItem(typeMenu, WedgeType.ANGLE);
    addTypeItem(typeMenu, WedgeType.FREE_FORM);
    
    Menu linesMenu = addSubMenu(menu, "LBL_SHOW_LINES");
    // Each action receives the settings object and sets the count. updateGeometry then draws
    // getLineCount() minus 2 extra lines beyond the two outer rays, so choosing 5 adds three
    // lines.
    addCheckItem(linesMenu, "SHOW_2_LINES", getWedgeData().getLineCount() == 2, (LineAction)cs->((ComponentSettings)cs).setLineCount(2));
    addCheckItem(linesMenu, "SHOW_3_LINES", getWedgeData().getLineCount() == 3, (LineAction)cs->((ComponentSettings)cs).setLineCount(3));
    addCheckItem(linesMenu, "SHOW_4_LINES", getWedgeData().getLineCount() == 4, (LineAction)cs->((ComponentSettings)cs).setLineCount(4));
    addCheckItem(linesMenu, "SHOW_5_LINES", getWedgeData().getLineCount() == 5, (LineAction)cs->((ComponentSettings)cs).setLineCount(5));
    addCheckItem(linesMenu, "SHOW_6_LINES", getWedgeData().getLineCount() == 6, (LineAction)cs->((ComponentSettings)cs).setLineCount(6));
    addCheckItem(linesMenu, "SHOW_7_LINES", getWedgeData().getLineCount() == 7, (LineAction)cs->((ComponentSettings)cs).setLineCount(7));
    addCheckItem(linesMenu, "SHOW_8_LINES", getWedgeData().getLineCount() == 8, (LineAction)cs->((ComponentSettings)cs).setLineCount(8));

    Menu lineMethodMenu = addSubMenu(menu, "LBL_WEDGE_LINE_METHOD");
    // The two choices are mutually exclusive. They select the branch in updateGeometry that spaces
    // extra lines by angle (true) or by bar time and price (false).
    addCheckItem(lineMethodMenu, "SET_WEDGE_ANGLE_LINES", getWedgeData().isAngleLines(), (LineAction)cs->((WedgeData)cs).setAngleLines(true));
    addCheckItem(lineMethodMenu, "SET_WEDGE_VALUE_LINES", !getWedgeData().isAngleLines(), (LineAction)cs->((WedgeData)cs).setAngleLines(false));
    
    // The ratio submenu, with its settings dialog, presets and arc, label and fill toggles,
    // appears only when ratios are enabled.
    if (FeatureAccess.isRatiosEnabled()) {
      Menu ratioMenu = addSubMenu(menu, "LBL_RATIOS");
      addItemsFrom(ratioMenu.getItems());
      addMenuItem(ratioMenu, "RATIO_SETTINGS", event->openRatioSettings());
      addPresetItems(ratioMenu);
      addActionItem(ratioMenu, Action.RATIO_ARC);
      addActionItem(ratioMenu, Action.SHOW_LABELS);
      addActionItem(ratioMenu, Action.SHOW_RATIO_FILL);
    }
    super.populateContextMenu(menu, p);
  }
  
  /**
   * Sets the new type and then calls recalculate, so the new type's constraint is applied to the
   * points at once instead of on the next drag.
   */
  private void addTypeItem(Menu typeMenu, WedgeType type) {
    addFigureCheckItem(typeMenu, type.toString(), getWedgeData().getWedgeType() == type, fig->{
      Wedge wedge = (Wedge)fig;
      wedge.getWedgeData().setWedgeType(type);
      wedge.recalculate();
    });
  }
  
  /**
   * Dragging the origin pairs it with endPoint1. Any other point, including either end point,
   * pairs with the origin.
   */
  public ResizePoint findResizePoint(ResizePoint pt) {
    return pt == originPoint ? endPoint1 : originPoint;
  }

  public void recalculate() {
    // Recalculates as if endPoint1 had been dragged, which reapplies the current type's rules
    // after a type change; a layout (DrawComponent.recompute) only builds the geometry from the points.
    if (isAdjusting()) updateGeometry();
    else onResize(endPoint1);
  }
  
  /**
   * The superclass handles the drag first. Then the type's rule moves the other point(s), and
   * updateGeometry rebuilds from the result. FREE_FORM applies no rule, so each point moves
   * freely.
   */
  public void onResize(ResizePoint pt) {
    super.onResize(pt);
    switch(getWedgeData().getWedgeType()) {
      case ANGLE: {
        if (pt == endPoint1) {
          // ANGLE type: the dragged ray's length is copied onto end2 along end2's own direction,
          // so both rays stay the same length. Example: origin (0,0), end1 dragged to (30,40)
          // gives l=50; with end2 along angle 0, end2 moves to (50,0).
          double l = GeometryUtils.distance(endPoint1.getPoint(), originPoint.getPoint()); 
          double a1 = GeometryUtils.angle(originPoint.getPoint(), endPoint2.getPoint());
          double yDelta = l * Math.sin(a1);
          double xDelta = l * Math.cos(a1);
          endPoint2.translate(originPoint.getX()+xDelta, originPoint.getY() + yDelta);
        }
        else if (pt == endPoint2) {
          // The mirror case: end1 keeps its direction and takes the new length of the end2 ray.
          double l = GeometryUtils.distance(endPoint2.getPoint(), originPoint.getPoint()); 
          double a1 = GeometryUtils.angle(originPoint.getPoint(), endPoint1.getPoint());
          double yDelta = l * Math.sin(a1);
          double xDelta = l * Math.cos(a1);
          endPoint1.translate(originPoint.getX()+xDelta, originPoint.getY() + yDelta);
        }
        else if (pt == originPoint) {
          // An origin drag rebuilds end2 by rotating end1 about the new origin by minus the last
          // stored arcAngle. This keeps the previous sweep. arcAngle must already have been set by
          // updateGeometry.
          endPoint2.setPoint(GeometryUtils.rotate(endPoint1.getPoint(), originPoint.getPoint(), -arcAngle));
        }
        break;
      }
      case SQUARE: {
        if (pt == endPoint1) {
          // A vertical side gives an infinite slope and a horizontal side a zero slope; a vertical
          // side keeps the origin's x and a horizontal side leaves the other end point where it is.
          double m = GeometryUtils.slope(originPoint.getPoint(), endPoint2.getPoint()); 
          // SQUARE type: end2 slides along the origin-to-end2 line until it reaches end1's y, so
          // both end points share one y. Example: origin (0,0), end2 (100,50) gives m=0.5 and b=0;
          // with end1 at y=80, end2 moves to (160,80).
          double b = originPoint.getY() - m * originPoint.getX();
          if (Double.isInfinite(m)) endPoint2.translate(originPoint.getX(), endPoint1.getY());
          else if (m != 0 && Double.isFinite(m)) endPoint2.translate((endPoint1.getY() - b)/m, endPoint1.getY());
        }
        else if (pt == endPoint2) {
          // The mirror case: end1 slides along its own ray to end2's y.
          double m = GeometryUtils.slope(originPoint.getPoint(), endPoint1.getPoint()); 
          double b = originPoint.getY() - m * originPoint.getX();
          if (Double.isInfinite(m)) endPoint1.translate(originPoint.getX(), endPoint2.getY());
          else if (m != 0 && Double.isFinite(m)) endPoint1.translate((endPoint2.getY() - b)/m, endPoint2.getY());
        }
        else if (pt == originPoint) {
          // The slope is taken from the new origin to end2, and end2 is then moved to end1's y
          // along that line, as in the end1 case.
          double m = GeometryUtils.slope(originPoint.getPoint(), endPoint2.getPoint()); 
          double b = originPoint.getY() - m * originPoint.getX();
          if (Double.isInfinite(m)) endPoint2.translate(originPoint.getX(), endPoint1.getY());
          else if (m != 0 && Double.isFinite(m)) endPoint2.translate((endPoint1.getY() - b)/m, endPoint1.getY());
        }
        break;
      }
      default: {
        break;
      }
    }
    updateGeometry();
  }

  /**
   * Fails fast outside the bounds. A hit is any point within 6 pixels of a main line, of a shown
   * sub line, or inside a shown ratio label. Otherwise the superclass decides.
   */
  public boolean contains(double x, double y) {
    if (!getBounds().contains(x, y)) return false;
    if (mainLines != null) {
      for(Line2D l : (List<Line2D>)mainLines) {
        if (l == null) continue;
        if (GeometryUtils.distanceToLine(x, y, l) < 6) return true;
      }
    }    
    if (getWedgeData().isShowSubLines()) {
      for(Line2D l : (List<Line2D>)subLines) {
        if (l == null) continue;
        if (GeometryUtils.distanceToLine(x, y, l) < 6) return true;
      }
    }    
    if (isShowingRatioLabels()) {
      if (firstRatioLabel.contains(x, y)) return true;
      if (secondRatioLabel.contains(x, y)) return true;
    }
    return super.contains(x, y);
  }
  
  /**
   * Paint order, bottom to top: fill, main lines, thin sub lines, superclass drawing, then the
   * angle arc and label, and last the ratio labels.
   */
  protected void drawComponent(Graphics2D gc) {
    WedgeData settings = getWedgeData();
    if (settings == null || isHidden()) return;

    // fill the wedge
    if (settings.isFilled() && fillPolygon != null) {
      // The fill is drawn in the average of the component fill colour and the default fill colour.
      gc.setPaint(blend(getFillColor(), DisplayDefaults.getDefaultFillColor()));
      gc.fill(fillPolygon);
    }

    // Draw the main lines
    gc.setStroke(UIUtil.thickenStroke(settings.getLineStroke(), thickLines != 0));
    // The main lines use the settings' stroke, thickened when thickLines is non-zero.
    gc.setPaint(getLineColor());
    for(Line2D line : (List<Line2D>)mainLines) gc.draw(line);

    // draw the sub lines if enabled
    if (settings.isShowSubLines()) {
      // Sub lines use a fixed 0.5-pixel round-capped stroke, with the same thickening rule as the
      // main lines.
      gc.setStroke(UIUtil.thickenStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1), thickLines != 0));
      for(Line2D line : (List<Line2D>)subLines) gc.draw(line);
    }

    // Called between the lines and the labels, so whatever the superclass paints sits above the
    // lines and below the angle and ratio labels.
    super.drawComponent(gc);
    
    // draw the angle text and arc if enabled
    if (isLabelVisible()) {
      gc.setStroke(Strokes.SOLID_LINE);
      gc.setPaint(getLineColor());
      if (arcShape != null) gc.draw(arcShape);
      if (angleLabel != null) angleLabel.paint(gc); 
    }
    
    if (isShowingRatioLabels()) {
      if (firstRatioLabel != null) firstRatioLabel.paint(gc); 
      if (secondRatioLabel != null) secondRatioLabel.paint(gc); 
    }
  }
  
  public WedgeData getWedgeData() {
    return (WedgeData)super.getRatioSettings();
  }

  /**
   * The arc and the degree label appear only when the origin-to-end1 ray is longer than 50 pixels,
   * so small wedges are not cluttered. A hidden wedge or a turned-off angle display suppresses
   * them first.
   */
  private boolean isLabelVisible() {
    if (isHidden()) return false;
    if (!getWedgeData().isShowAngle()) return false;
    return GeometryUtils.distance(originPoint.getPoint(), endPoint1.getPoint()) > 50;
  }
  
  protected void updateGeometry() {
    Graph graph = getGraph();
    // Returns early without changing anything when there is no graph, the wedge is hidden or the
    // graph is not ready. The lines and polygon from the previous run stay in place.
    if (graph == null || isHidden() || !graph.isReady()) return;
    
    Point2D origin = originPoint.getPoint();
    Point2D end1 = endPoint1.getPoint();
    Point2D end2 = endPoint2.getPoint();
    positionLabel(firstRatioLabel, originPoint, endPoint1);
    positionLabel(secondRatioLabel, originPoint, endPoint2);
    
    // The degree label sits 35 pixels out along the bisector, and the angle arc is a 40-pixel
    // circle centred on the origin.
    final double labelOffset = 35;
    final double arcSize = 40;
    
    // Compute the start angle
    double startAngle = GeometryUtils.angle(origin, end1);
    double endAngle = GeometryUtils.angle(origin, end2);

    // calculate the sweep angle
    double sweepAngle = 0;
    // side is +1 or -1 and gives the direction of the sweep from end1 to end2. It defaults to -1.
    int side = -1;  // angle is on top or bottom
    // Find the quadrant of each line
    int quad1 = 1, quad2 = 1;
    // Each ray is classed by its angle. Quadrants 1 and 2 hold angles at or below 0 (2 is below
    // -π/2). Quadrants 3 and 4 hold angles above 0 (3 is above π/2). So "quad ≤ 2" means a
    // non-positive angle.
    if (startAngle < -Math.PI/2) quad1 = 2;
    else if (startAngle > Math.PI/2) quad1 = 3;
    else if (startAngle > 0) quad1 = 4;
    if (endAngle < -Math.PI/2) quad2 = 2;
    else if (endAngle > Math.PI/2) quad2 = 3;
    else if (endAngle > 0) quad2 = 4;
    // Both angles non-positive: the sweep is the plain difference, and side is +1 when end2's
    // angle is the smaller.
    if (quad1 <= 2 && quad2 <= 2) {
      sweepAngle = Math.abs(endAngle - startAngle);
      side = endAngle < startAngle ? 1 : -1;
    }
    else if (quad1 <= 2 && quad2 > 2) {
      sweepAngle = Math.abs(endAngle - startAngle);
      if (sweepAngle > Math.PI) {
        sweepAngle = Math.PI*2 - sweepAngle;
        side = 1;
      }
    }
    else if (quad1 > 2 && quad2 <= 2) {
      side = 1;
      sweepAngle = Math.abs(startAngle - endAngle);
      if (sweepAngle > Math.PI) {
        sweepAngle = Math.PI*2 - sweepAngle;
        side = -1;
      }
    }
    else if (quad1 > 2 && quad2 > 2) {
      sweepAngle = Math.abs(endAngle - startAngle);
      side = endAngle < startAngle ? 1 : -1;
    }
    
    final Point2D axisPoint = pointAt(origin.getX()+labelOffset, origin.getY());
    // Steps back from end1's angle by half the signed sweep to reach the bisector. Example: start
    // 0 and end -0.5 give sweep 0.5 and side 1, so baseAngle is -0.25.
    baseAngle = startAngle - sweepAngle/2.0 * side;
    Point2D pt = GeometryUtils.rotate(axisPoint, origin, baseAngle);

    // Compute the arc
    double degrees = GeometryUtils.toDegrees(sweepAngle);
    // Arc2D measures degrees counter-clockwise as seen on screen. The start angle's sign is
    // therefore flipped, and the extent carries side.
    double arcFrom = GeometryUtils.toDegrees(startAngle) * -1;
    double arcDegrees = side * Math.abs(degrees);
    
    // Set the text  
    angleLabel.setText(CollectionUtil.formatNumber(Math.abs(degrees), 2));
    angleLabel.setAlpha(200);
    angleLabel.refresh();
    angleLabel.setPosition(pt);
    
    double sizex = arcSize;
    double sizey = arcSize;
    arcShape = new Arc2D.Double(originPoint.getX() - sizex/2, originPoint.getY() - sizey/2, sizex, sizey, arcFrom, arcDegrees, Arc2D.OPEN);
    // Stored for the ANGLE origin drag, for extra angle lines and for the arc labels.
    arcAngle = side * sweepAngle;

    // The midline runs along the bisector for the average length of the two rays. Example: rays of
    // 100 and 60 pixels give an 80-pixel midline.
    double radLength = (GeometryUtils.distance(origin, end1) + GeometryUtils.distance(origin, end2));
    radLength = radLength / 2;
    Point2D ratioPoint = GeometryUtils.rotate(pointAt(origin.getX()+radLength, origin.getY()), origin, baseAngle);
    // For SQUARE wedges the midline end is moved along the bisector to end1's y, matching the
    // shared y of the end points.
    if (getWedgeData().getWedgeType() == WedgeType.SQUARE) {
      double m = GeometryUtils.slope(origin, ratioPoint); 
      double b = origin.getY() - m * origin.getX();
      ratioPoint.setLocation((endPoint1.getY() - b)/m, endPoint1.getY());
    }

    fillPolygon = new Polygon();
    mainLines = new ArrayList<Line2D>();
    subLines = new ArrayList<Line2D>();
    Line2D line = createLine(origin, end2);
    if (line != null) mainLines.add(line);
    line = createLine(origin, end1);
    if (line != null) mainLines.add(line);
    line = createLine(origin, ratioPoint);
    if (line != null) subLines.add(line);
    // Only counts above 2 add lines. Each extra line comes with a half-step sub line between it
    // and the previous end.
    if (getWedgeData().getLineCount() > 2) {
      Point2D end = end1;
      if (getWedgeData().isAngleLines()) {
        for(int i=2; i < getWedgeData().getLineCount(); i++) {
          // Each extra end is the previous end rotated about the origin by the signed sweep, so
          // the lines keep the wedge's own angular spacing.
          Point2D next = GeometryUtils.rotate(end, origin, arcAngle);
          line = createLine(origin, next);
          if (line != null) mainLines.add(line);

          line = createLine(origin, GeometryUtils.rotate(end, origin, arcAngle/2.0));
          if (line != null) subLines.add(line);
          end = next;
        }
      }
      else {
        // Value lines instead repeat the step in bar time and price from end2 to end1. Example:
        // end1 at price 105 and end2 at 100 at the same time give extra lines at 110 and 115 and
        // sub lines at 107.5 and 112.5. The time half-step uses integer division.
        long timeBase = endPoint1.getBarTime(getGraph())-endPoint2.getBarTime(getGraph());
        long time = endPoint1.getBarTime(getGraph());
        double priceBase = endPoint1.getPrice(getGraph())-endPoint2.getPrice(getGraph());
        double price = endPoint1.getPrice(getGraph());
        for(int i=2; i < getWedgeData().getLineCount(); i++) {
          line = createLine(origin, getGraph().getPointAt(time + timeBase, price + priceBase));
          if (line != null) mainLines.add(line);
          line = createLine(origin, getGraph().getPointAt(time + (timeBase/2), price + (priceBase/2.0)));
          if (line != null) subLines.add(line);
          time += timeBase;
          price += priceBase;
        }
      }
    }
    // Origin coordinates are truncated to whole pixels, because Polygon holds ints.
    int x0 = (int)origin.getX();
    int y0 = (int)origin.getY();
    fillPolygon.addPoint(x0, y0);
    // Populate the fill between the lines
    ArrayList<Line2D> mylines = new ArrayList<Line2D>();
    // With sub lines shown, main and sub lines are interleaved so the fill visits every line in
    // angular order. Otherwise only the main lines bound the fill.
    if (getWedgeData().isShowSubLines()) {
      int j = 0;
      for(Line2D mline: (List<Line2D>)mainLines) {
        mylines.add(mline);
        if (j < subLines.size()) mylines.add((Line2D)subLines.get(j));
        j++;
      }
    }
    else mylines.addAll(mainLines);
    Point2D pfrom = origin;
    for(Line2D lnk : mylines) {
      // The far end is normally P2. If P2 truncates to the origin pixel, P1 is used instead, so
      // the polygon never stalls at the vertex.
      Point2D from = lnk.getP2();
      int x1 = (int)from.getX();
      int y1 = (int)from.getY();
      if (x1 == x0 && y1 == y0) {
        from = lnk.getP1();
        x1 = (int)from.getX();
        y1 = (int)from.getY();
      }
      // A chart corner is inserted before the next end whenever consecutive ends sit on different
      // edges, so the fill wraps round the corner instead of cutting across it.
      addFillCorner(origin, pfrom, from, fillPolygon);
      fillPolygon.addPoint(x1, y1);
      pfrom = from;
    }
    fillPolygon.addPoint(x0, y0);
    
    // The extremes start from the helper values for no shapes, then widen to every line end in the
    // fill order.
    double minx = minXOf(new Shape[0]), maxx = maxXOf(new Shape[0]), miny = minYOf(new Shape[0]), maxy = maxYOf(new Shape[0]);
    // Expand the bounds to include all the lines
    for(Line2D lnk : mylines) {
      if (minx > lnk.getX1()) minx = lnk.getX1();
      if (minx > lnk.getX2()) minx = lnk.getX2();
      
      if (maxx < lnk.getX1()) maxx = lnk.getX1();
      if (maxx < lnk.getX2()) maxx = lnk.getX2();
      
      if (miny > lnk.getY1()) miny = lnk.getY1();
      if (miny > lnk.getY2()) miny = lnk.getY2();
      
      if (maxy < lnk.getY1()) maxy = lnk.getY1();
      if (maxy < lnk.getY2()) maxy = lnk.getY2();
    }

    // The list is emptied on each rebuild. Arcs use end1's distance as their unit radius and the
    // signed arc extent.
    ratioArcs = new ArrayList<>();
    if (getWedgeData().isArcs()) addRatioArcs(origin, end1, arcDegrees);
    
    // super.updateGeometry runs first because getBounds is read just below. The drag bounds then
    // also cover the angle label and ratio labels when they are shown.
    super.updateGeometry();
    Rectangle2D rect = createBounds(minx, maxx, miny, maxy);
    if (isLabelVisible()) rect = rect.createUnion(angleLabel.getBounds());
    if (isShowingRatioLabels()) rect = rect.createUnion(firstRatioLabel.getBounds()).createUnion(secondRatioLabel.getBounds());
    setDragBounds(getBounds().createUnion(rect));
    setOffset(-1 * getBounds().getWidth()/2.0, -1 * getBounds().getHeight()/2.0);
  }

  /**
   * The first matching branch wins. When the two ends lie on adjacent edges (given by getLeftX,
   * getRightX, getTopY and getBottomY), their shared corner is added. The tests use exact
   * equality, so an end counts only when its coordinate equals the edge value. For extended wedges
   * spanning left to right, both top or both bottom corners are added when both ends lie on the
   * same side of the origin, and nothing is added when they straddle it.
   */
  protected void addFillCorner(Point2D origin, Point2D from, Point2D to, Polygon fill) {
    if ((from.getX() == getLeftX() && to.getY() == getTopY()) || 
        (to.getX() == getLeftX() && from.getY() == getTopY())) {
      fillPolygon.addPoint((int)getLeftX(), (int)getTopY());
    }
    else if ((from.getX() == getLeftX() && to.getY() == getBottomY()) || 
        (to.getX() == getLeftX() && from.getY() == getBottomY())) {
      fillPolygon.addPoint((int)getLeftX(), (int)getBottomY());
    }
    else if ((from.getX() == getRightX() && to.getY() == getTopY()) || 
        (to.getX() == getRightX() && from.getY() == getTopY())) {
      fillPolygon.addPoint((int)getRightX(), (int)getTopY());
    }
    else if ((from.getX() == getRightX() && to.getY() == getBottomY()) || 
        (to.getX() == getRightX() && from.getY() == getBottomY())) {
      fillPolygon.addPoint((int)getRightX(), (int)getBottomY());
    }
    else if (getWedgeData().isExtended() && ((from.getX() == getLeftX() && to.getX() == getRightX()) || 
        (to.getX() == getLeftX() && from.getX() == getRightX()))) {
      if (from.getY() < origin.getY() && to.getY() < origin.getY()) {
        fillPolygon.addPoint((int)getLeftX(), (int)getTopY());
        fillPolygon.addPoint((int)getRightX(), (int)getTopY());
      }
      else if (from.getY() > origin.getY() && to.getY() > origin.getY()) {
        fillPolygon.addPoint((int)getLeftX(), (int)getBottomY());
        fillPolygon.addPoint((int)getRightX(), (int)getBottomY());
      }
    }
  }
  
  /**
   * Each ratio r draws an arc of radius r times the origin-to-end1 distance. Nothing is drawn when
   * that distance is under 50 pixels. lowCount counts ratios below 1, and highCount counts ratios
   * strictly between 1 and 2.
   */
  protected void addRatioArcs(Point2D origin, Point2D ptLength, double arcDegrees) {
    if (!getWedgeData().isArcs()) return;

    ratioIndex = 0;
    final double ARC_MIN_LENGTH = 50; // Don't show arcs shorter than this.
    
    double ptLength2 = GeometryUtils.distance(origin, ptLength);
    double absLength = Math.abs(ptLength2);
    
    if (absLength < ARC_MIN_LENGTH) return;

    List<RatioLevel> ratios = selectRatios(getWedgeData().getRatioComponent());
    
    int lowCount = 0;
    int highCount = 0;
    for(RatioLevel rl : ratios) {
      double r = rl.ratio;
      if (r < 1) lowCount++;
      else if (r > 1.0 && r < 2.0) highCount++;
    }

    double start = GeometryUtils.toDegrees(GeometryUtils.angle(origin, ptLength));
    start = -1 * start;

    boolean extendedSet = isExtendedRatioSet(ratios);
    boolean standardSet = isStandardRatioSet(ratios);
    
    // The first pass covers ratios above 0 up to and including 1. In a crowded extended set (at
    // least 5 low ratios), 0.146 and 0.887 need 400 pixels and 0.236, 0.5 and 0.786 need 200.
    // Example: at 300 pixels, 0.5 is drawn with radius 150 and 0.146 is skipped.
    for(RatioLevel rl : ratios) {
      double r = rl.ratio;
      if (r > 1 || r == 0) continue;
      if (extendedSet) {
        if (CollectionUtil.contains(r, 0.146, 0.236, 0.5, 0.786, 0.887) && lowCount >= 5) {
          if (absLength >= 400 && CollectionUtil.contains(r, 0.146, 0.887)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          if (absLength >= 200 && CollectionUtil.contains(r, 0.5, 0.236, 0.786)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          continue;
        }
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
      else if (standardSet) {
        // In a crowded standard set (at least 4 low ratios), 0.0625, 0.125 and 0.333 need 200
        // pixels and 0.25 and 0.75 need 75. Ratios outside these lists are always drawn.
        if (CollectionUtil.contains(r, 0.0625, 0.125, 0.25, 0.333, 0.75) && lowCount >= 4) {
          if (absLength >= 200 && CollectionUtil.contains(r, 0.0625, 0.125, 0.333)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          if (absLength >= 75 && CollectionUtil.contains(r, 0.25, 0.75)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          continue;
        }
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
      else {
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
    }

    // Ratios above 1 are drawn only for extended wedges. The same thinning applies, with
    // thresholds of 300 and 150 pixels. The extended set tests highCount and the standard set
    // tests lowCount.
    if (!getWedgeData().isExtended()) return;

    for(RatioLevel rl : ratios) {
      double r = rl.ratio;
      if (r <= 1) continue;
      if (extendedSet) {
        if (CollectionUtil.contains(r, 1.146, 1.236, 1.5, 1.786, 1.887) && highCount >= 4) {
          if (absLength >= 300 && CollectionUtil.contains(r, 1.146, 1.887)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          if (absLength >= 150 && CollectionUtil.contains(r, 1.236, 1.5, 1.786)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          continue;
        }
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
      else if (standardSet) {
        if (CollectionUtil.contains(r, 1.125, 1.25, 1.333, 1.75) && lowCount >= 4) {
          if (absLength >= 300 && CollectionUtil.contains(r, 1.125, 1.333)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          if (absLength >= 150 && CollectionUtil.contains(r, 1.25, 1.75)) {
            addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
          }
          continue;
        }
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
      else {
        addArcLabel(origin, ptLength2 * r, start, arcDegrees, formatRatio(r), rl);
      }
    }
  }

  protected void addArcLabel(Point2D origin, double radius, double start, double degrees, String name, RatioLevel rl) {
    // The circle is centred on the origin with the given radius, and the arc runs from start over
    // the given degrees. Example: r=0.5 on a 200-pixel ray gives radius 100.
    Arc2D arc = new Arc2D.Double(origin.getX() - radius, origin.getY()-radius, radius*2, radius*2, start, degrees, Arc2D.OPEN);
    // Arcs that miss the chart bounds get neither a label nor an entry in ratioArcs.
    if (!arc.intersects(getGraph().getChartBounds())) return;
    TextBox text = new TextBox(name, rl.getLabelFont(), new Insets(1,3,1,1), true);
    addComponent(text);
    // The ratio label sits where the bisector crosses that radius.
    Point2D ptRd = GeometryUtils.rotate(pointAt(origin.getX()+radius, origin.getY()), origin, baseAngle);
    text.setPosition(ptRd);
    RatioArc rarc = new RatioArc(this, arc, text, getBackgroundColor(), rl.color);
    // A pie-shaped clone of the open arc serves as the ratio fill shape, so the fill reaches back
    // to the origin.
    Arc2D cl = (Arc2D)arc.clone();
    cl.setArcType(Arc2D.PIE);
    rarc.fillShape = cl;
    ratioArcs.add(rarc);
  }

  /**
   * Without extension, the segment itself is clipped to the chart. With extension, the far end is
   * first pushed out to an edge by clampPoint. Callers skip a null result.
   */
  public Line2D createLine(Point2D from, Point2D to) {
    if (!getWedgeData().isExtended()) return GeometryUtils.clipLine(from, to, getGraph().getChartBounds());
    Point2D end = to;
    if (getWedgeData().isExtended()) end = clampPoint(from, to);
    return GeometryUtils.clipLine(from, end, getGraph().getChartBounds());
  }

  /**
   * Extends the ray to the right edge, or to the left edge when it points left, using y = m·x + b.
   * Vertical rays go to the bottom (positive infinite slope) or to y 0 (negative). If the result
   * lies above y 0, x is solved where the line meets y 0. Example: from (0,100) to (50,50) with
   * right edge 300 gives y -200, so the end becomes (100,0).
   */
  protected Point2D clampPoint(Point2D from, Point2D to) {
    double m = GeometryUtils.slope(from, to);
    double x = getRightX();
    if (from.getX() > to.getX()) x = getLeftX();
    double y = 0, yOffset = 0;
    if (m == Double.POSITIVE_INFINITY) {
      y = getBottomY();
      x = from.getX();
    }
    else if (m == Double.NEGATIVE_INFINITY) {
      y = 0;
      x = from.getX();
    }
    else {
      double b = (from.getY() + yOffset) - m * from.getX();
      y = m * x + b;
      if (y + yOffset < 0) {
        y = 0;
        x = -1 * b / m;
      }
    }
    Point2D end = pointAt(x, y + yOffset);
    return end;
  }
  
  @Override
  public List getLineChoices() {
    return lineChoices;
  }
  
  public List getChoices(NVP nvp) {
    return alertConditions;
  }
  
  /**
   * Mirrors every point's x about the centre of their x range and leaves y unchanged. Example: x
   * values 0, 150, 150 give midpoint 75, so they become 150, 0, 0.
   */
  public void flip() {
    double midx = (CollectionUtil.min(originPoint.getX(), endPoint1.getX(), endPoint2.getX()) + CollectionUtil.max(new double[] {originPoint.getX(), endPoint1.getX(), endPoint2.getX()}))/2.0;
    originPoint.translate(midx - (originPoint.getX()-midx), originPoint.getY());
    endPoint1.translate(midx - (endPoint1.getX()-midx), endPoint1.getY());
    endPoint2.translate(midx - (endPoint2.getX()-midx), endPoint2.getY());
  }
  
  /**
   * The chosen end point is compared with the origin in bar time. If the origin is later, a value
   * exists only when the origin is at or past the last bar end. Otherwise a value exists when the
   * end point is at or past it, or when extending and the end point is right of the origin.
   */
  public boolean isValueAvailable(String ref) {
    Graph graph = getGraph();
    AnchorPoint other = getLabelAnchor((String)ref);
    AnchorPoint cp1 = originPoint;
    if (other != null && graph != null && cp1 != null) { 
      if (cp1.getBarTime(graph) > other.getBarTime(graph))  return cp1.getBarTime(graph) >= graph.getLastBarEnd(); 
      else if (other.getBarTime(graph) >= graph.getLastBarEnd()) return true;
      if (!isExtend()) return false;
      return other.getX() > originPoint.getX();
    }
    return false;
  }

  /**
   * Extends the line through the origin and the chosen end point to the bars' end x and converts
   * that y to a price. It returns null on the same conditions as isValueAvailable, or when y is
   * not a valid number.
   */
  public Double getValueFor(String ref) {
    Graph graph = getGraph();
    AnchorPoint cp1 = originPoint;
    AnchorPoint other = getLabelAnchor((String)ref);
    if (graph != null && cp1 != null && other != null) {
      if (cp1.getBarTime(graph) > other.getBarTime(graph)) {
        if (cp1.getBarTime(graph) < graph.getLastBarEnd()) return null;
        double m = GeometryUtils.slope(other.getPoint(), cp1.getPoint()); 
        double b = other.getY() - m * other.getX();
        double y = m * graph.getBarsEndX() + b;
        if (!CollectionUtil.isValid(y)) return null;
        return graph.getPriceForY(y);
      }
      else if (other.getBarTime(graph) < graph.getLastBarEnd() && !isExtend()) return null;
      double m = GeometryUtils.slope(cp1.getPoint(), other.getPoint()); 
      double b = cp1.getY() - m * cp1.getX();
      double y = m * graph.getBarsEndX() + b;
      if (!CollectionUtil.isValid(y)) return null;
      return graph.getPriceForY(y);
    }
    return null;
  }

  /**
   * The same rule as getValueFor, but returns the screen point at the bars' end x instead of a
   * price.
   */
  public Point2D getPointFor(String ref) {
    Graph graph = getGraph();
    AnchorPoint cp1 = originPoint;
    AnchorPoint other = getLabelAnchor((String)ref);
    if (graph != null && cp1 != null && other != null) {
      double x = graph.getBarsEndX();
      if (cp1.getBarTime(graph) > other.getBarTime(graph)) {
        if (cp1.getBarTime(graph) < graph.getLastBarEnd()) return null;
        double m = GeometryUtils.slope(other.getPoint(), cp1.getPoint()); 
        double b = other.getY() - m * other.getX();
        double y = m * graph.getBarsEndX() + b;
        if (!CollectionUtil.isValid(y)) return null;
        return pointAt(x, y);
      }
      else if (other.getBarTime(graph) < graph.getLastBarEnd() && !isExtend()) return null;
      double m = GeometryUtils.slope(cp1.getPoint(), other.getPoint()); 
      double b = cp1.getY() - m * cp1.getX();
      double y = m * graph.getBarsEndX() + b;
      if (!CollectionUtil.isValid(y)) return null;
      return pointAt(x, y);
    }
    return null;
  }

  /**
   * In screen coordinates a smaller y is higher, so the top line uses the end point with the
   * smaller y. Any other reference selects the bottom line. On a tie, endPoint2 is chosen either
   * way.
   */
  private AnchorPoint getLabelAnchor(String ref) {
    if (endPoint1 == null || endPoint2 == null) return null;

    if (CollectionUtil.equal(ref, "WEDGE_TOP_LINE")) {
      return endPoint1.getY() < endPoint2.getY() ? endPoint1 : endPoint2;
    }
    else {
      return endPoint1.getY() > endPoint2.getY() ? endPoint1 : endPoint2;
    }
  }
  
  /**
   * The ratio, component and model views all hand back the same WedgeData object.
   */
  public RatioSettings getRatioSettings() {
    return getWedgeData();
  }

  public ComponentSettings getComponentSettings() {
    return getWedgeData();
  }

  public DataBean getModel() {
    return getWedgeData();
  }
  
  private void openRatioSettings() {
    showRatioSettingsDialog();
  }

  /** The colour half way between two colours (the fill over the default fill). */
  private static Color blend(Color a, Color b)
  {
    if (a == null) return b;
    if (b == null) return a;
    // Each channel, alpha included, is averaged with integer division. Example: (200,0,0,255) and
    // (0,0,200,128) give (100,0,100,191).
    return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2, (a.getAlpha() + b.getAlpha()) / 2);
  }

  /** Whether the ratios are the extended Fibonacci set (with 0.146 and 0.887). */
  private static boolean isExtendedRatioSet(List<RatioLevel> ratios)
  {
    for (RatioLevel rl : ratios) if (CollectionUtil.contains(rl.ratio, 0.146, 0.887, 1.146, 1.887)) return true;
    return false;
  }

  /** Whether the ratios hold the standard Fibonacci ratios 0.382 and 0.618. */
  private static boolean isStandardRatioSet(List<RatioLevel> ratios)
  {
    boolean a = false, b = false;
    for (RatioLevel rl : ratios) {
      // Exact double equality is used, so only ratios stored as exactly 0.382 and 0.618 mark the
      // set as standard.
      a |= rl.ratio == 0.382;
      b |= rl.ratio == 0.618;
    }
    return a && b;
  }
}
