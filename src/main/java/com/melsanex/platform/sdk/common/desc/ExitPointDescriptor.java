/*
 * A setting holding an exit point; the given default is stored as it is.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.ExitPoint;

public class ExitPointDescriptor extends SettingDescriptor
{
  public ExitPointDescriptor(String name, String label, ExitPoint defaultValue)
  {
    super(name, label, defaultValue);
  }
}
