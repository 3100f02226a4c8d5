package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;

/** The value label on the price axis; its default value is an IndicatorInfo. */
public class IndicatorDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;

  public IndicatorDescriptor(String name, String label, Color background, Color textColor, boolean showLine, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new IndicatorInfo(background, textColor, showLine, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
}
