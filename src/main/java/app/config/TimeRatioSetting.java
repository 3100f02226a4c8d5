package app.config;

import com.melsanex.platform.common.Enums.TimeRatio;

/** A time ratio of a wave, as the chart's ratio menu reads it. */
public abstract class TimeRatioSetting extends RatioBase
{
  public abstract TimeRatio getRatio();

  @Override
  public Enum getKey() { return getRatio(); }
}
