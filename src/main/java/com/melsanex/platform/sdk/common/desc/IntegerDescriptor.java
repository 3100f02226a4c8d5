/*
 * A whole number setting whose minimum, maximum and step are kept as given, without any range
 * check.
 */
package com.melsanex.platform.sdk.common.desc;

public class IntegerDescriptor extends SettingDescriptor
{
  private int min, max, step;

  public IntegerDescriptor(String name, String label, int defaultValue, int min, int max, int step)
  {
    super(name, label, defaultValue);
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() { return min; }
  public int getMax() { return max; }
  public int getStep() { return step; }
}
