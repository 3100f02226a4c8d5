/*
 * A setting holding a bar size; the given default is stored as it is.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.BarSize;

public class BarSizeDescriptor extends SettingDescriptor
{
  public BarSizeDescriptor(String name, String label, BarSize defaultValue)
  {
    super(name, label, defaultValue);
  }
}
