package app.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config.WaveData;
import app.wave2.WaveBase;
import app.wave2.WaveBuilder;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

/**
 * An Elliott wave matched to the bars, with its sub-waves: these are found the first time they
 * are asked for (each leg of the wave matched again, with the wave types its position allows).
 */
public class PatternResult
{
  protected final WaveBase wave;
  /** The sub-waves by the point they end at; null until the wave is split. */
  private Map<WaveType, PatternResult> subWaves;

  public PatternResult(WaveBase wave)
  {
    this.wave = wave;
  }

  public WaveBase getWave() { return wave; }
  public Enums.Wave getType() { return wave.getWave(); }
  public double getScore() { return wave.getScore(); }

  /** The number of the wave's legs that split into sub-waves of their own, or -1 when none does. */
  public int getCount()
  {
    int n = getSubWaves().size();
    return n == 0 ? -1 : n;
  }

  /** Splits the wave (once) and says whether any leg has sub-waves. */
  public boolean hasSubWaves()
  {
    if (subWaves == null) subWaves = WaveBuilder.decompose(this);
    return !subWaves.isEmpty();
  }

  /** The sub-waves found (splitting the wave first if needed). */
  public List<PatternResult> getSubWaves()
  {
    hasSubWaves();
    return new ArrayList<>(subWaves.values());
  }

  /** The sub-waves found so far by the point they end at (null before the wave is split). */
  public Map<WaveType, PatternResult> getSubWaveMap() { return subWaves; }

  /** The result for a sub-wave (of the same kind as this one). */
  public PatternResult newResult(WaveBase sub) { return new PatternResult(sub); }

  /** A new saved model of the wave. */
  public WaveData toData() { return (WaveData)wave.createPattern(); }

  /** The figure of the wave on the graph. */
  public Figure create(Graph graph) { return toData().createFigure(graph); }

  @Override
  public String toString() { return String.valueOf(wave); }
}
