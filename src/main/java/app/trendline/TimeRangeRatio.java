/*
 * Draws a chart tool that measures a source time range and a target time range side by side, each
 * with a bracket line, end markers, arrowheads and a label giving its bar count and time span. It
 * can also draw guide lines up to a set height and ratio lines placed at fractions of the target's
 * width. initComponents builds the anchors, handles and labels from the settings. onPointMoved
 * clamps and snaps a dragged point, keeps the two ranges equally wide, and then calls
 * updateLayout. updateLayout rebuilds the line, arrow and label lists and the bounds, which
 * paintContent, containsPoint and the value-range queries then read, so it must run before
 * painting.
 */
package app.trendline;

import com.melsanex.common.Enums.Text;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.ResizePoint.PointType;
import com.melsanex.platform.ui.draw.ResizePoint.ResizeType;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.RatioLevel;
import com.melsanex.platform.ui.draw.component.BarRangeComponent;
import com.melsanex.platform.ui.draw.component.RatioComponent;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import app.anchors.AnchorPoint2;
import app.config.ComponentSettings;
import app.config.RatioSettings;
import app.config.TimeRangeSettings;
import app.editor.ComponentEditor;
import app.editor.TimeRangeEditor;
import app.geometry.GeometryUtils;
import com.melsanex.platform.databean.DataBean;
import app.ui.fonts.UIUtil;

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

public class TimeRangeRatio extends RatioComponent implements BarRangeComponent {

    // anchor points of the source and target ranges
    private AnchorPoint2 srcStart, start;
    private AnchorPoint2 srcEnd, end;

    /**
     * Dragging a center handle moves its whole range without changing its width; the GENERIC type
     * lets it move in any direction.
     */
    private ResizePoint srcCenterHandle, centerHandle;
    /**
     * Top handles move only north-south and set the source guide height, measured upward from the
     * range's anchors.
     */
    private ResizePoint srcStartTopHandle, srcEndTopHandle;
    /**
     * Target-range top handles, which set the target guide height in the same way.
     */
    private ResizePoint startTopHandle, endTopHandle;

    // generated paths
    private List<Line2D> bracketLines, leaderLines;
    /**
     * Geometry below is rebuilt on every updateLayout and then read by paint and hit-testing.
     */
    private List<Polygon> arrowHeads;

    /**
     * Label text starts empty and is filled with the bar count and time span on each layout pass.
     */
    private TextBox srcLabel, label;

    public TimeRangeRatio(DrawableArea area) {
        // The area must be a Graph for this cast. The default places a source range 0..100 px wide
        // at y=20 and a target range 75..175 px at y=150, both 100 px wide. The pixel points are
        // converted to data points so they stay tied to the chart when it scrolls.
        this((Graph) area, new Point2D.Double(0, 20), new Point2D.Double(100, 20), new Point2D.Double(75, 150), new Point2D.Double(175, 150), false);
    }

    public TimeRangeRatio(TimeRangeSettings settings, Graph graph) {
        // Rebuilds the tool from stored settings, whose anchors are already in data coordinates.
        super(settings, graph, Feature.TIME_RANGE);
    }

    public TimeRangeRatio(Graph g, Point2D srcStart, Point2D srcEnd, Point2D start, Point2D end, boolean extended) {
        // Converts each pixel point to a data point through the graph before storing it, so the
        // settings hold chart positions rather than screen pixels.
        super(new TimeRangeSettings(g.toDataPoint(srcStart), g.toDataPoint(srcEnd), g.toDataPoint(start), g.toDataPoint(end), extended), g, Feature.TIME_RANGE);
    }

    /**
     * Called when this component is destroyed.  Cleanup anything
     * that was created here.
     */
    @Override
    public synchronized void destroy() {
        // The parent is torn down first, then every reference is dropped so the painted geometry
        // and handles can be collected.
        super.destroy();
        arrowHeads = null;
        end = null;
        endTopHandle = null;
        leaderLines = null;
        bracketLines = null;
        centerHandle = null;
        if (label != null) label.destroy();
        label = null;
        srcEnd = null;
        srcEndTopHandle	 = null;
        srcCenterHandle	= null;
        srcLabel = null;
        srcStart = null;
        srcStartTopHandle = null;
        start = null;
        startTopHandle = null;
    }

    /**
     * Return an instance of a component editor.
     */
    @Override
    public ComponentEditor createEditor() { 
        return new TimeRangeEditor(this);
    }

    /**
     * A background stored in the settings wins; with none set, the theme's range background is
     * used for both labels.
     */
    @Override
    public Color getBackgroundColor() {
        Color c = getSettings().getBackground();
        if (c == null) return getTheme().RANGE_BG;
        return c;
    }

    /** Return the name of this model object for display */
    @Override
    public String getTypeName() { 
        // Looks up the localized display name; the empty argument array means the text has no
        // placeholders.
        return getString("CMP_TIME_RANGE", new Object[0]);
    }

    /**
     * Creates the anchor points, resize points and labels from the
     * settings and registers them with this component.
     */
    @Override
    protected void initComponents() {
        // important points
        srcStart = new AnchorPoint2(this, getSettings().getAnchor(Coordinate.SRC_START));
        // All four anchors snap to a bar and are bottom-aligned, so range ends land on bar
        // centers.
        srcStart.setSnapToBar(true);
        srcStart.setAlign(Align.BOTTOM); 

        srcEnd = new AnchorPoint2(this, getSettings().getAnchor(Coordinate.SRC_END));
        srcEnd.setSnapToBar(true);
        srcEnd.setAlign(Align.BOTTOM); 

        start = new AnchorPoint2(this, getSettings().getAnchor(Coordinate.START));
        start.setSnapToBar(true);
        start.setAlign(Align.BOTTOM); 

        end = new AnchorPoint2(this, getSettings().getAnchor(Coordinate.END));
        end.setSnapToBar(true);
        end.setAlign(Align.BOTTOM); 

        // resize handles
        srcCenterHandle = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
        centerHandle = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
        srcStartTopHandle = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);
        srcEndTopHandle = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);
        startTopHandle = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);
        endTopHandle = new ResizePoint(ResizeType.NORTH_SOUTH, this, PointType.YELLOW);

        linkPoints();

        // Registering every point lets the parent dispatch drags to onPointMoved and draw the
        // handles.
        addPoint(srcStart);
        addPoint(start);
        addPoint(srcEnd);
        addPoint(end);
        addPoint(srcCenterHandle);
        addPoint(centerHandle);
        addPoint(srcStartTopHandle);
        addPoint(srcEndTopHandle);
        addPoint(startTopHandle);
        addPoint(endTopHandle);

        // Both labels share the same small font and insets and center their text horizontally;
        // their text and position are set later by updateLayout.
        srcLabel = new TextBox("", AppFonts.microFont11(), new Insets(1, 3, 1, 2), true);
        addLabel(srcLabel);
        srcLabel.setTextAlign(Text.Align.HCENTER);

        label = new TextBox("", AppFonts.microFont11(), new Insets(1, 3, 1, 2), true);
        addLabel(label);
        label.setTextAlign(Text.Align.HCENTER);
    }

    /**
     * The labels are separate from the registered points, so they must be shown and hidden
     * alongside the parent's own state.
     */
    @Override
    protected void setVisibleState(boolean b) {
        super.setVisibleState(b);
        label.setVisible(b);
        srcLabel.setVisible(b);
    }  

    @Override
    public void populateContextMenu(ContextMenu menu, Point p) {
        // When the parent handles the click itself (for example on one of its own elements), no
        // items are added here.
        if (handleContextMenu(menu, p)) return;

        addDefaultItems(menu);
        addAction(menu, Action.SHOW_INFO);
        addAction(menu, Action.EXTEND);

        Menu m = addSubMenu(menu, "LBL_PREFERENCES");
        addSubMenuAction(m, Action.SHOW_GUIDES);
        addSubMenuAction(m, Action.SHOW_SOURCE_LINE);

        // The ratio submenu, with its settings, presets and toggles, is only offered when ratios
        // are enabled.
        if (FeatureFlags.isRatiosAvailable()) { 
            m = addSubMenu(menu, "LBL_RATIOS");
            addMenuItem(m, "RATIO_SETTINGS", event -> showRatioSettings());
            addPresetItems(m);
            addSeparator(m.getItems());
            addRatioItems(m);
            addSubMenuAction(m, Action.SHOW_LABELS);
            addSubMenuAction(m, Action.SHOW_RATIO_FILL);
            addSubMenuAction(m, Action.SHOW_RATIOS);
            addSubMenuAction(m, Action.SHOW_EXT_RATIOS);
            addSubMenuAction(m, Action.RATIO_START_ORIGIN);
        }
        // Parent items are appended after this component's own items.
        super.populateContextMenu(menu, p);
    }

    /**
     * Lowest data value to show on the value axis, or Double.MAX_VALUE when the tool lies wholly
     * outside the visible bars.
     */
    @Override
    public double getMinValue() {
        double min = Double.MAX_VALUE;
        long index0 = getFirstIndex();
        long indexf = getLastIndex();
        long srcStartIndex = srcStart.getIndex(getGraph());
        long srcEndIndex = srcEnd.getIndex(getGraph());
        long startIndex = start.getIndex(getGraph());
        long endIndex = end.getIndex(getGraph());

        // With the source hidden, only the target range counts: if the last visible index is
        // before its start, or the first is after its end, the tool adds nothing.
        if (!getSettings().isShowSource()) {
            if (indexf < startIndex) return min;
            if (index0 > endIndex) return min;
        }
        else {
            // With the source shown, the tool is skipped only when the visible bars miss both
            // ranges.
            if ((indexf < srcStartIndex && indexf < startIndex)) return min;
            if ((index0 > srcEndIndex && index0 > endIndex)) return min;
            // The source contributes when the first or last visible index lies strictly inside it,
            // or when the visible span covers the whole range.
            if ((index0 > srcStartIndex && index0 < srcEndIndex) ||
                    (indexf > srcStartIndex && indexf < srcEndIndex) ||
                    (index0 < srcStartIndex && indexf > srcEndIndex)) {

                // The label hangs under the bracket, so its height plus a 4 px gap is converted to
                // value units and subtracted. For example, a 26 px label at 0.5 per pixel lowers
                // the minimum by 15.
                double tmp = srcStart.getValue(getGraph()) - (srcLabel.getHeight()+4) * getGraph().getValueAxis().getValuePerPixel();
                if (tmp < min) min = tmp;
            }
        }
        // The same overlap test is applied to the target range, whose label is reserved for in the
        // same way.
        if ((index0 > startIndex && index0 < endIndex) ||
                (indexf > startIndex && indexf < endIndex) ||
                (index0 < startIndex && indexf > endIndex)) { 

            double tmp = start.getValue(getGraph()) - (label.getHeight()+4) * getGraph().getValueAxis().getValuePerPixel();
            if (tmp < min) min = tmp;
        }
        return min;
    }

    /**
     * Highest data value to show, from the anchors' own values only, since nothing is drawn above
     * them except guides. It starts at Double.MIN_VALUE, the smallest positive double, which is
     * returned when nothing overlaps.
     */
    @Override
    public double getMaxValue() {
        double max = Double.MIN_VALUE;
        long index0 = getFirstIndex();
        long indexf = getLastIndex();
        long srcStartIndex = srcStart.getIndex(getGraph());
        long srcEndIndex = srcEnd.getIndex(getGraph());
        long startIndex = start.getIndex(getGraph());
        long endIndex = end.getIndex(getGraph());

        // Uses the same overlap tests as getMinValue, so both limits agree on when each range
        // counts.
        if (!getSettings().isShowSource()) {
            if (indexf < startIndex) return max;
            if (index0 > endIndex) return max;
        }
        else {
            if ((indexf < srcStartIndex && indexf < startIndex)) return max;
            if ((index0 > srcEndIndex && index0 > endIndex)) return max;
            if ((index0 > srcStartIndex && index0 < srcEndIndex) ||
                    (indexf > srcStartIndex && indexf < srcEndIndex) ||
                    (index0 < srcStartIndex && indexf > srcEndIndex)) {

                double tmp = srcStart.getValue(getGraph());
                if (tmp > max) max = tmp;
            }
        }
        if ((index0 > startIndex && index0 < endIndex) ||
                (indexf > startIndex && indexf < endIndex) ||
                (index0 < startIndex && indexf > endIndex)) { 

            double tmp = start.getValue(getGraph());
            if (tmp > max) max = tmp;
        }
        return max;
    }

    @Override
    public long getMaxIndex() {
        // An extended tool reports no right-hand index limit, which lets extended ratio lines
        // reach past the target range.
        if (getSettings().isExtended()) return Long.MAX_VALUE;
        return super.getMaxIndex();
    }

    @Override
    public boolean containsPoint(double x, double y) {
        // The cheap bounds test runs first; only points inside the bounds are measured against the
        // lines.
        if (!getBounds().contains(x, y)) {
            return false;
        }
        if (bracketLines != null) {
            for (Line2D s : bracketLines) {
                // A point within 6 px of any bracket or end marker counts as a hit; null entries
                // are skipped.
                if (s != null && GeometryUtils.distanceToLine(x, y, s) < 6) {
                    return true;
                }
            }
        }
        if (leaderLines != null) {
            // Guide and ratio lines are hit-tested the same way as brackets.
            for (Line2D s : leaderLines) {
                if (s != null && GeometryUtils.distanceToLine(x, y, s) < 6) {
                    return true;
                }
            }
        }
        // A hidden source label is still laid out, so its hit test is gated on the source being
        // shown.
        if (srcLabel.contains(x, y) && getSettings().isShowSource()) return true;
        if (label.contains(x, y)) return true;

        return super.containsPoint(x, y);
    }

    @Override
    protected void paintContent(Graphics2D gc) {

        TimeRangeSettings settings = getSettings();
        // Nothing is drawn before settings exist or while the tool is hidden.
        if (settings == null || isHidden()) return;

        gc.setPaint(getLineColor());

        if (settings.isShowGuides()) {
            // Guides use a pen one pixel thinner than the configured stroke, but never below 0.5.
            // A 2 px stroke gives 1 px guides, and a 1 px stroke gives 0.5. The cast requires the
            // configured stroke to be a BasicStroke.
            float width = ((BasicStroke)getSettings().getStroke()).getLineWidth()-1;
            if (width < 0.5) width = 0.5f;
            gc.setStroke(UIUtil.thickenStroke(new BasicStroke(width), highlighted));

            for (Line2D s : leaderLines) {
                gc.draw(s);
            }
        }

        // Guides are drawn before the parent's content, and brackets, arrows and labels after it,
        // so the latter paint on top.
        super.paintContent(gc);

        gc.setPaint(getLineColor());
        gc.setStroke(UIUtil.thickenStroke(getSettings().getStroke(), highlighted));
        for (Line2D s : bracketLines) {
            gc.draw(s);
        }
        for (Polygon p : arrowHeads) {
            gc.fillPolygon(p);
        }

        if (settings.isShowSource()) {
            srcLabel.setBackground(getBackgroundColor());
            // Label text is fixed to black, whatever the background color.
            srcLabel.setTextColor(Color.BLACK);
            srcLabel.draw(gc);
        }
        label.setBackground(getBackgroundColor());
        label.setTextColor(Color.BLACK);
        label.draw(gc);
    }

    @Override
    public boolean isWideEnough() {
        // The parent's check must pass and both target anchors must exist.
        if (!super.isWideEnough() || end == null || start == null) return false;
        // The 15 px pad makes room for the end markers. A target from x=100 to x=130 gives 45,
        // below the 50 px minimum, so it is not wide enough.
        double width = (end.getX() - start.getX()) + 15; //padding for markers at ends
        if (width < getMinWidth()) return false;
        return true;
    } 

    private int getMinWidth() {
        return 50;
    }

    public TimeRangeSettings getSettings() {
        return (TimeRangeSettings)super.getSettingsBase();
    }

    @Override
    public ResizePoint getOppositePoint(ResizePoint p) {
        // Pairs the two ends of each range; center and top handles have no opposite and get null.
        if (p == srcStart) return srcEnd;
        else if (p == srcEnd) return srcStart;
        else if (p == end) return start;
        else if (p == start) return end;
        else return null;
    }

    public void setEndPoint(Anchor a) {
        // Updates both the stored settings and the live anchor so they agree. The layout is not
        // refreshed here.
        getSettings().setAnchor(Coordinate.END, a);
        end.setAnchor(a);
    }


    @Override
    public void onPointMoved(ResizePoint p) {
        super.onPointMoved(p);

        //get min width with snap
        int minWidth = getMinWidth();
        // The 50 px minimum is rounded up to a whole number of bars. With 8 px bars, 50 is not a
        // multiple, so it becomes ceil(6.25)*8 = 56 px. With 10 px bars it stays 50.
        int scaleSize = getGraph().getTimeAxis().getBarWidth();
        if ((minWidth % scaleSize) != 0) {
            minWidth = (int)Math.ceil(minWidth / (double)scaleSize)*scaleSize;
        }

        double x = p.getX();
        // The drag x snaps to the center of the bar under it; between bars the raw x is kept.
        BarFigure bar = getGraph().getBarComponentAt((int)x);
        if (bar != null) x = bar.getCenter();

        if (p == srcStart) {
            // The start is clamped so the source stays at least minWidth wide, and the other end
            // takes the same y so the bracket stays level.
            if (srcEnd.getX() - x < minWidth) x = srcEnd.getX() - minWidth;
            double width = srcEnd.getX() - x;

            srcStart.moveTo(x, srcStart.getY());
            srcEnd.moveTo(srcEnd.getX(), srcStart.getY());

            // Keeps the target as wide as the source by moving the target start. With srcEnd at
            // 200, a drag to 180 and minWidth 56, x becomes 144 and width 56, so a target ending
            // at 400 starts at 344.
            start.moveTo(end.getX() - width, start.getY()); //move target range too to preserve width
        }
        else if (p == srcEnd) {
            // Mirrors the start case: the end is clamped to at least minWidth past the start, and
            // the target end follows.
            if (x - srcStart.getX() < minWidth) x = srcStart.getX() + minWidth;
            double width = x - srcStart.getX();

            srcEnd.moveTo(x, srcEnd.getY());
            srcStart.moveTo(srcStart.getX(), srcEnd.getY());

            end.moveTo(start.getX() + width, end.getY());
        }
        else if (p == start) {
            // Dragging a target end works the same way, but the opposite source end is moved so
            // the source keeps the target's width.
            if (end.getX() - x < minWidth) x = end.getX() - minWidth;
            double width = end.getX() - x;

            start.moveTo(x, start.getY());
            end.moveTo(end.getX(), start.getY());

            srcStart.moveTo(srcEnd.getX() - width, srcStart.getY());
        }
        else if (p == end) {
            if (x - start.getX() < minWidth) x = start.getX() + minWidth;
            double width = x - start.getX();

            end.moveTo(x, end.getY());
            start.moveTo(start.getX(), end.getY());

            srcEnd.moveTo(srcStart.getX() + width, srcEnd.getY());
        }
        else if (p == srcCenterHandle) {
            // The half-width is taken before moving, so the range keeps its width and is centered
            // on the handle at the handle's height.
            double halfWidth = (srcEnd.getX() - srcStart.getX()) / 2.0;
            srcStart.moveTo(srcCenterHandle.getX() - halfWidth, srcCenterHandle.getY());
            srcEnd.moveTo(srcCenterHandle.getX() + halfWidth, srcCenterHandle.getY());
        }
        else if (p == centerHandle) {
            double halfWidth = (end.getX() - start.getX()) / 2.0;
            start.moveTo(centerHandle.getX() - halfWidth, centerHandle.getY());
            end.moveTo(centerHandle.getX() + halfWidth, centerHandle.getY());
        }
        else if (p == srcEndTopHandle || p == srcStartTopHandle) {
            // Guide height is the pixel distance above the anchor, with a floor of 30 px, so
            // dragging a top handle below that height still leaves a 30 px guide. Either top
            // handle sets the one shared height.
            double h = srcStart.getY() - p.getY();
            if (h < 30) h = 30;
            getSettings().setSourceGuideHeight(h);
        }
        else if (p == endTopHandle || p == startTopHandle) {
            double h = start.getY() - p.getY();
            if (h < 30) h = 30;
            getSettings().setGuideHeight(h);
        }
        // Every branch ends by rebuilding the geometry, which also moves the handles to their new
        // derived positions.
        updateLayout();
    }

    @Override 
    protected void updateLayout() {
        // Marks the cached layout and bounds as stale before anything is rebuilt.
        layoutValid = false;
        boundsValid = false;

        // Handles are placed from the anchors: center handles at each range's midpoint, and top
        // handles straight above each end at the guide height.
        srcCenterHandle.moveTo((srcStart.getX() + srcEnd.getX()) / 2, (srcStart.getY() + srcEnd.getY()) / 2);
        centerHandle.moveTo((start.getX() + end.getX()) / 2, (start.getY() + end.getY()) / 2);
        srcStartTopHandle.moveTo(srcStart.getX(), srcStart.getY() - getSettings().getSourceGuideHeight());
        srcEndTopHandle.moveTo(srcEnd.getX(), srcEnd.getY() - getSettings().getSourceGuideHeight());
        startTopHandle.moveTo(start.getX(), start.getY() - getSettings().getGuideHeight());
        endTopHandle.moveTo(end.getX(), end.getY() - getSettings().getGuideHeight());

        // Source guide handles appear only when both guides and the source are shown.
        srcStartTopHandle.setDisplayed(getSettings().isShowGuides() && getSettings().isShowSource());
        srcEndTopHandle.setDisplayed(getSettings().isShowGuides() && getSettings().isShowSource());
        startTopHandle.setDisplayed(getSettings().isShowGuides());
        endTopHandle.setDisplayed(getSettings().isShowGuides());
        srcCenterHandle.setDisplayed(getSettings().isShowSource());
        srcStart.setDisplayed(getSettings().isShowSource());
        srcEnd.setDisplayed(getSettings().isShowSource());

        // get all the required points
        Point2D srcS = srcStart.getPosition();
        Point2D srcE = srcEnd.getPosition();
        Point2D startP = start.getPosition();
        Point2D endP = end.getPosition();
        Point2D srcSTop = srcStartTopHandle.getPosition();
        Point2D srcETop = srcEndTopHandle.getPosition();
        Point2D sTop = startTopHandle.getPosition();
        Point2D eTop = endTopHandle.getPosition();
        // With guides-to-top, the guide top points used below take the y of getTopY instead of the
        // guide height.
        if (getSettings().isGuidesToTop()) {
            srcSTop.setLocation(srcSTop.getX(), getTopY());
            srcETop.setLocation(srcETop.getX(), getTopY());
            sTop.setLocation(sTop.getX(), getTopY());
            eTop.setLocation(eTop.getX(), getTopY());
        }

        //source label
        int bars = (int)(Math.abs(srcEnd.getX() - srcStart.getX()) / getGraph().getTimeAxis().getBarWidth());
        String txt = getString("LBL_BARS", new Object[]{bars}) + "\r\n";
        txt += formatTimeRange(srcStart.getX(), srcEnd.getX());
        srcLabel.setText(txt);
        srcLabel.setMaxWidth(200);
        srcLabel.pack();
        // Centering at handle y plus half the height plus 4 puts the label's top edge 4 px below
        // the bracket. getMinValue reserves room for exactly this.
        srcLabel.setCenter(srcCenterHandle.getX(), srcCenterHandle.getY() + srcLabel.getHeight() / 2 + 4);

        //range label
        bars = (int)(Math.abs(end.getX() - start.getX()) / getGraph().getTimeAxis().getBarWidth());
        txt = getString("LBL_BARS", new Object[]{bars}) + "\r\n";
        txt += formatTimeRange(start.getX(), end.getX());
        label.setText(txt);
        label.setMaxWidth(200);
        label.pack();
        label.setCenter(centerHandle.getX(), centerHandle.getY() + label.getHeight() / 2 + 4);

        // Bracket lines hold each range's horizontal line followed by its vertical end markers;
        // null results are left out.
        bracketLines = new ArrayList<Line2D>();
        Line2D line = null;
        if (getSettings().isShowSource()) {
            line = createLine(srcS, srcE);
            if (line != null) bracketLines.add(line);
        }
        line = createLine(startP, endP);
        if (line != null) bracketLines.add(line);

        // Each end marker runs from h px above to h px below its anchor.
        int h = 10; //extent of end markers in pixels
        if (getSettings().isShowSource()) {
            line = createSegment(srcS.getX(), srcS.getY()-h, srcS.getX(), srcS.getY()+h);
            if (line != null) bracketLines.add(line);
            line = createSegment(srcE.getX(), srcE.getY()-h, srcE.getX(), srcE.getY()+h);
            if (line != null) bracketLines.add(line);
        }
        line = createSegment(startP.getX(), startP.getY()-h, startP.getX(), startP.getY()+h);
        if (line != null) bracketLines.add(line);
        line = createSegment(endP.getX(), endP.getY()-h, endP.getX(), endP.getY()+h);
        if (line != null) bracketLines.add(line);

        //leader lines
        leaderLines = new ArrayList<Line2D>();
        if (getSettings().isShowGuides()) {
            if (getSettings().isShowSource()) {
                line = createSegment(srcS.getX(), srcS.getY(), srcSTop.getX(), srcSTop.getY());
                if (line != null) leaderLines.add(line);
                line = createSegment(srcE.getX(), srcE.getY(), srcETop.getX(), srcETop.getY());
                if (line != null) leaderLines.add(line);
            }
            line = createSegment(startP.getX(), startP.getY(), sTop.getX(), sTop.getY());
            if (line != null) leaderLines.add(line);
            line = createSegment(endP.getX(), endP.getY(), eTop.getX(), eTop.getY());
            if (line != null) leaderLines.add(line);
        }

        //arrows on end of measure lines
        arrowHeads = new ArrayList<Polygon>();
        if (getSettings().isShowSource()) {
            // The start arrow uses angle -π and the end arrow 0, so the two heads face opposite
            // ways along the bracket.
            arrowHeads.add(createArrow(Size.MEDIUM, -Math.PI, srcS.getX(), srcS.getY()));
            arrowHeads.add(createArrow(Size.MEDIUM, 0, srcE.getX(), srcE.getY()));
        }
        arrowHeads.add(createArrow(Size.MEDIUM, -Math.PI, startP.getX(), startP.getY()));
        arrowHeads.add(createArrow(Size.MEDIUM, 0, endP.getX(), endP.getY()));

        //add ratio calc labels
        ratioLabels = new ArrayList<>();
        // Ratio lines need guides on, since they are added to the guide list and share its guide
        // top.
        if (getSettings().isShowRatios() && getSettings().isShowGuides()) { 
            if (getSettings().isRatioStartOrigin()) {
                // The origin is the target start or the target end, and the target width is always
                // measured start-to-end. With start 100 and end 200, ratio 0.5 lands at 150 from
                // the start, or at 250 from the end.
                addRatioLabels(sTop, startP, endP.getX() - startP.getX(), 0, Align.TOP, getSettings().isExtended());
            } else {
                addRatioLabels(eTop, endP, endP.getX() - startP.getX(), 0, Align.TOP, getSettings().isExtended());
            }
        }

        // The parent lays out its own content here, and its bounds are the starting box for the
        // expansion below.
        super.updateLayout();

        // calc bounds by brute force
        Rectangle2D a = getBounds();
        double xmin = a.getX();
        double xmax = a.getMaxX();
        double ymin = a.getY();
        double ymax = a.getMaxY();
        // Bracket lines widen the bounds in both directions.
        for (Line2D s : bracketLines) {
            if (xmin > s.getX1()) xmin = s.getX1();
            if (xmin > s.getX2()) xmin = s.getX2();
            if (xmax < s.getX1()) xmax = s.getX1();
            if (xmax < s.getX2()) xmax = s.getX2();
            if (ymin > s.getY1()) ymin = s.getY1();
            if (ymin > s.getY2()) ymin = s.getY2();
            if (ymax < s.getY1()) ymax = s.getY1();
            if (ymax < s.getY2()) ymax = s.getY2();
        }
        // Guide and ratio lines widen the bounds only vertically.
        for (Line2D s : leaderLines) {
            if (ymin > s.getY1()) ymin = s.getY1();
            if (ymin > s.getY2()) ymin = s.getY2();
            if (ymax < s.getY1()) ymax = s.getY1();
            if (ymax < s.getY2()) ymax = s.getY2();
        }

        // Labels extend the bounds horizontally and vertically, since a centered label may be wider
        // than its range.
        if (getSettings().isShowSource()) {
            if (xmin > srcLabel.getX()) xmin = srcLabel.getX();
            if (xmax < srcLabel.getMaxX()) xmax = srcLabel.getMaxX();
            if (ymin > srcLabel.getMinY()) ymin = srcLabel.getMinY();
            if (ymax < srcLabel.getMaxY()) ymax = srcLabel.getMaxY();
        }
        if (xmin > label.getX()) xmin = label.getX();
        if (xmax < label.getMaxX()) xmax = label.getMaxX();
        if (ymin > label.getMinY()) ymin = label.getMinY();
        if (ymax < label.getMaxY()) ymax = label.getMaxY();

        // The result covers the parent's bounds, all brackets, the guide heights and the visible
        // labels.
        a = createBounds(xmin, xmax, ymin, ymax);
        setBounds(a);

        //make bounds relative to their center
        setBoundsOffset(-1*a.getWidth()/2d, -1*a.getHeight()/2d);
    }

    @Override
    public RatioSettings getSettingsBase() {
        return getSettings();
    }

    @Override
    public ComponentSettings getSettingsData() {
        return getSettings();
    }

    @Override
    public DataBean getSettingsModel() {
        return getSettings();
    }

    /**
     * For each ratio level, a time line at the origin plus width times the ratio, from the guide
     * top's height (moved by dy) down to the origin, labelled with the ratio at the top; levels
     * beyond 1 only when the range is extended.
     */
    private void addRatioLabels(Point2D top, Point2D origin, double width, int dy, Align align, boolean extended)
    {
        for (RatioLevel level : getLevels()) {
            // Levels above 1 are skipped unless the range is extended, so without extension the
            // lines stay between the origin and one full width.
            if (!extended && level.ratio > 1) continue;
            double x = origin.getX() + width * level.ratio;
            // Each ratio line runs from the guide top (shifted by dy) down to the origin's y. It
            // is stored with the guides, so it is painted, hit-tested and bounded like one.
            leaderLines.add(createSegment(x, top.getY() + dy, x, origin.getY()));
            TextBox t = new TextBox(formatRatio(level.ratio), level.getLabelFont());
            t.setAlign(align);
            // The label sits at the line's top and is aligned by the given align; these labels are
            // recreated on every layout pass.
            t.setPosition(new Point2D.Double(x, top.getY() + dy));
            ratioLabels.add(t);
        }
    }
}
