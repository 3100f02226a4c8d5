package app.study.tools;

import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/**
 * One price band of a TPO profile: the periods (TPOs) in which it traded, and its volume split into
 * bid and ask.
 */
public class PriceLevel
{
  private final TpoProfile profile;
  private final float bottom, top;
  private final List<Integer> tpos = new ArrayList<>();
  private double bidVolume, askVolume;

  PriceLevel(TpoProfile profile, float bottom, float top)
  {
    this.profile = profile;
    this.bottom = bottom;
    this.top = top;
  }

  void add(int period, Tick tick)
  {
    if (!tpos.contains(period)) tpos.add(period);
    if (tick.isAskTick()) askVolume += tick.getVolume();
    else bidVolume += tick.getVolume();
  }

  /** The periods (0 for the first) in which the level traded, in the order they came. */
  public List<Integer> getTpos() { return tpos; }
  public float getBottom() { return bottom; }
  public float getTop() { return top; }
  public double getVolume() { return bidVolume + askVolume; }
  public double getBidVolume() { return bidVolume; }
  public double getAskVolume() { return askVolume; }
  public double getDelta() { return askVolume - bidVolume; }
  public boolean isPoc() { return profile.getPocLevel() == this; }
  public boolean containsPrice(float price) { return bottom <= price && price < top; }
  TpoProfile getProfile() { return profile; }
}
