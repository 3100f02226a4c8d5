package app.wave;

import java.awt.geom.Point2D;

import app.config.WaveData;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;

/**
 * A combination of corrections joined by X waves: W-X-Y through four points, or the triple
 * combination W-X-Y-X-Z through six.
 */
public class ComboWave extends WaveFigure
{
  public ComboWave(WaveData data, Graph graph) { super(data, graph); }

  public ComboWave(Graph graph, Point2D... points)
  {
    super(points.length > 4 ? Enums.Wave.TRIPLE_COMBO : Enums.Wave.COMBINATION, graph, points);
  }
}
