package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Settings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A level of the volume profile: a bar as long as its share of the largest level, in the bar
 * color (or the point of control or value area color layout gives it), split into its bid and ask
 * parts when bid/ask is shown.
 */
class ProfileBarRow extends ProfileRow
{
  final Rectangle barRect;
  Color color;

  ProfileBarRow(ImprintBarFigure figure, VolumeLevel level, Rectangle rect, Rectangle barRect)
  {
    super(figure, level, rect);
    this.barRect = barRect;
    this.color = getSettings().getColor(VolumeImprintStudy.keyVpBarColor);
  }

  @Override
  void draw(Graphics2D gc, DrawContext ctx)
  {
    Settings s = getSettings();
    gc.setColor(color);
    gc.fill(barRect);
    if (s.getBoolean(VolumeImprintStudy.keyShowBidAsk, true) && level.getVolume() > 0)
    {
      // A thin strip along the bar's bottom: the bid share first, then the ask share.
      int h = Math.max(1, barRect.height / 4);
      int bw = (int)(barRect.width * level.getBidVolume() / level.getVolume());
      gc.setColor(s.getColor(VolumeImprintStudy.keyVpBidColor));
      gc.fillRect(barRect.x, barRect.y + barRect.height - h, bw, h);
      gc.setColor(s.getColor(VolumeImprintStudy.keyVpAskColor));
      gc.fillRect(barRect.x + bw, barRect.y + barRect.height - h, barRect.width - bw, h);
    }
    FontInfo fi = s.getFont(VolumeImprintStudy.keyVpVolume);
    if (fi != null && fi.isEnabled()) drawText(gc, ctx, mk(level.getVolume()), fi, barRect.x + 2, false);
  }
}
