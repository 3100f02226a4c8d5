/*
 * Lays out and paints one bar of a volume imprint study on a chart. layout turns the bar's times
 * and prices into pixel rectangles: an optional open/close strip, an optional bid/ask volume
 * strip, and one row object per volume level. It also works out the value range and an optional
 * naked POC line. contains, getPopupMessage, isVisible, draw and the edge getters all read what
 * the last layout stored, so layout must run before them. The "type" setting (or "summaryType" for
 * a summary bar) picks the row class and the drawing routine. The study's barFigures list, taken
 * in order, is used to find later bars when placing the naked POC line.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class ImprintBarFigure extends Figure
{
  /**
   * Source of prices, volumes and levels; rows are built from bar.getLevels() in list order, so
   * rows.get(i) matches level i and the value range indices can index rows directly.
   */
  protected ImprintBar bar;
  /**
   * Set by layout only when "showOC" is on and the type is not ladder, otherwise null; a null
   * value also removes the 5 px insets used by drawPriceLine and drawProfile.
   */
  private Rectangle openCloseRect;
  /**
   * Set by layout only when "showBidAskVol" is on and the type is not ladder, otherwise null.
   */
  private Rectangle volumeRect;

  protected ImprintBarFigure(VolumeImprintStudy study, ImprintBar bar)
  {
    // study is final, so it is assigned here, before any layout or draw call reads its settings.
    this.study = study;
    this.bar = bar;
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    // Hit test: any row rectangle first, then the two strips; before the first layout rows is
    // empty and both strips are null, so nothing matches.
    for(ProfileRow row : rows)
      if (row.rect.contains(x, y)) return true;

    if (openCloseRect != null && openCloseRect.contains(x, y)) return true;
    if (volumeRect != null && volumeRect.contains(x, y)) return true;
    return false;
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx)
  {
    Instrument instr = ctx.getDataContext().getInstrument();
    // Precedence is open/close strip, then volume strip, then the first row whose hitTest accepts
    // the point.
    if (openCloseRect != null && openCloseRect.contains(x, y))
    {
      String msg = study.get("LBL_OPEN_PRICE") + ": " + instr.format(bar.getOpen()) + " \n";
      msg += study.get("LBL_HIGH_PRICE") + ": " + instr.format(bar.getHigh()) + " \n";
      msg += study.get("LBL_LOW_PRICE") + ": " + instr.format(bar.getLow()) + " \n";
      msg += study.get("LBL_CLOSE_PRICE") + ": " + instr.format(bar.getClose()) + " \n";
      return msg;
    }
    else if (volumeRect != null && volumeRect.contains(x, y))
    {
      String msg = study.get("LBL_VOLUME") + ": " + Util.formatMK(bar.getVolume()) + "\n";
      // Bid, ask and delta lines are left out when bid or ask is not positive or the delta is
      // exactly zero.
      if (bar.getBidVolume() > 0) msg += study.get("LBL_BID_VOLUME") + ": " + Util.formatMK(bar.getBidVolume()) + "\n";
      if (bar.getAskVolume() > 0) msg += study.get("LBL_ASK_VOLUME") + ": " + Util.formatMK(bar.getAskVolume()) + "\n";
      if (bar.getDelta() != 0) msg += study.get("LBL_DELTA") + ": " + Util.formatMK(bar.getDelta()) + "\n";
      return msg;
    }

    for(ProfileRow row : rows)
    {
      // Rows use their own hitTest with coordinates truncated to int, not the plain rectangle test
      // that contains uses.
      if (!row.hitTest((int)x, (int)y)) continue;
      VolumeLevel level = row.level;
      String msg = study.get("LBL_PRICE_RANGE") + ": " + instr.format(level.getLowPrice()) + " - " + instr.format(level.getHighPrice()) + "\n";
      msg += study.get("LBL_VOLUME") + ": " + Util.formatMK(level.getVolume()) + "\n";
      if (level.getBidVolume() > 0) msg += study.get("LBL_BID_VOLUME") + ": " + Util.formatMK(level.getBidVolume()) + "\n";
      if (level.getAskVolume() > 0) msg += study.get("LBL_ASK_VOLUME") + ": " + Util.formatMK(level.getAskVolume()) + "\n";
      if (level.getDelta() != 0) msg += study.get("LBL_DELTA") + ": " + Util.formatMK(level.getDelta()) + "\n";

      // A bar with no positive volume shows only the level's own figures, without the separator
      // and bar totals.
      if (bar.getVolume() <= 0) return msg;

      msg += "-----------------------\n";
      if (bar.getVolume() > 0) msg += study.get("LBL_TOTAL_VOLUME") + ": " + Util.formatMK(bar.getVolume()) + "\n";
      if (bar.getAskVolume() > 0) msg += study.get("LBL_TOTAL_ASK_VOLUME") + ": " + Util.formatMK(bar.getAskVolume()) + "\n";
      if (bar.getBidVolume() > 0) msg += study.get("LBL_TOTAL_BID_VOLUME") + ": " + Util.formatMK(bar.getBidVolume()) + "\n";
      if (bar.getDelta() != 0) msg += study.get("LBL_TOTAL_DELTA") + ": " + Util.formatMK(bar.getDelta()) + "\n";
      return msg;
    }
    // No strip or row under the point gives no popup.
    return null;
  }


  @Override
  public boolean isVisible(DrawContext ctx)
  {
    // A summary bar is pinned to the right edge of the bounds, so it is shown whatever the visible
    // time range.
    if (bar.isSummary()) return true;
    DataSeries series = ctx.getDataContext().getDataSeries();
    // A positive pocEndX from the last layout means a naked POC line reaches forward, so the bar
    // stays visible even when its own time span has scrolled out of view.
    if (pocEndX > 0) return true;

    // Inclusive overlap test between the bar's time span and the visible time span.
    return (bar.getEndTime() >= series.getVisibleStartTime() && bar.getStartTime() <= series.getVisibleEndTime());
  }

  @Override
  public void layout(DrawContext ctx)
  {
    Settings settings = study.getSettings();
    // Half a tick in pixels, rounded; for example a tick height of 7 gives round(3.5) = 4. It is
    // added to every row's y so rows sit half a tick lower.
    int tickHeight = (int)Math.round(ctx.getTickHeight()/2.0);
    String type = settings.getString("type", "profile");
    if (bar.isSummary()) type = settings.getString("summaryType", "profile");
    boolean ladder = Util.compare(type, "ladder");
    boolean profile = Util.compare(type, "profile");
    // Slide the start and end X when ladder is enabled
    startX = ctx.translateTime(bar.getStartTime());
    endX = ctx.translateTime(bar.getEndTime());
    if (ladder)
    {
      // Ladder mode moves the span left by half its width so it is centred on the start time; for
      // example 100..140 becomes 80..120.
      int width = (endX-startX);
      startX = startX - width / 2;
      endX = endX - width / 2;
    }
    if (bar.isSummary())
    {
      // The summary bar ignores time and is placed against the right edge, "summaryWidth" (default
      // 150) pixels wide.
      Rectangle bounds = ctx.getBounds();
      endX = bounds.x + bounds.width;
      startX = endX - settings.getInteger("summaryWidth", 150);
    }
    // The local endX shadows the field; x and the local endX shrink as strips reserve space, while
    // the fields keep the full span.
    int x = startX, endX = this.endX;
    boolean vpLeft = Util.compare(study.getSettings().getValue("vpSide"), "LEFT");
    // The summary profile is always drawn from the right side.
    if (bar.isSummary()) vpLeft = false;

    // The open/close strip is 3 px wide and spans the open and close prices. With a right-sided
    // profile it sits at the right edge and rows lose 2 px on the left and 6 px on the right;
    // otherwise it sits at the left edge.
    if (settings.getBoolean("showOC", true) && !ladder)
    {
      int oy = ctx.translateValue(bar.getOpen());
      int cy = ctx.translateValue(bar.getClose());
      if (profile && !vpLeft)
      {
        openCloseRect = new Rectangle(endX-5, Math.min(oy, cy), 3, Math.abs(cy-oy));
        x = x+2;
        endX = endX - 6;
      }
      else
      {
        openCloseRect = new Rectangle(x-2, Math.min(oy, cy), 3, Math.abs(cy-oy));
        x = x+3;
        endX = endX-2;
      }
    }
    else openCloseRect = null;

    // The volume strip is 4 px wide. Its top is the high price's y and its height is the low y
    // minus the high y, so it spans the bar's full price range.
    if (settings.getBoolean("showBidAskVol", false) && !ladder)
    {
      int oy = ctx.translateValue(bar.getHigh());
      int cy = ctx.translateValue(bar.getLow());
      if (profile && !vpLeft)
      {
        // On the right side it is placed at endX-5 after any open/close reservation, so it sits
        // just inside the open/close strip.
        volumeRect = new Rectangle(endX-5, oy, 4, cy-oy);
        endX = endX - 6;
      }
      else
      {
        volumeRect = new Rectangle(x-1, oy, 4, cy-oy);
        x = x+4;
      }
    }
    else volumeRect = null;

    List<VolumeLevel> levels = bar.getLevels();
    VolumeLevel preLevel = bar.getSummaryLevel();
    // Profile bar lengths are scaled against the summary level's volume; with no summary level
    // this divisor is 0.
    double prevSize = preLevel == null ? 0 : preLevel.getVolume();
    // POC color
    ColorInfo pocColor = settings.getColorInfo("vpPOCColor");
    List<ProfileRow> rows = new ArrayList<ProfileRow>();
    // Space left for rows after the strips, less a further 3 px margin.
    int maxWidth = endX-x-3;
    int width = 0;
    // All rows share one width. A summary bar uses "summaryWidth"; otherwise it is the widest
    // value computeRowWidth gives over all levels, which is just maxWidth for profile.
    if (bar.isSummary()) width = settings.getInteger("summaryWidth", 150);
    else for(VolumeLevel level : levels)
    {
      int w = computeRowWidth(type, level, maxWidth);
      if (w > width) width = w;
    }
    if (ladder && !bar.isSummary())
    {
      // For ladder, the rows are centred within the full shifted span of the bar.
      x = startX + (this.endX-startX)/2 - width/2;
    }
    for(VolumeLevel level : levels)
    {
      // Bar length in pixels, truncated; for example level volume 500, summary volume 2000 and
      // maxWidth 80 give 20 px.
      int size = (int)(level.getVolume()/prevSize*maxWidth);
      // y of the low price and y of the high price; the row covers the space between them, at
      // least 2 px tall, shifted down by half a tick.
      int topPrice = ctx.translateValue(level.getLowPrice());
      int bottomPrice = ctx.translateValue(level.getHighPrice());

      // Make sure there is some vertical padding
      int height = Math.abs(topPrice-bottomPrice);
      if (height < 2) height = 2;
      int y = Math.min(topPrice, bottomPrice) + tickHeight;
      ProfileRow row = null;
      Rectangle rect = new Rectangle(x, y, width, height);
      // Any type not listed, "profile" included, falls to the default branch. There the volume bar
      // is anchored at x for a left-sided profile, or right-aligned so that it ends at endX.
      switch(type)
      {
        case "ladder": row = new LadderRow(this, level, rect); break;
        case "volume": row = new VolumeOnlyRow(this, level, rect); break;
        case "bidAsk": row = new BidAskRow(this, level, rect); break;
        case "delta": row = new DeltaRow(this, level, rect); break;
        default:
          row = new ProfileBarRow(this, level, rect, new Rectangle(vpLeft ? x : endX - size, y, size, height));
          // The POC colour applies only to profile rows and is set before the value range
          // colouring, which skips POC rows while the POC colour is enabled.
          if (pocColor.isEnabled() && level.isPoc()) ((ProfileBarRow)row).color = pocColor.getColor();
      }
      rows.add(row);
    }
    // Mark the value range color
    if (settings.getBoolean("showVPRange"))
    {
      // The percentage becomes a fraction, for example 70 gives 0.70.
      double rangePer = (settings.getInteger("vpPerRange")) / 100d;
      int[] range = null;
      // Start and end indices into rows; they are stored for drawProfile, which draws the range
      // fill and boundary lines.
      range = bar.getValueRange(rangePer);
      rangeEnd = range[1];
      rangeStart = range[0];
      ColorInfo valRange = settings.getColorInfo("vpRangeBarColor");
      if (valRange.isEnabled())
      {
        // Inclusive loop over the range; negative indices are skipped, and only profile rows take
        // the range colour.
        for(int i=range[0]; i<=range[1]; i++)
        {
          if (i < 0 || (pocColor.isEnabled() && rows.get(i).level.isPoc())) continue;
          ProfileRow row = rows.get(i);
          if (row instanceof ProfileBarRow) ((ProfileBarRow)row).color = valRange.getColor();
        }
      }
    }

    // Calc naked POC
    pocEndX = pocStartX = -1;
    // The naked POC line runs from this bar's POC row forward to where a later bar first trades at
    // that price, or to the last bar's end time.
    PathInfo pocPath = settings.getPath("nakedPOC");
    List<ImprintBarFigure> bars = study.barFigures;
    if (!Util.isEmpty(bars))
    {
      ImprintBarFigure lastBar = bars.get(bars.size()-1);
      // Only a bar that is not a summary bar and not the newest figure, with the path enabled,
      // gets a line; otherwise the fields stay -1.
      if (pocPath != null && pocPath.isEnabled() && lastBar != this && !bar.isSummary() )
      {
        int pocStartX = -1, pocEndX = -1;
        for(int i=0; i<rows.size();i++)
        {
          ProfileRow row = rows.get(i);
          if (row.level.isPoc())
          {
            // pocY is written straight to the field as the vertical centre of the POC row; the
            // start and end X are collected in locals first.
            pocY = row.rect.y + row.rect.height/2;
            pocStartX = row.rect.x + row.rect.width;
            pocEndX = ctx.translateTime(lastBar.bar.getEndTime());
            // Only figures after this one in the study's list are checked for a revisit.
            int point = bars.indexOf(this);
            for(int j=point+1; j<bars.size(); j++)
            {
              ImprintBarFigure fig = bars.get(j);
              // A later bar touches the level when the level's low is at or below that bar's high
              // and the level's high is above that bar's low.
              if (row.level.getLowPrice() > fig.bar.getHigh() || row.level.getHighPrice() <= fig.bar.getLow()) continue;
              // If we found a future bar inside then no naked POC should be drawn
              if (j == point+1)
                pocEndX = pocStartX = -1;
              else
              {
                pocEndX = ctx.translateTime(fig.bar.getStartTime());
                // In ladder mode bars are moved left by half their width, so the end point is
                // moved the same way (using this bar's width).
                if (ladder) pocEndX -= (this.endX-startX)/2;
              }
              break;
            }
            // Only the first POC row found is used.
            break;
          }
        }
        this.pocStartX = pocStartX;
        this.pocEndX = pocEndX;
      }
    }

    // rows is replaced only at the end, so a reader sees either the old list or the complete new
    // one.
    this.rows = rows;
  }

  /**
   * Row width in pixels for one level. Volume and delta use the volume text width plus 10. bidAsk
   * uses 16 plus the " x " width plus twice the wider of the bid and ask texts. Ladder uses the
   * same sum with getBarWidth() in place of " x ". Profile and unknown types return the width
   * passed in.
   */
  int computeRowWidth(String type, VolumeLevel level, int width)
  {
    Font font = study.getSettings().getFont("font").getFont();
    switch(type)
    {
      case "volume":
        return Util.strWidth(Util.formatMK(level.getVolume()), font) + 10;
      case "bidAsk":
        int w = 16;
        w += Util.strWidth(" x ", font);
        w += Math.max(Util.strWidth(Util.formatMK(level.getBidVolume()), font), Util.strWidth(Util.formatMK(level.getAskVolume()), font)) * 2;
        return w;
      case "ladder":
        w = 16;
        w += getBarWidth();
        w += Math.max(Util.strWidth(Util.formatMK(level.getBidVolume()), font), Util.strWidth(Util.formatMK(level.getAskVolume()), font)) * 2;
        return w;
      case "delta":
        return Util.strWidth(Util.formatMK(level.getVolume()), font) + 10;
      case "profile":
        return width;
    }
    return width;
  }

  /**
   * Fixed ladder candle width, used both for row sizing and for the 14 px body in drawLadder.
   */
  int getBarWidth()
  {
    return 18;
  }

  /**
   * Draws a horizontal line at a price across the bar's span, inset for the strips, at the same
   * half-tick offset as the rows plus the given offset. An optional price label is drawn at the
   * right end for a left-sided profile, with the line stopping 4 px before it, or else at the left
   * end, with the line starting 2 px after it.
   */
  protected void drawPriceLine(Graphics2D gc, DrawContext ctx, PathInfo pi, float price, int offset)
  {
    if (!pi.isEnabled()) return;
    Instrument inst = ctx.getDataContext().getInstrument();
    FontInfo fi = study.getSettings().getFont("lineFont");
    boolean vpLeft = Util.compare(study.getSettings().getValue("vpSide"), "LEFT");
    int y = ctx.translateValue(price) + (int)Math.round(ctx.getTickHeight()/2.0) + offset;
    if (ctx.isSelected()) gc.setStroke(pi.getSelectedStroke());
    else gc.setStroke(pi.getStroke());
    gc.setColor(pi.getColor());
    int endX = this.endX;
    int startX = this.startX;
    if (openCloseRect != null)
    {
      startX+=5;
      endX-=5;
    }
    if (volumeRect != null) startX+=4;
    if (fi.isEnabled())
    {
      String s = inst.format(price);
      gc.setFont(fi.getFont());
      FontMetrics fm = gc.getFontMetrics();
      if (vpLeft)
      {
        int x = endX - fm.stringWidth(s) - 2;
        gc.drawString(s, x, y + fm.getHeight()/2-2);
        endX = x - 4;
      }
      else
      {
        gc.drawString(s, startX, y + fm.getHeight()/2-2);
        startX = startX + fm.stringWidth(s) + 2;
      }
    }
    // The line is skipped when the label takes up the whole span.
    if (startX < endX) gc.drawLine(startX, y, endX, y);
  }


  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    Settings settings = study.getSettings();
    int width = endX-startX;
    // startX < -width is the same as endX < 0: the bar lies wholly left of the drawing area and
    // has no naked POC line to show, so nothing is drawn.
    if (startX < -width && pocEndX < 0) return;

    List<ProfileRow> rows = this.rows;
    String type = settings.getString("type", "profile");
    if (bar.isSummary()) type = settings.getString("summaryType", "profile");
    // Ladder and profile have their own routines; every other type draws its rows and then the
    // strips.
    if (Util.compare(type, "ladder"))
    {
      drawLadder(gc, ctx);
    }
    else if (Util.compare(type, "profile"))
    {
      drawProfile(gc, ctx);
    }
    else
    {
      for(ProfileRow row : rows)
        row.draw(gc, ctx);
      drawBidAskBar(gc, ctx);
    }
    PathInfo pocPath = settings.getPath("nakedPOC");
    if (pocPath != null && pocPath.isEnabled() && pocEndX > 0)
    {
      int startX = this.pocStartX, endX = this.pocEndX, y = this.pocY;
      gc.setStroke(pocPath.getStroke());
      gc.setColor(pocPath.getColor());
      // A line that starts left of the drawing area is clamped to x = 0.
      if (startX < 0)
      {
        startX = 0;
      }
      FontInfo fi = study.getSettings().getFont("lineFont");
      if (fi.isEnabled())
      {
        Instrument inst = ctx.getDataContext().getInstrument();
        // The label price is the midpoint of the summary level's low and high, minus half a tick,
        // rounded by the instrument; for example 100.00 and 100.50 with a 0.25 tick give 100.125
        // before rounding.
        String s = inst.format(inst.round((bar.getSummaryLevel().getLowPrice() + bar.getSummaryLevel().getHighPrice())/2f - (float)inst.getTickSize()/2));
        gc.setFont(fi.getFont());
        FontMetrics fm = gc.getFontMetrics();
        int strLen = fm.stringWidth(s);
        gc.drawString(s, endX - strLen, y + fm.getHeight()/2-2);
        // The line stops 2 px before the right-aligned label.
        endX = endX - strLen - 2;
      }

      if (startX < endX)
        gc.drawLine(startX, y, endX, y);
    }
    // Labels and totals are drawn after the rows so they sit on top.
    drawVolumeLabels(gc, ctx);
    drawTotals(gc, ctx);
  }

  /**
   * Pixel y 2 px past the first row's rectangle. When the close is below the open, the volume
   * labels are stacked on this side, so one ascent + 2 is added for each enabled label font to
   * clear them.
   */
  public int getTopEdge(DrawContext ctx)
  {
    List<ProfileRow> rows = this.rows;
    if (Util.isEmpty(rows)) return ctx.translateValue(bar.getLow())+2;
    Settings settings = ctx.getSettings();
    int top = (int)rows.get(0).rect.getMaxY() + 2;
    // At or above the open, the labels are drawn on the other side, so no space is added here.
    if (bar.getClose() >= bar.getOpen()) return top;
    FontInfo deltaFi = settings.getFont(bar.getDelta() >= 0 ? "pdFont" : "ndFont");
    FontInfo bidAskFi = settings.getFont("baPerFont");
    FontInfo volFi = settings.getFont("volFont");
    if (bidAskFi != null && bidAskFi.isEnabled())
      top += Util.getFontMetrics(bidAskFi.getFont()).getAscent() + 2;
    if (volFi != null && volFi.isEnabled())
      top += Util.getFontMetrics(volFi.getFont()).getAscent() + 2;
    if (deltaFi != null && deltaFi.isEnabled())
      top += Util.getFontMetrics(deltaFi.getFont()).getAscent() + 2;
    return top;
  }

  /**
   * Mirror of getTopEdge: 6 px before the last row's y. When the close is at or above the open,
   * the enabled label heights are subtracted to clear the labels stacked on this side.
   */
  public int getBottomEdge(DrawContext ctx)
  {
    List<ProfileRow> rows = this.rows;
    if (Util.isEmpty(rows)) return ctx.translateValue(bar.getHigh())-2;
    Settings settings = ctx.getSettings();
    int bottom = ((ProfileRow)rows.get(rows.size()-1)).rect.y - 6;
    if (bar.getClose() < bar.getOpen()) return bottom;
    FontInfo deltaFi = settings.getFont(bar.getDelta() >= 0 ? "pdFont" : "ndFont");
    FontInfo bidAskFi = settings.getFont("baPerFont");
    FontInfo volFi = settings.getFont("volFont");
    if (bidAskFi != null && bidAskFi.isEnabled())
      bottom -= Util.getFontMetrics(bidAskFi.getFont()).getAscent() + 2;
    if (volFi != null && volFi.isEnabled())
      bottom -= Util.getFontMetrics(volFi.getFont()).getAscent() + 2;
    if (deltaFi != null && deltaFi.isEnabled())
      bottom -= Util.getFontMetrics(deltaFi.getFont()).getAscent() + 2;
    return bottom;
  }

  /**
   * Horizontal centre of the first row, or the start time's x when there are no rows yet.
   */
  public int getCenterX(DrawContext ctx)
  {
    List<ProfileRow> rows = this.rows;
    if (Util.isEmpty(rows)) return ctx.translateTime(bar.getStartTime());
    int x = rows.get(0).rect.x;
    return (x + x + rows.get(0).rect.width) / 2;
  }

  /**
   * Draws a candle centred in the span (2 px wicks, 14 px body with a darker outline). Over it
   * goes an optional value range band from "valueRangeL" percent (default 70), then each row, then
   * the POC highlight.
   */
  void drawLadder(Graphics2D gc, DrawContext ctx)
  {
    Settings settings = ctx.getSettings();
    List<ProfileRow> rows = this.rows;
    if (Util.isEmpty(rows)) return;

    int xc = (startX+endX)/2;

    // Draw the Bar
    if (bar.getClose() > bar.getOpen()) gc.setColor(ctx.getDefaults().getBarUpColor());
    else if (bar.getClose() < bar.getOpen()) gc.setColor(ctx.getDefaults().getBarDownColor());
    else gc.setColor(ctx.getDefaults().getBarNeutralColor());
    int topPrice = ctx.translateValue(bar.getHigh());
    int closePrice = ctx.translateValue(bar.getClose());
    int openPrice = ctx.translateValue(bar.getOpen());
    int bottomPrice = ctx.translateValue(bar.getLow());

    gc.setStroke(new BasicStroke(2));
    // Wicks
    gc.drawLine(xc, topPrice, xc, Math.min(closePrice, openPrice)-1);
    gc.drawLine(xc, Math.max(closePrice, openPrice), xc, bottomPrice);

    // Body
    int width = getBarWidth()-4;
    gc.fillRect(xc-width/2, Math.min(closePrice, openPrice), width, Math.abs(closePrice - openPrice));
    gc.setColor(gc.getColor().darker());
    gc.setStroke(new BasicStroke(1));
    // Width and height are reduced by 1 so the 1 px outline falls inside the filled body.
    gc.drawRect(xc-width/2, Math.min(closePrice, openPrice), width-1, Math.abs(closePrice - openPrice)-1);

    // Value Range For Bar
    ColorInfo valRangeCI = settings.getColorInfo("valueLColor");
    if (valRangeCI != null && valRangeCI.isEnabled())
    {
      int per = settings.getInteger("valueRangeL", 70);
      int[] range = bar.getValueRange(per/100D);
      if (range != null && range.length == 2)
      {
        gc.setColor(valRangeCI.getColor());
        int r_st = range[0];
        int r_end = range[1];
        // The band is drawn only when both indices fall inside rows; it spans from the end row's
        // top to the start row's bottom.
        if (r_st >= 0 && r_st < rows.size() && r_end >= 0 && r_end < rows.size())
        {
          int y = rows.get(range[1]).rect.y;
          int height = (int)rows.get(range[0]).rect.getMaxY() - y;
          gc.fillRect(xc - width/2+2, y, width-4, height);
        }
      }
    }

    // POC Color
    ColorInfo pocCI = settings.getColorInfo("pocLColor");
    // Draw all rows
    for(ProfileRow row : rows)
    {
      // The POC highlight is filled after its row is drawn, so it stays on top of that row.
      row.draw(gc, ctx);

      if (pocCI != null && pocCI.isEnabled()) // Draw POC Color
      {
        if (row.level.isPoc())
        {
          gc.setColor(pocCI.getColor());
          gc.fillRect(xc - width/2+2, row.rect.y, width-4, row.rect.height);
        }
      }

    }
  }

  void drawProfile(Graphics2D gc, DrawContext ctx)
  {
    Settings settings = ctx.getSettings();
    List<ProfileRow> rows = this.rows;

    // The range is drawn only when layout stored both indices; they start at -1.
    boolean drawRange = settings.getBoolean("showVPRange") 
        && rangeEnd >= 0 && rangeStart >= 0;
    // Draw Range Fill
    ColorInfo rangeFillCI = settings.getColorInfo("vpRangeFill");
    
    // The range background is filled before the rows so the rows paint over it; it is inset 5 px
    // per side when the open/close strip exists.
    if (drawRange && rangeFillCI.isEnabled())
    {
      ProfileRow endRow = rows.get(rangeEnd);
      ProfileRow startRow = rows.get(rangeStart);
      int rangeTop = endRow.rect.y;
      int rangeBottom = startRow.rect.y + startRow.rect.height;
      gc.setColor(rangeFillCI.getColor());
      int xStart = startX;
      int xEnd = this.endX;
      if (openCloseRect != null)
      {
        xStart+=5;
        xEnd-=5;
      }
      gc.fillRect(xStart, rangeTop, xEnd - xStart, rangeBottom - rangeTop);
    }

    // Draw all rows
    for(ProfileRow row : rows)
      row.draw(gc, ctx);

    if (drawRange)
    {
      ProfileRow endRow = rows.get(rangeEnd);
      ProfileRow startRow = rows.get(rangeStart);

      // Boundary lines go at the end row's high price and the start row's low price, raised by 1
      // px.
      drawPriceLine(gc, ctx, settings.getPath("vpRangeLine"), endRow.level.getHighPrice(), -1);
      drawPriceLine(gc, ctx, settings.getPath("vpRangeLine"), startRow.level.getLowPrice(), -1);
    }

    drawBidAskBar(gc, ctx);
  }
  
  /**
   * Paints the open/close strip in the bar's up, down or neutral colour, then splits the volume
   * strip between ask and bid colours.
   */
  void drawBidAskBar(Graphics2D gc, DrawContext ctx)
  {
    Settings settings = ctx.getSettings();
    // Open-Close Bar
    Rectangle ocRect = openCloseRect;
    if (ocRect != null)
    {
      if (bar.getClose() > bar.getOpen()) gc.setColor(ctx.getDefaults().getBarUpColor());
      else if (bar.getClose() < bar.getOpen()) gc.setColor(ctx.getDefaults().getBarDownColor());
      else gc.setColor(ctx.getDefaults().getBarNeutralColor());
      gc.fill(ocRect);
    }

    // Bid Ask Volume
    Rectangle volRect = volumeRect;
    if (volRect != null)
    {
      // Height is the strip height times ask volume divided by total volume, cut to int; the ask
      // colour fills from the top and the bid colour fills the rest.
      int height = (int)(volRect.height * (bar.getAskVolume() / bar.getVolume()));
      gc.setColor(settings.getColor("vpAskColor"));
      gc.fillRect(volRect.x, volRect.y, volRect.width, height);
      gc.setColor(settings.getColor("vpBidColor"));
      gc.fillRect(volRect.x, volRect.y + height, volRect.width, volRect.height - height);
    }
  }

  void drawVolumeLabels(Graphics2D gc, DrawContext ctx)
  {
    List<ProfileRow> rows = this.rows;
    if (Util.isEmpty(rows)) return;

    Settings settings = ctx.getSettings();
    // Labels go beyond the last row for an up bar and beyond the first row for a down bar; an
    // unchanged bar decides by the sign of its delta, and a summary bar always uses the first row
    // side.
    boolean drawTop = bar.getClose() > bar.getOpen();
    if (bar.getClose() == bar.getOpen()) drawTop = bar.getDelta() >= 0;
    if (bar.isSummary()) drawTop = false;
    // The labels stack away from the rows: on the last row side y moves back after each label, on
    // the first row side it moves forward before each one, by ascent + 2.
    int y = drawTop ? ((ProfileRow)rows.get(rows.size()-1)).rect.y - 6 : (int)rows.get(0).rect.getMaxY() + 2;
    int startX = ((ProfileRow)rows.get(0)).rect.x;
    int endX = startX + ((ProfileRow)rows.get(0)).rect.width;
    FontInfo deltaFi = settings.getFont(bar.getDelta() >= 0 ? "pdFont" : "ndFont");
    FontInfo bidAskFi = settings.getFont("baPerFont");
    FontInfo volFi = settings.getFont("volFont");
    if (bidAskFi != null && bidAskFi.isEnabled())
    {
      gc.setFont(bidAskFi.getFont());
      gc.setColor(bidAskFi.getColor());
      FontMetrics fm = gc.getFontMetrics();
      if (!drawTop) y += fm.getAscent() + 2;

      String bidPer = Util.formatDouble(bar.getBidVolume() / bar.getVolume() * 100, 2);
      String askPer = Util.formatDouble(bar.getAskVolume() / bar.getVolume() * 100, 2);
      gc.drawString(bidPer, startX, y);
      int bidStrWidth = fm.stringWidth(bidPer);
      // The bid percentage is left-aligned and the ask percentage right-aligned, but the ask is
      // pushed right to keep at least 8 px after the bid text.
      int askStartX = endX - fm.stringWidth(askPer);
      if (askStartX < startX + bidStrWidth + 8) askStartX = startX + bidStrWidth + 8;
      gc.drawString(askPer, askStartX, y);
      if (drawTop) y -= fm.getAscent() + 2;
    }
    if (volFi != null && volFi.isEnabled())
    {
      gc.setFont(volFi.getFont());
      gc.setColor(volFi.getColor());
      FontMetrics fm = gc.getFontMetrics();
      if (!drawTop) y += fm.getAscent() + 2;
      String vol = Util.formatMK(bar.getVolume());
      gc.drawString(vol, (startX + endX)/2 - fm.stringWidth(vol)/2, y);
      if (drawTop) y -= fm.getAscent() + 2;
    }
    if (deltaFi != null && deltaFi.isEnabled())
    {
      gc.setFont(deltaFi.getFont());
      gc.setColor(deltaFi.getColor());
      FontMetrics fm = gc.getFontMetrics();
      if (!drawTop) y += fm.getAscent() + 2;
      String delta = Util.formatMK(bar.getDelta());
      gc.drawString(delta, (startX + endX)/2 - fm.stringWidth(delta)/2, y);
      if (drawTop) y -= fm.getAscent() + 2;
    }
  }

  /**
   * Stacks up to eight optional totals upward from the bottom of the bounds, one font-height slot
   * each. From the bottom the order is average volume per level, delta percent, max delta, min
   * delta, delta change, delta day, delta, volume.
   */
  void drawTotals(Graphics2D gc, DrawContext ctx)
  {
    Settings settings = ctx.getSettings();
    if (!settings.getBoolean("showTotals", false)) return;
    gc.setFont(settings.getFont("totalFont").getFont());
    gc.setColor(Color.white);
    FontMetrics fm = gc.getFontMetrics();
    int height = fm.getAscent() + 3;
    Rectangle bounds = ctx.getBounds();
    int y = bounds.y + bounds.height - height;

    if (settings.getBoolean("showAVAP", false))
    {
      int size = bar.getLevels().size();
      if (size > 0)
        drawTotal(gc, ctx, bar.getVolume() / size, y, height);
      // The slot is used even when no value is drawn, such as no levels, zero volume or no
      // previous bar, so slots stay lined up across bars.
      y -= height;
    }

    if (settings.getBoolean("showDeltaPer", false))
    {
      if (bar.getVolume() > 0) 
      {
        // Delta as a fraction of volume; the label shows it times 100 with two decimals, and its
        // sign picks the highlight colour.
        double per = bar.getDelta() / bar.getVolume();
        drawTotalLabel(gc, ctx, per, Util.formatDouble(per * 100, 2)+"%", y, height);
      }      
      y -= height;
    }

    if (settings.getBoolean("showMaxDelta", false))
    {
      drawTotal(gc, ctx, bar.getMaxDelta(), y, height);
      y -= height;
    }

    if (settings.getBoolean("showMinDelta", false))
    {
      drawTotal(gc, ctx, bar.getMinDelta(), y, height);
      y -= height;
    }

    if (settings.getBoolean("showDeltaChange", true))
    {
      if (bar.getPreviousBar() != null)
        drawTotal(gc, ctx, bar.getDelta() - bar.getPreviousBar().getDelta(), y, height);
      y -= height;
    }

    if (settings.getBoolean("showDeltaDay", false))
    {
      drawTotal(gc, ctx, bar.getDelta(), y, height);
      y -= height;
    }

    if (settings.getBoolean("showDelta", true))
    {
      drawTotal(gc, ctx, bar.getDelta(), y, height);
      y -= height;
    }

    if (settings.getBoolean("showVolume", true))
    {
      drawTotal(gc, ctx, bar.getVolume(), y, height);
    }
  }

  /**
   * Formats the value with Util.formatMK and draws it through drawTotalLabel.
   */
  void drawTotal(Graphics2D gc, DrawContext ctx, double val, int y, int height)
  {
    drawTotalLabel(gc, ctx, val, Util.formatMK(val), y, height);
  }

  /**
   * Fills the slot across the bar's span in the positive colour for values of zero or more, or the
   * negative colour below zero, when that colour is enabled. The label colour comes from the
   * study, given that fill, or null when nothing was filled.
   */
  void drawTotalLabel(Graphics2D gc, DrawContext ctx, double val, String label, int y, int height)
  {
    // Draw Highlight Color
    ColorInfo posCI = study.getSettings().getColorInfo("posColor");
    ColorInfo negCI = study.getSettings().getColorInfo("negColor");
    Color fillColor = null;
    if (val >= 0 && posCI.isEnabled())
    {
      gc.setColor(posCI.getColor());
      gc.fillRect(startX + 1, y, endX-startX-1, height - 1);
      fillColor = posCI.getColor();
    }
    else if (val < 0 && negCI.isEnabled())
    {
      gc.setColor(negCI.getColor());
      gc.fillRect(startX + 1, y, endX-startX-1, height - 1);
      fillColor = negCI.getColor();
    }
    // Draw Value
    int center = (startX+endX)/2;
    gc.setColor(study.getLabelColor(fillColor, ctx));
    // The label is centred in the span with its baseline 2 px above the slot's bottom.
    gc.drawString(label, center - gc.getFontMetrics().stringWidth(label)/2, y + height - 2);
  }

  /**
   * Starts empty, so hit tests and drawing before the first layout find no rows.
   */
  private List<ProfileRow> rows = new ArrayList<ProfileRow>();

  /**
   * Indices into rows from the last value range calculation; -1 means none.
   */
  private int rangeEnd = -1, rangeStart = -1;
  /**
   * The bar's full horizontal span in pixels from layout, strips included; it is shifted for
   * ladder and pinned right for a summary bar.
   */
  protected int startX, endX;
  /**
   * -1 when no naked POC line applies; isVisible and draw treat a positive pocEndX as a line to
   * show.
   */
  private int pocStartX, pocEndX, pocY; // pocY is center location of POC

  /**
   * Supplies settings, labels, label colours and the ordered barFigures list.
   */
  final VolumeImprintStudy study;
}
