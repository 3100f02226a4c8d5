package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.ShadeInfo;

import java.awt.Color;

/** A fill setting; its default value is a ShadeInfo. */
public class ShadeDescriptor extends SettingDescriptor
{
  private boolean supportsDisable;

  /** Fills between the path (or guide) keyed path1 and the one keyed path2. */
  public ShadeDescriptor(String name, String label, String path1, String path2, Enums.ShadeType type, Color color, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new ShadeInfo(path1, path2, null, type, color, enabled));
    this.supportsDisable = supportsDisable;
  }

  /** Fills between the path keyed path1 and a fixed value. */
  public ShadeDescriptor(String name, String label, String path1, double value, Enums.ShadeType type, Color color, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new ShadeInfo(path1, null, value, type, color, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
}
