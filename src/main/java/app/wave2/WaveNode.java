package app.wave2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.WaveData;
import app.pattern.PatternResult;
import app.wave.WavePoint;

import com.melsanex.platform.common.Enums.WaveType;

/**
 * A wave of an automatic analysis, in the tree of its sub-waves: hasChildren splits it (once),
 * and getData gives the saved model the analysis adds to the chart. The price range limits where
 * its points may be drawn (points of a wave still forming are kept inside it).
 */
public class WaveNode extends PatternResult
{
  private WaveData data;
  private double minPrice = -Double.MAX_VALUE, maxPrice = Double.MAX_VALUE;

  public WaveNode(WaveBase wave)
  {
    super(wave);
  }

  @Override
  public PatternResult newResult(WaveBase sub) { return new WaveNode(sub); }

  /** Splits the wave (once) and says whether it has sub-waves. */
  public boolean hasChildren() { return hasSubWaves(); }

  /** The sub-waves found so far by the point they end at; a wave not split yet has none. */
  public Map<WaveType, WaveNode> getChildMap()
  {
    Map<WaveType, WaveNode> m = new LinkedHashMap<>();
    if (getSubWaveMap() != null) for (Map.Entry<WaveType, PatternResult> e : getSubWaveMap().entrySet()) m.put(e.getKey(), (WaveNode)e.getValue());
    return m;
  }

  public List<WaveNode> getChildren() { return new ArrayList<>(getChildMap().values()); }

  /** The saved model of the wave, made once. */
  public WaveData getData()
  {
    if (data == null) data = toData();
    return data;
  }

  /** Makes the models of the wave and of all the sub-waves found. */
  public void prepare()
  {
    refreshLayout();
    for (WaveNode c : getChildren()) c.prepare();
  }

  public double getMinPrice() { return minPrice; }
  public void setMinPrice(double p) { minPrice = p; }
  public double getMaxPrice() { return maxPrice; }
  public void setMaxPrice(double p) { maxPrice = p; }

  /** Takes the points of the model from the wave's swings again. */
  public void refreshLayout()
  {
    WaveData d = getData();
    List<WavePoint> pts = d.getPoints();
    for (int i = 0; i < pts.size() && i < wave.getCount(); i++) {
      pts.get(i).setTime(wave.getPoint(i).getTime());
      pts.get(i).setPrice(wave.getPoint(i).getPrice());
    }
  }

  /** Keeps the points of the model inside the price range. */
  public void apply()
  {
    for (WavePoint p : getData().getPoints()) p.setPrice(Math.max(minPrice, Math.min(maxPrice, p.getPrice())));
  }
}
