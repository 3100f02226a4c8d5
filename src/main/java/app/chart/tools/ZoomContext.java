package app.chart.tools;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.sdk.common.BarSize;

/** ZoomContext defines the zoom settings (start time, bar size and bar width) for a chart */
public class ZoomContext
{
	/**
	 * @param startTime the start time to use
	 * @param barSize the bar size to use
	 * @param barWidth the bar width to use
	 */
	public ZoomContext(long startTime, BarSize barSize, int barWidth)
	{
		this.startTime = startTime;
		this.barSize = barSize;
		this.barWidth = barWidth;
	}

	/**
	 * Leaves the start time at -1, so isUnset() reports true for contexts built this way.
	 */
	public ZoomContext(BarSize barSize, int barWidth)
	{
		this.barSize = barSize;
		this.barWidth = barWidth;
	}
	
	public long getStartTime()
	{
		return startTime;
	}

	public int getBarWidth()
	{
		return barWidth;
	}

	public BarSize getBarSize() 
	{
		return barSize;
	}

	/**
	 * True only when no start time was supplied, since -1 is the field's default.
	 */
	public boolean isUnset()
	{
		return startTime == -1;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ZoomContext() ");
		sb.append(CollectionUtil.formatTime(startTime));
		sb.append(" barWidth: ");
		sb.append(barWidth);
		sb.append(" barSize: ");
		sb.append(barSize);
		return sb.toString();
	}

	/**
	 * -1 marks "no start time"; the two-argument constructor relies on this default.
	 */
	private long startTime = -1;
	private int barWidth;
	private BarSize barSize;
}
