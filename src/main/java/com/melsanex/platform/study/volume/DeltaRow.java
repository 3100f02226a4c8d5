package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** A level shown as its delta (ask less bid volume). */
class DeltaRow extends ProfileRow
{
  DeltaRow(ImprintBarFigure figure, VolumeLevel level, Rectangle rect) { super(figure, level, rect); }

  @Override
  void draw(Graphics2D gc, DrawContext ctx)
  {
    fill(gc);
    drawCentered(gc, ctx, mk(level.getDelta()), getSettings().getFont(VolumeImprintStudy.keyFont));
  }
}
