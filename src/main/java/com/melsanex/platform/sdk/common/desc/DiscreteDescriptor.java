package com.melsanex.platform.sdk.common.desc;

import java.util.List;

/** A choice among named values (NVP); the setting holds the chosen value string. */
public class DiscreteDescriptor extends SettingDescriptor
{
  private List values;

  public DiscreteDescriptor(String name, String label, String defaultValue, List values)
  {
    super(name, label, defaultValue);
    this.values = values;
  }

  @Override
  public String getDefaultValue() { return (String)super.getDefaultValue(); }

  public List getValues() { return values; }
}
