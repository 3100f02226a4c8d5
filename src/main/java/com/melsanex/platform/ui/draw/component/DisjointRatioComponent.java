/*
 * Draws a chart tool that measures the vertical pixel height of a source range, between two source
 * anchors, and projects it as horizontal ratio levels onto a second measurement range, between two
 * more anchors. recalculate() rebuilds all cached geometry: it places the mid and level handles,
 * builds the anchor lines, range markers, arrows and price labels, and calls drawLevels(), which
 * calls drawLevel() to fill the shared lines and levelLines lists. draw() and contains() only read
 * these cached shapes. pointMoved() turns handle drags into anchor moves or new start/end ratios
 * and then calls recalculate(). The labels and points must be created before recalculate, draw or
 * contains run, because those methods use them without null checks.
 */
package com.melsanex.platform.ui.draw.component;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Text.Align;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.ResizePoint.PointType;
import com.melsanex.platform.ui.draw.ResizePoint.ResizeType;
import com.melsanex.platform.ui.draw.TextBox;

import app.anchor.AnchorPoint;
import app.config.ComponentSettings;
import app.config.RatioSettings2;
import com.melsanex.platform.databean.DataBean;
import app.geometry.GeometryUtils;
import app.ui.fonts.UIUtil;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;

/**
 * Measures a source price range and displays ratio levels based on its
 * distance, projected onto a second (measurement) range.
 */
public class DisjointRatioComponent extends RatioComponent {
  /**
   * The four user-placed anchors, each bound to its settings coordinate (SRC_START, SRC_END,
   * START, END) when createPoints runs.
   */
  private AnchorPoint srcStartPoint, srcEndPoint, startPoint, endPoint;
  /**
   * Derived handles that recalculate positions: dragging a level handle changes a ratio, and
   * dragging a mid handle moves a whole anchor pair.
   */
  private ResizePoint startLevelPoint, endLevelPoint, srcMidPoint, midPoint;
  /**
   * srcTopLine joins the two source anchors and srcBottomLine joins the two measurement anchors;
   * topLine is the clipped vertical marker drawn at the right-most measurement anchor.
   */
  private Line2D srcTopLine, srcBottomLine, topLine;
  private Polygon topLeftArrow, topRightArrow;
  /**
   * Measurement range labels: the top label shows the higher price, the bottom label the lower
   * price, and the center label their absolute difference.
   */
  private TextBox topBottomLabel, topTopLabel, topCenterLabel;
  /**
   * Clipped vertical marker drawn at the right-most source anchor.
   */
  private Line2D bottomLine;
  private Polygon srcLeftArrow, srcRightArrow;
  /**
   * Source range labels, laid out the same way as the measurement labels.
   */
  private TextBox srcBottomLabel, srcTopLabel, srcCenterLabel;

  /**
   * Constructor
   * @param chart parent chart
   */
  public DisjointRatioComponent(DrawableArea chart) {
    // Builds a default shape from fixed pixel positions, converted to data points: source (0,150)
    // to (100,50), measurement (150,0) to (250,100). A chart that is not a Graph causes a
    // ClassCastException here.
    this(new RatioSettings2(
      (((Graph)chart).toDataPointXY(0, 150)),
      (((Graph)chart).toDataPointXY(100, 50)),
      (((Graph)chart).toDataPointXY(150, 0)),
      (((Graph)chart).toDataPointXY(250, 100))
    ), (Graph)chart);
  }

  /**
   * Constructor
   * @param settings binder
   * @param chart parent chart
   */
  public DisjointRatioComponent(RatioSettings2 settings, Graph chart) {
    super(settings, chart, Feature.DISJOINT_RATIO);
  }

  /**
   * Constructor
   * @param chart parent chart
   * @param srcStart start of linear range
   * @param srcEnd end of linear range
   * @param dstStart start of measurement range
   * @param dstEnd end of measurement range
   */
  public DisjointRatioComponent(Graph chart, Point2D srcStart, Point2D srcEnd, Point2D dstStart, Point2D dstEnd) {
    // The screen points are converted to data coordinates before they are stored, so the shape
    // follows the chart when it scrolls or rescales.
    super(new RatioSettings2(
        (chart.toDataPoint(srcStart)),
        (chart.toDataPoint(srcEnd)),
        (chart.toDataPoint(dstStart)),
        (chart.toDataPoint(dstEnd))
      ),
      chart, Feature.DISJOINT_RATIO);
  }

  @Override
  public synchronized void destroy() {
    // Each label is destroyed before its reference is dropped, and the null checks allow destroy
    // to run before createLabels has.
    super.destroy();
    if (topTopLabel != null) topTopLabel.destroy();
    if (topCenterLabel != null) topCenterLabel.destroy();
    if (topBottomLabel != null) topBottomLabel.destroy();
    if (srcTopLabel != null) srcTopLabel.destroy();
    if (srcCenterLabel != null) srcCenterLabel.destroy();
    if (srcBottomLabel != null) srcBottomLabel.destroy();

    srcBottomLabel = srcCenterLabel = srcTopLabel =
        topBottomLabel = topCenterLabel = topTopLabel = null;
    topLeftArrow = topRightArrow = null;
    srcTopLine = srcBottomLine = topLine = bottomLine = null;
    srcStartPoint = srcEndPoint = startPoint = endPoint = null;
    startLevelPoint = endLevelPoint = srcMidPoint = null;
  }

  /**
   * Returns the descriptive name of the component
   * @return the descriptive name of the component
   */
  @Override
  public String getTypeName() {
    // The same component is named as a Gann or a Fibonacci ratio, depending on the settings' Gann
    // flag.
    return getMessage(getSettings().isGann()?"CMP_GANN_RATIO":"CMP_FIB_RATIO");
  }

  /**
   * Copy, clone and template support all depend on the same editing feature flag.
   */
  @Override
  public boolean isCopyEnabled() { return FeatureFlags.isEditingEnabled(); }
  @Override
  public boolean isCloneEnabled() { return FeatureFlags.isEditingEnabled(); }
  @Override
  public boolean isTemplateEnabled() { return FeatureFlags.isEditingEnabled(); }
  
  /**
   * Creates the labels of the component
   */
  @Override
  protected void createLabels() {
    // One zero-inset instance is shared by the four unfilled end labels.
    var insets = new Insets(0,0,0,0);
    // End labels are drawn as unfilled text only, so the chart shows through them.
    topBottomLabel = new TextBox("", AppFonts.tinyFont11(), insets, true);
    addLabel(topBottomLabel);
    topBottomLabel.setFilled(false);
    topBottomLabel.setTextColor(getColors().RATIO_SRC_LINE);

    topTopLabel = new TextBox("", AppFonts.tinyFont11(), insets, true);
    addLabel(topTopLabel);
    topTopLabel.setFilled(false);
    topTopLabel.setTextColor(getColors().RATIO_SRC_LINE);

    // Center labels get a border and padding so the distance value stands out on the marker.
    topCenterLabel = new TextBox("", AppFonts.microFont11(), new Insets(1, 3, 1, 2), true);
    addLabel(topCenterLabel);
    topCenterLabel.setTextAlign(Align.HCENTER);
    topCenterLabel.setTextColor(getColors().RATIO_SRC_LINE);
    topCenterLabel.setBorderColor(getColors().RATIO_SRC_LINE);

    srcBottomLabel = new TextBox("", AppFonts.tinyFont11(), insets, true);
    addLabel(srcBottomLabel);
    srcBottomLabel.setFilled(false);
    srcBottomLabel.setTextColor(getColors().RATIO_SRC_LINE);

    srcTopLabel = new TextBox("", AppFonts.tinyFont11(), insets, true);
    addLabel(srcTopLabel);
    srcTopLabel.setFilled(false);
    srcTopLabel.setTextColor(getColors().RATIO_SRC_LINE);

    srcCenterLabel = new TextBox("", AppFonts.microFont11(), new Insets(1, 3, 1, 2), true);
    addLabel(srcCenterLabel);
    srcCenterLabel.setTextAlign(Align.HCENTER);
    srcCenterLabel.setTextColor(getColors().RATIO_SRC_LINE);
    srcCenterLabel.setBorderColor(getColors().RATIO_SRC_LINE);
  }

  /**
   * Used to create the anchor points and the helper points
   */
  @Override
  protected void createPoints() {
    resetPoints();
    // Each anchor is magnetic, which matches isMagnetRequired returning true.
    srcStartPoint = new AnchorPoint(this, getSettings().getCoordinate(Coordinate.SRC_START));
    srcStartPoint.setMagnetic(true);
    srcEndPoint = new AnchorPoint(this, getSettings().getCoordinate(Coordinate.SRC_END));
    srcEndPoint.setMagnetic(true);
    startPoint = new AnchorPoint(this, getSettings().getCoordinate(Coordinate.START));
    startPoint.setMagnetic(true);
    endPoint = new AnchorPoint(this, getSettings().getCoordinate(Coordinate.END));
    endPoint.setMagnetic(true);

    addPoint(srcStartPoint);
    addPoint(srcEndPoint);
    addPoint(startPoint);
    addPoint(endPoint);

    // The helper handles have no position here; recalculate moves them into place.
    startLevelPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
    endLevelPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
    srcMidPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
    midPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);

    addPoint(startLevelPoint);
    addPoint(endLevelPoint);
    addPoint(srcMidPoint);
    addPoint(midPoint);
  }

  /**
   * Returns true to indicate this component requires magnets to be enabled
   * @return true to indicate this component requires magnets to be enabled
   */
  @Override
  public boolean isMagnetRequired() { return true; }

  /**
   * Called when a user right-clicks on a component to get the context menu
   * @param menu the main menu for the component
   * @param p the mouse location for the right-click
   */
  @Override
  public void populateMenu(ContextMenu menu, Point p) {
    // When menus are disabled, nothing is added, not even the default items.
    if (!FeatureFlags.isMenuEnabled()) return;
    addPointMenuItems(menu, p);
    addDefaultItems(menu);
    addAction(menu, Action.SHOW_INFO);

    // Ratio settings, ratio choices and origin choices are grouped under one submenu.
    var subMenu = addSubMenu(menu, "LBL_RATIOS");
    addMenuItem(subMenu, "RATIO_SETTINGS", (EventHandler<ActionEvent>) e -> showRatioSettings());
    addRatioItems(subMenu.getItems());
    addOriginItems(subMenu.getItems());

    super.populateMenu(menu, p);
  }

  /**
   * Determines if the passed in point is contained within this component
   * @param x x coordinate of point to test
   * @param y y coordinate of point to test
   */
  @Override
  public boolean contains(double x, double y) {
    // The bounds test runs first and rejects distant points before any line-distance checks.
    if (!getBounds().contains(x, y)) return false;

    // Anchor lines are hit only when they are shown, within 6 pixels.
    if (getSettings().isShowSourceLines()) {
      if (srcBottomLine != null && GeometryUtils.distance(x, y, srcBottomLine)< 6) return true;
      if (srcTopLine != null && GeometryUtils.distance(x, y, srcTopLine)< 6) return true;
    }

    if (getSettings().isShowRanges()) {
      if (topLine != null && GeometryUtils.distance(x, y, topLine)< 6) return true;
      if (bottomLine != null && GeometryUtils.distance(x, y, bottomLine)< 6) return true;
    }

    // Labels are hit-tested whatever the show flags are, so the range labels can still be clicked
    // when ranges are hidden.
    if (topCenterLabel.contains(x, y)) return true;
    if (topTopLabel.contains(x, y)) return true;
    if (topBottomLabel.contains(x, y)) return true;
    if (srcCenterLabel.contains(x, y)) return true;
    if (srcTopLabel.contains(x, y)) return true;
    if (srcBottomLabel.contains(x, y)) return true;
    return super.contains(x, y);
  }

  /**
   * Paints the component
   * @param g the graphics context to paint the component with
   */
  @Override
  public void draw(Graphics2D g) {
    // Anchor lines are drawn with a 4-pixel-on, 4-pixel-off dashed stroke in the line paint.
    g.setStroke(UIUtil.createDashedStroke((float)lineWidth, new float[] { 4f, 4f }));
    g.setPaint(getLinePaint());

    // Hidden source lines still appear, with the selection stroke, while the component is
    // selected, so the user can see what they are editing.
    if (!getSettings().isShowSourceLines()) {
      if (isSelected()) {
        g.setStroke(UIUtil.createDashedStroke(Strokes.WAVE_LINE_SELECTED, lineWidth));
        if (srcTopLine != null) g.draw(srcTopLine);
        if (srcBottomLine != null) g.draw(srcBottomLine);
      }
    } else {
      if (srcTopLine != null) g.draw(srcTopLine);
      if (srcBottomLine != null) g.draw(srcBottomLine);
    }

    // x is the right-most measurement anchor; y and y2 are its top and bottom screen rows, used
    // for the 18-pixel tick marks.
    var x = (int)CollectionUtil.max(new double[] {startPoint.getX(), endPoint.getX()});
    var y = (int)CollectionUtil.min(startPoint.getY(), endPoint.getY());
    var y2 = (int)CollectionUtil.max(new double[] {startPoint.getY(), endPoint.getY()});

    // The measurement end labels are painted before super.draw, and every other range element is
    // painted after it.
    if (getSettings().isShowRanges()) {
      topTopLabel.draw(g);
      topBottomLabel.draw(g);
    }

    super.draw(g);

    if (getSettings().isShowRanges()) {
      g.setStroke(Strokes.RATIO_LINE);
      g.setColor(getColors().RATIO_FIB_LINE);
      if (topLine != null) g.draw(topLine);
  
      g.setStroke(Strokes.RATIO_TOP_LINE);
      // Horizontal ticks reach 9 pixels on each side of the marker, at both ends.
      g.drawLine(x - 9, y, x + 9, y);
      g.drawLine(x - 9, y2, x + 9, y2);
      // The arrows must already exist, so draw depends on a prior successful recalculate.
      g.fill(topLeftArrow);
      g.fill(topRightArrow);
      topCenterLabel.draw(g);
  
      // The same variables are reused for the source range marker.
      x = (int)CollectionUtil.max(new double[] {srcStartPoint.getX(), srcEndPoint.getX()});
      y = (int)CollectionUtil.min(srcStartPoint.getY(), srcEndPoint.getY());
      y2 = (int)CollectionUtil.max(new double[] {srcStartPoint.getY(), srcEndPoint.getY()});
  
      g.setStroke(Strokes.RATIO_LINE);
      g.setColor(getColors().RATIO_SRC_LINE);
      if (bottomLine != null) g.draw(bottomLine);
      g.setStroke(Strokes.RATIO_TOP_LINE);
      g.drawLine(x - 9, y, x + 9, y);
      g.drawLine(x - 9, y2, x + 9, y2);
      g.fill(srcLeftArrow);
      g.fill(srcRightArrow);
      
      srcCenterLabel.draw(g);
      srcTopLabel.draw(g);
      srcBottomLabel.draw(g);
    }
  }

  @Override
  public RatioSettings2 getSettings() {
    return (RatioSettings2)super.getSettings();
  }
  
  /**
   * Updates the component when one of its points has been dragged
   * @param p the point being resized
   */
  @Override
  public void pointMoved(ResizePoint p) {
    // The superclass handles the drag first; this method then adjusts the related points.
    super.pointMoved(p);
    // Dragging the source mid handle shifts both anchors by the vertical move and puts the
    // right-most anchor at the handle's x, keeping their spacing. Example: start (100,200), end
    // (160,100), handle dragged to (180,170); the old midpoint y is 150, so dy is 20 and diff is
    // 60, giving start (120,220) and end (180,120).
    if (p == srcMidPoint) {
      // make sure we keep ourselves on the same horizontal plane
      var dy = srcMidPoint.getY()-(srcStartPoint.getY()+srcEndPoint.getY())/2;
      // keep the horizontal distance between the two points
      if (srcStartPoint.getX()>srcEndPoint.getX()) {
        var diff = srcStartPoint.getX()-srcEndPoint.getX();
        srcStartPoint.moveTo(srcMidPoint.getX(), srcStartPoint.getY()+dy);
        srcEndPoint.moveTo(srcMidPoint.getX()-diff, srcEndPoint.getY()+dy);
      } else {
        var diff = srcEndPoint.getX()-srcStartPoint.getX();
        srcStartPoint.moveTo(srcMidPoint.getX()-diff, srcStartPoint.getY()+dy);
        srcEndPoint.moveTo(srcMidPoint.getX(),srcEndPoint.getY()+dy);
      }
    }
    // The same translation is applied to the measurement pair; the level-handle branch below runs
    // only when this handle is not the one dragged.
    if (p == midPoint) {
      // make sure we keep ourselves on the same horizontal plane
      var dy = midPoint.getY()-(startPoint.getY()+endPoint.getY())/2;
      // keep the horizontal distance between the two points
      if (startPoint.getX()>endPoint.getX()) {
        var diff = startPoint.getX()-endPoint.getX();
        startPoint.moveTo(midPoint.getX(), startPoint.getY()+dy);
        endPoint.moveTo(midPoint.getX()-diff, endPoint.getY()+dy);
      } else {
        var diff = endPoint.getX()-startPoint.getX();
        startPoint.moveTo(midPoint.getX()-diff, startPoint.getY()+dy);
        endPoint.moveTo(midPoint.getX(), endPoint.getY()+dy);
      }
    } else if (p == startLevelPoint || p == endLevelPoint) {
      // The anchors and handles are reordered so that start is the left-most anchor; the level
      // handles swap with them to match the placement done in recalculate.
      var start = startPoint;
      var end = endPoint;
      var startLevel = startLevelPoint;
      var endLevel = endLevelPoint;
      boolean inverse = (startPoint.getX()<endPoint.getX());
      if (!inverse) {
        start = endPoint;
        end = startPoint;
        startLevel = endLevelPoint;
        endLevel = startLevelPoint;
      }
      // dInverse means the right-most anchor is above the left-most one on screen. dSrc here is
      // the height of the measurement range, not of the source range.
      boolean dInverse = end.getY() < start.getY(); 
      var dSrc = Math.abs(end.getY() - start.getY());

      // min 10px between the levels
      var bottomLim = 10;
      // The drag position is clamped below before it is converted to a ratio.
      double y = p.getY();
      // For the handle paired with the right-most anchor, y stays at least 10 pixels beyond the
      // other handle, and the ratio is its distance from that anchor over dSrc. Example: start y
      // 300, end y 100, other handle at 290, drag to 285; y is clamped to 280 and the ratio is
      // 180/200 = 0.9.
      if (p == endLevel) {
        double lim = startLevel.getY();
        if (dInverse && y>lim-bottomLim) y = lim-bottomLim;
        else if (!dInverse && y<lim+bottomLim) y = lim+bottomLim;
        var rat = Math.abs(y-end.getY())/dSrc;
        if (p == endLevelPoint) {  // high/low selected
          if (dInverse && y < end.getY() || !dInverse && y > end.getY()) {
            rat *= -1;
          }
          // The ratio is stored as negative when the handle has moved past the end anchor, away
          // from the range.
          getSettings().setEndRatio(rat);
        } else {
          if (!dInverse && y < end.getY() || dInverse && y > end.getY()) {
            rat *= -1;
          }
          getSettings().setStartRatio(rat);
        }
      } else if (p == startLevel) {  // high/low selected
          // For the other handle, y stays 10 pixels clear of its partner and is also held from
          // crossing past the start anchor.
          double lim = endLevel.getY();
          if (dInverse && y<lim+bottomLim) y = lim+bottomLim;
          else if (!dInverse && y>lim-bottomLim) y = lim-bottomLim;
          if (dInverse && y>start.getY()) y = start.getY();
          else if (!dInverse && y<start.getY()) y = start.getY();
          var rat = Math.abs(y-start.getY())/dSrc;
          if (p == endLevelPoint) {  // high/low selected
            if (!dInverse && y < start.getY() || dInverse && y > start.getY()) {
              rat *= -1;
            }
            getSettings().setEndRatio(rat);
          } else {
            if (dInverse && y < start.getY() || !dInverse && y > start.getY()) {
              rat *= -1;
            }
            getSettings().setStartRatio(rat);
          }
      }

      // Unless labels are pinned to the right edge, the handle's x sets the label offset from the
      // right-most measurement anchor, with a minimum of 100. For example, an anchor at 250 and a
      // handle at 300 give 50, which becomes 100.
      if (!getSettings().isLabelAtRightEdge()) {
        var x = p.getX() - (CollectionUtil.max(new double[] {startPoint.getX(), endPoint.getX()}));
        if (x<100) x = 100.0;  // minimum label offset
        getSettings().setLabelOffset(x);
      }
    }
    // Every drag ends with a full rebuild of the derived geometry.
    recalculate();
  }
  
  /** 
   * Updates the calculated lines, labels, level points and bounds of the component
   */
  @Override
  protected void recalculate() {
    var graph = getGraph();
    // Without a ready graph or chart bounds, the method returns early and the previous geometry is
    // kept.
    if (graph == null || !graph.isReady()) return;
    Rectangle bounds = graph.getChartBounds();
    if (bounds == null) return;

    super.recalculate();
    // Mid handles sit at the right-most anchor x and the average anchor y.
    srcMidPoint.moveTo(Math.max(srcStartPoint.getX(), srcEndPoint.getX()), (srcStartPoint.getY()+ srcEndPoint.getY())/2);
    midPoint.moveTo(Math.max(startPoint.getX(), endPoint.getX()), (startPoint.getY()+ endPoint.getY())/2);
    srcTopLine = createLine(srcStartPoint.getPoint(), srcEndPoint.getPoint());
    srcBottomLine = createLine(startPoint.getPoint(), endPoint.getPoint());

    // Mid handles are draggable only while the range markers are shown.
    srcMidPoint.setVisible(getSettings().isShowRanges());
    midPoint.setVisible(getSettings().isShowRanges());

    // The extents of the two anchor lines seed the bounds; despite its name, y1 holds the
    // horizontal maximum, and x holds the minimum.
    var x = getMinX(srcTopLine, srcBottomLine);
    var y1 = getMaxX(srcTopLine, srcBottomLine);
    var y2 = getMinY(srcTopLine, srcBottomLine);
    var y3 = getMaxY(srcTopLine, srcBottomLine);

    // Screen top, screen bottom and right-most x of the source range, plus its higher and lower
    // prices, are used for the marker labels.
    var y = CollectionUtil.min(srcStartPoint.getY(), srcEndPoint.getY());
    var y4 = CollectionUtil.max(new double[] {srcStartPoint.getY(), srcEndPoint.getY()});
    var x2 = CollectionUtil.max(new double[] {srcStartPoint.getX(), srcEndPoint.getX()});
    var height1 = y4-y;
    var srcLabelPrice1 = CollectionUtil.max(new double[] {srcStartPoint.getPrice(graph), srcEndPoint.getPrice(graph)});
    var srcLabelPrice2 = CollectionUtil.min(srcStartPoint.getPrice(graph), srcEndPoint.getPrice(graph));

    // The vertical marker is clipped to the chart, and its arrows point up at the top and down at
    // the bottom.
    bottomLine = GeometryUtils.clipLine( x2, y, x2, y4, bounds);
    srcLeftArrow = UIUtil.createPolygon(UIUtil.SHAPE_MEDIUM, -Math.PI/2, x2, y);
    srcRightArrow = UIUtil.createPolygon(UIUtil.SHAPE_MEDIUM, Math.PI/2, x2, y4);

    // The center label shows the absolute price distance between the two source anchors.
    srcCenterLabel.setText(graph.formatPrice(Math.abs(srcStartPoint.getPrice(graph)-srcEndPoint.getPrice(graph))));
    srcCenterLabel.setMaxWidth(200);
    srcCenterLabel.pack();
    srcCenterLabel.setMaxWidth(200);
    srcCenterLabel.pack();

    srcTopLabel.setText(graph.getYAxis().formatValue(srcLabelPrice1));
    srcTopLabel.setMaxWidth(200);
    srcTopLabel.pack();
    srcBottomLabel.setText(graph.getYAxis().formatValue(srcLabelPrice2));
    srcBottomLabel.setMaxWidth(200);
    srcBottomLabel.pack();

    Rectangle2D b = srcCenterLabel.getBounds();
    // The center label is centered on the marker; the end labels sit 6 pixels to the right, 2
    // pixels inside each end.
    srcCenterLabel.setLocation(x2 - b.getWidth()/2, y + height1/2 - b.getHeight()/2);
    b = srcTopLabel.getBounds();
    srcTopLabel.setLocation(x2+6, y+2);
    b = srcBottomLabel.getBounds();
    srcBottomLabel.setLocation(x2+6, y4-b.getHeight()-2);

    // The same layout is repeated for the measurement range.
    y = CollectionUtil.min(startPoint.getY(), endPoint.getY());
    y4 = CollectionUtil.max(new double[] {startPoint.getY(), endPoint.getY()});
    x2 = CollectionUtil.max(new double[] {startPoint.getX(), endPoint.getX()});
    height1 = y4-y;
    topLine = GeometryUtils.clipLine( x2, y, x2, y4, bounds);
    topLeftArrow = UIUtil.createPolygon(UIUtil.SHAPE_MEDIUM, -Math.PI/2, x2, y);
    topRightArrow = UIUtil.createPolygon(UIUtil.SHAPE_MEDIUM, Math.PI/2, x2, y4);
    srcLabelPrice1 = CollectionUtil.max(new double[] {startPoint.getPrice(graph), endPoint.getPrice(graph)});
    srcLabelPrice2 = CollectionUtil.min(startPoint.getPrice(graph), endPoint.getPrice(graph));

    topCenterLabel.setText(graph.formatPrice(Math.abs(startPoint.getPrice(graph)-endPoint.getPrice(graph))));
    topCenterLabel.setMaxWidth(200);
    topCenterLabel.pack();
    topTopLabel.setText(graph.getYAxis().formatValue(srcLabelPrice1));
    topTopLabel.setMaxWidth(200);
    topTopLabel.pack();
    topBottomLabel.setText(graph.getYAxis().formatValue(srcLabelPrice2));
    topBottomLabel.setMaxWidth(200);
    topBottomLabel.pack();
    b = topCenterLabel.getBounds();
    topCenterLabel.setLocation(x2 - b.getWidth()/2, y + height1/2 - b.getHeight()/2);
    b = topTopLabel.getBounds();
    topTopLabel.setLocation(x2+6, y+2);
    b = topBottomLabel.getBounds();
    topBottomLabel.setLocation(x2+6, y4-b.getHeight()-2);

    // Level labels end at the right-most measurement anchor plus the stored offset, or 5 pixels
    // inside the right edge when pinned there.
    var labelX = (int)(CollectionUtil.max(new double[] {startPoint.getX(), endPoint.getX()}) + getSettings().getLabelOffset());
    // The level lists are rebuilt from empty each time; drawLevels and drawLevel fill them.
    lines = new ArrayList<>();
    levelLines = new ArrayList<>();
    levelIndex = 0;
    if (getSettings().isLabelAtRightEdge()) labelX = (int)getRightEdge()-5;

    // first build the levels so we can find the end line coordinates
    drawLevels(startPoint.getPoint(), endPoint.getPoint(), labelX);
    // This signed measurement height is used only for the fallback handle placement below.
    var dSrc = startPoint.getY() - endPoint.getY();
    // The handles go on the first level line and on the last level line that is on screen, found
    // by scanning backwards. If none is on screen, low ends at the first level's y.
    if (!CollectionUtil.isEmpty(levelLines)) {
      var high = levelLines.get(0).getY();  // y coord of first level
      var low = high;
      // get the low level
      for (var i = levelLines.size()-1; i>=0; i--) {
        low = levelLines.get(i).getY();
        // first level that is on screen
        if (low > getTopEdge() && low < getBottomEdge()) break;
      }
      // Which handle takes the high level depends on anchor order, mirroring the swap in
      // pointMoved.
      if (startPoint.getX()<endPoint.getX()) {
        startLevelPoint.moveTo(labelX, high);
        endLevelPoint.moveTo(labelX, low);
      } else {
        startLevelPoint.moveTo(labelX, low);
        endLevelPoint.moveTo(labelX, high);
      }
    } else {
      // With no level lines (for example, a source range under 20 pixels), the handles are placed
      // from the ratios. Example: start y 300, end y 100, start ratio 0.1 and end ratio -0.5 give
      // handle rows 320 and 0.
      startLevelPoint.moveTo(labelX, startPoint.getY()+getSettings().getStartRatio()*dSrc);
      endLevelPoint.moveTo(labelX, endPoint.getY()+getSettings().getEndRatio()*dSrc);
    }

    // The vertical bounds grow to cover each level and its label, limited to the on-screen range.
    var maxY = getBottomEdge();
    for (Object o : lines) {
      if (!(o instanceof RatioLevelLine)) continue;
      RatioLevelLine level = (RatioLevelLine)o;
      TextBox lb = level.getLabel();
      y = (lb == null ? level.getY() : lb.getY()) - 2;
      var y5 = (lb == null ? level.getY() : lb.getMaxY()) + 2;
      if (y < y2 && y5 >=  0) y2 = y;
      if (y5 > y3 && y <= maxY) y3 = y5;
    }
    // A 10-pixel margin is added on the left.
    x-=10;
    // if level line extends beyond main line, use level line as bounds end point
    if (labelX > y1) y1 = labelX;
    // if src and dst line in different locations, need to account for label
    if (Math.max(srcStartPoint.getX(), srcEndPoint.getX()) > Math.max(startPoint.getX(), endPoint.getX()))
      y1 += 30;
    // The new box is merged with the existing bounds rather than replacing them.
    Rectangle2D b1 = createBounds(x, y1, y2, y3);
    setBounds(getBounds().createUnion(b1));
    offsetBounds( (-1 * b1.getWidth()/2), (-1 * b1.getHeight()/2));
  }

  /**
   * Override to implement default behavior for rendering ratio levels
   * @param startPoint start point of measurement range, on the y-axis to be used
   * @param endPoint end point of measurement range, on the y-axis to be used
   * @param labelX the xcoord of the label
   */
  @Override
  protected void drawLevels(Point2D startPoint, Point2D endPoint, int labelX) {
    // Level spacing is measured on the source range; below 20 pixels, no levels are built.
    var dSrc = Math.abs(srcStartPoint.getY()- srcEndPoint.getY());
    if (dSrc<20) return;

    // Levels are handled in ascending ratio order, with duplicates removed.
    var levelSet = filterLevels(getLevels());
    levelIndex = 0;
    // The parameters are swapped so that startPoint is always the left one.
    if (endPoint.getX()<startPoint.getX()) {
      var tmp = startPoint;
      startPoint = endPoint;
      endPoint = tmp;
    }
    // Extending left moves only the start x; its y is kept.
    if (getSettings().isExtendLeft())
      startPoint = createPoint(getLeftEdge(), startPoint.getY());

    // count the levels below 1 and between 1 and 2, used to limit the levels shown
    var numBelow1 = 0;
    // Counts strictly between 1 and 2; exactly 1 and 2 fall in neither count.
    var numAbove1 = 0;
    for (var level : levelSet) {
      var r = level.ratio;
      if (r<1) numBelow1++;
      else if (r>1 && r<2) numAbove1++;
    }

    // dy is the measurement height, and minRange and maxRange bound the level offsets when level
    // limiting is on. Example: dy 200, left start, start ratio 0.1 and end ratio -0.5 give a
    // window of 20 to 300 pixels.
    var dy = Math.abs(startPoint.getY() - endPoint.getY());
    double minRange, maxRange;
    // This test uses the anchor fields, not the swapped parameters, to choose which ratio sets
    // each limit.
    if (this.startPoint.getX() > this.endPoint.getX()) {
      minRange = Math.abs(dy * getSettings().getEndRatio());
      maxRange = dy + dy * getSettings().getStartRatio();
    } else {
      minRange = Math.abs(dy * getSettings().getStartRatio());
      maxRange = dy - dy * getSettings().getEndRatio();
    }

    // The Gann set is checked first, so it takes precedence when a list matches both sets.
    var gann = hasGannLevels(levelSet);
    var dbl = hasDoubleLevels(levelSet);

    for (var level : levelSet) {
      var ratio = level.ratio;
      var show = true;
      if (gann) {
        // With five or more levels below 1, the minor ones are thinned by source height: 0.146 and
        // 0.887 need 240 pixels, while 0.236, 0.5 and 0.786 need 120.
        if (CollectionUtil.isOneOf(ratio, 0.146, 0.236, 0.5, 0.786, 0.887) && numBelow1>=5) {
          if (dSrc>= 240 && CollectionUtil.isOneOf(ratio, 0.146, 0.887)
               || dSrc>=120 && CollectionUtil.isOneOf(ratio, 0.236, 0.5, 0.786)) show = true;
          else show = false;
        }
        else if (CollectionUtil.isOneOf(ratio, 1.146, 1.236, 1.272, 1.5, 1.786, 1.887) && numAbove1>=4) {
          if (dSrc>= 240 && CollectionUtil.isOneOf(ratio, 1.146, 1.887, 1.272)
            || dSrc>=120 && CollectionUtil.isOneOf(ratio, 1.236, 1.5, 1.786))
            show = true;
          else show = false;
        }
      } else if (dbl) {
        // The eighths-and-thirds set is thinned the same way, using thresholds of 200, 220 and 100
        // pixels.
        if (CollectionUtil.isOneOf(ratio, 0.0625, 0.125, 0.25, 0.333, 0.75) && numBelow1>=4) {
          if (dSrc>= 200 && CollectionUtil.isOneOf(ratio, 0.0625, 0.125, 0.333) ||
              dSrc >= 100 && CollectionUtil.isOneOf(ratio, 0.25, 0.75)) show = true;
          else show = false;        }
        else if (CollectionUtil.isOneOf(ratio, 1.125, 1.25, 1.333, 1.75) && numAbove1>=4) {
          if (dSrc>= 220 && CollectionUtil.isOneOf(ratio, 1.125, 1.333) ||
              dSrc >= 100 && CollectionUtil.isOneOf(ratio, 1.25, 1.75)) show = true;
          else show = false;
        }
      }

      // The limit compares the source-scaled offset against the window taken from the measurement
      // range.
      if (show && (!AppSettings.isLimitRatioLevels() || (dSrc*ratio<=maxRange && dSrc*ratio>=minRange)))
        drawLevel(startPoint, endPoint, level, formatRatio(ratio), labelX);
    }
  }

  /** 
   * Override to implement default behavior for rendering each ratio level
   * @param startPoint start point of measurement range, on the y-axis to be used
   * @param endPoint end point of measurement range, on the y-axis to be used
   * @param level the object containing settings for the level
   * @param text the text to display on the level
   * @param labelX the xcoord of the label
   */
  @Override
  protected void drawLevel(Point2D startPoint, Point2D endPoint, RatioLevel level, String text, double labelX) {
    // Each level's offset is the source height times its ratio.
    var dSrc = Math.abs(srcStartPoint.getY()- srcEndPoint.getY());

    var vertical=false;
    // The line counts as vertical when both x values truncate to the same integer; slope and
    // intercept are used only when it is not vertical.
    if ((int)startPoint.getX() == (int)endPoint.getX()) vertical = true;
    double minY, ymax;
    int startX = (int)startPoint.getX();
    var slope = GeometryUtils.slope(startPoint, endPoint);
    var b1 = startPoint.getY()- startPoint.getX()*slope;
    if (startPoint.getY()<endPoint.getY()) minY = startPoint.getY();
    else minY = endPoint.getY();
    if (startPoint.getY()>endPoint.getY())
      ymax = startPoint.getY();
    else ymax = endPoint.getY();
    var ymin = minY;

    // A label past the right edge is pulled back to the edge, but it is kept at least 130 pixels
    // to the right of the right-most point.
    int bounds = (int)getRightEdge();
    var ymaxtemp = (int)Math.max(startPoint.getX(), endPoint.getX());
    if (bounds<labelX) {
      labelX = bounds;
      // the line may not have a corresponding label
      if (labelX<ymaxtemp+130) labelX = ymaxtemp+130;
    }

    // The level row is measured from the upper point when start is above end, and otherwise from
    // the lower point. Example: start y 100, end y 300, source height 80 and ratio 0.5 give row
    // 140.
    if (startPoint.getY()<endPoint.getY())
      minY += dSrc*(level.ratio);
    else
      minY = ymax - dSrc*(level.ratio);

    if (getSettings().isShowPrices())
      text += "("+getGraph().formatYValue(minY)+")";
    var label = new TextBox(text, level.getFont(), new Insets(1,3,1,1), true);
    var b = label.getBounds();
    // The label is right-aligned to labelX and vertically centered on the level row.
    label.setLocation(labelX - b.getWidth(), minY - b.getHeight()/2);
    addLabel(label);

    if (!vertical) {
      // The level starts where the anchor line crosses its row; the result is clamped into the
      // anchors' x range, then replaced by the origin setting or the left edge if those apply.
      startX = (int)((minY-b1)/slope);
    }

    if (startX<startPoint.getX()) startX = (int)startPoint.getX();
    if (startX>endPoint.getX()) startX = (int)endPoint.getX();
    if (getSettings().getOrigin() == RatioOrigin.START) startX = (int)startPoint.getX();
    else if (getSettings().getOrigin() == RatioOrigin.END) startX = (int)endPoint.getX();
    if (getSettings().isExtendLeft()) startX = (int)getLeftEdge();

    // The clipped line goes into both lists: lines for painting and bounds, and levelLines for
    // placing the level handles.
    var line = new RatioLevelLine(this, GeometryUtils.clipLine(startX, minY, labelX, minY, getGraph().getChartBounds()), label, getLevelStyle(), level.style);
    lines.add(line);
    levelLines.add(line);
  }

  @Override
  public ComponentSettings getComponentSettings() {
    return getSettings();
  }

  @Override
  public DataBean getBean() {
    return getSettings();
  }

  /** The ratio levels in ascending order, each ratio once. */
  private List<RatioLevel> filterLevels(List<RatioLevel> levels)
  {
    // The TreeMap sorts by ratio; putIfAbsent keeps the first level seen for each ratio, and null
    // entries are skipped.
    java.util.TreeMap<Double, RatioLevel> m = new java.util.TreeMap<>();
    for (RatioLevel l : levels) if (l != null) m.putIfAbsent(l.ratio, l);
    return new ArrayList<>(m.values());
  }

  /** Whether the levels are the extended Fibonacci set (0.146, 0.887 and their extensions). */
  private static boolean hasGannLevels(List<RatioLevel> levels)
  {
    // Any one of these ratios is enough for the whole list to count as this set.
    for (RatioLevel l : levels) if (CollectionUtil.isOneOf(l.ratio, 0.146, 0.887, 1.146, 1.887)) return true;
    return false;
  }

  /** Whether the levels divide the range in eighths and thirds (0.0625, 0.125, 0.333...). */
  private static boolean hasDoubleLevels(List<RatioLevel> levels)
  {
    // drawLevels checks this test only when the Gann test has failed.
    for (RatioLevel l : levels) if (CollectionUtil.isOneOf(l.ratio, 0.0625, 0.125, 0.333, 1.125, 1.333)) return true;
    return false;
  }
}
