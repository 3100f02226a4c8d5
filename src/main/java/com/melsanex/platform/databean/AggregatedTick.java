package com.melsanex.platform.databean;

/** Ticks at one price and quote summed into one row: the volume grows as ticks are added. */
public class AggregatedTick extends Tick2
{
  public AggregatedTick(float price, float volume, float bid, float bidSize, float ask, float askSize, long time)
  {
    super(time, price, volume, bid, bidSize, ask, askSize);
    this.total = volume;
  }

  @Override
  public int getVolume() { return (int) total; }

  @Override
  public float getVolumeAsFloat() { return total; }

  public void setVolume(float v) { total = v; }

  @Override
  public int getSide() { return side; }

  public void setSide(int s) { side = s; }

  private float total;
  private int side;
}
