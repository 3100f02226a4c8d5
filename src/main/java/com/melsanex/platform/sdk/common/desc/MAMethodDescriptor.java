/*
 * A setting holding a moving average method, with the given default value.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;

public class MAMethodDescriptor extends SettingDescriptor
{
  public MAMethodDescriptor(String name, String label, Enums.MAMethod defaultValue)
  {
    super(name, label, defaultValue);
  }
}
