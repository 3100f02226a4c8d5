package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Settings;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A level of the ladder: the bid volume left of the candle and the ask volume right of it, each
 * over a histogram bar as long as its share of the bar's largest level.
 */
class LadderRow extends ProfileRow
{
  LadderRow(ImprintBarFigure figure, VolumeLevel level, Rectangle rect) { super(figure, level, rect); }

  @Override
  void draw(Graphics2D gc, DrawContext ctx)
  {
    Settings s = getSettings();
    int center = rect.x + rect.width / 2, gap = figure.getBarWidth() / 2;
    int side = rect.width / 2 - gap;
    VolumeLevel poc = figure.bar.getSummaryLevel();
    double max = poc == null ? 0 : poc.getVolume();
    if (max > 0)
    {
      ColorInfo bidHist = s.getColorInfo(VolumeImprintStudy.keyBidHistColor);
      ColorInfo askHist = s.getColorInfo(VolumeImprintStudy.keyAskHistColor);
      int bw = (int)(side * level.getBidVolume() / max), aw = (int)(side * level.getAskVolume() / max);
      if (bidHist != null && bidHist.isEnabled())
      {
        gc.setColor(bidHist.getColor());
        gc.fillRect(center - gap - bw, rect.y, bw, rect.height);
      }
      if (askHist != null && askHist.isEnabled())
      {
        gc.setColor(askHist.getColor());
        gc.fillRect(center + gap, rect.y, aw, rect.height);
      }
    }
    drawText(gc, ctx, mk(level.getBidVolume()), getBidFont(), center - gap - 2, true);
    drawText(gc, ctx, mk(level.getAskVolume()), getAskFont(), center + gap + 2, false);
  }
}
