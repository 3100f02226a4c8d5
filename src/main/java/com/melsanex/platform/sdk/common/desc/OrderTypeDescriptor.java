/*
 * A setting holding an order type, with the given default as its value.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Enums;

public class OrderTypeDescriptor extends SettingDescriptor
{
  public OrderTypeDescriptor(String name, String label, Enums.OrderType defaultValue)
  {
    super(name, label, defaultValue);
  }
}
