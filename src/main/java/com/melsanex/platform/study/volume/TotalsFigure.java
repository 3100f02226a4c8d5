/*
 * Draws a column of text labels along the bottom of the chart, just right of a stored time's x
 * position. Fonts and visibility flags come from the owning study's settings. Rows stack upward,
 * one per enabled flag, in a fixed order that puts the volume label on top and the AVAP label
 * lowest.
 */
package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class TotalsFigure extends Figure 
{
  final VolumeImprintStudy study;
  /**
   * Chart time the labels are anchored to; draw turns it into an x pixel and adds 5.
   */
  long time = 0;
  TotalsFigure(VolumeImprintStudy study, long time) { super(); this.study = study; this.time = time; }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx) 
  {
    Settings s = study.getSettings();
    Rectangle bounds = ctx.getBounds();
    int x = ctx.translateTime(time)+5;
    // Text whose start is up to 200 pixels left of the visible area is still drawn, so its tail
    // can show.
    if (x > bounds.x+bounds.width || x < bounds.x-200) return; // Not visible
    Font f = s.getFont("totalFont").getFont();
    gc.setFont(f);
    gc.setColor(ctx.getDefaults().getLineColor()); // Text color is same as chart line
    FontMetrics fm = gc.getFontMetrics();
    // With an ascent of 10, h is 13; on bounds y 0 and height 300 the first baseline is 287+13-2 =
    // 298, and each later row is 13 pixels higher.
    int h = fm.getAscent()+3;
    int y = bounds.y+bounds.height-h;
    
    if (s.getBoolean("showAVAP", false)) {
      gc.drawString(study.get("LBL_AVAP"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showDeltaPer", false)) {
      gc.drawString(study.get("LBL_DELTA_PER"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showMaxDelta", false)) {
      gc.drawString(study.get("LBL_MAX_DELTA"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showMinDelta", false)) {
      gc.drawString(study.get("LBL_MIN_DELTA"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showDeltaChange", true)) {
      gc.drawString(study.get("LBL_DELTA_CHANGE"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showDeltaDay", false)) {
      gc.drawString(study.get("LBL_DELTA_DAY"),x,y+h-2);
      y -= h;
    }
    if (s.getBoolean("showDelta", true)) {
      gc.drawString(study.get("LBL_DELTA"),x,y+h-2);
      y -= h;
    }
    // y is not moved after the last row because nothing is drawn above it.
    if (s.getBoolean("showVolume", true)) {
      gc.drawString(study.get("LBL_VOLUME"),x,y+h-2);
    }
  }
}
