package app.study.tools;

import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.study.volume.VolumeLevel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A level of a TPO profile's volume profile: a bar as long as its share of the largest level, in
 * the volume profile bar color unless layout gave it the point of control or value area color,
 * with its bid and ask shares along the bottom when bid/ask is shown.
 */
class ProfileNodeBar
{
  final VolumeLevel profileBar;
  final Rectangle bounds;
  Color color;

  ProfileNodeBar(VolumeLevel profileBar, Rectangle bounds, Color color)
  {
    this.profileBar = profileBar;
    this.bounds = bounds;
    this.color = color;
  }

  void draw(Graphics2D gc, Settings s)
  {
    gc.setColor(color != null ? color : s.getColor(TpoStudy.VP_BAR_COLOR));
    gc.fill(bounds);
    if (s.getBoolean(TpoStudy.SHOW_BID_ASK, true) && profileBar.getVolume() > 0)
    {
      int h = Math.max(1, bounds.height / 4);
      int bw = (int)(bounds.width * profileBar.getBidVolume() / profileBar.getVolume());
      gc.setColor(s.getColor(TpoStudy.VP_BID_COLOR));
      gc.fillRect(bounds.x, bounds.y + bounds.height - h, bw, h);
      gc.setColor(s.getColor(TpoStudy.VP_ASK_COLOR));
      gc.fillRect(bounds.x + bw, bounds.y + bounds.height - h, bounds.width - bw, h);
    }
    FontInfo fi = s.getFont(TpoStudy.VP_VOLUME);
    if (fi == null || !fi.isEnabled()) return;
    gc.setFont(fi.getFont());
    gc.setColor(fi.getColor() == null ? Color.WHITE : fi.getColor());
    FontMetrics fm = gc.getFontMetrics();
    String text = Util.formatMK(profileBar.getVolume());
    gc.drawString(text, bounds.x + 2, bounds.y + (bounds.height + fm.getAscent()) / 2 - 1);
  }
}
