/*
 * Holds one depth reading with its time. The row lists are stored as passed, not copied, so later
 * changes to them show through the getters.
 */
package com.melsanex.platform.sdk.common;

import java.util.List;

/** The market depth as it stood at one time. */
public class DOMSnapshot implements DOM
{
  private long time;
  private List<DOMRow> askRows;
  private List<DOMRow> bidRows;

  public DOMSnapshot(long time, List<DOMRow> askRows, List<DOMRow> bidRows)
  {
    this.time = time;
    this.askRows = askRows;
    this.bidRows = bidRows;
  }

  public long getTime() { return time; }
  @Override
  public List<DOMRow> getAskRows() { return askRows; }
  @Override
  public List<DOMRow> getBidRows() { return bidRows; }
}
