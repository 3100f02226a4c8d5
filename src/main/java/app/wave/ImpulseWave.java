package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/** A five-wave impulse (0-1-2-3-4-5) in the direction of the larger trend. */
public class ImpulseWave extends WaveFigure
{
  public ImpulseWave(WaveData data, Graph graph) { super(data, graph); }

  public ImpulseWave(Graph graph, Point2D... points) { super(Enums.Wave.IMPULSE, graph, points); }
}
