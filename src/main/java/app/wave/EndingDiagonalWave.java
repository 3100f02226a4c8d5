package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/** An ending diagonal: a five-wave wedge whose fourth wave overlaps the first, ending a trend. */
public class EndingDiagonalWave extends WaveFigure
{
  public EndingDiagonalWave(WaveData data, Graph graph) { super(data, graph); }

  public EndingDiagonalWave(Graph graph, Point2D... points) { super(Enums.Wave.ENDING_DIAGONAL, graph, points); }
}
