package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.Tick;

/** The volume traded in one price band of an imprint bar, split into bid and ask. */
public class VolumeLevel
{
  private final ImprintBar bar;
  private final float lowPrice, highPrice;
  private double bidVolume, askVolume;

  VolumeLevel(ImprintBar bar, float lowPrice, float highPrice)
  {
    this.bar = bar;
    this.lowPrice = lowPrice;
    this.highPrice = highPrice;
  }

  void addTick(Tick tick)
  {
    if (tick.isAskTick()) askVolume += tick.getVolume();
    else bidVolume += tick.getVolume();
  }

  void add(VolumeLevel level)
  {
    bidVolume += level.bidVolume;
    askVolume += level.askVolume;
  }

  public float getLowPrice() { return lowPrice; }
  public float getHighPrice() { return highPrice; }
  public double getVolume() { return bidVolume + askVolume; }
  public double getBidVolume() { return bidVolume; }
  public double getAskVolume() { return askVolume; }
  /** Ask (buying) volume less bid (selling) volume. */
  public double getDelta() { return askVolume - bidVolume; }

  /** Whether this is the bar's point of control, its level of most volume. */
  public boolean isPoc() { return bar.getSummaryLevel() == this; }
}
