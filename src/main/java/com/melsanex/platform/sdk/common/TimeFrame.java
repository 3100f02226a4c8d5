/*
 * Holds one trading session as start and end offsets from the start of the day plus an on/off
 * flag, with drawing options for the start line, the end line and the fill between them. The
 * offsets are milliseconds, so a 09:30 to 16:00 session is 34,200,000 to 57,600,000. The lines and
 * the fill are shown by default, with width 1, no dash and null colors until set.
 */
package com.melsanex.platform.sdk.common;

import java.awt.Color;

/**
 * A span of the day, as millisecond offsets from the start of the day, used for trading sessions.
 */
public class TimeFrame implements Cloneable
{
  /**
   * No check ties startTime to endTime; the class keeps whatever offsets it is given.
   */
  private long startTime;
  private long endTime;
  private boolean enabled;
  // How the session start and end lines and the fill between them are drawn
  private float startWidth = 1f, endWidth = 1f;
  private float[] startDash, endDash;
  private Color startColor, endColor, fillColor;
  private boolean showStart = true, showEnd = true, showFill = true;

  /**
   * The drawing options are not parameters here; they are set through the setters after
   * construction.
   */
  public TimeFrame(long startTime, long endTime, boolean enabled)
  {
    this.startTime = startTime;
    this.endTime = endTime;
    this.enabled = enabled;
  }

  public long getStartTime() { return startTime; }
  public void setStartTime(long startTime) { this.startTime = startTime; }
  public long getEndTime() { return endTime; }
  public void setEndTime(long endTime) { this.endTime = endTime; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  public float getStartWidth() { return startWidth; }
  public void setStartWidth(float startWidth) { this.startWidth = startWidth; }
  public float[] getStartDash() { return startDash; }
  public void setStartDash(float[] startDash) { this.startDash = startDash; }
  public Color getStartColor() { return startColor; }
  public void setStartColor(Color startColor) { this.startColor = startColor; }
  public boolean isShowStart() { return showStart; }
  public void setShowStart(boolean showStart) { this.showStart = showStart; }
  public float getEndWidth() { return endWidth; }
  public void setEndWidth(float endWidth) { this.endWidth = endWidth; }
  public float[] getEndDash() { return endDash; }
  public void setEndDash(float[] endDash) { this.endDash = endDash; }
  public Color getEndColor() { return endColor; }
  public void setEndColor(Color endColor) { this.endColor = endColor; }
  public boolean isShowEnd() { return showEnd; }
  public void setShowEnd(boolean showEnd) { this.showEnd = showEnd; }
  public boolean isShowFill() { return showFill; }
  public void setShowFill(boolean showFill) { this.showFill = showFill; }
  public Color getFillColor() { return fillColor; }
  public void setFillColor(Color fillColor) { this.fillColor = fillColor; }

  @Override
  public TimeFrame clone()
  {
    // Shallow copy: the start and end dash arrays and the colors are shared with the original,
    // while the offsets, widths and flags are copied.
    try { return (TimeFrame)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
