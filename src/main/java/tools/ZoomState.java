package tools;

import com.melsanex.platform.sdk.common.BarSize;

/**
 * A chart view kept before a zoom, to go back to: the bar size and width, and the end time of
 * the bars shown, unless the view was at the latest bar (then zooming out returns to the live edge).
 */
public class ZoomState
{
  private final Long endTime;
  private final BarSize barSize;
  private final int barWidth;

  /** A view at the latest bar. */
  public ZoomState(BarSize barSize, int barWidth) { this(null, barSize, barWidth); }

  public ZoomState(long endTime, BarSize barSize, int barWidth) { this(Long.valueOf(endTime), barSize, barWidth); }

  private ZoomState(Long endTime, BarSize barSize, int barWidth)
  {
    this.endTime = endTime;
    this.barSize = barSize;
    this.barWidth = barWidth;
  }

  public boolean isLatest() { return endTime == null; }
  public long getEndTime() { return endTime == null ? 0 : endTime; }
  public BarSize getBarSize() { return barSize; }
  public int getBarWidth() { return barWidth; }
}
