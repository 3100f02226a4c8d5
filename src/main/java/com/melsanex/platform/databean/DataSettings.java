package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

/**
 * The data a strategy is tested on: bar size and prices, the time range, whether ticks are made up
 * from bars, and for walk-forward tests the optimize and trade periods (in bars).
 */
public class DataSettings
{
  public DataSettings(BarSize barSize, BarData barData, ReplayData sourceData, long startDate, long endDate)
  {
    this.barSize = barSize; this.barData = barData; this.sourceData = sourceData; this.startDate = startDate; this.endDate = endDate;
  }

  public BarSize getBarSize() { return barSize; }
  public BarData getBarData() { return barData; }
  public ReplayData getSourceData() { return sourceData; }
  public long getStartDate() { return startDate; }
  public long getEndDate() { return endDate; }
  public boolean isRTHData() { return rthData; }
  public void setRTHData(boolean b) { rthData = b; }
  public boolean isGenerateTicks() { return generateTicks; }
  public void setGenerateTicks(boolean b) { generateTicks = b; }
  public int getOptimizePeriod() { return optimizePeriod; }
  public int getWalkForwardPeriod() { return walkForwardPeriod; }
  public boolean isAnchorOptimizePeriod() { return anchorOptimizePeriod; }

  /** Sets the walk-forward periods: bars optimized on, bars traded with the result, and whether the optimize start stays put. */
  public void setWalkForward(int optimizePeriod, int walkForwardPeriod, boolean anchor)
  {
    this.optimizePeriod = optimizePeriod; this.walkForwardPeriod = walkForwardPeriod; this.anchorOptimizePeriod = anchor;
  }

  private final BarSize barSize;
  private final BarData barData;
  private final ReplayData sourceData;
  private final long startDate, endDate;
  private boolean rthData, generateTicks, anchorOptimizePeriod;
  private int optimizePeriod, walkForwardPeriod;
}
