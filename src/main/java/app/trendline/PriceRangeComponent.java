/*
 * Draws a price-range measurement on a chart: a source range (srcTopHandle to srcBottomHandle) and
 * a target range (topHandle to bottomHandle). Each range is drawn as a vertical line with tick
 * marks, arrowheads and a label, and optional horizontal guide and ratio lines can be added. When
 * the user drags a point, updatePoints clamps the move, keeps the source and target heights equal
 * or moves a range as a whole, and stores any width in the shared PriceRangeSettings. It then
 * calls updateLayout, which places every derived point and rebuilds the cached line, arrow and
 * guide lists. drawComponent and isHit only read those cached lists, so updateLayout must run
 * before either one gives a useful result.
 */
package app.trendline;

import com.melsanex.common.Enums;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.ResizePoint.PointType;
import com.melsanex.platform.ui.draw.ResizePoint.ResizeType;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.HitTestable;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

import app.anchors.AnchorPoint2;
import com.melsanex.platform.databean.DataBean;
import app.geometry.GeometryUtils;
import app.config.ComponentSettings;
import settings.PriceRangeSettings;
import app.config.RatioSettings;
import app.ui.fonts.UIUtil;

/**
 * A ratio component built from four anchor handles, two midpoints that move a whole range, and
 * eight east-west points that set guide widths.
 */
public class PriceRangeComponent extends RatioComponent implements HitTestable
{
  /**
   * These anchors are the stored endpoints of the two ranges, and updatePoints keeps each top
   * above its bottom by at least minSpacing() pixels.
   */
  private AnchorPoint2 srcTopHandle;
  private AnchorPoint2 topHandle;
  private AnchorPoint2 srcBottomHandle;
  private AnchorPoint2 bottomHandle;
  /**
   * Both midpoints are placed by updateLayout at the average of their range's endpoints, and
   * dragging one moves its whole range.
   */
  private ResizePoint srcMidPoint;
  private ResizePoint midPoint;

  /**
   * Despite their names, srcLeftWidthPoint and srcRightWidthPoint both sit srcRightWidth pixels to
   * the right of the source top and bottom, while topLeft and bottomLeft sit srcLeftWidth pixels
   * to the left of them.
   */
  private ResizePoint srcLeftWidthPoint;
  private ResizePoint srcRightWidthPoint;
  private ResizePoint topRightWidthPoint;
  private ResizePoint bottomRightWidthPoint;
  private ResizePoint topLeftWidthPoint;
  private ResizePoint bottomLeftWidthPoint;
  private ResizePoint topLeftExtentPoint;
  private ResizePoint bottomLeftExtentPoint;

  /**
   * These hold Line2D, Line2D and Polygon elements and are rebuilt on each updateLayout; they stay
   * null until the first layout and again after destroy.
   */
  private List extensionLines;
  private List rangeLines;
  private List rangeArrows;

  /**
   * topLabel belongs to the source range and bottomLabel to the target range; both show the same
   * text.
   */
  private TextBox topLabel;
  private TextBox bottomLabel;

  public PriceRangeComponent(DrawableArea panel)
  {
    // The default pixel geometry puts the source at x=0 from y=0 to 175 and the target at x=125
    // from y=50 to 225, so both are 175 high; the panel must be a Graph for the cast to succeed.
    this((Graph)panel, new Point2D.Double(0, 0), new Point2D.Double(0, 175), new Point2D.Double(125, 50), new Point2D.Double(125, 225));
  }

  public PriceRangeComponent(PriceRangeSettings settings, Graph graph)
  {
    super(settings, graph, Feature.PRICE_LABEL);
  }

  public PriceRangeComponent(Graph graph, Point2D topA, Point2D bottomA, Point2D topB, Point2D bottomB)
  {
    // Converts the four pixel points to data coordinates before they are stored, so the settings
    // hold chart positions rather than screen pixels.
    super(new PriceRangeSettings(graph.toDataPoint(topA), graph.toDataPoint(bottomA), graph.toDataPoint(topB), graph.toDataPoint(bottomB), true), graph, Feature.PRICE_LABEL);
  }

  @Override
  public synchronized void destroy()
  {
    // The labels are destroyed before their references are cleared; once rangeLines is null,
    // drawComponent returns without painting.
    super.destroy();
    if (bottomLabel != null)
      bottomLabel.destroy();
    if (topLabel != null)
      topLabel.destroy();
    rangeArrows = null;
    bottomHandle = null;
    bottomLeftExtentPoint = null;
    bottomRightWidthPoint = null;
    extensionLines = null;
    rangeLines = null;
    midPoint = null;
    bottomLabel = null;
    srcBottomHandle = null;
    bottomLeftWidthPoint = null;
    srcRightWidthPoint = null;
    srcMidPoint = null;
    topLabel = null;
    srcTopHandle = null;
    topLeftWidthPoint = null;
    srcLeftWidthPoint = null;
    topHandle = null;
    topLeftExtentPoint = null;
    topRightWidthPoint = null;
  }

  /** @return the color of the range */
  @Override
  public Color getRangeColor()
  {
    // Falls back to the theme's RANGE_BG when the settings have no background color; this color
    // also fills both labels in drawComponent.
    Color c = getSettings().getBackgroundColor();
    if (c == null)
      return getTheme().RANGE_BG;
    return c;
  }

  @Override
  public String getTypeName()
  {
    return getString("CMP_PRICE_RANGE", new Object[0]);
  }

  @Override
  protected void createComponents()
  {
    // Each handle starts at the matching coordinate in the settings; top handles show their label
    // above the point and bottom handles show it below.
    srcTopHandle = new AnchorPoint2(this, getSettings().getCoordinate(Coordinate.SRC_TOP));
    srcTopHandle.setLabelVisible(true);
    srcTopHandle.setLabelAlign(Align.TOP);

    srcBottomHandle = new AnchorPoint2(this, getSettings().getCoordinate(Coordinate.SRC_BOTTOM));
    srcBottomHandle.setLabelVisible(true);
    srcBottomHandle.setLabelAlign(Align.BOTTOM);

    topHandle = new AnchorPoint2(this, getSettings().getCoordinate(Coordinate.TOP));
    topHandle.setLabelVisible(true);
    topHandle.setLabelAlign(Align.TOP);

    bottomHandle = new AnchorPoint2(this, getSettings().getCoordinate(Coordinate.BOTTOM));
    bottomHandle.setLabelVisible(true);
    bottomHandle.setLabelAlign(Align.BOTTOM);

    // Midpoints are GENERIC so they can be dragged in any direction, while width points are
    // EAST_WEST because only their x position is read in updatePoints.
    srcMidPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
    midPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);

    srcLeftWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    srcRightWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    topRightWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    bottomRightWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    topLeftWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    bottomLeftWidthPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);

    topLeftExtentPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);
    bottomLeftExtentPoint = new ResizePoint(ResizeType.EAST_WEST, this, PointType.YELLOW);

    // The list is cleared first so that calling createComponents again does not register the same
    // kinds of points twice.
    clearResizePoints();
    addResizePoint(srcTopHandle);
    addResizePoint(topHandle);
    addResizePoint(srcBottomHandle);
    addResizePoint(bottomHandle);
    addResizePoint(srcMidPoint);
    addResizePoint(midPoint);

    addResizePoint(srcLeftWidthPoint);
    addResizePoint(srcRightWidthPoint);
    addResizePoint(topRightWidthPoint);
    addResizePoint(bottomRightWidthPoint);
    addResizePoint(topLeftWidthPoint);
    addResizePoint(bottomLeftWidthPoint);
    addResizePoint(topLeftExtentPoint);
    addResizePoint(bottomLeftExtentPoint);

    // Labels start with empty text; updateLayout fills in the text, size and position.
    topLabel = new TextBox("", com.melsanex.platform.common.Fonts.getLabelFont(), new Insets(1, 3, 1, 2), true);
    addTextBox(topLabel);
    topLabel.setTextAlign(Enums.Text.Align.HCENTER);

    bottomLabel = new TextBox("", com.melsanex.platform.common.Fonts.getLabelFont(), new Insets(1, 3, 1, 2), true);
    addTextBox(bottomLabel);
    bottomLabel.setTextAlign(Enums.Text.Align.HCENTER);
  }

  /**
   * Fill the given ContextMenu with the right click menu items for this Component.
   */
  @Override
  public void fillContextMenu(ContextMenu menu, Point clickPoint)
  {
    // When the click lands on a point that supplies its own menu, that menu is used in place of
    // the component menu.
    if (fillPointMenu(menu, clickPoint))
      return;

    addDefaultItems(menu);
    addAction(menu, Action.SHOW_INFO);
    addAction(menu, Action.EXTEND);

    Menu prefsMenu = addMenu(menu, "LBL_PREFERENCES");
    addMenuAction(prefsMenu, Action.SHOW_GUIDES);
    addMenuAction(prefsMenu, Action.SHOW_SOURCE_LINE);

    // The ratios submenu is built only when the ratios feature is enabled.
    if (FeatureAccess.isRatiosEnabled())
    {
      Menu ratiosMenu = addMenu(menu, "LBL_RATIOS");
      addMenuItem(ratiosMenu, "RATIO_SETTINGS", e -> showRatioSettings());
      addPresetItems(ratiosMenu);
      addRetracementItems(ratiosMenu.getItems());
      addExtensionItems(ratiosMenu.getItems());
      addSeparator(ratiosMenu);
      addMenuAction(ratiosMenu, Action.RATIO_RETRACEMENT);
      addMenuAction(ratiosMenu, Action.RATIO_EXTENSION);
    }
    super.fillContextMenu(menu, clickPoint);
  }

  /** Test to see if this component is clicked/touched by the given coordinates. */
  @Override
  public boolean isHit(double x, double y)
  {
    // The bounds check is a cheap first rejection; updateLayout grows the bounds to cover every
    // line and label, so no hit is lost by it.
    if (!getBounds().contains(x, y))
      return false;

    // A point counts as a hit when it lies within 6 pixels of any range line or tick mark; null
    // entries are skipped.
    if (rangeLines != null)
    {
      // Test the range lines
      for (Line2D line : (List<Line2D>)rangeLines)
      {
        if (line == null)
          continue;
        double d = GeometryUtils.distanceToLine(x, y, line);
        if (d < 6.0)
          return true;
      }
    }

    if (extensionLines != null)
    {
      // Test the extension lines
      for (Line2D line : (List<Line2D>)extensionLines)
      {
        if (line == null)
          continue;
        double d = GeometryUtils.distanceToLine(x, y, line);
        if (d < 6.0)
          return true;
      }
    }

    // The top label is hit tested only when the source line is shown and the label is drawn.
    if (getSettings().isShowSourceLine() && topLabel.contains(x, y))
      return true;

    // The target label is always drawn, so it is always hit-tested.
    if (bottomLabel.contains(x, y))
      return true;

    return super.isHit(x, y);
  }

  @Override
  protected void drawComponent(Graphics2D gc)
  {
    // The lists are copied to locals so a concurrent updateLayout that replaces the fields cannot
    // swap them in the middle of a draw.
    List rangeLines = this.rangeLines;
    List rangeArrows = this.rangeArrows;
    PriceRangeSettings settings = getSettings();
    if (settings == null || rangeLines == null || rangeArrows == null)
      return;

    gc.setPaint(getLinePaint());
    if (settings.isShowGuides())
    {
      // Guides are drawn one pixel thinner than the main stroke, with a floor of 0.5: a width of 2
      // gives 1, and a width of 1 gives 0 and is raised to 0.5. The stored stroke must be a
      // BasicStroke for this cast to work.
      float w = ((BasicStroke)settings.getStroke()).getLineWidth() - 1f;
      if (w < 0.5)
        w = 0.5f;
      gc.setStroke(UIUtil.thickenStroke(new BasicStroke(w), selected));
      for (Line2D line : (List<Line2D>)extensionLines)
        gc.draw(line);
    }
    // Guides are painted before the superclass drawing and before the range lines, so everything
    // painted later lies on top of them.
    super.drawComponent(gc);

    // Paint and stroke are set again after the superclass call, so the range lines use this
    // component's own style whatever state the call left on gc.
    gc.setPaint(getLinePaint());
    gc.setStroke(UIUtil.thickenStroke(settings.getStroke(), selected));

    // Draw the lines
    for (Line2D line : (List<Line2D>)rangeLines)
      gc.draw(line);

    // Draw the arrows
    for (Polygon path : (List<Polygon>)rangeArrows)
      gc.fillPolygon(path);

    if (settings.isShowSourceLine())
    {
      topLabel.setFillColor(getRangeColor());
      topLabel.setTextColor(Color.BLACK);
      topLabel.draw(gc);
    }
    bottomLabel.setFillColor(getRangeColor());
    bottomLabel.setTextColor(Color.BLACK);
    bottomLabel.draw(gc);
  }

  /**
   * Validates the range component is still valid in its current state.  Checks that the
   * target range is not smaller than the minimum spacing.
   */
  @Override
  public boolean isValidRange()
  {
    // Needs both target handles; a missing handle makes the range invalid.
    if (super.isValidRange() == false || bottomHandle == null || topHandle == null)
      return false;

    // The target height plus 15 must be at least minSpacing() (50). For example, bottom y=200 and
    // top y=170 give 30+15=45, which is less than 50, so the range is invalid.
    int h = 15;
    int m = minSpacing();
    double y1 = bottomHandle.getY();
    double y2 = topHandle.getY();

    if (y1 - y2 + h < m)
      return false;

    return true;
  }

  // Minimum distance between the top and bottom handles
  private int minSpacing()
  {
    return 50;
  }

  public PriceRangeSettings getSettings()
  {
    // Calls the superclass getBaseSettings directly, so this method does not recurse through the
    // override below.
    return (PriceRangeSettings)super.getBaseSettings();
  }

  @Override
  public ResizePoint getOppositePoint(ResizePoint point)
  {
    // Pairs each top handle with its bottom handle and the reverse; midpoints and width points
    // have no opposite and return null.
    if (point == srcTopHandle)
    {
      return srcBottomHandle;
    }
    else if (point == srcBottomHandle)
    {
      return srcTopHandle;
    }
    else if (point == topHandle)
    {
      return bottomHandle;
    }
    else if (point == bottomHandle)
    {
      return topHandle;
    }
    return null;
  }

  @Override
  public void updatePoints(ResizePoint point)
  {
    super.updatePoints(point);
    double h;

    int m = minSpacing();
    // Dragging the source top clamps it to at least m above the source bottom. For example, with
    // the bottom at y=300, a drag to 280 is pulled back to 250. The bottom then takes the top's x
    // so the line stays vertical, and the target top moves so the target height equals the source
    // height.
    if (point == srcTopHandle)
    {
      if (srcTopHandle.getY() > srcBottomHandle.getY() - m)
        srcTopHandle.setLocation(srcTopHandle.getX(), srcBottomHandle.getY() - m);
      srcBottomHandle.setLocation(srcTopHandle.getX(), srcBottomHandle.getY());

      h = srcBottomHandle.getY() - srcTopHandle.getY();
      topHandle.setLocation(topHandle.getX(), bottomHandle.getY() - h);
    }
    else if (point == srcBottomHandle)
    {
      if (srcBottomHandle.getY() < srcTopHandle.getY() + m)
        srcBottomHandle.setLocation(srcBottomHandle.getX(), srcTopHandle.getY() + m);
      srcTopHandle.setLocation(srcBottomHandle.getX(), srcTopHandle.getY());

      h = srcBottomHandle.getY() - srcTopHandle.getY();
      bottomHandle.setLocation(bottomHandle.getX(), topHandle.getY() + h);
    }
    else if (point == topHandle)
    {
      if (topHandle.getY() > bottomHandle.getY() - m)
        topHandle.setLocation(topHandle.getX(), bottomHandle.getY() - m);
      bottomHandle.setLocation(topHandle.getX(), bottomHandle.getY());

      h = bottomHandle.getY() - topHandle.getY();
      srcTopHandle.setLocation(srcTopHandle.getX(), srcBottomHandle.getY() - h);
    }
    else if (point == bottomHandle)
    {
      if (bottomHandle.getY() < topHandle.getY() + m)
        bottomHandle.setLocation(bottomHandle.getX(), topHandle.getY() + m);
      topHandle.setLocation(bottomHandle.getX(), topHandle.getY());

      h = bottomHandle.getY() - topHandle.getY();
      srcBottomHandle.setLocation(srcBottomHandle.getX(), srcTopHandle.getY() + h);
    }
    else if (point == srcMidPoint)
    {
      // The half-height is taken before either handle moves, so the range keeps its height and is
      // centered on the dragged midpoint, including its new x.
      h = (srcBottomHandle.getY() - srcTopHandle.getY()) / 2.0;
      srcTopHandle.setLocation(srcMidPoint.getX(), srcMidPoint.getY() - h);
      srcBottomHandle.setLocation(srcMidPoint.getX(), srcMidPoint.getY() + h);
    }
    else if (point == midPoint)
    {
      h = (bottomHandle.getY() - topHandle.getY()) / 2.0;
      topHandle.setLocation(midPoint.getX(), midPoint.getY() - h);
      bottomHandle.setLocation(midPoint.getX(), midPoint.getY() + h);
    }
    else if (point == srcLeftWidthPoint || point == srcRightWidthPoint)
    {
      // The width is measured from the source top's x and raised to at least 10 pixels. For
      // example, a drag to x=105 with the handle at x=100 gives 5, which becomes 10. Either point
      // sets the same srcRightWidth, and both are moved again so they stay level with their
      // handles.
      double topX = srcTopHandle.getX();
      double width = point.getX() - topX;
      if (width < 10)
        width = 10;

      getSettings().setSrcRightWidth(width);

      srcLeftWidthPoint.setLocation(srcTopHandle.getX() + width, srcTopHandle.getY());
      srcRightWidthPoint.setLocation(srcBottomHandle.getX() + width, srcBottomHandle.getY());
    }
    else if (point == topRightWidthPoint || point == bottomRightWidthPoint)
    {
      double left = topHandle.getX();
      double width = point.getX() - left;
      if (width < 10)
        width = 10;
      getSettings().setRightWidth(width);

      topRightWidthPoint.setLocation(topHandle.getX() + width, topHandle.getY());
      bottomRightWidthPoint.setLocation(bottomHandle.getX() + width, bottomHandle.getY());
    }
    else if (point == topLeftWidthPoint || point == bottomLeftWidthPoint)
    {
      // The left-side widths are measured leftward from the handle's x with the same 10-pixel
      // floor. These points are only stored in the settings here and are put back in place by
      // updateLayout.
      double left = srcTopHandle.getX();
      double width = left - point.getX();
      if (width < 10)
        width = 10;
      getSettings().setSrcLeftWidth(width);
    }
    else if (point == topLeftExtentPoint || point == bottomLeftExtentPoint)
    {
      double left = topHandle.getX();
      double width = left - point.getX();
      if (width < 10)
        width = 10;
      getSettings().setLeftExtent(width);
    }

    // Every drag ends with a full relayout, so the derived points and cached lists match the new
    // handle positions.
    updateLayout();
  }

  @Override
  protected void updateLayout()
  {
    // Until the draw context is ready, nothing is laid out; the caches keep their earlier
    // contents, or stay null so that drawing is skipped.
    if (getDrawContext().isReady() == false)
      return;

    srcMidPoint.setLocation((srcTopHandle.getX() + srcBottomHandle.getX()) / 2.0, (srcTopHandle.getY() + srcBottomHandle.getY()) / 2.0);
    midPoint.setLocation((topHandle.getX() + bottomHandle.getX()) / 2.0, (topHandle.getY() + bottomHandle.getY()) / 2.0);

    // Each width point is placed from its handle and the width stored in the settings, so the
    // settings stay the source of truth between drags.
    srcLeftWidthPoint.setLocation(srcTopHandle.getX() + getSettings().getSrcRightWidth(), srcTopHandle.getY());
    srcRightWidthPoint.setLocation(srcBottomHandle.getX() + getSettings().getSrcRightWidth(), srcBottomHandle.getY());

    topRightWidthPoint.setLocation(topHandle.getX() + getSettings().getRightWidth(), topHandle.getY());
    bottomRightWidthPoint.setLocation(bottomHandle.getX() + getSettings().getRightWidth(), bottomHandle.getY());

    topLeftWidthPoint.setLocation(srcTopHandle.getX() - getSettings().getSrcLeftWidth(), srcTopHandle.getY());
    bottomLeftWidthPoint.setLocation(srcBottomHandle.getX() - getSettings().getSrcLeftWidth(), srcBottomHandle.getY());

    topLeftExtentPoint.setLocation(topHandle.getX() - getSettings().getLeftExtent(), topHandle.getY());
    bottomLeftExtentPoint.setLocation(bottomHandle.getX() - getSettings().getLeftExtent(), bottomHandle.getY());

    // Source-side guide points show only when both guides and the source line are on, target-side
    // guide points need only guides, and source handles need only the source line.
    srcLeftWidthPoint.setVisible(getSettings().isShowGuides() && getSettings().isShowSourceLine());
    srcRightWidthPoint.setVisible(getSettings().isShowGuides() && getSettings().isShowSourceLine());

    topRightWidthPoint.setVisible(getSettings().isShowGuides());
    bottomRightWidthPoint.setVisible(getSettings().isShowGuides());

    topLeftWidthPoint.setVisible(getSettings().isShowGuides() && getSettings().isShowSourceLine());
    bottomLeftWidthPoint.setVisible(getSettings().isShowGuides() && getSettings().isShowSourceLine());

    topLeftExtentPoint.setVisible(getSettings().isShowGuides());
    bottomLeftExtentPoint.setVisible(getSettings().isShowGuides());

    srcMidPoint.setVisible(getSettings().isShowSourceLine());

    srcTopHandle.setVisible(getSettings().isShowSourceLine());
    srcBottomHandle.setVisible(getSettings().isShowSourceLine());

    Point2D src_a = srcTopHandle.getLocation();
    Point2D src_b = srcBottomHandle.getLocation();
    Point2D a = topHandle.getLocation();
    Point2D b = bottomHandle.getLocation();

    Point2D src_width_a = srcLeftWidthPoint.getLocation();
    Point2D src_width_b = srcRightWidthPoint.getLocation();
    Point2D a_width = topRightWidthPoint.getLocation();
    Point2D b_width = bottomRightWidthPoint.getLocation();
    Point2D src_outside_width_a = topLeftWidthPoint.getLocation();
    Point2D src_outside_width_b = bottomLeftWidthPoint.getLocation();
    Point2D outside_extent_a = topLeftExtentPoint.getLocation();
    Point2D outside_extent_b = bottomLeftExtentPoint.getLocation();

    // With extend on, the right ends of all four right-side guides are moved to getExtendX()
    // instead of their stored widths.
    if (getSettings().isExtend())
    {
      src_width_a.setLocation(getExtendX(), src_width_a.getY());
      src_width_b.setLocation(getExtendX(), src_width_b.getY());
      a_width.setLocation(getExtendX(), a_width.getY());
      b_width.setLocation(getExtendX(), b_width.getY());
    }

    // Update labels
    String label = getRangeLabel(srcTopHandle, srcBottomHandle);

    topLabel.setText(label);
    // The text is capped at 200 pixels wide before sizing. The label's center is put half its
    // width plus 4 pixels right of the midpoint, so its left edge sits 4 pixels right of the range
    // line: a 60-pixel label is centered at midpoint x + 34.
    topLabel.setMaxWidth(200);
    topLabel.updateSize();
    double y = srcMidPoint.getY();
    double x = srcMidPoint.getX() + topLabel.getWidth() / 2.0 + 4;
    topLabel.setCenter(x, y);

    bottomLabel.setText(label);
    bottomLabel.setMaxWidth(200);
    bottomLabel.updateSize();
    y = midPoint.getY();
    x = midPoint.getX() + bottomLabel.getWidth() / 2.0 + 4;
    bottomLabel.setCenter(x, y);

    // Update lines
    rangeLines = new ArrayList();
    Line2D line = null;
    if (getSettings().isShowSourceLine())
    {
      line = createLine(src_a, src_b);
      if (line != null)
        rangeLines.add(line);
    }
    line = createLine(a, b);
    if (line != null)
      rangeLines.add(line);

    // Each tick mark runs 10 pixels on both sides of its endpoint, so every tick is 20 pixels
    // wide.
    int barWidth = 10;
    int tickMarkWidth = barWidth;
    if (getSettings().isShowSourceLine())
    {
      line = createLine(toPoint(src_a.getX() - tickMarkWidth, src_a.getY()), toPoint(src_a.getX() + tickMarkWidth, src_a.getY()));
      if (line != null)
        rangeLines.add(line);
      line = createLine(toPoint(src_b.getX() - tickMarkWidth, src_b.getY()), toPoint(src_b.getX() + tickMarkWidth, src_b.getY()));
      if (line != null)
        rangeLines.add(line);
    }
    line = createLine(toPoint(a.getX() - tickMarkWidth, a.getY()), toPoint(a.getX() + tickMarkWidth, a.getY()));
    if (line != null)
      rangeLines.add(line);
    line = createLine(toPoint(b.getX() - tickMarkWidth, b.getY()), toPoint(b.getX() + tickMarkWidth, b.getY()));
    if (line != null)
      rangeLines.add(line);

    // Update arrows
    rangeArrows = new ArrayList();
    // Arrows are built at -π/2 at each top endpoint and +π/2 at each bottom endpoint, so each pair
    // points in opposite directions.
    if (getSettings().isShowSourceLine())
    {
      Polygon path;

      path = createArrow(Size.MEDIUM, -Math.PI / 2, src_a.getX(), src_a.getY());
      rangeArrows.add(path);

      path = createArrow(Size.MEDIUM, Math.PI / 2, src_b.getX(), src_b.getY());
      rangeArrows.add(path);
    }
    Polygon path;
    path = createArrow(Size.MEDIUM, -Math.PI / 2, a.getX(), a.getY());
    rangeArrows.add(path);

    path = createArrow(Size.MEDIUM, Math.PI / 2, b.getX(), b.getY());
    rangeArrows.add(path);

    // Create extension lines
    extensionLines = new ArrayList();
    if (getSettings().isShowGuides())
    {
      if (getSettings().isShowSourceLine())
      {
        line = createLine(src_a, src_width_a);
        if (line != null)
          extensionLines.add(line);
        line = createLine(src_b, src_width_b);
        if (line != null)
          extensionLines.add(line);
        line = createLine(src_outside_width_a, src_a);
        if (line != null)
          extensionLines.add(line);
        line = createLine(src_outside_width_b, src_b);
        if (line != null)
          extensionLines.add(line);
      }
      line = createLine(a, a_width);
      if (line != null)
        extensionLines.add(line);
      line = createLine(b, b_width);
      if (line != null)
        extensionLines.add(line);

      line = createLine(outside_extent_a, a);
      if (line != null)
        extensionLines.add(line);

      line = createLine(outside_extent_b, b);
      if (line != null)
        extensionLines.add(line);
    }

    // Ratio lines are rebuilt on each layout and drawn only with guides on; they span the target
    // range from bottom to top and end at the x of the target's right guide, which is getExtendX()
    // when extend is on.
    ratioLines = new ArrayList();
    if (getSettings().isShowGuides())
    {
      addRatioLines(b, a, (int)a_width.getX());
    }

    // The superclass layout runs first, so its bounds become the starting box that the loops below
    // only grow.
    super.updateLayout();

    Rectangle2D r0 = getBounds();
    double minX = r0.getX();
    double maxX = r0.getMaxX();
    double minY = r0.getY();
    double maxY = r0.getMaxY();

    // Widens the bounds to cover both ends of every range line and tick mark.
    for (Line2D ll : (List<Line2D>)rangeLines)
    {
      if (minX > ll.getX1())
        minX = ll.getX1();
      if (minX > ll.getX2())
        minX = ll.getX2();
      if (maxX < ll.getX1())
        maxX = ll.getX1();
      if (maxX < ll.getX2())
        maxX = ll.getX2();

      if (minY > ll.getY1())
        minY = ll.getY1();
      if (minY > ll.getY2())
        minY = ll.getY2();
      if (maxY < ll.getY1())
        maxY = ll.getY1();
      if (maxY < ll.getY2())
        maxY = ll.getY2();
    }

    // Widens the bounds to cover both ends of every guide; the list is empty when guides are off.
    for (Line2D ll : (List<Line2D>)extensionLines)
    {
      if (minX > ll.getX1())
        minX = ll.getX1();
      if (minX > ll.getX2())
        minX = ll.getX2();
      if (maxX < ll.getX1())
        maxX = ll.getX1();
      if (maxX < ll.getX2())
        maxX = ll.getX2();

      if (minY > ll.getY1())
        minY = ll.getY1();
      if (minY > ll.getY2())
        minY = ll.getY2();
      if (maxY < ll.getY1())
        maxY = ll.getY1();
      if (maxY < ll.getY2())
        maxY = ll.getY2();
    }

    // The labels grow only the right, top and bottom edges, and the source label counts only when
    // it is drawn.
    if (getSettings().isShowSourceLine())
    {
      if (maxX < topLabel.getMaxX())
        maxX = topLabel.getMaxX();
      if (minY > topLabel.getMinY())
        minY = topLabel.getMinY();
      if (maxY < topLabel.getMaxY())
        maxY = topLabel.getMaxY();
    }

    if (maxX < bottomLabel.getMaxX())
      maxX = bottomLabel.getMaxX();
    if (minY > bottomLabel.getMinY())
      minY = bottomLabel.getMinY();
    if (maxY < bottomLabel.getMaxY())
      maxY = bottomLabel.getMaxY();

    Rectangle2D r1 = createBounds(minX, maxX, minY, maxY);
    setBounds(r1);

    // The offset is minus half the bounds size; a box 200 by 100 gives an offset of (-100, -50).
    double xdiff = -1 * r1.getWidth() / 2.0;
    double ydiff = -1 * r1.getHeight() / 2.0;
    setOffset(xdiff, ydiff);
  }

  @Override
  public RatioSettings getBaseSettings()
  {
    // These three accessors all return the same PriceRangeSettings instance, so a change made
    // through any of them is seen by the others.
    return getSettings();
  }

  @Override
  public ComponentSettings getStyleSettings()
  {
    return getSettings();
  }

  @Override
  public DataBean getSettingsModel()
  {
    return getSettings();
  }
}
