package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.TimeFrame;

/** A span of the day (offsets in milliseconds); its default value is a TimeFrame. */
public class TimeFrameDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;

  public TimeFrameDescriptor(String name, String label, long startTime, long endTime, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new TimeFrame(startTime, endTime, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
}
