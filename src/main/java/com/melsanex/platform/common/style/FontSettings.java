/*
 * Holds the user's chosen fonts for chart, table and panel parts in static fields, so one choice
 * applies across the whole application. Each part has a getter and setter pair that just reads or
 * writes its field. All fields start as null until a setter runs.
 */
package com.melsanex.platform.common.style;

import java.awt.Font;

/**
 * The fonts the user has chosen for parts of the charts, tables and panels. A null font means the
 * part keeps its built-in font.
 */
public class FontSettings
{
  /**
   * These fields are static and have no synchronization. A font set on one thread has no
   * guaranteed visibility on another, so set and read them on the same thread.
   */
  private static Font birdsEyeFont;
  private static Font chartLabel2Font;
  private static Font chartLabelFont;
  private static Font chartTitleFont;
  private static Font commentFont;
  private static Font domFont;
  private static Font groupFont;
  private static Font histArrowFont;
  private static Font histInfoFont;
  private static Font histLabelFont;
  private static Font indicatorFont;
  private static Font infoLabelFont;
  private static Font legendFont;
  private static Font ratioLabelFont;
  private static Font studyLabelFont;
  private static Font tableCellFont;
  private static Font tableNewsFont;
  private static Font timeAxisFont;
  private static Font timeSalesFont;
  /**
   * tsFont and timeSalesFont are separate fields with separate accessors. Setting one does not
   * change the other.
   */
  private static Font tsFont;
  private static Font verticalAxisFont;
  private static Font watchListFont;

  /**
   * Each getter returns the stored reference, which may be null. Callers must test for null and
   * fall back to their own font before drawing.
   */
  public static Font getBirdsEyeFont() { return birdsEyeFont; }
  /**
   * A setter only stores the value and accepts null to clear a choice. Nothing here notifies a
   * component of the change, so a new font appears only where code reads the getter again.
   */
  public static void setBirdsEyeFont(Font f) { birdsEyeFont = f; }
  public static Font getChartLabel2Font() { return chartLabel2Font; }
  public static void setChartLabel2Font(Font f) { chartLabel2Font = f; }
  public static Font getChartLabelFont() { return chartLabelFont; }
  public static void setChartLabelFont(Font f) { chartLabelFont = f; }
  public static Font getChartTitleFont() { return chartTitleFont; }
  public static void setChartTitleFont(Font f) { chartTitleFont = f; }
  public static Font getCommentFont() { return commentFont; }
  public static void setCommentFont(Font f) { commentFont = f; }
  public static Font getDomFont() { return domFont; }
  public static void setDomFont(Font f) { domFont = f; }
  public static Font getGroupFont() { return groupFont; }
  public static void setGroupFont(Font f) { groupFont = f; }
  public static Font getHistArrowFont() { return histArrowFont; }
  public static void setHistArrowFont(Font f) { histArrowFont = f; }
  public static Font getHistInfoFont() { return histInfoFont; }
  public static void setHistInfoFont(Font f) { histInfoFont = f; }
  public static Font getHistLabelFont() { return histLabelFont; }
  public static void setHistLabelFont(Font f) { histLabelFont = f; }
  public static Font getIndicatorFont() { return indicatorFont; }
  public static void setIndicatorFont(Font f) { indicatorFont = f; }
  public static Font getInfoLabelFont() { return infoLabelFont; }
  public static void setInfoLabelFont(Font f) { infoLabelFont = f; }
  public static Font getLegendFont() { return legendFont; }
  public static void setLegendFont(Font f) { legendFont = f; }
  public static Font getRatioLabelFont() { return ratioLabelFont; }
  public static void setRatioLabelFont(Font f) { ratioLabelFont = f; }
  public static Font getStudyLabelFont() { return studyLabelFont; }
  public static void setStudyLabelFont(Font f) { studyLabelFont = f; }
  public static Font getTableCellFont() { return tableCellFont; }
  public static void setTableCellFont(Font f) { tableCellFont = f; }
  public static Font getTableNewsFont() { return tableNewsFont; }
  public static void setTableNewsFont(Font f) { tableNewsFont = f; }
  public static Font getTimeAxisFont() { return timeAxisFont; }
  public static void setTimeAxisFont(Font f) { timeAxisFont = f; }
  public static Font getTimeSalesFont() { return timeSalesFont; }
  public static void setTimeSalesFont(Font f) { timeSalesFont = f; }
  public static Font getTsFont() { return tsFont; }
  public static void setTsFont(Font f) { tsFont = f; }
  public static Font getVerticalAxisFont() { return verticalAxisFont; }
  public static void setVerticalAxisFont(Font f) { verticalAxisFont = f; }
  public static Font getWatchListFont() { return watchListFont; }
  /**
   * Adding a new part follows the same pattern: one private static field plus a getter and setter,
   * with null kept as the meaning of no choice.
   */
  public static void setWatchListFont(Font f) { watchListFont = f; }
}
