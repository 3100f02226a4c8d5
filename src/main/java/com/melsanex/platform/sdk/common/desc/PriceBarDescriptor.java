package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.PriceBarInfo;

import java.awt.Color;

/** A setting for the price bars a study draws; its default value is a PriceBarInfo. */
public class PriceBarDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;

  public PriceBarDescriptor(String name, String label, Color color, Enums.BarInput input, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new PriceBarInfo(color, input, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
}
