/*
 * A setting holding a time in force, with the given default.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;

public class TifDescriptor extends SettingDescriptor
{
  public TifDescriptor(String name, String label, Enums.TIF defaultValue)
  {
    super(name, label, defaultValue);
  }
}
