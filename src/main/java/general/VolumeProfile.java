package general;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OFAEnums;
import com.melsanex.platform.databean.ofa.OFAStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * The volume traded at each price over the bars between two points, the busiest price outlined. It
 * is the order flow study of the strategies started while it is selected: their prices resolve
 * against its levels.
 */
public class VolumeProfile extends com.melsanex.platform.ui.draw.component.shape.GeneralShape implements studies.OFAStudy
{
  private final List<OFAStrategy> strategies = new ArrayList<>();

  public VolumeProfile(com.melsanex.platform.ui.draw.DrawableArea area) { super(area, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VOLUME_PROFILE, false); }
  public VolumeProfile(app.config.ComponentSettings s, com.melsanex.platform.ui.draw.Graph g) { super(s, g, com.melsanex.platform.common.Enums.Feature.VOLUME_PROFILE, com.melsanex.platform.ui.draw.component.shape.GeneralShape.Kind.VOLUME_PROFILE, false); }

  public void addStrategy(OFAStrategy strategy) { if (!strategies.contains(strategy)) strategies.add(strategy); }
  public void removeStrategy(OFAStrategy strategy) { strategies.remove(strategy); }

  /**
   * The price of a level of the profile, offset ticks above it: POC the price with the most volume
   * (each bar's volume spread evenly over its ticks), VAH and VAL the top and bottom of the value
   * area (the 70% of the volume grown from the POC toward the busier side), HIGH and LOW the range;
   * 0 without bars.
   */
  public float resolveValue(OFAEnums.VPVariable variable, int offset)
  {
    List<Bar> bars = barsInRange();
    MWInstrument instr = getGraph() == null ? null : getGraph().getInstrument();
    if (bars.isEmpty() || instr == null) return 0;
    double tick = instr.getMinTick(), lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (Bar b : bars) { lo = Math.min(lo, b.getLow()); hi = Math.max(hi, b.getHigh()); }
    double[] volume = new double[(int)Math.round((hi - lo) / tick) + 1];
    for (Bar b : bars) {
      int from = (int)Math.round((b.getLow() - lo) / tick), to = (int)Math.round((b.getHigh() - lo) / tick);
      for (int i = from; i <= to; i++) volume[i] += (double)b.getVolume() / (to - from + 1);
    }
    int poc = 0;
    double total = 0;
    for (int i = 0; i < volume.length; i++) { total += volume[i]; if (volume[i] > volume[poc]) poc = i; }
    int low = poc, high = poc;
    for (double in = volume[poc]; in < 0.7 * total && (low > 0 || high < volume.length - 1); ) {
      double below = low > 0 ? volume[low - 1] : -1, above = high < volume.length - 1 ? volume[high + 1] : -1;
      if (above >= below) in += volume[++high];
      else in += volume[--low];
    }
    int row;
    switch (variable) {
      case POC: row = poc; break;
      case VAH: row = high; break;
      case VAL: row = low; break;
      case HIGH: row = volume.length - 1; break;
      case LOW: row = 0; break;
      default: return 0;
    }
    return instr.round(lo + (row + offset) * tick);
  }
}
