/*
 * A decimal number setting whose minimum, maximum and step are kept as given, without checking the
 * default against them or each other.
 */
package com.melsanex.platform.sdk.common.desc;

public class DoubleDescriptor extends SettingDescriptor
{
  private double min, max, step;

  public DoubleDescriptor(String name, String label, double defaultValue, double min, double max, double step)
  {
    super(name, label, defaultValue);
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public double getMin() { return min; }
  public double getMax() { return max; }
  public double getStep() { return step; }
}
