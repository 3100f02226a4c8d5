/*
 * Shows, in a label, the data under the cursor on a chart, updated from figure-listener callbacks.
 * onDrawn turns the cursor point into a data point. For a ChartComponent it shows only time and
 * value. For a Graph it looks for a bar under the cursor and, if one is found, adds its open,
 * high, low and close, its volume and its range; with no bar it shows date and value alone.
 * onEvent blanks the label for any other event.
 */
package com.melsanex.platform.ui.component;

import app.selsarix.InstrumentOverlay;
import app.window.DialogHelper;

import com.melsanex.platform.ui.draw.ChartComponent;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.DrawItem;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.FigureListener;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.graph.BarFigure;
import com.melsanex.platform.ui.draw.component.graph.ValueFormatter;

import com.melsanex.platform.databean.Bar;

import java.awt.Point;
import java.util.TimeZone;

import javafx.scene.control.Label;

public class CrosshairInfoLabel extends Label implements DialogHelper, FigureListener {

  public CrosshairInfoLabel() {
    getStyleClass().add("clock");
  }

  @Override
  public void onDrawn(DrawableArea src, DrawItem feature, Point loc) {
    if (src instanceof ChartComponent) {
      ChartComponent chart = (ChartComponent)src;
      Anchor mp = chart.toDataPoint(loc);
      if (mp == null) return;
      ValueFormatter fm = chart.getValueFormatter();
      if (fm == null) return;
      setText(BarSizeUtil.formatDateTime(mp.getTime(), chart.getTimeZone()) + ", " + fm.format(mp.getValue()));
      return;
    }
    // Any source that is not a ChartComponent must be a Graph; another DrawableArea type would
    // fail this cast.
    Graph graph = (Graph)src;
    // The graph's main panel is the formatter for the cursor value; instrument.formatValue formats
    // the bar prices below.
    ValueFormatter fm = graph.getMainPanel();
    TimeZone tz = graph.getSettings3().getTimeZone();
    String text = null;
    Anchor mp = graph.toDataPoint(loc);
    if (mp == null) return;
    double y_val = mp.getValueAt(graph);
    BarFigure bar = null;
    String volume = "";
    // The bar is chosen in this order: the drawn feature itself, the shape under the point in an
    // instrument overlay, or else the bar at the cursor's x column.
    if (feature instanceof BarFigure) {
      bar = (BarFigure)feature;
    }
    else if (feature instanceof InstrumentOverlay) {
      bar = ((InstrumentOverlay)feature).findShapeAt(loc.x, loc.y);
    }
    else {
      bar = graph.getBarComponentAt(loc.x);
    }
    if (bar != null) {
      Bar o = bar.getBar();
      MWInstrument instrument = bar.getInstrument();
      // The cursor value is rounded to instrument precision here when a bar is found, and at the
      // graph-instrument rounding below when none is.
      y_val = instrument.round(y_val);
      String date;
      if (o.getBarSize().isIntraday()) {
        date = BarSizeUtil.formatDateTime(o.getStartTime(), tz);
      }
      else {
        date = BarSizeUtil.formatBarDate(o.getStartTime(), instrument, tz);
      }
      
      ChartSettings settings = graph.getSettings3();
      BarData bar_data = settings.getBarData();
      BarType bar_type = settings.getBarType();
      if (bar_type == BarType.NO_BARS) bar_type = BarType.CANDLESTICK; // Override if invalid setting
      // High and low are read through the chart's bar data and bar type settings, the same ones
      // used for open and close.
      float high = o.getHigh(bar_data, bar_type);
      float low = o.getLow(bar_data, bar_type);
      // Use the full Renko range info if it exists when this setting is on
      if ((o.isRenko() && settings.isShowRenkoTails()) || (o.isHRenko() && settings.isShowHRenkoTails())) {
        // A zero range value means none is stored, so the regular high or low is kept.
        if (o.getRangeHigh() != 0) {
          high = o.getRangeHigh();
        }
        if (o.getRangeLow() != 0) {
          low = o.getRangeLow();
        }
      }
      float open = o.getOpen(bar_data, bar_type);
      float close = o.getClose(bar_data, bar_type);
      
      // Normalize HRenko bars
      if (o.isHRenko() && settings.isNormalizeHRenko() && o.isReversal()) {
        // The reversal size is point size times reverse interval, e.g. point size 0.25 and
        // interval 4 give 1.0; a rising bar closing at 100 then gets open 99.
        float size = instrument.round((float)instrument.getPointSize()*o.getBarSize().getReverseInterval());
        if (close > open) {
          open = instrument.round(close-size);
        }
        else {
          open = instrument.round(close+size);
        }
        // Widening high or low keeps the recomputed open inside the shown H to L span.
        if (open < low) low = open;
        if (open > high) high = open;
      }

      text = date+","+fm.format(y_val)+" O:"+instrument.formatValue(open)+" H:"+instrument.formatValue(high)+" L:"+instrument.formatValue(low)+" C:"+instrument.formatValue(close);

      // Volume is left out for index instruments and when it is zero.
      if (!instrument.isIndex() && o.getVolume() > 0) {
        volume = formatVolume(o.getVolume());
        text += " V:"+volume;
      }
      // Range uses the high and low after any Renko or HRenko widening; a zero range prints no R
      // field.
      float range = instrument.round(high-low);
      if (range != 0) {
        // On a percent chart of a cash instrument the range is given in points, e.g. 0.5 with
        // point size 0.25 gives 2 points.
        if (graph.isPercentChart() && instrument.getType() == InstrumentType.CASH) {
          text += " R:"+CollectionUtil.format(range/instrument.getPointSize(), 1);
        }
        else {
          text += " R:"+instrument.formatValue(range);
        }
      }
    }
    else {
      if (graph.getTimeAxis().isDaily()) {
        // Offset the time by 10 hours before formatting the date
        String date = BarSizeUtil.formatDate(mp.getTime()+36000000L, null);
        text = date+", "+fm.format(y_val);
      }
      else {
        y_val = graph.getInstrument3().round(y_val);
        if (graph.getSettings3().getBarSize().isIntraday()) {
          text = BarSizeUtil.formatDateTime(mp.getTime(), graph.getSettings3().getTimeZone())+", "+fm.format(y_val);
        }
        else {
          String date = BarSizeUtil.formatDate(mp.getTime(), null);
          text = date+", "+fm.format(y_val);
        }
      }
    }
    
    setText(text);
  }
  
  /**
   * Any non-drawing event blanks the label.
   */
  @Override
  public void onEvent(DrawableArea src, Object event) {
    setText("");
  }
  
  /**
   * Scales to the largest matching suffix with one decimal, e.g. 2,500,000 gives 2.5M and 1e12
   * gives 1.0T; values under 1000 are truncated, so 999.7 shows 999.
   */
  private static String formatVolume(double val) {
    String volume;
    if (val >= 1e12) {
      val = CollectionUtil.round(val/1e12, 1);
      volume = CollectionUtil.format(val, 1)+"T";
    }
    else if (val >= 1e9) {
      val = CollectionUtil.round(val/1e9, 1);
      volume = CollectionUtil.format(val, 1)+"B";
    }
    else if (val >= 1e6) {
      val = CollectionUtil.round(val/1e6, 1);
      volume = CollectionUtil.format(val, 1)+"M";
    }
    else if (val >= 1e3) {
      val = CollectionUtil.round(val/1e3, 1);
      volume = CollectionUtil.format(val, 1)+"K";
    }
    else {
      volume = ((int)val)+"";
    }
    return volume;
  }


}
