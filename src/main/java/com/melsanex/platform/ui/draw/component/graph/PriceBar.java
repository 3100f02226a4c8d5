/*
 * Draws and hit-tests one price bar on a chart panel in many styles: candles, OHLC/HLC ticks,
 * filled column bars and point-and-figure X/O columns. The constructor sizes the bar from the time
 * axis count. updateGeometry then turns the bar's plot prices into panel Y values and whole
 * pixels, sets the bounding rectangle, picks theme colors through updateColors, and for the
 * chart's last bar builds the range-outline box and its two price labels. drawFigure3 only reads
 * these cached pixels, colors and labels, so the geometry must be current (constructor or
 * recalculate) before drawing. The get*Value methods recompute prices from the Bar on each call
 * instead of reading the cached fields.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.databean.Bar;
import com.melsanex.common.CollectionUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.Calendar;

/** Represents a Bar On The Main Price Panel */
public class PriceBar extends BarFigure
{
  /**
   * Uses the chart settings' bar type and the main panel, and passes no input, so updateGeometry
   * falls back to the settings' bar input.
   */
  public PriceBar(Graph graph, Bar model, int centerX, MWInstrument inst)
  {
    this(graph, model, graph.getSettings3().getBarType(), null, graph.getMainPanel(), centerX, inst);
  }

  public PriceBar(Graph graph, Bar model, Enums.BarType barType, com.melsanex.platform.sdk.common.Enums.BarInput input,
    ValueScale panel, int centerX, MWInstrument instrument)
  {
    super(graph, model, instrument);
    this.barInput = input;
    this.panel = panel;
    if (barType == null)
      barType = Enums.BarType.CANDLESTICK;
    this.barType = barType;
    flat = barType.isFlat();
    this.isBar = barType.isBar();
    this.centerX = centerX;
    // Half-widths come from half the axis count. Example with 20 and a gap of 2: tickHalfWidth 10,
    // barHalfWidth 9, then 7 after the gap, and tickHalfWidth drops to 9 and is capped at 8. With
    // 10: tick 5, bar 4, and tick ends at 4.
    int numBars = graph.getTimeAxis().getBarCount();
    int gap = AppSettings.getBarGap();
    // A count of 0 or 1 turns drawTicks off, so every style draws as a thin line or a 3 px column.
    if (numBars > 1)
    {
      tickHalfWidth = numBars/2;
      barHalfWidth = tickHalfWidth-1;
      if (barHalfWidth > 4)
      {
        // Subtracting the gap never takes the body half-width below 4.
        if (barHalfWidth-gap >= 4)
          barHalfWidth -= gap;
        else
          barHalfWidth = 4;
      }
      if (tickHalfWidth > 4) tickHalfWidth--;
      if (tickHalfWidth > 8) tickHalfWidth = 8;
      // Candle-like styles need at least 4 to show a body; below that they draw only a high-low
      // line.
      if (CollectionUtil.contains(barType,
        Enums.BarType.CANDLESTICK, Enums.BarType.HOLLOWSTICK, Enums.BarType.FLATSTICK, Enums.BarType.THREED_STICK,
        Enums.BarType.TRENDSTICK, Enums.BarType.HA_CANDLE, Enums.BarType.HA_HOLLOW, Enums.BarType.HA_TREND))
      {
        if (numBars < 4)
          drawTicks = false;
      }
    }
    else
      drawTicks = false;
    // Must run last, because it reads isBar, drawTicks, both half-widths and panel, all set above.
    updateGeometry();
  }

	/** Return true if the point at x,y is hit by this bar */
  @Override
  public boolean isHit(double x, double y)
  {
  	// Bar styles use their rectangle. Other styles test the high-low span, which works on inverted
  	// panels because updateGeometry swaps highY and lowY so that highY is the smaller value. The
  	// horizontal reach is the wider of the two half-widths.
  	if (isBar) return getBounds().contains(x,y);
    int barWidth = Math.max(barHalfWidth, tickHalfWidth);
    return y>=highY && y<=lowY && x>=(centerX-barWidth) && x<=(centerX+barWidth);
  }

  // Renders this object on the Graphics2D
  @Override
  protected void drawFigure3(Graphics2D g)
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return;

    // Point-and-figure bars skip the style switch and draw their own X/O column.
    if (bar.getBarSize().isPointAndFigure())
    {
      drawPointAndFigure(g);
      return;
    }

  	final ChartSettings settings = graph.getSettings3();
  	if (settings == null) return;
  	
    // x and y both hold centerX; x anchors the left side and y the right side of the span computed
    // below.
    final int x = centerX;
    final int y = centerX;
    final BarTheme barTheme = settings.getBarTheme();
    final ChartTheme chartTheme = settings.getChartTheme();
    int begin, end;
    // begin and end bound the drawn width: tick half-width for OHLC/HLC styles and body half-width
    // for the rest. The range outline reuses them.
    switch (barType)
    {
    case OHLC:
    case HA_OHLC:
    case HLC:
      begin = x - tickHalfWidth;
      end = y + tickHalfWidth;
      break;
    default:
      begin = x - barHalfWidth;
      end = y + barHalfWidth;
    }

    // highLabel is non-null only when updateGeometry built the range outline for the last bar, so
    // this also needs the setting on, a non-bar style and a live bar.
    boolean live = highLabel != null && bar == graph.getLastBarModel() && settings.isShowRangeOutline()
      && !isBar && bar.isLive();
    if (live)
    {
      g.setColor(chartTheme.SHAPE_FILL);
      // Fills the outline background before the bar so the bar paints over it. The fill runs from
      // begin-1 to end+9, under the outline lines that end at end+8.
      g.fillRect(begin-1, boxTop, end-begin+10, boxBottom-boxTop);
    }

    // Stroke precedence: customStroke, then the settings stroke, then the shared static strokes.
    // Highlighting adds 1.5 px to the width, which requires the settings stroke to be a
    // BasicStroke.
    Stroke barStroke = settings.getBarStroke();
    if (customStroke != null)
      barStroke = customStroke;
    if (barStroke == null)
    {
      if (highlighted)
        g.setStroke(thickStroke);
      else
        g.setStroke(normalStroke);
    }
    else
    {
      if (highlighted)
        g.setStroke(new BasicStroke(((BasicStroke)barStroke).getLineWidth() + 1.5f));
      else
        g.setStroke(barStroke);
    }
    // Color precedence: explicit bar/border colors, then default colors, then the theme colors
    // from updateColors, computed here on first use if still unset.
    Color barColor = this.barColor;
    Color fillColor = this.borderColor;
    if (barColor == null)
    {
      barColor = defaultBarColor;
      fillColor = this.defaultBorderColor;
    }
    if (barColor == null)
    {
      if (outlineColor == null) updateColors();
      barColor = outlineColor;
      fillColor = this.fillColor;
    }
    g.setColor(barColor);
    switch (barType)
    {
    case CANDLESTICK:
    case FLATSTICK:
    case HOLLOWSTICK:
    case TRENDSTICK:
    case HA_CANDLE:
    case HA_TREND:
    case HA_HOLLOW:
    case THREED_STICK:
      if (drawTicks)
      {
        int w = barHalfWidth;
        // Screen Y grows downward, so top is the smaller pixel of open and close whichever way the
        // bar moved.
        int top = openPixel, bot = closePixel;
        if (top > bot)
        {
          top = closePixel;
          bot = openPixel;
        }
        int h = Math.abs(openPixel-closePixel);
        // A doji (open equals close) still gets a 1 px body.
        if (h == 0) h = 1;
        // Wicks are drawn only where high or low reach past the body.
        if (highPixel < top)
          g.drawLine(x, highPixel, x, top);
        if (lowPixel > bot)
          g.drawLine(x, lowPixel, x, bot);

        // Highlighting widens the body by 1 px on each side.
        if (highlighted) w++;

        if (barType == Enums.BarType.FLATSTICK)
        {
          g.setColor(fillColor);
          // Width w*2+1 centres the body on x. Example w=4: x-4 through x+4, 9 px.
          g.fillRect(x-w, top, w*2+1, h);
          if (barTheme.isUseFlatFill())
          {
            g.setColor((AppSettings.is3DStyle() ? barColor : fillColor));
            g.drawRect(x-w, top, w*2, h);
          }
        }
        else if (barType == Enums.BarType.THREED_STICK && h > 2 && w > 0) {
          Paint paint = gradientPaint(barColor, x-w, x+w+1);
          g.setPaint(paint);
          g.fillRect(x-w, top, w*2+1, h);
        }
        else if (barType == Enums.BarType.HOLLOWSTICK || barType == Enums.BarType.HA_HOLLOW)
        {
          g.drawRect(x-w, top, w*2, h);
        }
        else if (barType == Enums.BarType.TRENDSTICK || barType == Enums.BarType.HA_TREND)
        {
          // Filled when the open is at or below the previous bar's plot open; hollow otherwise,
          // and also when there is no previous bar, since referencePrice is then 0.
          if (this.referencePrice != 0 && !(openPrice > referencePrice))
          {
            g.setColor(fillColor);
            g.fillRect(x-w, top, w*2, h);
            g.setColor(barColor);
            g.draw3DRect(x-w, top, w*2, h, true);
          }
          else
            g.drawRect(x-w, top, w*2, h);
        }
        else
        {
          g.setColor(fillColor);
          g.fillRect(x-w, top, w*2, h);
          if (AppSettings.is3DStyle())
          {
            g.setColor(barColor);
            g.draw3DRect(x-w, top, w*2, h, true);
          }
          else
          {
            g.setColor(fillColor);
            g.drawRect(x-w, top, w*2, h);
          }
        }
      }
      else
      {
        g.setColor(barColor);
        g.drawLine(centerX, highPixel, centerX, lowPixel);
      }
      break;
    case BAR:
    case BAR_FLAT:
    case BAR_3D:
      int w, h, x1, y1;
      // Column bars fall back to the outline color when no fill color exists; highlighting
      // brightens the fill twice and, for BAR_3D, the outline too.
      if (fillColor == null)
        fillColor = barColor;
      if (highlighted)
      {
        fillColor = fillColor.brighter().brighter();
        if (barType == Enums.BarType.BAR_3D)
          barColor = barColor.brighter().brighter();
      }
      x1 = (int)getBounds().getX();
      y1 = (int)getBounds().getY();
      w = (int)getBounds().getWidth();
      h = (int)getBounds().getHeight();
      // Under 4 px wide there is no room for an outline, so a solid rectangle is drawn; with flat
      // fill it takes the outline color.
      if (getBounds().getWidth() < 4)
      {
        if (barTheme.isUseFlatFill())
          g.setColor(barColor);
        else
          g.setColor(fillColor);
        g.fillRect(x1, y1, w, h);
        // These early returns skip the range outline, which live already excludes for bar styles.
        return;
      }
      else
      {
        g.setColor(fillColor);
        if (barType == Enums.BarType.BAR_FLAT)
        {
          g.fillRect(x1, y1, w, h);
          if (barTheme.isUseFlatFill())
          {
            g.setColor(barColor);
            g.drawRect(x1+1, y1, w-2, h);
          }
          return;
        }
        else if (barType == Enums.BarType.BAR_3D)
        {
          Paint paint = gradientPaint(barColor, (int)getBounds().getX(), (int)getBounds().getMaxX());
          g.setPaint(paint);
          g.fillRect(x1, y1, w, h);
          return;
        }
        else
        {
          // Plain BAR insets 1 px on each side. Example bounds 9×50: fill 7×49 at (x1+1, y1+1),
          // then a raised 3D outline 7×50 over it.
          int startAngle = 1;
          int abortLimit = startAngle*2;
          g.setColor(fillColor);
          g.fillRect(x1+startAngle, y1+startAngle, w-abortLimit, h-abortLimit+1);
          g.setColor(barColor);
          g.draw3DRect(x1+startAngle, y1+startAngle, w-abortLimit, h-abortLimit+2, true);
        }
      }
      break;
    case OHLC:
    case HA_OHLC:
      g.drawLine(centerX, highPixel, centerX, lowPixel);
      if (drawTicks)
      {
        // OHLC: open tick to the left of centre, close tick to the right; ticks are skipped when
        // there are too few bars.
        g.drawLine(begin, openPixel, x, openPixel);
        g.drawLine(y, closePixel, end, closePixel);
      }
      break;
    case HLC:
      g.drawLine(centerX, highPixel, centerX, lowPixel);
      if (drawTicks)
        g.drawLine(y, closePixel, end, closePixel);
      break;
    case NO_BARS:
      break;
    default:
      CollectionUtil.LOG.warning("PriceBar::drawFigure() Unknown BarFigure Type: " + barType);
    }

    // The outline's top and bottom lines run from begin-1 to end+8. Labels keep the Y set in
    // updateGeometry but move to end+12 because the draw-time span may differ.
    if (live)
    {
      // draw the range outline
      g.setColor(chartTheme.LINE);
      g.drawLine(begin-1, boxTop, end+8, boxTop);
      g.drawLine(begin-1, boxBottom, end+8, boxBottom);
      highLabel.setLocation(end+12, highLabel.getY());
      highLabel.setTextColor(chartTheme.TEXT_FOREGROUND);
      highLabel.draw(g);
      lowLabel.setLocation(end+12, lowLabel.getY());
      lowLabel.setTextColor(chartTheme.TEXT_FOREGROUND);
      lowLabel.draw(g);
    }

  }

  protected void drawPointAndFigure(Graphics2D g)
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return;
    final ChartSettings settings = graph.getSettings3();
    float open = bar.getOpen();
    float close = bar.getClose();
    float high = bar.getHigh();
    float low = bar.getLow();

    // Same stroke rule as drawFigure3: static strokes when the settings have none, settings width
    // plus 1.5 px when highlighted.
    Stroke barStroke = settings.getBarStroke();
    if (barStroke == null)
    {
      if (highlighted)
        g.setStroke(thickStroke);
      else
        g.setStroke(normalStroke);
    }
    else
    {
      if (highlighted)
        g.setStroke(new BasicStroke(((BasicStroke)barStroke).getLineWidth() + 1.5f));
      else
        g.setStroke(barStroke);
    }

    // Uses the theme line color unless bar colors are enabled. Then it is the explicit color, the
    // default color, or the direction color, which the inside/outside scheme may replace.
    Color color = settings.getChartTheme().LINE;
    if (AppSettings.useBarColors())
    {
      final BarTheme barTheme = settings.getBarTheme();
      color = barColor;
      if (color == null) color = defaultBarColor;
      if (color == null)
      {
        if (open > close)
          color = barTheme.PRICE_DOWN_BAR;
        else if (open == close)
          color = barTheme.PRICE_FLAT_BAR;
        else
          color = barTheme.PRICE_UP_BAR;
        if (settings.getEffectiveBarScheme() == Enums.BarScheme.INSIDE_OUTSIDE)
        {
          Bar prevBar = bar.getPreviousBar();
          if (prevBar != null)
          {
            float l = prevBar.getLow();
            float h = prevBar.getHigh();
            // Both tests are strict: a bar sharing a high or low with the previous bar is neither
            // inside nor outside.
            if (low > l && high < h)
              color = barTheme.PRICE_INSIDE_BAR;
            else if (high > h && low < l)
              color = barTheme.PRICE_OUTSIDE_BAR;
          }
        }
      }
    }
    g.setColor(color);

    BarSize barSize = bar.getBarSize();
    int xBegin = centerX - tickHalfWidth;
    int xEnd = centerX + tickHalfWidth;
    // The box size in price is interval times tick size, rounded by the instrument. Example: tick
    // 0.25, interval 3 gives 0.75.
    float tickSize = getTickSize(barSize, getInstrument());
    tickSize = graph.getInstrument3().round(barSize.getInterval() * tickSize);

    double yBegin = highPixel, yEnd = lowPixel;
    // A column with zero pixel height is stretched by tick offset times interval. The offset is
    // rounded before multiplying, so 2.4 with interval 3 gives 6 px. It extends up from the low
    // after a rising previous bar, otherwise down from the high.
    if (highPixel == lowPixel)
    {
      Bar prevBar = bar.getPreviousBar();
      if (prevBar != null && prevBar.getClose() > prevBar.getOpen())
        yBegin = lowPixel - (int)Math.round(this.panel.getTickOffset())*barSize.getInterval();
      else
        yEnd = highPixel + (int)Math.round(this.panel.getTickOffset())*barSize.getInterval();
    }

    int tickWidth = xEnd - xBegin;
    // Boxes = price range over box size, rounded, at least 1 and capped at 1000. Example: high
    // 101.5, low 100, box 0.75 gives 2 boxes.
    int steps = Math.round((high-low)/tickSize);
    if (steps == 0) steps = 1;
    // Box height spreads the boxes evenly over the pixel span, so the last box ends at yEnd.
    double tickHeight = ((double)yEnd - (double)yBegin)/(double)steps;
    // clip the number of symbols at 1000
    if (steps == 0) steps = 1;
    if (steps > 1000) steps = 1000;
    // A rising column draws each box as two crossing diagonals ending 2 px short of the next box.
    // A falling or flat column draws ovals at least 2 px tall.
    if (open < close)
    {
      // Plot X's
      for(int i=0; i<steps; i++)
      {
        double yEndTick = yBegin + tickHeight;
        g.drawLine(xBegin, (int)yBegin, xEnd-1, (int)yEndTick-2);
        g.drawLine(xEnd-1, (int)yBegin, xBegin, (int)yEndTick-2);
        yBegin = yEndTick;
      }
    }
    else
    {
      // Plot O's
      int h = (int)tickHeight-2;
      if (h < 2) h = 2;
      for(int i=0; i<steps; i++)
      {
        g.drawOval(xBegin, (int)yBegin, tickWidth, h);
        yBegin += tickHeight;
      }
    }
  }

  private void updateGeometry()
  {
    Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return;

    final ChartSettings settings = graph.getSettings3();
    final com.melsanex.platform.sdk.common.Enums.BarData barData = settings.getBarData();
    // Bar styles plot one value (bar input, or the settings' input) as the top and run down to the
    // chart's bottom edge. Low, open and close are set to -1, which makes getLowPoint,
    // getOpenPoint and getClosePoint return null.
    if (isBar)
    {
      com.melsanex.platform.sdk.common.Enums.BarInput input = barInput;
      if (input == null) input = settings.getBarInput();
      highY = panel.toY(bar.getValue(input, barData, barType));
      lowY = openY = closeY = -1;
      highPixel = (int)Math.round(highY);
      openPixel = closePixel = lowPixel = -1;
      int x = centerX-1;
      int w = 3, h = (int)graph.getChartBounds().getMaxY()-highPixel;
      // Without ticks the column is 3 px wide starting at centerX-1. With ticks it is w2*2+1 wide,
      // with w2 at least 2. Example barHalfWidth 4: width 9 starting at centerX-5.
      if (drawTicks)
      {
        int w2 = barHalfWidth;
        if (w2 < 2) w2 = 2;
        w = w2 * 2 + 1;
        x = centerX - w2 - 1;
        getBounds().setRect(x, highPixel, w, h);
      }
      else
        getBounds().setRect(x, highPixel, w, h);
      updateColors();
      return;
    }

    highValue = bar.getPlotHigh(barData, barType);
    lowValue = bar.getPlotLow(barData, barType);
    // With Renko or hybrid Renko tails shown, nonzero overrides replace the plotted high and low.
    if ((bar.isRenko() && settings.isShowRenkoTails()) || (bar.isHybridRenko() && settings.isShowHRenkoTails()))
    {
      if (bar.getHighOverride() != 0) highValue = bar.getHighOverride();
      if (bar.getLowOverride() != 0) lowValue = bar.getLowOverride();
    }
    closePrice = bar.getPlotClose(barData, barType);
    openPrice = bar.getPlotOpen(barData, barType);
    // Reset to 0 so that a bar with no previous bar reads as having none. TRENDSTICK fill and
    // inside/outside coloring compare against these.
    referencePrice = prevHighPrice = prevLowPrice = 0;
    Bar last = bar.getPreviousBar();
    if (last != null)
    {
      referencePrice = last.getPlotOpen(barData, barType);
      prevHighPrice = last.getPlotHigh(barData, barType);
      prevLowPrice = last.getPlotLow(barData, barType);
    }
    // A primary normalized hybrid Renko bar's close is forced to exactly one reverse box from its
    // open, in the bar's direction, and the range widens to include it. Example: open 100, close
    // 98.5, reverse interval 2, tick 0.25 gives box 0.5, so close becomes 99.5. getCloseValue
    // repeats this and must stay in step.
    if (bar.isHybridRenko() && settings.isNormalizeHRenko() && bar.isPrimary())
    {
      final MWInstrument i = graph.getInstrument3();
      BarSize barSize = bar.getBarSize();
      float tickSize = getTickSize(barSize, i);
      tickSize = i.round(barSize.getReverseInterval() * tickSize);
      closePrice = openPrice > closePrice ? i.round(openPrice - tickSize) : i.round(openPrice + tickSize);
      if (closePrice < lowValue) lowValue = closePrice;
      if (closePrice > highValue) highValue = closePrice;
    }

    // Without a panel, prices are cached but pixels, bounds, colors and labels are left as they
    // were.
    if (panel == null) return;
    highY = panel.toY(highValue);
    lowY = panel.toY(lowValue);
    closeY = panel.toY(closePrice);
    openY = panel.toY(openPrice);
    // The swap keeps highY as the smaller (upper) Y on a flipped panel, which isHit and the bounds
    // rely on.
    if (panel.isInverted())
    { // panel flipped bottom to top
      double tmp = highY;
      highY = lowY;
      lowY = tmp;
    }

    highPixel = (int)Math.round(highY);
    lowPixel = (int)Math.round(lowY);
    closePixel = (int)Math.round(closeY);
    openPixel = (int)Math.round(openY);
    int x = centerX-1;
    int w = 3, h;
    // With ticks the bounds pad 3 px on every side of at least 2 px half-width. Example t1=4:
    // x=centerX-7, width 14. Without ticks they are 3 px wide, from 1 px above to 2 px below the
    // span.
    if (drawTicks)
    {
      int t = tickHalfWidth;
      int t1 = 0;
      switch (barType)
      {
      case OHLC:
      case HA_OHLC:
      case HLC:
        t1 = tickHalfWidth;
        break;
      default:
        t1 = barHalfWidth;
      }
      if (t1 < 2) t1 = 2;
      w = t1 * 2 + 6;
      x = centerX - t1 - 3;
      getBounds().setRect(x, Math.min(highPixel, lowPixel)-3, w, Math.abs(lowPixel-highPixel)+6);
    }
    else
      getBounds().setRect(x, Math.min(highPixel, lowPixel)-1, w, Math.abs(lowPixel-highPixel)+3);

    updateColors();

    // Unplotted non-Renko bars return here with colors set but before the range-outline step.
    if (!bar.isPlotted() && !bar.isRenko() && !bar.isHybridRenko())
    {
      return;
    }

    // For the last bar the outline marks the prices at which the bar would complete, one box
    // beyond each side.
    if (bar == graph.getLastBarModel() && settings.isShowRangeOutline())
    {
      final MWInstrument i = graph.getInstrument3();
      final BarSize size = bar.getBarSize();
      final float tickSize = getTickSize(size, i);
      float tickDelta = i.round(size.getInterval() * tickSize);
      float high = 0, low = 0;
      if (size.isRange() || size.isOFA())
      {
        // Range/OFA: high = low + range and low = high - range, each kept at least as wide as the
        // actual bar. Example: low 100, high 100.5, range 1 gives 101 and 99.5.
        high = i.round(lowValue + tickDelta);
        if (high < highValue) high = highValue;
        low = i.round(highValue - tickDelta);
        if (low > lowValue) low = lowValue;
      }
      else if (size.isRenko())
      {
        // A non-primary Renko piece measures from the previous bar. One box is added above the
        // high and subtracted below the low.
        if (!bar.isPrimary() && bar.getPreviousBar() != null)
          bar = bar.getPreviousBar();
        high = i.round(bar.getPlotHigh(barData, barType) + tickDelta);
        low = i.round(bar.getPlotLow(barData, barType) - tickDelta);
      }
      else if (size.isHybridRenko())
      {
        if (!bar.isPrimary() && bar.getPreviousBar() != null)
          bar = bar.getPreviousBar();
        // Hybrid Renko uses the normal box on the continuation side and the reverse box on the
        // opposite side, chosen by the bar's direction.
        float reverseDelta = i.round(size.getReverseInterval() * tickSize);
        if (bar.getClose() > bar.getOpen())
        {
          high = i.round(bar.getPlotHigh(barData, barType) + tickDelta);
          low = i.round(bar.getPlotLow(barData, barType) - reverseDelta);
        }
        else
        {
          high = i.round(bar.getPlotHigh(barData, barType) + reverseDelta);
          low = i.round(bar.getPlotLow(barData, barType) - tickDelta);
        }
      }
      // The box is clamped so it always covers at least the bar's own high-low pixels.
      boxTop = (int)panel.toY(high);
      if (boxTop > highPixel) boxTop = highPixel;
      boxBottom = (int)panel.toY(low);
      if (boxBottom < lowPixel) boxBottom = lowPixel;
      highLabel = new TextBox(i.formatValue(high), prefs.UIPrefs.getInfoLabelFont());
      lowLabel = new TextBox(i.formatValue(low), prefs.UIPrefs.getInfoLabelFont());
      int rightEnd;
      switch (barType)
      {
      case OHLC:
      case HA_OHLC:
      case HLC:
        rightEnd = centerX + tickHalfWidth;
        break;
      default:
        rightEnd = centerX + barHalfWidth;
      }
      // Labels sit 12 px right of the bar's right edge, vertically centred on the box lines. The
      // selection area is widened to the union of bounds and labels so clicks on the labels count.
      highLabel.setLocation(rightEnd + 12, boxTop - highLabel.getHeight()/2.0);
      lowLabel.setLocation(rightEnd + 12, boxBottom - lowLabel.getHeight()/2.0);
      updateSelectionArea(getBounds().createUnion(highLabel.getBounds()).createUnion(lowLabel.getBounds()));
    }
    else
    {
      // Clearing the labels is what turns off the live outline in drawFigure3.
      lowLabel = highLabel = null;
    }
  }

  /**
   * Sets outlineColor and, for non-flat styles or flat styles with flat fill, fillColor. Scheme
   * branches return early. Inside/outside falls through to open/close direction when neither case
   * holds or there is no previous bar. Day schemes apply only to bars of a day or less, the hour
   * scheme only to bars of an hour or less; longer bars also fall through.
   */
  private void updateColors()
  {
    final Graph graph = this.graph;
    final Bar bar = this.bar;
    if (graph == null || bar == null) return;
    final ChartSettings settings = graph.getSettings3();
    if (settings == null) return;
    final BarTheme theme = settings.getBarTheme();
    Enums.BarScheme scheme = settings.getEffectiveBarScheme();
    if (scheme == Enums.BarScheme.INSIDE_OUTSIDE)
    {
      if (bar.getPreviousBar() != null)
      {
        // Strict comparisons: a bar matching the previous high or low gets direction colors.
        if (lowValue > prevLowPrice && highValue < prevHighPrice)
        {
          if (flat)
          {
            outlineColor = theme.PRICE_INSIDE_BAR_FLAT;
          }
          else
          {
            outlineColor = theme.PRICE_INSIDE_BAR;
            this.fillColor = theme.PRICE_INSIDE_BAR_FILL;
          }
          return;
        }

        if (highValue > prevHighPrice && lowValue < prevLowPrice)
        {
          if (flat)
          {
            this.outlineColor = theme.PRICE_OUTSIDE_BAR_FLAT;
          }
          else
          {
            this.outlineColor = theme.PRICE_OUTSIDE_BAR;
            this.fillColor = theme.PRICE_OUTSIDE_BAR_FILL;
          }
          return;
        }
      }
    }
    else if (scheme == Enums.BarScheme.DAY_OF_WEEK && bar.getBarSize().getSizeMillis() <= 86400000L)
    {
      final MWInstrument i = graph.getInstrument3();
      // Each trading-day value picks a theme color pair. 3 and 6 share one, 4 and 0 share another,
      // and any value not listed gets the down colors.
      int day = i.getTradingDay(bar.getTime());
      if (day == 1)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_DOWN_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_DOWN_BAR;
          this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
      }
      else if (day == 2)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_UP_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_UP_BAR;
          this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
      }
      else if (day == 3 || day == 6)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_FLAT_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_FLAT_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_FLAT_BAR;
          this.fillColor = theme.PRICE_FLAT_BAR_FILL;
        }
      }
      else if (day == 4 || day == 0)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_INSIDE_BAR_FLAT;
        }
        else
        {
          this.outlineColor = theme.PRICE_INSIDE_BAR;
          this.fillColor = theme.PRICE_INSIDE_BAR_FILL;
        }
      }
      else if (day == 5)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_OUTSIDE_BAR_FLAT;
        }
        else
        {
          this.outlineColor = theme.PRICE_OUTSIDE_BAR;
          this.fillColor = theme.PRICE_OUTSIDE_BAR_FILL;
        }
      }
      else
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_DOWN_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_DOWN_BAR;
          this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
      }
      return;
    }
    else if (scheme == Enums.BarScheme.ALTERNATE_DAY && bar.getBarSize().getSizeMillis() <= 86400000L)
    {
      final MWInstrument i = graph.getInstrument3();
      int day = i.getTradingDay(bar.getTime());
      // Even trading-day values get down colors and odd ones up colors, so adjacent days
      // alternate.
      if (day % 2 == 0)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_DOWN_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_DOWN_BAR;
          this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
      }
      else
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_UP_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_UP_BAR;
          this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
      }
      return;
    }
    else if (scheme == Enums.BarScheme.ALTERNATE_HOUR && bar.getBarSize().getSizeMillis() <= 3600000L)
    {
      final MWInstrument i = graph.getInstrument3();
      Calendar cal = i.getCalendar();
      int hour;
      // The instrument's Calendar is shared and setTimeInMillis mutates it, so set and read happen
      // under one lock.
      synchronized (cal)
      {
        cal.setTimeInMillis(bar.getTime());
        hour = cal.get(Calendar.HOUR_OF_DAY);
      }

      if (hour % 2 == 0)
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_DOWN_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_DOWN_BAR;
          this.fillColor = theme.PRICE_DOWN_BAR_FILL;
        }
      }
      else
      {
        if (flat)
        {
          this.outlineColor = theme.PRICE_UP_BAR_FLAT;
          if (theme.isUseFlatFill())
            this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
        else
        {
          this.outlineColor = theme.PRICE_UP_BAR;
          this.fillColor = theme.PRICE_UP_BAR_FILL;
        }
      }
      return;
    }

    // Default coloring by direction: close below open is down, equal is flat, above is up.
    if (closePrice < openPrice)
    {
      if (flat)
      {
        outlineColor = theme.PRICE_DOWN_BAR_FLAT;
        if (theme.isUseFlatFill()) fillColor = theme.PRICE_DOWN_BAR_FILL;
      }
      else
      {
        outlineColor = theme.PRICE_DOWN_BAR;
        fillColor = theme.PRICE_DOWN_BAR_FILL;
      }
    }
    else if (closePrice == openPrice)
    {
      if (flat)
      {
        outlineColor = theme.PRICE_FLAT_BAR_FLAT;
        if (theme.isUseFlatFill()) fillColor = theme.PRICE_FLAT_BAR_FILL;
      }
      else
      {
        outlineColor = theme.PRICE_FLAT_BAR;
        fillColor = theme.PRICE_FLAT_BAR_FILL;
      }
    }
    else
    {
      if (flat)
      {
        outlineColor = theme.PRICE_UP_BAR_FLAT;
        if (theme.isUseFlatFill()) fillColor = theme.PRICE_UP_BAR_FILL;
      }
      else
      {
        outlineColor = theme.PRICE_UP_BAR;
        fillColor = theme.PRICE_UP_BAR_FILL;
      }
    }
  }

  private float getTickSize(BarSize barSize, MWInstrument instrument)
  {
    // Point-based intervals measure in the instrument's point size, others in its minimum tick;
    // the result is rounded by the instrument.
    double tickSize = barSize.isIntervalPoints() ? instrument.getPointSize() : instrument.getMinTick();
    return instrument.round((float)tickSize);
  }

  @Override
  public boolean recalculate()
  {
    // Snapshots the pixel positions, recomputes, and reports true only if one of them moved, so
    // callers can skip repainting unchanged bars. Bounds, labels and colors are not compared.
    int x = centerX, hi = highPixel, lo = lowPixel, open = openPixel, close = closePixel;
    updateGeometry();
    if (x == centerX && hi == highPixel && lo == lowPixel && open == openPixel && close == closePixel)
      return false;
    return true;
  }

  @Override
  public Point2D getHighPoint()
  {
    return new Point2D.Double(centerX, highY);
  }

  @Override
  public Point2D getLowPoint()
  {
    // -1 marks a value that a bar-style figure does not have, so these return null for bar styles.
    return lowPixel == -1 ? null : new Point2D.Double(centerX, lowY);
  }
  @Override
  public Point2D getClosePoint()
  {
    return closePixel == -1 ? null : new Point2D.Double(centerX, closeY);
  }

  @Override
  public Point2D getOpenPoint()
  {
    return openPixel == -1 ? null : new Point2D.Double(centerX, openY);
  }

  /** Return the value of this bar's high */
  @Override
  public float getHighValue()
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return 0f;
    final ChartSettings settings = graph.getSettings3();
    float high = bar.getPlotHigh(settings.getBarData(), barType);
    // Styles that need an input plot that single value as their high, using the figure's input or
    // the settings' input.
    if (barType.requiresInput())
      high = bar.getValue(barInput == null ? settings.getBarInput() : barInput, settings.getBarData(), barType);
    if ((bar.isRenko() && settings.isShowRenkoTails()) || (bar.isHybridRenko() && settings.isShowHRenkoTails()))
    {
      if (bar.getHighOverride() != 0)
        high = bar.getHighOverride();
    }
    // Keeps the high at or above the normalized close from getCloseValue.
    if (bar.isHybridRenko() && settings.isNormalizeHRenko() && bar.isPrimary())
    {
      float close = getCloseValue();
      if (close > high) high = close;
    }
    return high;
  }

  /** Return the value of this bar's low */
  @Override
  public float getLowValue()
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return 0f;
    final ChartSettings settings = graph.getSettings3();
    float low = bar.getPlotLow(settings.getBarData(), barType);
    if ((bar.isRenko() && settings.isShowRenkoTails()) || (bar.isHybridRenko() && settings.isShowHRenkoTails()))
    {
      if (bar.getLowOverride() != 0)
        low = bar.getLowOverride();
    }
    // Keeps the low at or below the normalized close, matching updateGeometry's widening.
    if (bar.isHybridRenko() && settings.isNormalizeHRenko() && bar.isPrimary())
    {
      float close = getCloseValue();
      if (close < low) low = close;
    }
    return low;
  }

  @Override
  public float getCloseValue()
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return 0f;
    final ChartSettings settings = graph.getSettings3();
    float close = bar.getPlotClose(settings.getBarData(), barType);
    // Same one-reverse-box normalization as updateGeometry, applied to the plot open and close.
    if (bar.isHybridRenko() && settings.isNormalizeHRenko() && bar.isPrimary())
    {
      float open = bar.getPlotOpen(settings.getBarData(), barType);
      final MWInstrument i = graph.getInstrument3();
      BarSize barSize = bar.getBarSize();
      float tickSize = getTickSize(barSize, i);
      tickSize = i.round(barSize.getReverseInterval() * tickSize);
      close = open > close ? i.round(open - tickSize) : i.round(open + tickSize);
    }
    return close;
  }

  @Override
  public float getOpenValue()
  {
    final Bar bar = this.bar;
    final Graph graph = this.graph;
    if (bar == null || graph == null) return 0f;
    final ChartSettings settings = graph.getSettings3();
    return bar.getPlotOpen(settings.getBarData(), barType);
  }

  // Instance variables
  private int tickHalfWidth=0, barHalfWidth=0;
  /**
   * Fractional panel Y values; the int fields below hold them rounded, with -1 meaning absent for
   * bar styles.
   */
  private double highY, lowY, openY, closeY;
  private int highPixel, lowPixel, openPixel, closePixel, centerX;
  /**
   * False when the axis count is too small; styles then draw a plain line or a 3 px column.
   */
  private boolean drawTicks = true;
  private Enums.BarType barType;
  private boolean flat, isBar;
  /**
   * Pixel Y of the range outline's top and bottom lines, valid only while highLabel is non-null.
   */
  private int boxTop;
  private int boxBottom;
  private TextBox highLabel;
  private TextBox lowLabel;
  private com.melsanex.platform.sdk.common.Enums.BarInput barInput;
  /**
   * Theme colors from updateColors, used only when no explicit or default bar color is set.
   */
  private Color outlineColor, fillColor;
  private float  highValue;
  private float  openPrice;
  private float  lowValue;
  private float  closePrice;
  /**
   * Previous bar's plot open, or 0 when there is no previous bar; drives TRENDSTICK filling.
   */
  private float  referencePrice;
  private float  prevHighPrice;
  private float  prevLowPrice;

  /**
   * Shared fallback strokes when the settings give none: 1 px normally and 3 px when highlighted.
   */
  private static Stroke normalStroke = new BasicStroke(1f);
  private static Stroke thickStroke = new BasicStroke(3f);
}
