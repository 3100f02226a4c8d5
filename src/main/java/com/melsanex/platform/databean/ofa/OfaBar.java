package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * An order flow bar: besides its prices it keeps, for each price traded, the volume that traded at
 * the bid (sells) and at the ask (buys).
 */
public class OfaBar extends Bar
{
  public OfaBar(BarSize barSize, long time) { super(barSize, time); }

  @Override
  public void update(Tick2 tick, MWInstrument instrument)
  {
    super.update(tick, instrument);
    float p = instrument == null ? tick.getPrice() : instrument.round(tick.getPrice());
    float[] v = levels.computeIfAbsent(p, k -> new float[2]);
    v[tick.isAskTick() ? 1 : 0] += tick.getVolumeAsFloat();
  }

  /** The prices traded, lowest first. */
  public List<Float> getPrices() { return new ArrayList<>(levels.keySet()); }

  public float getBidVolume(float price) { float[] v = levels.get(price); return v == null ? 0 : v[0]; }
  public float getAskVolume(float price) { float[] v = levels.get(price); return v == null ? 0 : v[1]; }

  /** Buying less selling volume over the bar. */
  public float getDelta()
  {
    float d = 0;
    for (float[] v : levels.values()) d += v[1] - v[0];
    return d;
  }

  private final TreeMap<Float, float[]> levels = new TreeMap<>();
}
