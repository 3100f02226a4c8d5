package com.melsanex.platform.sdk.common;

/** A strategy exit (stop or target) as a distance from the entry price. */
public class ExitPoint implements Cloneable
{
  private double value;
  private boolean enabled;

  public ExitPoint(double value, boolean enabled)
  {
    this.value = value;
    this.enabled = enabled;
  }

  public double getValue() { return value; }
  public boolean isEnabled() { return enabled; }

  @Override
  public ExitPoint clone()
  {
    try { return (ExitPoint)super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
