/*
 * A setting whose default value is a BarInfo, kept unchanged as given.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.BarInfo;

public class BarDescriptor extends SettingDescriptor
{
  public BarDescriptor(String name, String label, BarInfo defaultValue)
  {
    super(name, label, defaultValue);
  }
}
