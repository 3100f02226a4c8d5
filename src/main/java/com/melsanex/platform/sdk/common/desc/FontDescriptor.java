/*
 * A font setting whose default FontInfo bundles the font, an optional color and an enabled state.
 * The shorter constructors hand off to the full one, which starts the setting enabled and without
 * a disable option.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.FontInfo;

import java.awt.Color;
import java.awt.Font;

/** A font setting; its default value is a FontInfo. */
public class FontDescriptor extends SettingDescriptor
{
  private boolean supportsColor;
  private boolean supportsDisable;

  public FontDescriptor(String name, String label, Font font)
  {
    // No color, and the color editor is not offered.
    this(name, label, font, null, false, true, false);
  }

  public FontDescriptor(String name, String label, Font font, Color color, boolean supportsColor)
  {
    this(name, label, font, color, supportsColor, true, false);
  }

  public FontDescriptor(String name, String label, Font font, Color color, boolean supportsColor, boolean enabled, boolean supportsDisable)
  {
    // The FontInfo's third argument is null in every constructor here.
    super(name, label, new FontInfo(font, color, null, enabled));
    this.supportsColor = supportsColor;
    this.supportsDisable = supportsDisable;
  }

  public boolean isSupportsColor() { return supportsColor; }
  public boolean isSupportsDisable() { return supportsDisable; }
}
