package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.ColorInfo;

import java.awt.Color;

/** A color setting; its default value is a ColorInfo. */
public class ColorDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;

  public ColorDescriptor(String name, String label, Color defaultValue)
  {
    this(name, label, defaultValue, true, false);
  }

  /** supportsDisable lets the user switch the color off; enabled is its initial state. */
  public ColorDescriptor(String name, String label, Color defaultValue, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new ColorInfo(defaultValue, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
  public void setSupportsDisable(boolean supportsDisable) { this.supportsDisable = supportsDisable; }
}
