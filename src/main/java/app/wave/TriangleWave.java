/*
 * Triangle-type wave figure: one constructor wraps stored wave data, the other builds TRIANGLE
 * data from pixel points.
 */
package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/** A contracting triangle of five three-wave legs: 0-A-B-C-D-E. */
public class TriangleWave extends WaveFigure
{
  public TriangleWave(WaveData data, Graph graph) { super(data, graph); }

  /**
   * WaveFigure then sets the new wave's degree.
   */
  public TriangleWave(Graph graph, Point2D... points) { super(Enums.Wave.TRIANGLE, graph, points); }
}
