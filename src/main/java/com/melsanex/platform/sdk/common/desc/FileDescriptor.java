/*
 * A setting holding a file, defaulting to the given one.
 */
package com.melsanex.platform.sdk.common.desc;

public class FileDescriptor extends SettingDescriptor
{
  public FileDescriptor(String name, String label, java.io.File defaultValue)
  {
    super(name, label, defaultValue);
  }
}
