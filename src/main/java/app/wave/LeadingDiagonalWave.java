package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/** A leading diagonal: a five-wave wedge whose fourth wave overlaps the first, opening a trend. */
public class LeadingDiagonalWave extends WaveFigure
{
  public LeadingDiagonalWave(WaveData data, Graph graph) { super(data, graph); }

  public LeadingDiagonalWave(Graph graph, Point2D... points) { super(Enums.Wave.LEADING_DIAGONAL, graph, points); }
}
