package com.melsanex.platform.sdk.common.desc;

/** A date and time setting; the value is a time in milliseconds. */
public class DateTimeDescriptor extends SettingDescriptor
{
  private boolean showTime;
  private boolean supportsDisable = true;

  public DateTimeDescriptor(String name, String label, long defaultValue, boolean showTime)
  {
    super(name, label, defaultValue);
    this.showTime = showTime;
  }

  public boolean isShowTime() { return showTime; }
  public boolean isSupportsDisable() { return supportsDisable; }
  public void setSupportsDisable(boolean supportsDisable) { this.supportsDisable = supportsDisable; }
}
