/*
 * Draws one level of an imprint bar as bid and ask volume around a centered x.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** A level shown as "bid x ask", each number in its imbalance font. */
class BidAskRow extends ProfileRow
{
  BidAskRow(ImprintBarFigure figure, VolumeLevel level, Rectangle rect) { super(figure, level, rect); }

  @Override
  void draw(Graphics2D gc, DrawContext ctx)
  {
    fill(gc);
    var font = getSettings().getFont(VolumeImprintStudy.keyFont);
    gc.setFont(font.getFont());
    // Half the width of " x " in the row font: the bid and ask texts go that far either side of
    // the row's center, clear of the x.
    int half = gc.getFontMetrics().stringWidth(" x ") / 2;
    int center = rect.x + rect.width / 2;
    drawCentered(gc, ctx, "x", font);
    drawText(gc, ctx, mk(level.getBidVolume()), getBidFont(), center - half, true);
    drawText(gc, ctx, mk(level.getAskVolume()), getAskFont(), center + half, false);
  }
}
