/*
 * Lays out and paints one TPO profile on a chart. It draws a column of price-level bars sized by
 * TPO count, an optional volume-profile column built from the totals, open and close markers, IBR
 * and OR strips, and labelled horizontal level lines. layout turns the profile, totals and
 * settings into rectangles and paths held in fields. draw, contains and getPopupMessage only read
 * those fields, so layout must run for the current view before they give current results.
 * drawLevelLine clips each line between the TPO bar at its price and the volume-profile node at
 * that price, when the volume profile is on the right.
 */
package app.study.tools;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.study.volume.ImprintBar;
import com.melsanex.platform.study.volume.VolumeLevel;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/** Class that represents a single volume (TPO) profile figure */
public class VolumeProfileFigure extends Figure {
  /**
   * Supplies the TPO levels, the open, close, high, low, mid and POC prices, the IBR and OR
   * bounds, and the time span that places the figure horizontally.
   */
  private TpoProfile profile;
  /**
   * Volume levels for the volume-profile column and the totals block of the popup; may be null,
   * and each reader here checks for that and skips its part.
   */
  private ImprintBar totals;

  /**
   * Only stores references; no geometry exists until layout runs.
   */
  VolumeProfileFigure(TpoStudy study, TpoProfile profile, ImprintBar totals) {
    this.study = study;
    this.profile = profile;
    this.totals = totals;
  }

  @Override
  public boolean isVisible(DrawContext ctx) {
    if (ctx == null || ctx.getDataContext() == null) return false;
    DataSeries series = ctx.getDataContext().getDataSeries();
    // Hidden only when the profile lies wholly outside the visible time window; with a window of
    // 100–200, a profile spanning 180–260 still counts as visible.
    if (profile.getEndTime() < series.getVisibleStartTime() || profile.getStartTime() > series.getVisibleEndTime()) return false;
    return true;
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx) {
    // Uses rectangles from the last layout; before any layout both lists are empty, so every point
    // misses.
    for (PriceLevelBar lb : levelFigures) if (lb.bounds.contains(x, y)) return true;
    for (ProfileNodeBar lb : profileBars) if (lb.bounds.contains(x, y)) return true;
    return false;
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx) {
    Instrument instr = ctx.getDataContext().getInstrument();

    // TPO bars are tested before volume-profile nodes, so a point inside both gets the TPO level's
    // popup.
    for (PriceLevelBar lb : levelFigures) {
      if (!lb.bounds.contains(x, y)) continue;
      PriceLevel pl = lb.level;
      // Bid and ask lines appear only when positive; delta is omitted only when exactly zero, so
      // negative deltas are shown.
      String msg = study.get("LBL_PRICE_RANGE") + ": " + instr.format(pl.getBottom()) + " - " + instr.format(pl.getTop()) + "\n";
      msg += study.get("LBL_VOLUME") + ": " + Util.formatMK(pl.getVolume()) + "\n";
      if (pl.getBidVolume() > 0) msg += study.get("LBL_BID_VOLUME") + ": " + Util.formatMK(pl.getBidVolume()) + "\n";
      if (pl.getAskVolume() > 0) msg += study.get("LBL_ASK_VOLUME") + ": " + Util.formatMK(pl.getAskVolume()) + "\n";
      if (pl.getDelta() != 0) msg += study.get("LBL_DELTA") + ": " + Util.formatMK(pl.getDelta()) + "\n";
      // The totals section is appended only when totals exist and totals.getVolume() is positive.
      if (totals == null || totals.getVolume() <= 0) return msg;
      msg += "-----------------------\n";
      if (totals.getVolume() > 0) msg += study.get("LBL_TOTAL_VOLUME") + ": " + Util.formatMK(totals.getVolume()) + "\n";
      if (totals.getAskVolume() > 0) msg += study.get("LBL_TOTAL_ASK_VOLUME") + ": " + Util.formatMK(totals.getAskVolume()) + "\n";
      if (totals.getBidVolume() > 0) msg += study.get("LBL_TOTAL_BID_VOLUME") + ": " + Util.formatMK(totals.getBidVolume()) + "\n";
      if (totals.getDelta() != 0) msg += study.get("LBL_TOTAL_DELTA") + ": " + Util.formatMK(totals.getDelta()) + "\n";
      return msg;
    }

    // Reached only when no TPO bar contains the point; the text has the same layout, built from
    // the volume node's low and high prices.
    for (ProfileNodeBar lb : profileBars) {
      if (!lb.bounds.contains(x, y)) continue;
      VolumeLevel pb = lb.profileBar;
      String msg = study.get("LBL_PRICE_RANGE") + ": " + instr.format(pb.getLowPrice()) + " - " + instr.format(pb.getHighPrice()) + "\n";
      msg += study.get("LBL_VOLUME") + ": " + Util.formatMK(pb.getVolume()) + "\n";
      if (pb.getBidVolume() > 0) msg += study.get("LBL_BID_VOLUME") + ": " + Util.formatMK(pb.getBidVolume()) + "\n";
      if (pb.getAskVolume() > 0) msg += study.get("LBL_ASK_VOLUME") + ": " + Util.formatMK(pb.getAskVolume()) + "\n";
      if (pb.getDelta() != 0) msg += study.get("LBL_DELTA") + ": " + Util.formatMK(pb.getDelta()) + "\n";
      if (totals == null || totals.getVolume() <= 0) return msg;
      msg += "-----------------------\n";
      if (totals.getVolume() > 0) msg += study.get("LBL_TOTAL_VOLUME") + ": " + Util.formatMK(totals.getVolume()) + "\n";
      if (totals.getAskVolume() > 0) msg += study.get("LBL_TOTAL_ASK_VOLUME") + ": " + Util.formatMK(totals.getAskVolume()) + "\n";
      if (totals.getBidVolume() > 0) msg += study.get("LBL_TOTAL_BID_VOLUME") + ": " + Util.formatMK(totals.getBidVolume()) + "\n";
      if (totals.getDelta() != 0) msg += study.get("LBL_TOTAL_DELTA") + ": " + Util.formatMK(totals.getDelta()) + "\n";
      return msg;
    }
    return null; // No popup for other items in this Figure
  }

  @Override
  public void layout(DrawContext ctx) {
    // Bars to render as volume chart
    List<PriceLevel> levels = profile.getLevels();
    Settings s = study.getSettings();
    FontInfo font = s.getFont("rowTotals");

    // The fields keep the figure's full pixel span; the local startX copy is then moved right as
    // each element is placed: the left-side volume profile, open marker, IBR, OR, row totals, then
    // the bars.
    this.startX = ctx.translateTime(profile.getStartTime());
    this.endX = ctx.translateTime(profile.getEndTime());
    float closeVal = profile.getCurrentPrice();
    int startX = this.startX;
    // Fallback marker position, used when no level contains the current price.
    int closeX = startX + 5;
    int closeY = ctx.translateValue(closeVal);
    // Pixels per TPO: a level with 4 TPOs at the default of 50 is 200 px wide.
    int vpWidth = s.getInteger("width", 50);

    // Layout the bars
    List<PriceLevelBar> barFigures = new ArrayList<>();
    ColorInfo pocColor = s.getColorInfo("pocColor");
    // Maximum pixel width of a volume-profile node; the node with the summary volume gets all of
    // it.
    int vpLineWidth = s.getInteger("vpWidth");
    // Check if this profile extends into the future
    boolean isFutureBar = profile.getEndTime() > ctx.getDataContext().getCurrentTime();
    Rectangle r = ctx.getBounds();
    int rightClipX = r.x + r.width;
    // For a profile still running that starts left of the view, the content is pinned to the
    // view's left edge, but only when the span is wider than the volume column.
    if (isFutureBar && startX < r.x && this.endX - startX > vpLineWidth) startX = r.x;
    if (s.getBoolean("showVP", false) && totals != null) {
      // Nodes grow leftwards from this x, since each rectangle starts at vpStartX - width.
      int vpStartX = this.endX;
      if (Util.compare(s.getValue("vpSide"), "LEFT")) {
        // On the left side the column fills startX to startX + vpLineWidth, and the TPO content
        // starts 2 px after it.
        vpStartX = startX + vpLineWidth;
        startX = vpStartX + 2;
      }
      else if (isFutureBar && vpStartX > rightClipX && rightClipX - this.startX > vpLineWidth) vpStartX = rightClipX;

      List<VolumeLevel> bars = totals.getLevels();
      VolumeLevel profilePOCBar = totals.getSummaryLevel();
      double max = 0;
      if (profilePOCBar != null) max = profilePOCBar.getVolume();
      ColorInfo pocColorVP = s.getColorInfo("vpPOCColor");
      List<ProfileNodeBar> vpProfileBars = new ArrayList<>();
      for (VolumeLevel profileBar : bars) {
        // Each node bar's width is scaled against the value taken from totals.getSummaryLevel(), so the bar it
        // returns spans the full vpLineWidth and the others are shorter; with vpLineWidth 40, a
        // node at half that value is 20 px wide.
        int width = (int) ((profileBar.getVolume() / max) * vpLineWidth);
        int y1 = ctx.translateValue(profileBar.getLowPrice());
        int y2 = ctx.translateValue(profileBar.getHighPrice());
        int h = Math.abs(y1 - y2);
        // Keeps a 2 px minimum so very narrow price ranges stay visible and can be hit by the
        // pointer.
        if (h < 2) h = 2;
        int minY = Math.min(y1, y2);
        ProfileNodeBar vpNodeBar = new ProfileNodeBar(profileBar, new Rectangle(vpStartX - width, minY, width, h), null);
        if (pocColorVP.isEnabled() && profileBar.isPoc()) vpNodeBar.color = pocColorVP.getColor();
        vpProfileBars.add(vpNodeBar);
      }
      if (s.getBoolean("showVPRange")) {
        // Setting is a whole percent, so 70 becomes 0.70.
        double per = s.getInteger("vpPerRange").intValue() / 100.0;
        int[] range = null;
        range = totals.getValueRange(per);
        // Stored swapped: range[1] becomes the start index and range[0] the end. draw takes the
        // fill's top edge from the start bar's y and its bottom edge from the end bar's y +
        // height.
        vpRangeStartIndex = range[1];
        vpRangeEndIndex = range[0];
        ColorInfo rangeBarColor = s.getColorInfo("vpRangeBarColor");
        if (rangeBarColor.isEnabled()) {
          // Colours every node from range[0] to range[1] inclusive, skipping negative indices, and
          // keeps the POC colour when that colour is enabled.
          for (int i = range[0]; i <= range[1]; i++) {
            if (i >= 0 && (!pocColorVP.isEnabled() || !vpProfileBars.get(i).profileBar.isPoc()))
            vpProfileBars.get(i).color = rangeBarColor.getColor();
          }
        }
      }
      // Assigned only after the list is fully built, so the fields never hold a half-built list.
      profileBars = vpProfileBars;
    }
    else {
      profileBars = new ArrayList<>();
      // -1 tells draw there is no volume-profile range to render.
      vpRangeStartIndex = -1;
      vpRangeEndIndex = -1;
    }

    // "Open" value marker
    int markerRadius = 3;
    int markerSize = markerRadius * 2;
    if (s.getColorInfo("openMarker").isEnabled()) {
      Path2D openPath = new Path2D.Double();
      // Right-pointing triangle: base at ovalX - 3 spanning 6 px above and below the open price,
      // apex at ovalX + 4. startX then moves 10 px past it.
      int ovalX = startX + markerRadius + 2;
      int ovalY = ctx.translateValue(profile.getOpenPrice());
      openPath.moveTo(ovalX - markerRadius, ovalY - markerRadius * 2);
      openPath.lineTo(ovalX + markerRadius + 1, ovalY);
      openPath.lineTo(ovalX - markerRadius, ovalY + markerRadius * 2);
      openPath.closePath();
      openMarkerPath = openPath;
      startX += markerSize + 4;
    }
    // IBR
    if (s.getBoolean("ibrEnabled", true)) {
      int y1 = ctx.translateValue(profile.getIbrHigh());
      int y2 = ctx.translateValue(profile.getIbrLow());
      // A 3 px strip from the IBR high to the IBR low; advancing by 4 leaves a 1 px gap before the
      // OR strip.
      ibrRect = new Rectangle(startX, y1, 3, y2 - y1);
      startX += 4;
    }
    else ibrRect = null;

    // OR
    if (s.getBoolean("orEnabled", true)) {
      int y1 = ctx.translateValue(profile.getOrHigh());
      int y2 = ctx.translateValue(profile.getOrLow());
      orRect = new Rectangle(startX, y1, 3, y2 - y1);
      startX += 4;
    }
    else orRect = null;

    // Left edge shared by every TPO bar; row-total labels go in the space to its left.
    int volMaxX = startX;

    if (font.isEnabled()) {
      // Find max TPO row total
      int maxTotal = 0;
      for (PriceLevel pl : levels) if (pl.getTpos().size() > maxTotal) maxTotal = pl.getTpos().size();
      // Reserves the width of the widest TPO count plus 4 px; draw right-aligns each label 2 px
      // left of its bar.
      volMaxX += Util.strWidth("" + maxTotal, font.getFont()) + 4;
    }

    for (PriceLevel pl : levels) {
      // Bars share a left edge and grow rightwards, so their right edges trace the profile shape.
      int width = vpWidth * pl.getTpos().size();
      int y1 = ctx.translateValue(pl.getBottom());
      int y2 = ctx.translateValue(pl.getTop());
      int h = Math.abs(y1 - y2);
      if (h < 2) h = 2; // minimum bar height
      int y = Math.min(y1, y2);
      PriceLevelBar barFigure = new PriceLevelBar(pl, new Rectangle(volMaxX, y, width, h));
      barFigure.applySettings(s);
      if (pocColor.isEnabled() && pl.isPoc()) barFigure.color = pocColor.getColor();
      barFigures.add(barFigure);
      // Line up the "close" marker to show where current price bar is
      if (pl.containsPrice(closeVal)) closeX = volMaxX + width + 5;
    }
    if (s.getColorInfo("closeMarker").isEnabled()) {
      Path2D closePath = new Path2D.Double();
      // Left-pointing triangle: apex at closeX - 4, base at closeX + 3. It sits 5 px right of the
      // bar that holds the current price.
      closePath.moveTo(closeX + markerRadius, closeY - markerRadius * 2);
      closePath.lineTo(closeX - markerRadius - 1, closeY);
      closePath.lineTo(closeX + markerRadius, closeY + markerRadius * 2);
      closePath.closePath();
      closeMarkerPath = closePath;
    }
    else closeMarkerPath = null;
    // Range selection
    if (s.getBoolean("showRange")) {
      double per = s.getInteger("perRange").intValue() / 100.0;
      int[] range = null;
      // Any rangeType other than TIME selects the price-based range.
      if (Util.compare(s.getValue("rangeType"), "TIME")) range = profile.getTimeRange(per);
      else range = profile.getPriceRange(per);
      // Same swapped storage as the volume-profile range, read the same way by draw.
      rangeStartIndex = range[1];
      rangeEndIndex = range[0];
      ColorInfo rangeBarColor = s.getColorInfo("rangeBarColor");
      if (rangeBarColor.isEnabled()) {
        // Same inclusive colouring loop as the volume profile, with negative indices skipped and
        // the POC colour kept.
        for (int i = range[0]; i <= range[1]; i++) {
          if (i >= 0 && (!pocColor.isEnabled() || !barFigures.get(i).level.isPoc()))
            barFigures.get(i).color = rangeBarColor.getColor();
        }
      }
    }
    levelFigures = barFigures;
  }

  private void drawLevelLine(Graphics2D gc, DrawContext ctx, PathInfo pathInfo, String label, float price) {
    if (!pathInfo.isEnabled()) return;
    Instrument instr = ctx.getDataContext().getInstrument();
    boolean vpSideLeft = Util.compare(study.getSettings().getValue("vpSide"), "LEFT");
    List<PriceLevelBar> barFigures = levelFigures;
    List<ProfileNodeBar> vpProfileBars = profileBars;
    FontInfo levelFont = study.getSettings().getFont("lineFont");

    int y = ctx.translateValue(price);
    if (ctx.isSelected()) gc.setStroke(pathInfo.getSelectedStroke());
    else gc.setStroke(pathInfo.getStroke());
    gc.setColor(pathInfo.getColor());
    int endX = this.endX;
    int startX = this.startX;
    Rectangle r = ctx.getBounds();
    int rightClipX = r.x + r.width;
    // Clips to the view's right edge only while that leaves more than 150 px after startX. With
    // startX 100 and endX 900, a right edge of 600 ends the line at 600, but a right edge of 200
    // leaves it at 900.
    if (rightClipX < endX && rightClipX > startX + 150) endX = rightClipX;
    // Bounds are inclusive, so a price on a shared boundary matches the first such bar in list
    // order.
    for (PriceLevelBar b : barFigures) {
      if (b.level.getBottom() <= price && price <= b.level.getTop()) {
        startX = b.bounds.x + b.bounds.width;
        break;
      }
    }
    // Only when the volume profile is on the right, because on the left its nodes lie before the
    // TPO bars and would not bound the line's end.
    if (!vpSideLeft) {
      for (ProfileNodeBar b : vpProfileBars) {
        if ((b.profileBar.getLowPrice() <= price && price <= b.profileBar.getHighPrice())) {
          endX = b.bounds.x;
          break;
        }
      }
    }
    if (levelFont.isEnabled()) {
      String text = instr.format(price);
      if (!Util.isEmpty(label)) text = label + " " + text;
      gc.setFont(levelFont.getFont());
      FontMetrics fm = gc.getFontMetrics();
      int strW = fm.stringWidth(text);
      int textX = endX - strW - 2;
      // Offsets the baseline by half the font height, minus 2, so the text sits roughly centred on
      // the line.
      gc.drawString(text, textX, y + (fm.getHeight() / 2) - 2);
      endX = textX - 4; // shorten the line
    }
    gc.drawLine(startX, y, endX, y);
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx) {
    Settings s = study.getSettings();
    List<PriceLevelBar> barFigures = levelFigures;
    List<ProfileNodeBar> vpProfileBars = profileBars;
    Instrument instr = ctx.getDataContext().getInstrument();
    // With no TPO bars nothing is drawn, not even existing volume-profile nodes.
    if (Util.isEmpty(barFigures)) return;

    // Draw control lines
    if (s.getBoolean("showVPRange") && vpRangeStartIndex >=0 && vpRangeEndIndex >= 0) {
      ProfileNodeBar startB = vpProfileBars.get(vpRangeStartIndex);
      ProfileNodeBar endB = vpProfileBars.get(vpRangeEndIndex);
      int y1 = startB.bounds.y;
      int y2 = endB.bounds.y + endB.bounds.height;
      int x1 = startB.bounds.x + startB.bounds.width;
      // On the right side the fill runs from the TPO bars' left edge to the start node's right
      // edge, which is the column's anchor x.
      int x2 = barFigures.get(0).bounds.x;
      ColorInfo rangeFill = s.getColorInfo("vpRangeFill");
      boolean vpSideLeft = Util.compare(s.getValue("vpSide"), "LEFT");
      if (vpSideLeft) {
        // On the left side the fill runs instead from the volume column's right edge to the
        // figure's end.
        x1 = this.endX;
        x2 = startB.bounds.x + startB.bounds.width;
      }
      if (rangeFill.isEnabled()) {
        gc.setColor(rangeFill.getColor());
        gc.fillRect(x2, y1, x1 - x2, y2 - y1);
      }
      // Lines mark the top of the range's start node and the bottom of its end node.
      drawLevelLine(gc, ctx, s.getPath("vpRangeLine"), "", startB.profileBar.getHighPrice());
      drawLevelLine(gc, ctx, s.getPath("vpRangeLine"), "", endB.profileBar.getLowPrice());
    }
    if (s.getBoolean("showRange") && rangeStartIndex >= 0 && rangeEndIndex >= 0) {
      PriceLevelBar startB = barFigures.get(rangeStartIndex);
      PriceLevelBar endB = barFigures.get(rangeEndIndex);
      int x1 = startB.bounds.x;
      int y1 = startB.bounds.y;
      int y2 = endB.bounds.y + endB.bounds.height;
      ColorInfo rangeFill = s.getColorInfo("rangeFill");
      if (rangeFill.isEnabled()) {
        gc.setColor(rangeFill.getColor());
        // Fills from the start bar's left edge to the figure's end.
        gc.fillRect(x1, y1, this.endX - x1, y2 - y1);
      }
      drawLevelLine(gc, ctx, s.getPath("rangeLine"), "", startB.level.getTop());
      drawLevelLine(gc, ctx, s.getPath("rangeLine"), "", endB.level.getBottom());
    }
    drawLevelLine(gc, ctx, s.getPath("midLine"), "M:", profile.getMidPrice());
    drawLevelLine(gc, ctx, s.getPath("highLine"), "H:", profile.getHighPrice());
    drawLevelLine(gc, ctx, s.getPath("lowLine"), "L:", profile.getLowPrice());
    PathInfo vpPocLine = s.getPath("vpPocLine");
    if (vpPocLine.isEnabled() && totals != null) {
      VolumeLevel poc = totals.getSummaryLevel();
      // The line is drawn at the rounded middle of the bar returned by totals.getSummaryLevel().
      if (poc != null) drawLevelLine(gc, ctx, vpPocLine, "P:", instr.round((poc.getLowPrice() + poc.getHighPrice()) / 2f));
    }
    PathInfo pocLine = s.getPath("pocLine");
    if (pocLine.isEnabled()) {
      PriceLevel poc = profile.getPocLevel();
      drawLevelLine(gc, ctx, pocLine, "P:", instr.round((poc.getBottom()+poc.getTop()) / 2f));
    }

    // IBR-based projections
    double ibrHigh = ctx.translateValue(profile.getIbrHigh());
    double ibrLow = ctx.translateValue(profile.getIbrLow());
    double h = ibrHigh - ibrLow;
    PathInfo eLine1up = s.getPath("ibrTop1");
    PathInfo eLine1down = s.getPath("ibrBottom1");
    // Percent setting defaulting to 0; at 0 both lines fall on the IBR edges themselves.
    double e1 = s.getInteger("ibrExt1", 0) / 100.0;
    if (eLine1up != null && eLine1up.isEnabled()) {
      double val = ibrHigh + h * e1;
      drawLevelLine(gc, ctx, eLine1up, "E1:", instr.round((float) ctx.translate2Value(val)));
    }
    if (eLine1down != null && eLine1down.isEnabled()) {
      double val = ibrLow - h * e1;
      drawLevelLine(gc, ctx, eLine1down, "E1:", instr.round((float) ctx.translate2Value(val)));
    }

    PathInfo eLine2up = s.getPath("ibrTop2");
    PathInfo eLine2down = s.getPath("ibrBottom2");
    double e2 = s.getInteger("ibrExt2", 0) / 100.0;
    if (eLine2up != null && eLine2up.isEnabled()) {
      double val = ibrHigh + h * e2;
      drawLevelLine(gc, ctx, eLine2up, "E2:", instr.round((float) ctx.translate2Value(val)));
    }
    if (eLine2down != null && eLine2down.isEnabled()) {
      double val = ibrLow - h * e2;
      drawLevelLine(gc, ctx, eLine2down, "E2:", instr.round((float) ctx.translate2Value(val)));
    }

    PathInfo eLine3up = s.getPath("ibrTop3");
    PathInfo eLine3down = s.getPath("ibrBottom3");
    double e3 = s.getInteger("ibrExt3", 0) / 100.0;
    if (eLine3up != null && eLine3up.isEnabled()) {
      double val = ibrHigh + h * e3;
      drawLevelLine(gc, ctx, eLine3up, "E3:", instr.round((float) ctx.translate2Value(val)));
    }
    if (eLine3down != null && eLine3down.isEnabled()) {
      double val = ibrLow - h * e3;
      drawLevelLine(gc, ctx, eLine3down, "E3:", instr.round((float) ctx.translate2Value(val)));
    }

    PathInfo eLine4up = s.getPath("ibrTop4");
    PathInfo eLine4down = s.getPath("ibrBottom4");
    double e4 = s.getInteger("ibrExt4", 0) / 100.0;
    if (eLine4up != null && eLine4up.isEnabled()) {
      double val = ibrHigh + h * e4;
      drawLevelLine(gc, ctx, eLine4up, "E4:", instr.round((float) ctx.translate2Value(val)));
    }
    if (eLine4down != null && eLine4down.isEnabled()) {
      double val = ibrLow - h * e4;
      drawLevelLine(gc, ctx, eLine4down, "E4:", instr.round((float) ctx.translate2Value(val)));
    }

    // Painting order sets layering: volume nodes first, then row labels, TPO bars, markers and
    // strips, each over the earlier ones.
    for (ProfileNodeBar b : vpProfileBars) b.draw(gc, s);

    FontInfo rowTotalFont = s.getFont("rowTotals");
    // Render the row total labels first
    if (rowTotalFont.isEnabled()) {
      gc.setFont(rowTotalFont.getFont());
      gc.setColor(rowTotalFont.getColor());
      FontMetrics fm = gc.getFontMetrics();
      for (PriceLevelBar b : barFigures) {
        String text = "" + b.level.getTpos().size();
        int w = fm.stringWidth(text);
        int x = b.bounds.x - w - 2;
        int space = b.bounds.height - fm.getHeight();
        int y = b.bounds.y + b.bounds.height - (space / 2 + 3);
        gc.drawString(text, x, y);
      }
    }
    for (PriceLevelBar b : barFigures) b.draw(gc);

    // Draw the close and open markers
    ColorInfo closeColor = s.getColorInfo("closeMarker");
    // Both the colour and the stored path are checked, since settings read here may differ from
    // those used at the last layout.
    if (closeColor.isEnabled() && closeMarkerPath != null) {
      gc.setPaint(closeColor.getColor());
      gc.fill(closeMarkerPath);
    }
    ColorInfo openColor = s.getColorInfo("openMarker");
    if (openColor.isEnabled() && openMarkerPath != null) {
      gc.setPaint(openColor.getColor());
      gc.fill(openMarkerPath);
    }
    // Draw IBR
    if (ibrRect != null) {
      gc.setPaint(s.getColor("ibrColor"));
      gc.fill(ibrRect);
    }
    // Draw OR
    if (orRect != null) {
      gc.setPaint(s.getColor("orColor"));
      gc.fill(orRect);
    }
  }

  /**
   * Geometry written by layout and read by draw, contains and getPopupMessage; a null path or
   * rectangle means that element is not drawn.
   */
  private Path2D closeMarkerPath = null;
  private Path2D openMarkerPath = null;
  private Rectangle ibrRect = null;
  private Rectangle orRect = null;
  private List<PriceLevelBar> levelFigures = new ArrayList<>();
  private List<ProfileNodeBar> profileBars = new ArrayList<>();
  /**
   * -1 means no range was computed, which makes draw skip the range fill and lines.
   */
  private int rangeStartIndex = -1;
  private int rangeEndIndex = -1;
  private int vpRangeStartIndex = -1;
  private int vpRangeEndIndex = -1;
  /**
   * The figure's pixel span from the profile's start and end times, set by layout and left
   * unchanged by the placement steps that follow.
   */
  private int startX, endX;
  /**
   * Provides the settings and, through get, the label text used in popups.
   */
  final TpoStudy study;
}
