package app.config;

import com.melsanex.platform.common.Enums.WaveRatio;

/** A price ratio stored with a wave. */
public class WaveRatioValue extends WaveRatioSetting
{
  private final WaveRatio ratio;

  public WaveRatioValue(WaveRatio ratio) { this.ratio = ratio; }

  @Override
  public WaveRatio getRatio() { return ratio; }
}
