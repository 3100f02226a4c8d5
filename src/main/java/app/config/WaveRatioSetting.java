package app.config;

import com.melsanex.platform.common.Enums.WaveRatio;

/** A price ratio of a wave, as the chart's ratio menu reads it. */
public abstract class WaveRatioSetting extends RatioBase
{
  public abstract WaveRatio getRatio();

  @Override
  public Enum getKey() { return getRatio(); }
}
