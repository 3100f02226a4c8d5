package com.melsanex.platform.ui.draw.component.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;

import app.chart2.PriceGraph;

import com.melsanex.platform.common.themes.ChartTheme;

/**
 * A marker line of a chart at a time (the bar width marker, the crosshair's time, a user's time
 * marker), drawn across the graphs and labelled on the time axis.
 */
public class Marker extends VerticalGuide
{
  private boolean showOnAxis = true;

  public Marker(String id, Color color, float width, float[] dash)
  {
    super(id, color);
    stroke = dash == null ? new BasicStroke(width) : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
  }

  public String getId() { return getKey(); }

  public void setTime(Long time) { setValue(time == null ? null : Double.valueOf(time.doubleValue())); }

  public boolean isShowOnAxis() { return showOnAxis; }
  public void setShowOnAxis(boolean b) { showOnAxis = b; }

  /** The colours of the marker's label on the time axis, from the graph's theme. */
  public Paint getTextColor(PriceGraph g) { return theme(g).IND_FOREGROUND; }
  public Paint getBackground(PriceGraph g) { return theme(g).IND_BACKGROUND; }

  private static ChartTheme theme(PriceGraph g) { return g == null ? ChartTheme.getTheme() : g.getTheme(); }
}
