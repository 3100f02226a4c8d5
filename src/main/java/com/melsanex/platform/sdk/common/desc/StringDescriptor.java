/*
 * A text setting with the given default string.
 */
package com.melsanex.platform.sdk.common.desc;

public class StringDescriptor extends SettingDescriptor
{
  public StringDescriptor(String name, String label, String defaultValue)
  {
    super(name, label, defaultValue);
  }
}
