package com.melsanex.platform.ui.draw.component.shape;

import java.awt.geom.Point2D;

import app.config.ComponentSettings;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;

/**
 * An Elliott wave drawn by hand: its turning points joined by lines and labelled with the wave's
 * labels (0-5 for impulses and diagonals, A-B-C for corrections, A-E for triangles, W-X-Y for
 * combinations). A bearish wave starts high.
 */
public class WaveShape extends ShapeComponent
{
  protected final String[] waveLabels;
  protected final boolean bear;

  public WaveShape(DrawableArea area, String[] labels, boolean bear)
  {
    super(area, Feature.ELLIOTT_WAVE, labels.length, !bear);
    this.waveLabels = labels;
    this.bear = bear;
  }

  public WaveShape(ComponentSettings s, Graph g, String[] labels, boolean bear)
  {
    super(s, g, Feature.ELLIOTT_WAVE, labels.length);
    this.waveLabels = labels;
    this.bear = bear;
  }

  public boolean isBear() { return bear; }
  public String[] getWaveLabels() { return waveLabels.clone(); }

  @Override
  protected void build(Point2D[] p)
  {
    for (int i = 1; i < p.length; i++) line(p[i - 1], p[i]);
    for (int i = 0; i < p.length; i++) {
      // Labels go above the highs and below the lows of the wave.
      boolean high = i > 0 ? p[i].getY() <= p[i - 1].getY() : p.length > 1 && p[0].getY() <= p[1].getY();
      text(waveLabels[i], p[i].getX() - 4, high ? p[i].getY() - 6 : p[i].getY() + 16);
    }
  }
}
