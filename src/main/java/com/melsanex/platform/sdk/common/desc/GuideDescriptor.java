/*
 * A guide line setting: the value and enabled state go into a new GuideInfo with width 1.0; range
 * and step are kept here.
 */
package com.melsanex.platform.sdk.common.desc;

import com.melsanex.platform.sdk.common.GuideInfo;

import java.awt.Color;

/** A guide line setting; its default value is a GuideInfo. */
public class GuideDescriptor extends SettingDescriptor
{
  private double min, max, step;

  public GuideDescriptor(String name, String label, double value, double min, double max, double step, boolean enabled)
  {
    super(name, label, new GuideInfo(value, null, null, null, 1.0f, null, false, true, enabled));
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public double getMin() { return min; }
  public double getMax() { return max; }
  public double getStep() { return step; }

  /**
   * Both setters change the default GuideInfo itself, so anything holding the default sees the
   * change.
   */
  public void setLineColor(Color color) { ((GuideInfo)getDefaultValue()).setLineColor(color); }
  public void setDash(float[] dash) { ((GuideInfo)getDefaultValue()).setDash(dash); }
}
