package com.melsanex.platform.ui.draw;

/**
 * Where a scrolled-back chart stays: the time of the bar kept at the right edge while new bars
 * come in. A chart without one follows the latest bar.
 */
public class ViewAnchor
{
  private final long time;

  public ViewAnchor(long time) { this.time = time; }

  public long getTime() { return time; }
}
