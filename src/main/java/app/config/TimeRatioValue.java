package app.config;

import com.melsanex.platform.common.Enums.TimeRatio;

/** A time ratio stored with a wave. */
public class TimeRatioValue extends TimeRatioSetting
{
  private final TimeRatio ratio;

  public TimeRatioValue(TimeRatio ratio) { this.ratio = ratio; }

  @Override
  public TimeRatio getRatio() { return ratio; }
}
