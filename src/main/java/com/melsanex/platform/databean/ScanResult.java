/*
 * Records one pattern match from a scan: the chart definition it ran on, bar size, regular-hours
 * flag, pattern name, score and bar index, stamped with the service clock's time at construction.
 * format turns a named column into display text.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.ServiceHome;

import base.ObservableBean;
import app.config.ChartDefinition;

/**
 * The results of a scan.
 */
public class ScanResult extends ObservableBean
{
  public ScanResult(ChartDefinition analysis, BarSize barSize, boolean rth, String pattern, Enums.PatternScore score, int barIndex) 
  {
    this.analysis=analysis;
    this.score = score;
    // Taken once here, so the value is when the result was built, not when it is displayed.
    this.scanTime = ServiceHome.getCurrentTime();
    this.barSize=barSize;
    this.rth=rth;
    this.pattern=pattern;
    this.barIndex=barIndex;
  }

  @Override
  public String format(String col) 
  { 
    Object value = getProperty(col); 
    // scanTime goes through BarSizeUtil with the app's time format; every other column is the
    // value getProperty returns for that name, turned into text by CollectionUtil.toText.
    if (col.equals("scanTime")) return BarSizeUtil.formatTime(scanTime, AppSettings.getTimeFormat());
    return CollectionUtil.toText(value); 
  }
  
  public String getSymbol() { return analysis.getInstrument().getSymbolDisplay(); }
  public ChartDefinition getAnalysis() { return analysis; }
  public Enums.PatternScore getScore() { return score; }
  public long getScanTime() { return scanTime; }
  public BarSize getBarSize() { return barSize; }
  public boolean isRTH() { return rth; }
  public String getPattern() { return pattern; }
  public int getBarIndex() { return barIndex; }

  private ChartDefinition analysis;
  private Enums.PatternScore score;
  private long scanTime;
  private BarSize barSize;
  private boolean rth=false;
  private String pattern;
  private int barIndex=0;
}
