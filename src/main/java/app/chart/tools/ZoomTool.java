package app.chart.tools;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javafx.scene.input.MouseEvent;
import com.melsanex.platform.databean.Bar;

/*  ZoomTool allows the selection of a time range to be zoomed in on by clicking and dragging.
 *  Once completed, the horizontal range selected will be the area of the chart displayed.
 */
public class ZoomTool extends ChartMouseTool
{
	public ZoomTool(CompositeGraph chart)
	{
		super(chart);
		this.defaultCursor = Cursor.ZOOM_CURSOR;
	}

	@Override
	protected boolean allowsSnap()
	{
		return false;
	}

	@Override
	public void updateCursor()
	{
		super.updateCursor();

		// Non-linear bar sizes cannot be zoomed, so the cursor signals that before a click.
		if(!panel.getBarSize().isLinear())
		{
			setCursor(Cursor.ZOOM_CURSOR_INVALID);
		}
	}

	@Override
	protected void selectAtPoint(DrawableArea area, MouseEvent e)
	{
		//////////////////////////////////////////////////////////////////////////
		//Only linear bar sizes can be zoomed
		//
		if(!panel.getBarSize().isLinear())
		{
			return;
		}

		//  If we are loading we cannot do anything!
		if(panel.isLoading()) return;

		Point point = toPoint(e);
		// Mode 7 routes later drag and release events to the zoom handlers instead of the base
		// tool.
		mode = 7; // zooming
		// Every graph gets a full-height selection so the band spans all panes.
		for(Graph g: panel.getGraphs()) g.startSelection(point.x, 0, 0, area.getHeight());
	}

	/** {@inheritDoc} */
	@Override
	public void onMouseDragged(MouseEvent e)
	{
		if(!active) return;
		final Point2D point = toPoint(e);

		if(mode == 7)
		{
			for(Graph g: panel.getGraphs())
			{
				g.updateSelection(new Rectangle2D.Double(Math.min(point.getX(), dragStart.getX()), 0,
						Math.abs(point.getX() - dragStart.getX()), g.getHeight()));
				g.repaintAll();
			}
		}
		else super.onMouseDragged(e);
	}

	@Override
	public void onMouseReleased(MouseEvent e)
	{
		if(mode == 7)
		{
			applyZoomSelection(e);
			endDrag();
		}
		else super.onMouseReleased(e);
	}

	@Override
	public void onFinish()
	{
		for(Graph g: panel.getGraphs()) g.clearSelection();
		panel.redrawAll();
		active = false;
	}

	/** Apply the results of the zoom selection */
	protected void applyZoomSelection(MouseEvent e)
	{
		double width = 0;
		int x1 = 0, x2 = 0;
		for(Graph g: panel.getGraphs())
		{
			Rectangle2D bounds = g.getSelectionBounds();
			// Without a selection there is nothing to zoom; the remaining graphs keep their
			// selections.
			if(bounds == null) return;
			g.clearSelection();
			// All graphs share the same horizontal band, so the last graph's bounds are used.
			width = bounds.getWidth();
			x1 = (int)bounds.getX();
			x2 = (int)bounds.getMaxX();
		}

		// Ignore selections that are too narrow
		//
		if(width < 20)
		{
			panel.redrawAll();
			return;
		}
		Graph g = panel.getMainGraph();
		long st=0, et=0;
		// Insetting 3 pixels from each edge keeps the partly covered bars at the borders out of
		// the range.
		st = g.getTimeAxis().getTimeAt(x1 + 3);
		et = g.getTimeAxis().getTimeAt(x2 - 3);

		// Ignore the selection if the end time is not after the start time
		//
		if(et <= st)
		{
			panel.redrawAll();
			return;
		}

		Collection bars = panel.getBars();
		int ccount = 0;

		/**
		 * Count the bars that begin at or after the start time and end at or before the end time of the Zoom window
		 */
		for(Iterator iter = new ArrayList(bars).iterator(); iter.hasNext();)
		{
			Bar bar = (Bar)iter.next();
			if(bar.getStartTime() >= st && bar.getEndTime() <= et) ccount++;
		}
		
		// If the selected range ends after the current time, reduce the usable width
		// to leave some padding
		boolean rangeToday = (et > ServiceHome.getCurrentTime());

		int intraDay = BarSizeUtil.getSessionMinutes(panel.getInstrument8(), !panel.isPaused());
		int barsize = panel.getBarSize().getIntervalMinutes();
		// Daily and multi-day sizes are counted as session minutes; 12 hours is capped at the
		// session length.
		if(barsize == 60*12 && barsize > intraDay)
			barsize = intraDay;
		else if(barsize == 60*24)	barsize = intraDay;
		else if(barsize == 60*48)	barsize = intraDay*2;
		else if(barsize == 60*120) barsize = intraDay*5;
		int nmins = ccount*barsize;
		int desBarWith = 6;
		int pixelWidth = panel.getPixelWidth();
		// A range that reaches past the current time uses 80% of the width, leaving room on the
		// right.
		if(rangeToday) pixelWidth = (int)Math.floor(pixelWidth*.8);

		// Integer division happens before rounding: 100 bars of 5 minutes over 600 pixels at 6
		// pixels each gives 500/100 = 5 minutes.
		int desiredMins = Math.round(nmins / (pixelWidth / desBarWith));

		int lowerSize = 1;
		int upperSize = 1;
		
		// Finds the configured sizes just below and just above the target, assuming they are
		// listed in ascending order.
		for(BarSize bsize: AppSettings.getBarSizes())
		{
			if(desiredMins > bsize.getIntervalMinutes())
			{
				lowerSize = bsize.getIntervalMinutes();
				upperSize = bsize.getIntervalMinutes();
				continue;
			}
			else if(desiredMins == bsize.getIntervalMinutes())
			{
				lowerSize = bsize.getIntervalMinutes();
				upperSize = bsize.getIntervalMinutes();
			}
			else upperSize = bsize.getIntervalMinutes();
			break;
		}

		int selectedBarSize = lowerSize;
		int newBars = (int)(nmins / selectedBarSize);
		// When the smaller size would need more than 6 pixels per bar beyond the width, the larger
		// size is used.
		if(newBars * desBarWith > pixelWidth)
		{
			selectedBarSize = upperSize;
			newBars = (int)(nmins / selectedBarSize);
		}
		// An empty result falls back to 100 bars so the width division never divides by zero.
		if(newBars == 0) newBars = 100;

		int barWidth = (int)(pixelWidth / newBars);
		if(barWidth == 0) barWidth = 1;
		panel.zoomTo(st, et, BarSize.getBarSize(BarSizeType.LINEAR, selectedBarSize), barWidth);
	}
}
