/*
 * A marker setting whose default MarkerInfo holds type, size, fill and outline colors and the
 * enabled state.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.MarkerInfo;

import java.awt.Color;

/** A signal marker setting; its default value is a MarkerInfo. */
public class MarkerDescriptor extends SettingDescriptor
{
  /**
   * Lets the user switch the marker off.
   */
  private boolean supportsDisable;

  public MarkerDescriptor(String name, String label, Enums.MarkerType type, Enums.Size size, Color fillColor, Color outlineColor, boolean enabled, boolean supportsDisable)
  {
    super(name, label, new MarkerInfo(type, size, fillColor, outlineColor, enabled));
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsDisable() { return supportsDisable; }
}
