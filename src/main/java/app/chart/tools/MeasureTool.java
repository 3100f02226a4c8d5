/*
 * Measures between two points on a graph. A temporary MeasureFigure is shown while measuring, and
 * is then replaced on the graph by the figure that getFigure returns. Two gestures are handled:
 * click-then-click through handleClick, which counts clicks in dragX, or press-drag-release
 * through mousePressed (setting mode to STATE_DRAG), mouseDragged and mouseReleased. The start is
 * kept as an Anchor in chart data, so updateFigure recomputes its pixel position on every update.
 * finishFigure and reset both swap the preview for the final figure and clear the shared state.
 */
package app.chart.tools;

import app.geometry.GeometryUtils;
import app.trendline.MeasureFigure;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.geom.Point2D;

public class MeasureTool extends ChartMouseTool {
	/**
	 * Of these constants, only STATE_DRAG is compared against mode in this class.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_FIRST_CLICK = 1;
	public static final int STATE_SECOND_CLICK = 2;
	public static final int STATE_THIRD = 3;
	public static final int STATE_FOURTH = 4;
	public static final int STATE_FIFTH = 5;
	public static final int STATE_DRAG = 6;
	public static final int STATE_SEVENTH = 7;
	public static final int STATE_EIGHTH = 8;

	public MeasureTool(CompositeGraph chart) {
		super(chart);
		defaultCursor = Cursor.RULER_CURSOR;
	}

	@Override
	public void destroy() {
		super.destroy();
		// Drops the preview without moving it onto the graph, unlike reset.
		measureFigure = null;
	}

	@Override
	public void reset() {
		super.reset();
		// A measurement in progress is kept: its preview is hidden and its final figure is added.
		if (measureFigure != null) {
			Graph g = measureFigure.getGraph();
			g.hideFigure(measureFigure);
			g.addFigure(measureFigure.getFigure());
		}
		measureFigure = null;
		dragStart = null;
	}

	@Override
	public void handleClick(Graph graph, Point2D p, javafx.scene.input.MouseEvent e) {
		// dragX counts clicks and restarts at 1 whenever no measurement is running. So the first
		// click starts a measurement and the second one finishes it.
		dragX++;
		if (measureFigure == null) {
			dragX = 1;
		}
		if (measureFigure != null) {
			// While measuring, clicks on a different graph are ignored.
			if (getGraphAt(e) != measureFigure.getGraph()) return;
		}
		if (dragX == 1) {
			// scrolling=true lets mouseMoved keep updating the figure's end.
			scrolling = true;
			startPoint = graph.toDataPoint(p);
			if (measureFigure != null) {
				graph.removeFigure(measureFigure);
			}
			measureFigure = new MeasureFigure(graph, p, p);
			if (e.isAltDown()) {
				measureFigure.setAltDown(true);
			}
			graph.showFigure(measureFigure);
			graph.repaint();
		}
		else {
			// The start is recomputed from the anchor, so it matches the chart's current pixel
			// mapping.
			measureFigure.setStart(startPoint.toPoint2D(graph));
			measureFigure.setEnd(p);
			finishFigure(graph);
			endClick();
		}
	}

	@Override
	protected void mousePressed(final DrawableArea comp, final javafx.scene.input.MouseEvent e) {
		if (!(comp instanceof Graph)) {
			super.mousePressed(comp, e);
			return;
		}
		Graph graph = (Graph)comp;
		Point2D start = eventPoint(e);
		if (snapTarget != null) start = snapTarget.getPoint();
		// A press in the plot area starts a drag measurement. measureFigure is cleared so that the
		// first drag event creates it.
		if (!graph.isOnTimeAxis(start) && !graph.isMainPanelPoint(start)) {
			scrolling = true;
			dragStart = start;
			mode = STATE_DRAG;
			measureFigure = null;
		}
		else {
			super.mousePressed(comp, e);
		}
	}

	@Override
	public void mouseDragged(javafx.scene.input.MouseEvent e) {
		if (mode != STATE_DRAG) {
			super.mouseDragged(e);
			return;
		}
		if (!scrolling) return;

		Graph graph = (Graph)getGraphAt(e);
		Point2D p = eventPoint(e);
		// p stays the raw pointer, while start becomes the possibly snapped moving end.
		Point2D start = eventPoint(e);
		// Any modifier key turns snapping off.
		if (hasModifierKey(e)) clearSnapIndicator();
		else {
			SnapTarget snap = findSnapTarget(e);
			if (snap != null) start = snap.getPoint();
		}
		// The first drag event creates the figure, running from the press point to the current
		// pointer.
		if (measureFigure == null) {
			startPoint = graph.toDataPoint(dragStart);
			measureFigure = new MeasureFigure(graph, dragStart, start);
			if (e.isAltDown()) {
				measureFigure.setAltDown(true);
			}
			graph.showFigure(measureFigure);
			graph.repaint();
		}
		else {
			Point2D start2 = startPoint.toPoint2D(graph);
			Point2D end = measureFigure.getEnd();
			// Lock to angle steps
			if (e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) {
				// The angle from the fixed start to the pointer is rounded with ANGLE_STEPS, and
				// the end is rotated about the start by the difference.
				double angle = GeometryUtils.angle(start2, start);
				double stepAngle = CollectionUtil.roundToStep(angle, ANGLE_STEPS);
				double rotation = stepAngle - angle;
				start = GeometryUtils.rotatePoint(start, start2, rotation);
			}
			else if ((e.isControlDown() || e.isMetaDown()) && !e.isShiftDown()) {
				// Ctrl/Meta keeps the end on the line through the start and the current end. Up to
				// |slope| 1, y is computed from x. Above that, x is solved from the pointer's y:
				// for a start at (0,0) and slope 2, pointer y 100 gives x 50. Above 50, the line
				// is treated as vertical.
				double slope = GeometryUtils.slopeOf(start2, end);
				double yintercept = start2.getY() - slope * start2.getX();
				double x = start.getX(), y = slope * x + yintercept;
				if (slope > 50.0 || slope < -50.0) {
					y = p.getY();
					x = start2.getX();
				}
				else if (slope > 1 || slope < -1) {
					y = p.getY();
					x = (y - yintercept) / slope;
				}
				start = pointAt(x, y);
			}

			updateFigure(start);
		}
	}

	@Override
	public void mouseReleased(javafx.scene.input.MouseEvent e) {
		if (mode == STATE_DRAG) {
			// If no drag event came, measureFigure is null and finishFigure returns at once.
			finishFigure(measureFigure == null ? null : measureFigure.getGraph());
			endClick();
		}
		else {
			super.mouseReleased(e);
		}
	}

	@Override
	public void mouseMoved(javafx.scene.input.MouseEvent e) {
		super.mouseMoved(e);
		// The end only follows the pointer while a measurement runs.
		if (!scrolling) return;
		if (measureFigure != null) {
			if (getGraphAt(e) != measureFigure.getGraph()) return;
		}
		Point2D p = eventPoint(e);
		if (hasModifierKey(e)) clearSnapIndicator();
		else {
			SnapTarget snap = findSnapTarget(e);
			if (snap != null) p = snap.getPoint();
		}
		updateFigure(p);
	}

	private void updateFigure(Point2D end) {
		if (measureFigure == null) return;
		Graph graph = measureFigure.getGraph();
		// The start is recomputed from the anchor on every update.
		measureFigure.setStart(startPoint.toPoint2D(graph));
		measureFigure.setEnd(end);
		measureFigure.refreshMeasure();
		graph.repaint();
	}

	private void finishFigure(DrawableArea graph) {
		if (measureFigure == null) return;
		// Swaps the preview for the permanent figure.
		graph.hideFigure(measureFigure);
		graph.addFigure(measureFigure.getFigure());
		measureFigure = null;
		clearSnapIndicator();
		scrolling = false;
		startPoint = null;
		// Resetting dragX to 0 makes the next handleClick start a new measurement.
		dragX = 0;
	}

	/**
	 * The preview while measuring; null when no measurement is running.
	 */
	private MeasureFigure measureFigure = null;
	/** Where the measurement started, as a chart point (it follows the chart as it moves). */
	private com.melsanex.platform.ui.draw.Anchor startPoint = null;
}
