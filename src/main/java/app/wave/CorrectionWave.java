/*
 * Correction-type wave figure: one constructor wraps stored wave data, the other builds CORRECTION
 * data from pixel points.
 */
package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/** A three-wave correction (zigzag or flat): 0-A-B-C. */
public class CorrectionWave extends WaveFigure
{
  public CorrectionWave(WaveData data, Graph graph) { super(data, graph); }

  /**
   * WaveFigure then sets the new wave's degree.
   */
  public CorrectionWave(Graph graph, Point2D... points) { super(Enums.Wave.CORRECTION, graph, points); }
}
