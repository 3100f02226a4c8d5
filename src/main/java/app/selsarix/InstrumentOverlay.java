/*
 * Draws a second instrument's bars over a chart, as a line, a filled or gradient line, or bar
 * shapes, on its own vertical scale held in a PriceOverlay. recalcRange looks up the overlay
 * instrument's bar at the time of each visible host bar, stores the matches in values and sets the
 * scale range. rebuildPaths turns values into pixel points, line and fill paths or BarFigure
 * shapes, and paintFigure draws them. Live ticker property changes update named price labels on
 * the scale, while updateLastValue and getDirtyRect refresh only the newest point. In
 * percent-change mode values are placed on the main panel's scale instead, and the updating and
 * painting flags block re-entry into path building and painting.
 */
package app.selsarix;

import app.config.OverlaySettings;

import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.databean.Bar;
import app.chart2.PriceGraph;
import app.geometry.GeometryUtils;
import app.ui.fonts.UIUtil;
import app.ui.settings.OverlaySettingsDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.AppFonts;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.PriceBar;
import com.melsanex.platform.ui.draw.component.graph.PriceComponent;
import com.melsanex.platform.ui.draw.component.graph.GraphPane;
import com.melsanex.platform.ui.draw.component.graph.PriceOverlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ContextMenu;

public class InstrumentOverlay extends FigureBase {

	/**
	 * Own vertical scale and price labels for the overlay; destroy sets it to null, which is why
	 * tickerListener checks it before use.
	 */
	private PriceOverlay priceGraph;
	/**
	 * Overlay bars matched by time to the visible host bars, one entry per visible index, with
	 * null where the overlay instrument has no bar at that time.
	 */
	private List<Bar> values = new ArrayList<>();
	/**
	 * Built by rebuildPaths and getDirtyRect; linePath stays null for non-line bar types or when
	 * no point was plotted.
	 */
	private Path2D linePath, fillPath;
	/**
	 * Pixel span of the gradient fill: fillTop is the smallest y reached by the line (its highest
	 * point on screen) and fillBottom is the chart's bottom edge.
	 */
	private int fillTop, fillBottom;
	/**
	 * One figure per entry of values for non-line bar types; null entries are kept so a list index
	 * still matches a bar slot in findShapeAt.
	 */
	private List<BarFigure> shapes = null;
	private LiveTicker ticker;
	private BarFigure hoveredShape;
	/**
	 * autoScaled lets the first valid recalcRange set the range even when the graph is not
	 * auto-scaling; updating blocks re-entry into rebuildPaths and makes getDirtyRect return null;
	 * painting blocks re-entry into paintFigure.
	 */
	private boolean autoScaled = false, updating = false, painting = false;
	/**
	 * Symbol text drawn just right of the last plotted point when the settings ask for a label.
	 */
	private TextBox label;

	public InstrumentOverlay(Graph graph) {
		this(new OverlaySettings(), graph);
	}

	/**
	 * priceGraph must be set up before updateTickerLabels runs, because that method registers the
	 * ticker values on it. The starting range of 0 to 100 ticks (0 to 1 for a 0.01 tick) holds
	 * only until recalcRange sets a range from real data.
	 */
	public InstrumentOverlay(OverlaySettings settings, Graph graph) {
		super(settings, graph);
		priceGraph = new PriceOverlay(settings.getInstrument());
		priceGraph.setSettings(graph.getSettings3());
		priceGraph.setScaleValue(AppSettings.getDefaultScale());
		priceGraph.setLabelPosition(AppSettings.getDefaultLabelSpacing());
		priceGraph.setInverted(settings.isInverted());
		priceGraph.setLineWidth(settings.isSingleValue() ? 2 : 1);
		updateTickerLabels();
		MWInstrument inst = settings.getInstrument();
		String text = inst == null ? "" : inst.getSymbolDisplay();
		label = new TextBox(text, AppFonts.headingBoldFont13());
		label.setWidth(200);
		if (inst != null) priceGraph.setRange(0, inst.getMinTick()*100);
	}

	@Override
	public void populateContextMenu(ContextMenu menu, Point pt) {
		addMenuItem(menu, getText("LBL_EDIT"), (e) -> new OverlaySettingsDialog(getGraph(), getSettings(), false).show());
		addActionItem(menu, Action.DELETE);
		addActionItem(menu, Action.HIDE_FIGURE);
	}
	
	@Override
	public void showSettingsDialog(Point pt) {
		OverlaySettingsDialog dlg = new OverlaySettingsDialog(getGraph(), getSettings(), false);
		dlg.show();
	}

	/**
	 * A positive bar offset is used directly as the draw order; zero or a negative offset falls
	 * back to the base order.
	 */
	@Override
	public int getDrawOrder() {
		int offset = getSettings().getBarOffset();
		if (offset > 0) return offset;
		return super.getDrawOrder();
	}

	@Override
	public Color getLineColor() {
		Color color = getSettings().getColor();
		if (color == null) color = getTheme().INSTRUMENT_LINE;
		return color;
	}

	@Override
	public String getTypeName() {
		return getText("LBL_INSTRUMENT_OVERLAY");
	}

	@Override
	public String getDescription() {
		return toString();
	}

	@Override
	public boolean isSingleBarType() {
		return true;
	}
	
	@Override
	public boolean isSelectable() {
		return getSettings().isVisible();
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public FxCursor getHandleAt(Point p) {
		return null;
	}

	@Override
	public List<MWInstrument> getInstruments() {
		return CollectionUtil.toList(getInstrument());
	}

	@Override
	public MWInstrument getInstrument() {
		return getSettings().getInstrument();
	}

	@Override
	public boolean isDraggable() {
		return true;
	}

	/**
	 * Shifts the overlay's price range by the vertical drag and, unless pinned, its bar offset by
	 * the horizontal drag in whole bars. Example: a 20 px drag with a pixel scale of 0.5 adds 10
	 * to both the min and max pixel ends before converting back to prices; an inverted scale
	 * subtracts instead. Horizontally, floor(25 / 10) moves the offset by +2, while floor(-5 / 10)
	 * gives -1. Setting dirty to false makes the next paintFigure call prepareDraw.
	 */
	@Override
	public void onDrag() {
		OverlaySettings settings = getSettings();
		ChartSettings chartSettings = getGraph() == null ? null : getGraph().getSettings3();
		if (settings == null || chartSettings == null) return;
		Rectangle2D rect = getBounds();
		double y = dragPoint.getY() - rect.getY();
		double scale = priceGraph.getPixelScale();
		double diff = y * scale;
		if (settings.isInverted()) diff *= -1.0;
		double min = priceGraph.toValue(priceGraph.getMinValue()+diff);
		double max = priceGraph.toValue(priceGraph.getMaxValue()+diff);
		priceGraph.setRange(min, max);
		if (!settings.isPinned()) {
			double diffX = dragPoint.getX() - rect.getX();
			int barOffset = (int) Math.floor(diffX / chartSettings.getBarWidth());
			if (barOffset != 0) {
				settings.setBarOffset(settings.getBarOffset() + barOffset);
			}
		}
		dirty = false;
	}

	@Override
	protected void paintDrag(Graphics2D g, Point2D pt) { 
		OverlaySettings settings = getSettings();
		ChartSettings chartSettings = getGraph() == null ? null : getGraph().getSettings3();
		if (settings == null || chartSettings == null) return;

		Rectangle2D rect = getBounds();
		double diffY = pt.getY() - rect.getY();
		double diffX = 0;
		if (!getSettings().isPinned()) {
			diffX = Math.floor((pt.getX() - rect.getX()) / chartSettings.getBarWidth()) * chartSettings.getBarWidth();
		}
		g.translate(diffX, diffY);
		drawContent(g);
		g.translate(-diffX, -diffY);
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		if (ticker != null) {
			ticker.removePropertyChangeListener(tickerListener);
		}
		if (getGraph() != null) {
			getGraph().removeSubPanel(priceGraph);
		}
		if (priceGraph != null) priceGraph.dispose();
		priceGraph = null;
		values = null;
		shapes = null;
		ticker = null;
	}

	@Override
	public void reloadData() {
		super.reloadData();
		updateGraphMode();
		recalcRange();
		rebuildPaths();
	}
	
	@Override
	public void onInstrumentChanged() {
		super.onInstrumentChanged();
		updateGraphMode();
		MWInstrument inst = getSettings().getInstrument();
		label.setText(inst == null ? "" : inst.getSymbolDisplay());
		label.setWidth(200);
	}

	@Override
	public void onBarSizeChange(BarSize oldBarSize, BarSize newBarSize) {
		updateGraphMode();
	}
	
	@Override
	public void onAttach() {
		super.onAttach();
		getGraph().removeSubPanel(priceGraph);
	}

	@Override
	public boolean handleClick(Point2D pt) {
		if (hoveredShape == null) return false;
		clearHover();
		return true;
	}
	
	/**
	 * Repaints only the affected shape bounds; the old shape is unhighlighted before the new one
	 * is highlighted, and hovering the same shape again does nothing.
	 */
	public void updateHover(Point pt) {
		BarFigure shape = findShapeAt(pt.x, pt.y);
		if (shape == null) { clearHover(); return; }
		if (shape == hoveredShape) return;
		clearHover();
		hoveredShape = shape;
		hoveredShape.setHighlighted(true);
		getGraph().repaint(hoveredShape.getBounds());
	}
	
	private void clearHover() {
		if (hoveredShape == null) return;
		hoveredShape.setHighlighted(false);
		getGraph().repaint(hoveredShape.getBounds());
		hoveredShape = null;
	}

	/**
	 * Does nothing without an instrument. The listener is taken off the previous ticker first so
	 * its updates no longer reach this scale. The five value names registered here are the
	 * property names tickerListener looks up with hasValue.
	 */
	private void updateTickerLabels() {
		MWInstrument inst = getSettings().getInstrument();
		if (inst == null) return;
		if (ticker != null) {
			ticker.removePropertyChangeListener(tickerListener);
		}
		priceGraph.setInstrument(inst);
		ticker = LiveTicker.get(inst);
		ticker.addPropertyChangeListener(tickerListener);
		priceGraph.addValue("high", ticker.getHigh(), Color.BLACK, getIndicatorTheme().IND_OUTLINE, getIndicatorTheme().IND_HIGH_PRICE_BG, null);
		priceGraph.addValue("low", ticker.getLow(), Color.BLACK, getIndicatorTheme().IND_OUTLINE, getIndicatorTheme().IND_LOW_PRICE_BG, null);
		priceGraph.addValue("askPrice", ticker.getAskPrice(), Color.BLACK, getIndicatorTheme().IND_OUTLINE, getIndicatorTheme().IND_ASK_PRICE_BG, null);
		priceGraph.addValue("bidPrice", ticker.getBidPrice(), Color.BLACK, getIndicatorTheme().IND_OUTLINE, getIndicatorTheme().IND_BID_PRICE_BG, null);
		priceGraph.addValue("lastPrice", ticker.getLastPrice(), Color.BLACK, Color.BLACK, getIndicatorTheme().IND_LAST_VALUE_BG, null);
	}

	/**
	 * Ignores properties that have no registered label, converts the new value to a double and
	 * repaints the whole graph.
	 */
	private PropertyChangeListener tickerListener = (e) -> {
		if (priceGraph == null) return;
		String name = e.getPropertyName();
		if (!priceGraph.hasValue(name)) return;
		double value = CollectionUtil.toDouble(e.getNewValue());
		priceGraph.setValue(name, value);
		getGraph().repaint();
	};
	
	public OverlaySettings getSettings() { return (OverlaySettings)super.getSettingsBase(); }
	/**
	 * The instrument is dereferenced for the label, so unlike onInstrumentChanged this expects a
	 * non-null instrument.
	 */
	public void setInstrument(MWInstrument inst) {
		getSettings().setInstrument(inst);
		updateTickerLabels();
		label.setText(inst.getSymbolDisplay());
		label.setWidth(200);
	}

	@Override
	public PriceComponent getPriceComponent() {
		return priceGraph;
	}
	
	@Override
	public boolean isLocked() {
		return getSettings().isLocked();
	}

	@Override
	public void recalcLayout() {
		updateLastValue();
		getDirtyRect();
	}

	@Override
	protected void paintFigure(Graphics2D g) {
		if (painting) return;
		painting = true;
		try {
			if (!dirty) prepareDraw(g);
			if (getSettings().getBarType() == BarType.NO_BARS) return;
			// The path fields are read once so the fill and the stroke use the same path objects
			// even if they are rebuilt meanwhile.
			final Path2D g2 = linePath;
			final Path2D f2 = fillPath;

			if (g2 == null && shapes == null) return;
			BarType barType = getBarType();
			if (barType.isLine()) {
				if (g2 == null) return;
				Color color = getLineColor();
				if (color == null) color = getIndicatorTheme().PRICE_LINE;
				if (barType == BarType.LINE_FILL) {
					// LINE_FILL uses the line color at alpha 60; LINE_GRADIENT fades from alpha
					// 160 at fillTop down to fully transparent at fillBottom.
					g.setColor(UIUtil.withAlphaScaled(color, 60));
					if (f2 != null) g.fill(f2);
				} else if (barType == BarType.LINE_GRADIENT) {
					g.setPaint(new LinearGradientPaint(0, fillTop, 0, fillBottom, new float[] { 0f, 1f }, new Color[] { UIUtil.withAlphaScaled(color, 160), UIUtil.withAlphaScaled(color, 0) }));
					if (f2 != null) g.fill(f2);
				}
				g.setColor(color);
				if (isSelected()) {
					g.setStroke(getSettings().getThickStroke());
				} else {
					g.setStroke(getSettings().getThinStroke());
				}
				g.draw(g2);
			} else {
				Color color = getLineColor();
				Color fillColor = UIUtil.withAlphaScaled(color, 150);
				// Iterates a copy of shapes; null slots for bars with no data are skipped. The 2
				// pt stroke is set only while active and reset to null after each bar so it does
				// not stay on the figure.
				List<BarFigure> copy = new ArrayList<>(shapes);
				for (BarFigure bar : copy) {
					if (bar == null) continue;
					if (isActive()) {
						bar.setStroke(Strokes.SOLID_LINE_2PT);
					}
					bar.setColor(color);
					bar.setFillColor(fillColor);
					bar.paint(g);
					bar.setStroke(null);
				}
			}

			if (getSettings() != null && getSettings().isShowLabel() && label != null) {
				label.setColor(getLineColor());
				label.paint(g);
			}
		}
		finally {
			painting = false;
		}

	}

	@Override
	public boolean containsPoint(double x, double y) {
		if (super.containsPoint(x, y)) return true;
		if (getSettings().isShowLabel() && label.contains(x, y)) return true;
		if (CollectionUtil.isEmpty(shapes)) return false;
		return findShapeAt(x, y) != null;
	}
	
	/**
	 * Maps x straight to a slot: with a 25 px left margin and 10 px bars, x = 125 gives index 10.
	 * Integer division truncates toward zero, so x = 20 also gives index 0; the shape's own isHit
	 * check then confirms the point.
	 */
	public BarFigure findShapeAt(double x, double y) {
		if (CollectionUtil.isEmpty(shapes)) return null;
		int width = getGraph().getSettings3().getBarWidth();
		int idx = ((int)x - getGraph().getTimeAxis().getLeftMargin()) / width;
		if (idx < 0 || idx >= shapes.size()) return null;
		BarFigure shape = shapes.get(idx);
		if (shape == null) return null;
		if (!shape.isHit(x, y)) return null;
		return shape;
	}
	
	/**
	 * Needs at least two bars. If the last bar is not valid the one before it is used; the overlay
	 * instrument's bar at that time supplies the value for the configured input.
	 */
	public Float getLastValue() {
		List<Bar> series = this.bars;
		if (CollectionUtil.isEmpty(series) || series.size() < 2) return null;
		MWInstrument inst = getSettings().getInstrument();
		SeriesPlayer player = getGraph().getBarSeries();
		Bar b = series.get(series.size()-1);
		if (b == null) return null;
		if (!b.isValid()) b = series.get(series.size()-2);
		if (b == null) return null;
		Bar bar = player.findBarAt(inst, b.getTime());
		if (bar == null) return null;
		return bar.getValue(getSettings().getInput(), getBarData(), getBarType());
	}

	@Override
	public void rebuildPaths() {
		Graph graph = getGraph();
		OverlaySettings settings = getSettings();
		if (CollectionUtil.isEmpty(bars) || graph == null || !graph.isShowing() || graph.isUpdating() || settings == null || isHidden()) return;
		MWInstrument inst = settings.getInstrument();
		if (inst == null) return;
		if (updating) return;
		try {
			updating = true;
			int barWidth = graph.getTimeAxis().getBarWidth();
			int leftMargin = graph.getTimeAxis().getLeftMargin();
			boolean timeBased = graph.getTimeAxis().isTimeBased();
			BarType barType = getBarType();
			boolean pct = (barType == BarType.PERCENT_CHANGE);
			boolean inv = settings.isInverted();
			Enums.BarData bd = getBarData();
			PriceOverlay panel = this.priceGraph;
			// A multi-value overlay follows the main panel's scale mode.
			if (!settings.isSingleValue()) {
				this.priceGraph.setScaleMode(graph.getMainPanel().getScaleMode());
			}
			// Percent change values are plotted against the main panel's scale
			if (pct) panel = (PriceOverlay) graph.getMainPanel();
			List<BarFigure> list = new ArrayList<>();
			// A synchronized list, because getDirtyRect locks on this same list while editing its
			// last point.
			List<Point2D> pts = Collections.synchronizedList(new ArrayList<>());
			Path2D path = null;
			// The fill outline starts at the chart's bottom-left corner, runs along the line and
			// drops back to the bottom at the last x, closing the area under the line.
			Path2D fill = new Path2D.Double();
			Rectangle2D bnds = graph.getChartBounds();
			fill.moveTo(bnds.getMinX(), bnds.getMaxY());
			// Starts at the chart bottom and moves up to the smallest y seen, giving the
			// gradient's top.
			int top = (int)bnds.getMaxY();
			int x = 0;
			int offset = settings.getBarOffset();
			List<Bar> values = this.values;
			for (int i = 0; i < values.size(); i++) {
				Bar bar = values.get(i);
				// For line types a gap is simply skipped so the line joins its neighbours; for bar
				// types a null is stored to keep shape indices aligned with slots.
				if (bar == null) {
					if (!barType.isLine()) list.add(null);
					continue;
				}
				// x follows the bar time on a time based axis, otherwise the bar index
				if (timeBased) {
					x = (int)graph.getXForTime(bar.getTime());
					// The bar offset shifts x in whole bars, e.g. an offset of 3 with 8 px bars
					// adds 24 px.
					if (offset != 0) x += offset * barWidth;
				}
				else x = i * barWidth + leftMargin;
				float value = bar.getValue(settings.getInput(), bd, barType);
				if (pct && inv) value *= -1.0f;
				int y = (int)panel.toPixel(value);
				if (barType.isLine()) {
					if (path == null) {
						path = new Path2D.Double();
						path.moveTo(x, y);
					}
					else path.lineTo(x, y);
					fill.lineTo(x, y);
					if (y < top) top = y;
				}
				else {
					list.add(new PriceBar(graph, bar, barType, settings.getInput(), panel, x, inst));
				}
				// Points are kept for both line and bar types; the last one places the label and
				// getDirtyRect updates it in place.
				pts.add(new Point(x, y));
			}
			fill.lineTo(x, bnds.getMaxY());
			fill.closePath();
			this.fillPath = fill;
			fillTop = top;
			fillBottom = (int)bnds.getMaxY();
			linePath = path;
			setBounds(bnds.getX(), bnds.getY(), bnds.getWidth(), bnds.getHeight());
			if (!CollectionUtil.isEmpty(pts)) {
				Point2D last = pts.get(pts.size()-1);
				// The label sits 7 px right of the last point and is centered vertically on it.
				if (last != null) label.setLocation(last.getX() + 7, last.getY() - label.getHeight()/2.0);
			}
			points = pts;
			shapes = list;
		}
		finally {
			updating = false;
		}
	}
	
	/**
	 * A chart-level percent-change mode overrides the overlay's own bar type.
	 */
	public BarType getBarType() {
		if (getGraph().getSettings3().getBarType() == BarType.PERCENT_CHANGE) return BarType.PERCENT_CHANGE;
		return getSettings().getBarType();
	}

	/**
	 * Like recalcRange, but it leaves shapes and paths alone. In percent mode it replaces values
	 * and stores the overlay's min and max; otherwise values is kept and the scale range is always
	 * reset from the matched overlay bars.
	 */
	public void updateRange() {
		Graph graph = getGraph();
		List<Bar> bars = this.bars;
		if (bars == null || graph == null) return;

		SeriesPlayer player = graph.getBarSeries();
		BarType barType = getBarType();
		boolean pct = (barType == BarType.PERCENT_CHANGE); 
		boolean inv = getSettings().isInverted();
		MWInstrument inst = getSettings().getInstrument();
		Enums.BarData bd = getBarData();
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;
		int firstVisibleIdx = getFirstVisibleIndex();
		int lastVisibleIdx = getLastVisibleIndex();
		double minV = Double.MAX_VALUE, maxV = - Double.MAX_VALUE;

		if (pct) {
			List<Bar> list = new ArrayList<>();
			for (int i = firstVisibleIdx; i <= lastVisibleIdx; i++) {
				Bar pasted = bars.get(i);
				Bar bar = player.findBar(inst, pasted.getTime());
				list.add(bar);
				if (bar != null) {
					double value = bar.getValue(getSettings().getInput(), bd, barType);
					if (inv) value *= -1.0;
					if (value > maxV) maxV = value;
					if (value < minV) minV = value;
				}
			}
			minValue = minV; maxValue = maxV;
			values = list;
		}
		else {
			for (int i = firstVisibleIdx; i <= lastVisibleIdx; i++) {
				Bar pasted = bars.get(i);
				// minValue and maxValue follow the host bars' lows and highs, while minV and maxV
				// follow the overlay instrument's bars.
				double os = pasted.getLow(bd, barType);
				double ol = pasted.getHigh(bd, barType);
				if (minValue > os) minValue = os;
				if (maxValue < ol) maxValue = ol;					
				Bar bar = player.findBar(inst, pasted.getTime());
				if (bar != null) {
					if (barType.isLine()) {
						double value = bar.getValue(getSettings().getInput(), bd, barType);
						if (minV > value) minV = value;
						if (maxV < value) maxV = value;
					}
					else {
						double ol2 = bar.getHigh(bd, barType); 
						double os2 = bar.getLow(bd, barType); 
						if (minV > os2) minV = os2;
						if (maxV < ol2) maxV = ol2;
					}
				}
			}
			priceGraph.setRange(minV, maxV);
		}
	}

	@Override
	protected void recalcRange() {
		List<Bar> bars = this.bars;
		Graph graph = getGraph();
		OverlaySettings settings = getSettings();
		if (bars == null || graph == null || settings == null) return;
		List<Bar> list = new ArrayList<>();

		SeriesPlayer player = graph.getBarSeries();
		MWInstrument inst = settings.getInstrument();
		if (inst == null) return;
		Enums.BarData bd = getBarData();
		BarType barType = getBarType();
		boolean pct = (barType == BarType.PERCENT_CHANGE); 
		boolean inv = settings.isInverted();
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;
		shapes = null;
		linePath = null;
		double minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE;
		int firstVisibleIndex = getFirstVisibleIndex();
		int lastVisibleIndex = getLastVisibleIndex();

		// In percent mode the overlay values go to minValue and maxValue and priceGraph's range is
		// untouched, since those values are drawn on the main panel's scale.
		if (pct) {
			for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
				Bar pasted = bars.get(i);
				Bar bar = player.findBar(inst, pasted.getTime());
				list.add(bar);
				if (bar == null) continue;
				double value = bar.getValue(settings.getInput(), bd, barType);
				if (inv) value *= -1.0;
				if (value > maxV) maxV = value;
				if (value < minV) minV = value;					
			}
			minValue = minV; maxValue = maxV;
		}
		else {
			boolean valid = false;
			for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
				Bar pasted = bars.get(i);
				double os = pasted.getLow(bd, barType);
				double ol = pasted.getHigh(bd, barType);
				if (minValue > os) minValue = os;
				if (maxValue < ol) maxValue = ol;					
				Bar bar = player.findBar(inst, pasted.getTime());
				list.add(bar);
				if (bar != null) {
					valid = true;
					if (barType.isLine()) {
						double value = bar.getValue(settings.getInput(), bd, barType);
						if (minV > value) minV = value;
						if (maxV < value) maxV = value;
					}
					else {
						double ol2 = bar.getHigh(bd, barType); 
						double os2 = bar.getLow(bd, barType); 
						if (minV > os2) minV = os2;
						if (maxV < ol2) maxV = ol2;
					}
				}
			}
			// The range is set only when some overlay bar matched, and only on the first such pass
			// or while the graph auto-scales, so a range set by dragging survives reloads when
			// auto-scale is off.
			if (valid) {
				if (((PriceGraph)getGraph()).isAutoScale() || !autoScaled) {
					priceGraph.setRange(minV, maxV);
					autoScaled = true;
				}
			}
		}
		values = list;
	}
	
	/**
	 * Example: firstIndex 100, lastIndex 150, offset 5 gives start 95 and end 145, raised to 150
	 * because end is never below lastIndex. It is then clipped to the list size and capped at
	 * start plus the chart's maximum bar count, so 40 max bars gives 135.
	 */
	private int getLastVisibleIndex() {
		List<Bar> bars = this.bars;
		Graph graph = getGraph();
		if (bars == null || graph == null) return lastIndex;
		int barOffset = getSettings().getBarOffset();
		int start = firstIndex - barOffset;
		int end = lastIndex - barOffset;
		if (end < lastIndex) end = lastIndex;
		if (end >= bars.size()) end = bars.size()-1;
		
		int numBars = graph.getChart().getMaxBars();
		if (end - start > numBars) end = start + numBars;

		return end;
	}
	
	/**
	 * Shifts the first visible index by the bar offset and clamps at zero, e.g. firstIndex 3 with
	 * offset 5 gives 0.
	 */
	private int getFirstVisibleIndex() {
		List<Bar> bars = this.bars;
		Graph graph = getGraph();
		if (bars == null || graph == null) return firstIndex;
		int barOffset = getSettings().getBarOffset();
		int start = firstIndex - barOffset;
		if (start < 0) start = 0;
		return start;
	}
	
	@Override
	protected void updateLastValue() {
		List<Bar> bars = this.bars;
		OverlaySettings settings = getSettings();
		Graph graph = getGraph();
		if (bars == null || settings == null || graph == null || priceGraph == null) return;
		List<Bar> values = this.values;
		if (CollectionUtil.isEmpty(values)) return;
		MWInstrument inst = settings.getInstrument();
		if (inst == null) return;
		Bar bar = values.get(values.size()-1);
		Enums.BarData bd = getBarData();
		BarType barType = getBarType();
		boolean pct = (barType == BarType.PERCENT_CHANGE); 
		boolean inv = settings.isInverted();
		if (bar == null) {
			Bar pasted = bars.get(getLastVisibleIndex());
			if (pasted == null) return;
			bar = graph.getBarSeries().findBar(inst, pasted.getTime());
			if (bar == null) return;
			values.set(values.size()-1, bar);
		}
		double minV = priceGraph.getMinValue(), maxV = priceGraph.getMaxValue();
		if (barType.isLine()) {
			double value = bar.getValue(settings.getInput(), bd, barType);
			if (pct) {
				if (inv) value *= -1.0;
			}
			if (minV > value) minV = value;
			if (maxV < value) maxV = value;
		}
		else {
			double ol2 = bar.getHigh(bd, barType); 
			double os2 = bar.getLow(bd, barType); 
			if (minV > os2) minV = os2;
			if (maxV < ol2) maxV = ol2;
		}
		if (priceGraph.setRange(minV, maxV)) rebuildPaths();
	}
	
	@Override
	protected Rectangle2D getDirtyRect() {
		List<Bar> values = this.values;
		List<Point2D> points = this.points;
		Graph graph = getGraph();
		OverlaySettings settings = getSettings();
		if (CollectionUtil.isEmpty(values) || CollectionUtil.isEmpty(points) || graph == null || settings == null || graph.isUpdating()) return null;
		int offset = settings.getBarOffset();
		int width = graph.getSettings3().getBarWidth();
		if (updating) return null;
		synchronized(points) {
			Bar bar = values.get(values.size()-1);
			Enums.BarData bd = getBarData();
			BarType barType = getBarType();
			if (bar == null) return null;
			int x = (int)graph.getXForTime(bar.getTime()); 
			if (offset != 0) {
				x += offset * width;
			}
			boolean pct = (barType == BarType.PERCENT_CHANGE); 
			boolean inv = settings.isInverted();
			double value = bar.getValue(settings.getInput(), bd, barType);
			if (pct && inv) value *= -1.0;
			GraphPane pc = priceGraph;
			if (barType == BarType.PERCENT_CHANGE) pc = graph.getMainPanel();
			int y = (int)pc.toPixel(value);
			// The old last point is kept so the repaint bounds cover the previous neighbour, the
			// old position and the new position together.
			Point2D lastPt = points.remove(points.size()-1);
			Point pt = new Point(x, y);
			points.add(pt);

			Rectangle2D shapeBnds = null;
			// For line types the whole line and fill are rebuilt from the updated points; for bar
			// types only the last shape is recalculated.
			linePath = null;
			if (barType.isLine()) {
				Point2D lastPt2 = null;
				if (points.size() > 1) lastPt2 = points.get(points.size()-2);
				if (lastPt != null) shapeBnds = GeometryUtils.boundsOf(lastPt2, lastPt, pt);

				Path2D path = null;
				Path2D fillPath = new Path2D.Double();
				Rectangle2D bnds = graph.getChartBounds();
				fillPath.moveTo(bnds.getMinX(), bnds.getMaxY());
				int fillTop = (int)bnds.getMaxY();
				List<Point2D> pts = new ArrayList<>(points);
				for (Point2D pt2 : pts) {
					if (pt2 == null) continue;
					y = (int)pt2.getY();
					if (path == null) {
						path = new Path2D.Double();
						path.moveTo(pt2.getX(), y);
					}
					else path.lineTo(pt2.getX(), y);
					fillPath.lineTo(pt2.getX(), y);
					if (y < fillTop) fillTop = y;
				}
				fillPath.lineTo(x, bnds.getMaxY());
				fillPath.closePath();
				this.fillPath = fillPath;
				linePath = path;
				this.fillTop = fillTop;
				this.fillBottom = (int)bnds.getMaxY();
			}
			else {
				if (shapes != null) {
					BarFigure shape = shapes.get(shapes.size()-1);
					if (shape != null) {
						shape.recalculate();
						shapeBnds = shape.getBounds();
					}
				}
			}
			if (shapeBnds == null) return null;
			// Pads the shape bounds by 5 px on each side, e.g. a 10x20 box at (100,50) becomes a
			// 20x30 box at (95,45), then adds the label bounds when the label is shown.
			Rectangle2D.Double bounds = new Rectangle2D.Double(shapeBnds.getX()-5, shapeBnds.getY()-5, shapeBnds.getWidth()+10, shapeBnds.getHeight()+10);
			if (settings.isShowLabel() && label != null) {
				Rectangle2D.Double.union(bounds, label.getBounds(), bounds);
			}
			return bounds;
		}
	}
	
	/**
	 * A single-value, non-percent overlay that is compatible with the chart settings gets a 2 px
	 * line and no crosshair panel. In any other case the scale is removed as a sub panel, the line
	 * is 1 px, and the scale becomes the crosshair panel only while active, non-percent and
	 * compatible.
	 */
	public void updateGraphMode() {
		int barType = getBarType() == BarType.PERCENT_CHANGE ? 1 : 0; 
		if (getSettings().isSingleValue() && barType == 0 && isCompatibleWith(getGraph().getSettings3())) {
			getGraph().setCrosshairPanel((PriceComponent)null);
			priceGraph.setLineWidth(2);
		}
		else {
			getGraph().removeSubPanel(priceGraph);
			priceGraph.setLineWidth(1);
			if (isActive() && barType == 0 && isCompatibleWith(getGraph().getSettings3())) {
				getGraph().setCrosshairPanel(priceGraph);
			}
		}
		priceGraph.setInverted(getSettings().isInverted());
		priceGraph.refresh();
	}

	@Override
	public String toString() {
		if (getSettings().getInstrument() == null) return getTypeName();
		if (getBarType().requiresInput()) {
			return getSettings().getInstrument().getSymbolDisplay() + " (" + getSettings().getInput() + ")";
		}
		else {
			return getSettings().getInstrument().getSymbolDisplay();
		}
	}

	@Override
	public void onSelected(boolean flag) {
		super.onSelected(flag);
		if (flag && !getSettings().isSingleValue() && getBarType() != BarType.PERCENT_CHANGE) {
			getGraph().setCrosshairPanel(priceGraph);
			getGraph().getChart().redraw();
		}
	}

	@Override
	public void onFocusChanged(boolean flag) {
		boolean oldVal = isActive();
		super.onFocusChanged(flag);
		if (!flag && oldVal) {
			if (!getSettings().isSingleValue()) getGraph().setCrosshairPanel((PriceComponent)null);
			getGraph().getChart().redraw();
		}
	}

	@Override
	public DataBean getSettingsBase() {
		return getSettings();
	}
}
