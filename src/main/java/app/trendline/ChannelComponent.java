/*
 * A chart drawing of a price channel: two lines set by four anchor points, with a yellow
 * north–south handle at the middle of each line. initComponents builds the anchors from the stored
 * coordinates. Dragging goes through onPointDragged to adjustPoints, which moves the partner
 * corners and then calls updateGeometry. updateGeometry rebuilds the cached shapes (lines, fill
 * polygon, extra parallel lines, midlines, ratio label, arrows, angle label) and the bounds;
 * paintContent and hitTest only read those cached fields. getLinePrice and getLinePoint extend a
 * named line to the last bar's x so alerts can check it.
 */
package app.trendline;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Enums.Text;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.ColorDefaults;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.ResizePoint.PointType;
import com.melsanex.platform.ui.draw.ResizePoint.ResizeType;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.AlertableComponent;
import com.melsanex.platform.ui.draw.component.FigureAction;
import com.melsanex.platform.ui.draw.component.RatioComponent;
import com.melsanex.platform.ui.draw.component.SettingsAction;

import app.anchor.AnchorPoint;
import anchor.CoordinateAnchor;
import app.config.ChannelSettings;
import app.config.ComponentSettings;
import app.config.RatioSettings;
import com.melsanex.platform.databean.DataBean;
import app.geometry.GeometryUtils;
import com.melsanex.platform.common.AppSettings;
import app.ui.fonts.UIUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

/**
 * Supports alerts through getLineOptions, getAlertConditions and getLinePrice, which all work on
 * the top, middle or bottom line of the channel.
 */
public class ChannelComponent extends RatioComponent implements AlertableComponent
{
  /** The four anchor points of the channel. */
  private AnchorPoint topLeft, topRight, bottomLeft, bottomRight;

  /**
   * Handles that updateGeometry puts at the midpoint of each line; dragging one moves its whole
   * line up or down and keeps its slope.
   */
  private ResizePoint topResizePoint, bottomResizePoint;

  /** The shape we use to fill the channel */
  private Polygon fillArea;
  /**
   * Arrowheads at the two ends of labelLine, rebuilt by updateGeometry and filled only when info
   * is shown.
   */
  private Polygon leftArrow, rightArrow;

  /**
   * Raw list of Line2D: the two main lines first, then one pair per extra parallel band.
   * updateGeometry replaces the whole list on each call, and destroy sets it to null.
   */
  private List lines;
  private TextBox ratioLabel;

  /** The vertical line between the channel lines under the ratio label **/
  private Line2D labelLine;

  /**
   * Angle in degrees of the lower line on screen, set by updateGeometry only while shouldShowAngle
   * holds; paintContent turns it into the arc's sweep.
   */
  private double angleValue = 0;
  private TextBox angleLabel;

  /**
   * Static list shared by every channel; the values are the exact names that findLeftLineAnchor
   * and findRightLineAnchor test for.
   */
  private static List lineOptions = CollectionUtil.list(
      new NVP(format("LBL_CHANNEL_TOP_LINE"), "CHANNEL_TOP_LINE"),
      new NVP(format("LBL_CHANNEL_MIDDLE_LINE"), "CHANNEL_MIDDLE_LINE"),
      new NVP(format("LBL_CHANNEL_BOTTOM_LINE"), "CHANNEL_BOTTOM_LINE"));

  private static List alertConditions = AlertOperator.getConditions();

  /**
   * Default placement in screen pixels: one line from (0,20) to (150,0) and a parallel one from
   * (0,80) to (150,60), 60 px lower. The area must be a Graph, or the cast throws
   * ClassCastException.
   */
  public ChannelComponent(DrawableArea area) {
    this((Graph) area, new Point2D.Double(0, 20), new Point2D.Double(150, 0), new Point2D.Double(0, 80), new Point2D.Double(150, 60));
  }

  public ChannelComponent(ChannelSettings settings, Graph graph) {
    super(settings, graph, Feature.CHANNEL);
  }

  /**
   * Screen points become data points through graph.toDataPoint, so the channel stays tied to time
   * and price. The four points go to ChannelSettings in the order given.
   */
  public ChannelComponent(Graph graph, Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
    super(new ChannelSettings(graph.toDataPoint(p0), graph.toDataPoint(p1), graph.toDataPoint(p2), graph.toDataPoint(p3)), graph,
          Feature.CHANNEL);
  }

  @Override
  public boolean isCustomizable() {
    return true;
  }

  /**
   * Labels are destroyed before their fields are set to null; afterwards paintContent returns
   * early because lines is null.
   */
  @Override
  public synchronized void destroy() {
    super.destroy();
    bottomRight = null;
    bottomLeft = null;
    bottomResizePoint = null;
    rightArrow = null;
    leftArrow = null;
    fillArea = null;
    lines = null;
    topRight = null;
    topLeft = null;
    topResizePoint = null;
    if (ratioLabel != null) ratioLabel.destroy();
    ratioLabel = null;
    labelLine = null;
    if (angleLabel != null) angleLabel.destroy();
    angleLabel = null;
  }

  @Override
  protected void createLabel() {
    ratioLabel = new TextBox();
    ratioLabel.setFont(AppFonts.microFont11());
    ratioLabel.setOpaque(true);
    ratioLabel.setBorderVisible(true);
    ratioLabel.setInsets(1, 3, 1, 2);
    ratioLabel.setTextAlign(Text.Align.HCENTER);
  }

  @Override
  public List getLineOptions() {
    return lineOptions;
  }

  @Override
  public List getAlertConditions(NVP linePoint) {
    return alertConditions;
  }

  /**
   * Returns null when there is no graph, or when the channel's right edge ends before the last
   * bar. Otherwise it builds y = slope·x + b through the two anchors, takes y at getBarsEndX and
   * converts it to a price. Example: anchors (100,50) and (200,30) give slope -0.2 and b = 70, so
   * at x = 300, y = 10. A y that CollectionUtil.isValid rejects also gives null.
   */
  @Override
  public Double getLinePrice(String wicksName) {
    Graph graph = getGraph();
    if (graph == null) return null;
    if (getRightEdge() < graph.getLastBarEnd()) return null;

    Point2D leftAnchor = findLeftLineAnchor(wicksName), rightAnchor = findRightLineAnchor(wicksName);
    if (leftAnchor != null && rightAnchor != null) {
      double slope = GeometryUtils.slope(leftAnchor, rightAnchor);
      double b = leftAnchor.getY() - slope * leftAnchor.getX();
      double y = slope * graph.getBarsEndX() + b;
      if (!CollectionUtil.isValid(y)) return null;
      return graph.getPriceForY(y);
    }
    return null;
  }

  /**
   * Same line equation as getLinePrice, but it returns the screen point at the bars' end x and
   * does no validity check on y.
   */
  @Override
  public Point2D getLinePoint(String wicksName) {
    Graph graph = getGraph();
    if (graph == null) return null;
    if (getRightEdge() < graph.getLastBarEnd()) return null;

    Point2D leftAnchor = findLeftLineAnchor(wicksName), rightAnchor = findRightLineAnchor(wicksName);
    if (leftAnchor != null && rightAnchor != null) {
      double x = graph.getBarsEndX();
      double slope = GeometryUtils.slope(leftAnchor, rightAnchor);
      double b = leftAnchor.getY() - slope * leftAnchor.getX();
      double y = slope * x + b;
      return createPoint(x, y);
    }
    return null;
  }

  /**
   * Picks the line by where it sits on screen, not by anchor name: in AWT, y grows downward, so
   * the point with the smaller y is the top line even after a flip. The middle line uses topLeft's
   * x and the average of the two y values. Any other name gives null.
   */
  private Point2D findLeftLineAnchor(String wicksName) {
    if (topLeft != null && bottomLeft != null) {
      Point2D topPoint = topLeft.getPoint(), bottomPoint = bottomLeft.getPoint();
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_TOP_LINE")) return (topPoint.getY() < bottomPoint.getY() ? topPoint : bottomPoint);
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_MIDDLE_LINE")) return createPoint(topPoint.getX(), (topPoint.getY() + bottomPoint.getY()) / 2.0);
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_BOTTOM_LINE")) return (topPoint.getY() > bottomPoint.getY() ? topPoint : bottomPoint);
      return null;
    }
    return null;
  }

  /**
   * Mirror of findLeftLineAnchor for the right-hand anchors, so both ends of a named line match in
   * the same way.
   */
  private Point2D findRightLineAnchor(String wicksName) {
    if (topRight != null && bottomRight != null) {
      Point2D topPoint = topRight.getPoint(), bottomPoint = bottomRight.getPoint();
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_TOP_LINE")) return (topPoint.getY() < bottomPoint.getY() ? topPoint : bottomPoint);
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_MIDDLE_LINE")) return createPoint(topPoint.getX(), (topPoint.getY() + bottomPoint.getY()) / 2.0);
      if (CollectionUtil.isEqual(wicksName, "CHANNEL_BOTTOM_LINE")) return (topPoint.getY() > bottomPoint.getY() ? topPoint : bottomPoint);
      return null;
    }
    return null;
  }

  @Override
  public String getTypeName() {
    // Retracement is checked before extension, so it wins if both are set.
    if (getSettings().isRetracement()) return localize("CMP_CHANNEL_RETRACE");
    if (getSettings().isExtension()) return localize("CMP_CHANNEL_EXTENSION");
    return localize("CMP_CHANNEL");
  }

  /**
   * Every anchor is set to anchored, so it keeps its stored time and price. updateGeometry needs
   * all six points and both labels to exist, so this method must run before it does.
   */
  @Override
  protected void initComponents() {
    // The top-left point of the top line.
    topLeft = new CoordinateAnchor(this, getSettings().getCoordinate(Coordinate.TOP_LEFT));
    topLeft.setAnchored(true);
    // The top-right point of the top line.
    topRight = new CoordinateAnchor(this, getSettings().getCoordinate(Coordinate.TOP_RIGHT));
    topRight.setAnchored(true);

    // The bottom-left point of the bottom line.
    bottomLeft = new CoordinateAnchor(this, getSettings().getCoordinate(Coordinate.BOTTOM_LEFT));
    bottomLeft.setAnchored(true);
    // The bottom-right point of the bottom line.
    bottomRight = new CoordinateAnchor(this, getSettings().getCoordinate(Coordinate.BOTTOM_RIGHT));
    bottomRight.setAnchored(true);

    // These handles get no location here; updateGeometry places them.
    topResizePoint = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);
    bottomResizePoint = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);

    ensureResizePoints();

    addResizePoint(topLeft);
    addResizePoint(topRight);
    addResizePoint(bottomLeft);
    addResizePoint(bottomRight);
    addResizePoint(topResizePoint);
    addResizePoint(bottomResizePoint);

    angleLabel = new TextBox("", AppSettings.getInfoLabelFont());
    angleLabel.setOpaque(true);
  }

  @Override
  public void populateContextMenu(ContextMenu menu, Point p) {
    // When handleContextMenu has handled the click, none of the channel's own items are added.
    if (handleContextMenu(menu, p)) return;

    addEditItems(menu);
    addAction(menu, Action.CREATE_COMPONENT_ALERT);
    addAction(menu, Action.SHOW_INFO);
    addAction(menu, Action.SHOW_FILL);
    addAction(menu, Action.SHOW_MIDLINE);

    // Swaps the two y values within each line while keeping every x, so both slopes are mirrored:
    // a top line going from y 20 to 0 then goes from 0 to 20. ty and by are saved first because
    // topLeft and bottomLeft are changed before their old values are needed.
    addIconItem(menu, "FLIP_CHANNEL", Icon.FLIP, (FigureAction) c -> {
      double ty = topLeft.getY(), by = bottomLeft.getY();
      double y = topRight.getY();
      topLeft.setLocation(topLeft.getX(), y);
      double x = bottomRight.getY();
      topRight.setLocation(topRight.getX(), ty);
      bottomLeft.setLocation(bottomLeft.getX(), x);
      bottomRight.setLocation(bottomRight.getX(), by);
      recompute();
    });

    addAction(menu, Action.EXTEND);
    addAction(menu, Action.EXTEND_LEFT);
    addAction(menu, Action.EXTEND_LEFT_RIGHT);

    // Turning horizontal on copies each left anchor's price to its right partner, which makes both
    // lines level. Turning it off leaves the points where they are.
    addToggleItem(menu, "LBL_HORIZONTAL", getSettings().isHorizontal(), (FigureAction) c -> {
      getSettings().setHorizontal(!getSettings().isHorizontal());
      if (!getSettings().isHorizontal()) return;
      topRight.setPrice(topLeft.computePrice(getGraph()));
      bottomRight.setPrice(bottomLeft.computePrice(getGraph()));
      recompute();
    });

    // The ratios submenu is built only when FeatureFlags.isRatiosEnabled returns true.
    if (FeatureFlags.isRatiosEnabled()) {
      Menu ratios = addSubMenu(menu, "LBL_RATIOS");
      addSubMenuItem(ratios, "RATIO_SETTINGS", e -> showRatioSettings());
      addPresetItems(ratios);
      addRetracementItems(ratios.getItems());
      addExtensionItems(ratios.getItems());
      addRatioToggles(ratios);
      addSubMenuAction(ratios, Action.RATIO_RETRACEMENT);
      addSubMenuAction(ratios, Action.RATIO_EXTENSION);
    }

    Menu linesMenu = addSubMenu(menu, "LBL_SHOW_LINES");
    // updateGeometry draws lineCount/2 − 1 extra pairs of parallel lines, so 2 lines means no
    // extra pairs and 10 lines means four.
    addSettingsToggle(linesMenu, "SHOW_2_LINES", getSettings().getLineCount() == 2, (SettingsAction) c -> ((ComponentSettings) c).setLineCount(2));
    addSettingsToggle(linesMenu, "SHOW_4_LINES", (getSettings().getLineCount() == 4), (SettingsAction) c -> ((ComponentSettings) c).setLineCount(4));
    addSettingsToggle(linesMenu, "SHOW_6_LINES", (getSettings().getLineCount() == 6), (SettingsAction) c -> ((ComponentSettings) c).setLineCount(6));
    addSettingsToggle(linesMenu, "SHOW_8_LINES", (getSettings().getLineCount() == 8), (SettingsAction) c -> ((ComponentSettings) c).setLineCount(8));
    addSettingsToggle(linesMenu, "SHOW_10_LINES", (getSettings().getLineCount() == 10), (SettingsAction) c -> ((ComponentSettings) c).setLineCount(10));
    super.populateContextMenu(menu, p);
  }

  /**
   * Pairs each anchor with the other end of its own line; the two handles have no partner and give
   * null.
   */
  @Override
  public ResizePoint getPairedPoint(ResizePoint pt) {
    if (pt == topRight) return topLeft;
    if (pt == topLeft) return topRight;
    if (pt == bottomRight) return bottomLeft;
    if (pt == bottomLeft) return bottomRight;
    return null;
  }

  @Override
  public void onPointDragged(ResizePoint op) {
    super.onPointDragged(op);
    adjustPoints(op);
  }

  /**
   * Keeps the channel valid after one point moves. A corner drag either keeps the shape a
   * rectangle (horizontal mode) or moves the corner at the same side of the other line so the
   * lines stay parallel. Example, non-horizontal: with topSlope 0.5 and bottomRight at (200,100),
   * b = 0, so a topLeft at x 50 puts bottomLeft at y 25.
   */
  @Override
  public void adjustPoints(ResizePoint point) {
    super.adjustPoints(point);

    boolean horizontal = getSettings().isHorizontal();
    double topSlope = GeometryUtils.slope(topLeft.getPoint(), topRight.getPoint());
    double bottomSlope = GeometryUtils.slope(bottomLeft.getPoint(), bottomRight.getPoint());
    // An end-to-end difference under 0.1 px counts as flat, which avoids near-zero slopes.
    if (Math.abs(topRight.getY() - topLeft.getY()) < 0.1) topSlope = 0;
    if (Math.abs(bottomRight.getY() - bottomLeft.getY()) < 0.1) bottomSlope = 0;

    // If either line is flat, horizontal mode is used even when the setting is off.
    if (topSlope == 0 || bottomSlope == 0) horizontal = true;

    if (point == topLeft) {
      // Horizontal: the dragged corner's price goes to the other end of its line, and its time
      // goes to the corner on the same side of the other line.
      if (horizontal) {
        topRight.setPrice(topLeft.getPrice());
        topRight.updateLocation();
        bottomLeft.setTime(topLeft.getTime());
        bottomLeft.updateLocation();
      } else {
        double b = bottomRight.getY() - (topSlope * bottomRight.getX());
        bottomLeft.setLocation(topLeft.getX(), (topSlope * topLeft.getX()) + b);
      }
    } else if (point == topRight) {
      if (horizontal) {
        topLeft.setPrice(topRight.getPrice());
        topLeft.updateLocation();
        bottomRight.setTime(topRight.getTime());
        bottomRight.updateLocation();
      } else {
        double b = bottomLeft.getY() - (topSlope * bottomLeft.getX());
        bottomRight.setLocation(topRight.getX(), (topSlope * topRight.getX()) + b);
      }
    } else if (point == bottomLeft) {
      if (horizontal) {
        bottomRight.setPrice(bottomLeft.getPrice());
        bottomRight.updateLocation();
        topLeft.setTime(bottomLeft.getTime());
        topLeft.updateLocation();
      } else {
        double b = topRight.getY() - (bottomSlope * topRight.getX());
        topLeft.setLocation(bottomLeft.getX(), (bottomSlope * bottomLeft.getX()) + b);
      }
    } else if (point == bottomRight) {
      if (horizontal) {
        bottomLeft.setPrice(bottomRight.getPrice());
        bottomLeft.updateLocation();
        topRight.setTime(bottomRight.getTime());
        topRight.updateLocation();
      } else {
        double b = topLeft.getY() - (bottomSlope * topLeft.getX());
        topRight.setLocation(bottomRight.getX(), (bottomSlope * bottomRight.getX()) + b);
      }
    } else if (point == topResizePoint) {
      double b = topResizePoint.getY() - topSlope * topResizePoint.getX();
      topRight.setLocation(topRight.getX(), (topSlope * topRight.getX()) + b);
      topLeft.setLocation(topLeft.getX(), topSlope * topLeft.getX() + b);
    } else if (point == bottomResizePoint) {
      double b = bottomResizePoint.getY() - (bottomSlope * bottomResizePoint.getX());
      bottomRight.setLocation(bottomRight.getX(), (bottomSlope * bottomRight.getX()) + b);
      bottomLeft.setLocation(bottomLeft.getX(), bottomSlope * bottomLeft.getX() + b);
    }

    // Without this call, the cached lines and handles would still show the old positions.
    updateGeometry();
  }

  /**
   * Hits are found cheaply by the bounds first, then by being within 6 px of any line or midline,
   * then by a label that is showing. Otherwise the result comes from super.
   */
  @Override
  public boolean hitTest(double x, double y) {
    if (!getBounds().contains(x, y)) return false;

    if (lines != null) {
      for (Line2D l : (List<Line2D>) lines) {
        if (l == null) continue;
        if (GeometryUtils.distanceToLine(x, y, l) < 6) return true;
      }
    }
    if (midLines != null) {
      for (Line2D l : (List<Line2D>) midLines) {
        if (l == null) continue;
        if (GeometryUtils.distanceToLine(x, y, l) < 6) return true;
      }
    }
    if (getSettings().isShowInfo() && ratioLabel.contains(x, y)) return true;
    if (shouldShowAngle() && angleLabel.contains(x, y)) return true;
    return super.hitTest(x, y);
  }

  /**
   * Reads lines once into a local, so the null check and the loop use the same list even if the
   * field is replaced or cleared in the meantime.
   */
  @Override
  protected void paintContent(Graphics2D g) {
    ChannelSettings settings = getSettings();
    List lines = this.lines;
    if (settings == null || lines == null) return;

    if (settings.isShowFill() && fillArea != null) {
      g.setPaint(withAlpha(getFillColor(), ColorDefaults.getFillAlpha()));
      g.fill(fillArea);
    }

    g.setStroke(UIUtil.thickenStroke(settings.getStroke(), dragStarted));
    g.setPaint(getLineColor());
    for (Object obj : lines) {
      Line2D l = (Line2D) obj;
      if (l == null) continue;
      g.draw(l);
    }

    if (midLines != null) {
      // Midlines use a thin 0.5 stroke, which is thickened while a drag is in progress.
      g.setStroke(UIUtil.thickenStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1f), dragStarted));
      for (Object obj : midLines) {
        Line2D l = (Line2D) obj;
        if (l == null) continue;
        g.draw(l);
      }
    }

    // labelLine is drawn with whatever stroke and paint the steps above left set.
    if (settings.isShowInfo() && labelLine != null) {
      g.draw(labelLine);
      g.fillPolygon(leftArrow);
      g.fillPolygon(rightArrow);
      ratioLabel.setBackground(getTheme().RANGE_BG);
      ratioLabel.setForeground(Color.BLACK);
      ratioLabel.draw(g);
    }

    if (shouldShowAngle()) {
      // Draw the angle
      AnchorPoint left = bottomLeft.getY() > topLeft.getY() ? bottomLeft : topLeft;
      AnchorPoint right = bottomRight.getY() > topRight.getY() ? bottomRight : topRight;

      // Swap if the left is really on the right side (e.g. mirrored)
      if (left.getX() > right.getX()) {
        AnchorPoint tp = right;
        right = left;
        left = tp;
      }

      int width = 40, height = 40;

      g.setStroke(Strokes.SOLID_LINE);
      g.setPaint(getLineColor());
      // Arc sweep is the angle trimmed a little: over 10° loses 5 and over 2° loses 2, so 30°
      // draws 25°. It is made negative when the right end is lower on screen, so the arc turns
      // downward (drawArc counts positive angles counter-clockwise from 3 o'clock).
      int start = (int) angleValue;
      if (start > 10) start -= 5;
      else if (start > 2) start -= 2;

      if (right.getY() > left.getY()) start *= -1;
      int x = (int) left.getX(), y = (int) left.getY();
      // The arc is centered on the left point, inside a 40×40 box.
      g.drawArc(x - width / 2, y - height / 2, width, height, 0, start);

      // Draw the zero line out
      g.setStroke(Strokes.DASH_LINE_1);
      // Dashed zero-degree reference line, 30 px to the right of the arc's center.
      g.drawLine(x, y, x + width / 2 + 10, y);
      if (angleLabel != null) {
        angleLabel.draw(g);
      }
    }
    // super paints last, so inherited content is drawn over the channel.
    super.paintContent(g);
  }

  /**
   * The stored settings must be ChannelSettings, or the cast throws ClassCastException.
   */
  public ChannelSettings getSettings() {
    return (ChannelSettings) super.getComponentSettings();
  }

  private boolean shouldShowAngle() {
    ChannelSettings settings = getSettings();
    if (settings == null) return false;
    if (!settings.isShowAngle()) return false;
    // The angle is shown only when it is enabled and the bottom-line anchors are more than 50 px
    // apart.
    return GeometryUtils.distance(bottomLeft.getPoint(), bottomRight.getPoint()) > 50;
  }

  @Override
  protected void updateGeometry() {
    // Shapes are built into locals first and stored in the fields only at the end, so painting
    // never sees a half-built list.
    Polygon fillArea = new Polygon();
    List lines = new ArrayList();
    Line2D topLeftLine, topRightLine;
    topLeftLine = createLine(topLeft.getPoint(), topRight.getPoint());
    topRightLine = createLine(bottomLeft.getPoint(), bottomRight.getPoint());
    if (topLeftLine != null) lines.add(topLeftLine);
    if (topRightLine != null) lines.add(topRightLine);

    // Fill area points
    if (topLeftLine != null) {
      // The polygon follows the first line forward and the second line backward, so it goes round
      // the quadrilateral without crossing itself.
      fillArea.addPoint((int) topLeftLine.getX1(), (int) topLeftLine.getY1());
      fillArea.addPoint((int) topLeftLine.getX2(), (int) topLeftLine.getY2());
    }
    if (topRightLine != null) {
      fillArea.addPoint((int) topRightLine.getX2(), (int) topRightLine.getY2());
      fillArea.addPoint((int) topRightLine.getX1(), (int) topRightLine.getY1());
    }

    // The bounds start from the inherited extents and grow below to cover every line.
    double minX = getMinX(), maxX = getMaxX(), minY = getMinY(), maxY = getMaxY();
    Line2D line = null;

    // Resize points
    double roughY = CollectionUtil.min(topLeft.getY(), topRight.getY());
    double roughX = CollectionUtil.min(topLeft.getX(), topRight.getX());
    double dy = Math.abs(topLeft.getY() - topRight.getY());
    double dx = Math.abs(topLeft.getX() - topRight.getX());
    topResizePoint.setLocation(roughX + dx / 2.0, roughY + dy / 2.0);

    roughY = CollectionUtil.min(bottomLeft.getY(), bottomRight.getY());
    roughX = CollectionUtil.min(bottomLeft.getX(), bottomRight.getX());
    dy = Math.abs(bottomLeft.getY() - bottomRight.getY());
    dx = Math.abs(bottomLeft.getX() - bottomRight.getX());
    bottomResizePoint.setLocation(roughX + dx / 2.0, roughY + dy / 2.0);

    // Reset on every call; each midline joins the halfway points between corners that are on the
    // same side.
    midLines = null;
    double bottomHeight = Math.abs(topLeft.getY() - bottomLeft.getY());
    if (showMidline()) {
      midLines = new ArrayList();

      line = createLine(createPoint(topLeft.getX(), topLeft.getY() + (bottomLeft.getY() - topLeft.getY()) / 2.0),
                             createPoint(topRight.getX(), topRight.getY() + (bottomRight.getY() - topRight.getY()) / 2.0));
      if (line != null) midLines.add(line);
    }

    // Adds lineCount/2 − 1 bands above and below, each spaced by the left-side gap. With the
    // default gap of 60 (y 20 and 80) and 6 lines, the new lines are at y -40, 140, -100 and 200
    // on the left.
    if (getSettings().getLineCount() > 2) {
      int count = getSettings().getLineCount() / 2 - 1;
      Point2D topLeftPoint = topLeft.getPoint();
      Point2D bottomLeftPoint = bottomLeft.getPoint();
      Point2D topRightPoint = topRight.getPoint();
      Point2D bottomRightPoint = bottomRight.getPoint();

      // Swaps so topLeftPoint is the upper point on screen; otherwise the steps would go toward
      // the middle of the channel.
      if (topLeftPoint.getY() > bottomLeftPoint.getY()) {
        topLeftPoint = bottomLeft.getPoint();
        bottomLeftPoint = topLeft.getPoint();
        topRightPoint = bottomRight.getPoint();
        bottomRightPoint = topRight.getPoint();
      }

      double heightStep = bottomLeftPoint.getY() - topLeftPoint.getY();
      for (int i = 0; i < count; i++) {
        Point2D topLeft, topRight, bottomLeft, bottomRight;

        topLeft = createPoint(topLeftPoint.getX(), topLeftPoint.getY() - heightStep);
        topRight = createPoint(topRightPoint.getX(), topRightPoint.getY() - heightStep);
        bottomLeft = createPoint(bottomLeftPoint.getX(), bottomLeftPoint.getY() + heightStep);
        bottomRight = createPoint(bottomRightPoint.getX(), bottomRightPoint.getY() + heightStep);

        topLeftLine = createLine(topLeft, topRight);
        if (topLeftLine != null) lines.add(topLeftLine);
        topRightLine = createLine(bottomLeft, bottomRight);
        if (topRightLine != null) lines.add(topRightLine);

        // midLines was created above under the same showMidline() test. Each new midline lies
        // halfway between a new line and the previous one.
        if (showMidline()) {
          line = createLine(createPoint(topLeftPoint.getX(), topLeftPoint.getY() - (topLeftPoint.getY() - topLeft.getY()) / 2.0),
                                 createPoint(topRightPoint.getX(), topRightPoint.getY() - (topRightPoint.getY() - topRight.getY()) / 2.0));
          if (line != null) midLines.add(line);
          line = createLine(createPoint(bottomLeftPoint.getX(), bottomLeftPoint.getY() + (bottomLeft.getY() - bottomLeftPoint.getY()) / 2.0),
                                 createPoint(bottomRightPoint.getX(), bottomRightPoint.getY() + (bottomRight.getY() - bottomRightPoint.getY()) / 2.0));
          if (line != null) midLines.add(line);
        }

        // The new lines become the base for the next step outward.
        topLeftPoint = topLeft;
        topRightPoint = topRight;
        bottomLeftPoint = bottomLeft;
        bottomRightPoint = bottomRight;
      }
    }

    Iterator i = lines.iterator();
    while (i.hasNext()) {
      line = (Line2D) i.next();
      if (minX > line.getX1()) minX = line.getX1();
      if (minX > line.getX2()) minX = line.getX2();
      if (maxX < line.getX1()) maxX = line.getX1();
      if (maxX < line.getX2()) maxX = line.getX2();
      if (minY > line.getY1()) minY = line.getY1();
      if (minY > line.getY2()) minY = line.getY2();
      if (maxY < line.getY1()) maxY = line.getY1();
      if (maxY < line.getY2()) maxY = line.getY2();
    }

    this.fillArea = fillArea;
    this.lines = lines;

    // ratioLines is emptied before buildRatioLines fills it again from the four current anchors.
    this.ratioLines = new ArrayList();
    buildRatioLines(topLeft.getPoint(), topRight.getPoint(), bottomLeft.getPoint(), bottomRight.getPoint());

    // wid is the top line's horizontal span and hgt is the larger of the two cross-diagonal
    // vertical gaps; half of each, made negative, becomes the offset.
    int wid = (int) Math.abs(topLeft.getX() - topRight.getX());
    int hgt = (int) Math.max(Math.abs(bottomLeft.getY() - topRight.getY()), Math.abs(bottomRight.getY() - topLeft.getY()));

    // Leave room at the edges so the text is visible
    int left = getVisibleLeft(), right = getVisibleRight();
    int min = (int) topLeft.getX(), max = (int) bottomRight.getX();

    // The ratio label
    ratioLabel.setText(getRatioText(topLeft, bottomRight));
    ratioLabel.setMaxWidth(wid);
    ratioLabel.pack();
    // The default is centered on the top line's span. lw is half the packed label width, and
    // retracement or extension always aligns left.
    int labelX = (int) Math.round(topLeft.getX() + (wid / 2));
    int lw = ((int) ratioLabel.getBounds().getWidth()) / 2;
    Align align = getSettings().getLabelAlign2();
    if (getSettings().isRetracement() || getSettings().isExtension()) align = Align.LEFT;

    // LEFT puts the label's left edge 5 px past topLeft; RIGHT puts its right edge 5 px before
    // bottomRight.
    if (align == Align.LEFT) labelX = (int) Math.round(topLeft.getX() + lw + 5);
    else if (align == Align.RIGHT) labelX = (int) Math.round(bottomRight.getX() - lw - 5);
    // Clamps to the visible range. MIDDLE may run to 10 px from the right, and when the two limits
    // conflict the left limit wins.
    int maxLabelX = right - (lw + 1);
    if (align == Align.MIDDLE) maxLabelX = right - 10;
    if (align != Align.RIGHT && labelX < left + lw) labelX = left + lw;
    else if (align != Align.LEFT && labelX > maxLabelX) {
      labelX = maxLabelX;
      if (labelX < (left + lw)) labelX = left + lw;
    }

    // lx and rx are the reserved span. An aligned side reserves only 10 px from center, and ratio
    // modes reserve 70 px more on the right.
    int lx = labelX - lw, rx = labelX + lw;
    if (align == Align.RIGHT) lx = labelX - 10;
    if (align == Align.LEFT || align == Align.MIDDLE) rx = labelX + 10;

    // Extra room for retracement and extension labels
    if (getSettings().isRetracement() || getSettings().isExtension()) rx += 70;

    // Shifts the label into the channel's x range, with the left limit taking priority: min 100
    // and lx 90 moves labelX right by 10.
    if (lx < min) labelX += (min - lx);
    else if (rx > max) {
      lx -= (rx - max);
      labelX -= (rx - max);
      if (lx < min) labelX += (min - lx);
    }

    // Both arrow ends use the top line's slope. y2 lies on a parallel line through bottomLeft, so
    // labelLine stays vertical between the lines at labelX.
    double a = GeometryUtils.slope(topLeft.getPoint(), topRight.getPoint());
    double topb = topLeft.getY() - (a * topLeft.getX());
    double bottomb = bottomLeft.getY() - (a * bottomLeft.getX());

    double y1 = a * (double) labelX + topb;
    double y2 = a * (double) labelX + bottomb;
    leftArrow = createArrow(Size.MEDIUM, -Math.PI / 2.0, labelX, y1);
    rightArrow = createArrow(Size.MEDIUM, Math.PI / 2.0, labelX, y2);

    Rectangle2D rect = ratioLabel.getBounds();
    // Centers the label vertically between the two arrow ends.
    ratioLabel.setLocation(labelX - lw, (y1 + y2) / 2.0 - rect.getHeight() / 2.0);
    labelLine = new Line2D.Double(labelX, y1, labelX, y2);

    if (shouldShowAngle()) {
      Point2D leftPoint = bottomLeft.getY() > topLeft.getY() ? bottomLeft.getPoint() : topLeft.getPoint();
      Point2D rightPoint = bottomRight.getY() > topRight.getY() ? bottomRight.getPoint() : topRight.getPoint();

      // Swap if the left is really on the right side (e.g. mirrored)
      if (leftPoint.getX() > rightPoint.getX()) {
        Point2D tp = rightPoint;
        rightPoint = leftPoint;
        leftPoint = tp;
      }
      // Uses the same left and right choice as paintContent; the absolute angle is shown to two
      // decimals.
      angleValue = GeometryUtils.toDegrees(Math.abs(GeometryUtils.angle(leftPoint, rightPoint)));
      angleLabel.setText(CollectionUtil.format(angleValue, 2));
      angleLabel.setMaxWidth(200);
      angleLabel.pack();
      // The label sits 24 px right of the left point: above it when the line rises to the right,
      // below it otherwise. Its bounds then widen the vertical extent.
      if (leftPoint.getY() > rightPoint.getY()) {
        angleLabel.setLocation(leftPoint.getX() + 24, leftPoint.getY() - angleLabel.getHeight() - 2);
      } else angleLabel.setLocation(leftPoint.getX() + 24, leftPoint.getY() + 2);
      // Update the min and max to account for the angle label
      rect = angleLabel.getBounds();
      if (rect.getY() < minY) minY = rect.getY();
      if (rect.getMaxY() > maxY) maxY = rect.getMaxY();
    }

    // super runs first; the union then adds the extents of the lines and the angle label.
    super.updateGeometry();
    setBounds(getBounds().createUnion(createRect(minX, maxX, minY, maxY)));
    setOffset(-1 * wid / 2, -1 * hgt / 2);
  }

  /**
   * All three settings views return the same ChannelSettings object.
   */
  @Override
  public RatioSettings getComponentSettings() {
    return getSettings();
  }

  @Override
  public ComponentSettings getLineSettings() {
    return getSettings();
  }

  @Override
  public DataBean getDataSettings() {
    return getSettings();
  }
}
