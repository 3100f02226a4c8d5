package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/** One price level of an imprint figure, drawn in the figure's display type. */
abstract class ProfileRow
{
  final ImprintBarFigure figure;
  final VolumeLevel level;
  final Rectangle rect;

  ProfileRow(ImprintBarFigure figure, VolumeLevel level, Rectangle rect)
  {
    this.figure = figure;
    this.level = level;
    this.rect = rect;
  }

  abstract void draw(Graphics2D gc, DrawContext ctx);

  boolean hitTest(int x, int y) { return rect.contains(x, y); }

  Settings getSettings() { return figure.study.getSettings(); }

  /** With fill on, the row is filled in the ask color when buyers dominate it, the bid color when sellers do. */
  void fill(Graphics2D gc)
  {
    Settings s = getSettings();
    if (!s.getBoolean(VolumeImprintStudy.keyShowFill, true) || level.getDelta() == 0) return;
    gc.setColor(s.getColor(level.getDelta() > 0 ? VolumeImprintStudy.keyAskColor : VolumeImprintStudy.keyBidColor));
    gc.fill(rect);
  }

  /** The font of the ask number: the strictest imbalance against the bid one level down, else the row font. */
  FontInfo getAskFont()
  {
    VolumeLevel below = neighbour(-1);
    for(ImbalanceLevel il : imbalances())
      if (below != null && il.matches(level.getAskVolume(), below.getBidVolume())) return il.askFont;
    return getSettings().getFont(VolumeImprintStudy.keyFont);
  }

  /** The font of the bid number: the strictest imbalance against the ask one level up, else the row font. */
  FontInfo getBidFont()
  {
    VolumeLevel above = neighbour(1);
    for(ImbalanceLevel il : imbalances())
      if (above != null && il.matches(level.getBidVolume(), above.getAskVolume())) return il.bidFont;
    return getSettings().getFont(VolumeImprintStudy.keyFont);
  }

  private List<ImbalanceLevel> imbalances()
  {
    List<ImbalanceLevel> list = figure.study.imbalances;
    return list == null ? List.of() : list;
  }

  private VolumeLevel neighbour(int offset)
  {
    List<VolumeLevel> levels = figure.bar.getLevels();
    int i = levels.indexOf(level) + offset;
    return i >= 0 && i < levels.size() ? levels.get(i) : null;
  }

  /** Draws the text in the font, left aligned at x, right aligned at x when right is set, vertically centered. */
  void drawText(Graphics2D gc, DrawContext ctx, String text, FontInfo fi, int x, boolean right)
  {
    gc.setFont(fi.getFont());
    Color c = fi.getColor();
    gc.setColor(c == null ? ctx.getDefaults().getTextColor() : c);
    FontMetrics fm = gc.getFontMetrics();
    if (right) x -= fm.stringWidth(text);
    gc.drawString(text, x, rect.y + (rect.height + fm.getAscent()) / 2 - 1);
  }

  void drawCentered(Graphics2D gc, DrawContext ctx, String text, FontInfo fi)
  {
    gc.setFont(fi.getFont());
    drawText(gc, ctx, text, fi, rect.x + (rect.width - gc.getFontMetrics().stringWidth(text)) / 2, false);
  }

  static String mk(double v) { return Util.formatMK(v); }
}
