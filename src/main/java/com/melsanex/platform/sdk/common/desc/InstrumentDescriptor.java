/*
 * A setting holding an instrument; the given default is stored as it is.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.Instrument;

public class InstrumentDescriptor extends SettingDescriptor
{
  public InstrumentDescriptor(String name, String label, Instrument defaultValue)
  {
    super(name, label, defaultValue);
  }
}
